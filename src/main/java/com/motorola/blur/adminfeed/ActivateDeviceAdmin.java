/*
 * Decides whether device-admin setup can be skipped. If it cannot, shows a checkbox whose Next
 * click is compared with the admin's current state. A mismatch launches the system add-admin
 * screen or the Settings removal screen. The result either completes setup or resets the checkbox
 * to the real state so the user can choose again. Completion shows a confirmation dialog only when
 * the activity was opened from the reminder. It then broadcasts a confirmation if setup is already
 * recorded and finishes with RESULT_OK.
 */
package com.motorola.blur.adminfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.motorola.blur.service.blur.R;

/**
 * Lets the user activate or deactivate the device admin with a checkbox
 * and a single button that applies the choice and completes the setup.
 */
public class ActivateDeviceAdmin extends Activity implements View.OnClickListener {
    private static final String TAG = "ActivateDeviceAdmin";

    /**
     * Matched in onActivityResult to the add-admin screen launched by activate.
     */
    private static final int ADD_DEVICE_ADMIN_REQUEST_CODE = 1;

    /** requestCode for DeviceAdminAdd activity */
    private static final int REMOVE_DEVICE_ADMIN_REQUEST_CODE = 2;

    /**
     * Only created when setup is not skipped; in the skipped case the activity finishes without
     * touching it.
     */
    private DeviceAdmin mAdmin;

    /** It indicates whether it should show complete dialog when next is clicked. */
    private boolean mShouldShowCompleteDialog = false;

    /** Extra meaning that this activity is started from the notification. */
    public static final String EXTRA_REMINDER = "reminder";

    public static final String ACTION_ACTIVATE_DEVICE_ADMIN
        = "com.motorola.blur.adminfeed.ACTIVATE_DEVICE_ADMIN";

    private CheckBox mActivateCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Opened from the reminder notification: the pending reminder is cancelled by broadcast,
        // and completion shows a dialog instead of finishing silently.
        if (intent.getBooleanExtra(EXTRA_REMINDER, false)) {
            mShouldShowCompleteDialog = true;
            Intent cancelReminderIntent = new Intent(
                    "com.motorola.blur.adminfeed.DEVICE_ADMIN_CANCEL_REMINDER").setPackage(getPackageName());
            sendBroadcast(cancelReminderIntent);
        }

        // No UI is shown; the caller gets RESULT_OK at once.
        if (DeviceAdmin.isAlwaysAllowed()) {
            setResult(RESULT_OK);
            finish();
        } else {
            mAdmin = new DeviceAdmin(this);
            setContentView(R.layout.activate_device_admin);
            Button nextButton = (Button) findViewById(R.id.next);
            nextButton.setOnClickListener(this);
            mActivateCheckbox = (CheckBox) findViewById(R.id.activate_admin);
            // The default only applies on first creation; after recreation the checkbox keeps its
            // restored state.
            if (savedInstanceState == null) {
                boolean preChecked = getResources().getBoolean(
                        R.bool.device_admin_activate_prechecked);
                mActivateCheckbox.setChecked(preChecked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next: {
                boolean activeState = mAdmin.isActive();
                boolean checked = mActivateCheckbox.isChecked();

                // The user is done with the flag or it was never changed.
                if (checked == activeState) {
                    showCompleteDialog(activeState);
                    return;
                }

                // activate always waits for a result. deactivate waits only when the Settings
                // removal screen exists.
                boolean shouldWaitForResult = checked
                                              ? activate()
                                              : deactivate();

                if (!shouldWaitForResult) {
                    // No result to wait for; the state has already been reversed.
                    showCompleteDialog(!activeState);
                }

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_DEVICE_ADMIN_REQUEST_CODE:
                // On cancel or refusal the checkbox goes back to the real state, so a later Next
                // click can retry.
                if (resultCode == RESULT_OK) {
                    showCompleteDialog(true /* activate */);
                } else {
                    mActivateCheckbox.setChecked(mAdmin.isActive());
                }
                break;
            case REMOVE_DEVICE_ADMIN_REQUEST_CODE:
                // Completes only if the checkbox now matches the admin state; otherwise the
                // checkbox is reset and the screen stays open.
                boolean activeState = mAdmin.isCurrentlyActive();
                if (mActivateCheckbox.isChecked() == activeState) {
                    showCompleteDialog(activeState);
                } else {
                    mActivateCheckbox.setChecked(activeState);
                }
                break;
        }
    }

    /**
     * Starts the system activity that asks the user to activate the device admin.
     */
    private boolean activate() {
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin.getComponentName());
        startActivityForResult(intent, ADD_DEVICE_ADMIN_REQUEST_CODE);
        return true;
    }

    /**
     * It starts DeviceAdminAdd activity of Access System Settings
     * to let user play with deactivating a device admin.
     */
    private boolean deactivate() {
        boolean shouldWaitForResult = true;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                        "com.android.settings",
                        "com.android.settings.DeviceAdminAdd"));
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdmin.getComponentName());
        // With no matching Settings activity, the admin is deactivated directly and no result is
        // awaited.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                == null) {
            Log.w(TAG, "DeviceAdminAdd not found");
            mAdmin.deactivate();
            shouldWaitForResult = false;
        } else {
            startActivityForResult(intent, REMOVE_DEVICE_ADMIN_REQUEST_CODE);
        }

        return shouldWaitForResult;
    }

    /**
     * activeState selects which message the dialog shows; without the reminder flag it is ignored
     * and setup completes at once.
     */
    private void showCompleteDialog(boolean activeState) {
        if (mShouldShowCompleteDialog) {
            int messageRes = activeState
                             ? R.string.device_admin_dialog_message_activated
                             : R.string.device_admin_dialog_message_deactivated;
            DialogFragment dialog = CompleteDialogFragment.newInstance(messageRes);
            // Not cancelable, so the OK button, which calls handleComplete, is the only way out.
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "dialog");
        } else {
            handleComplete();
        }
    }

    private void handleComplete() {
        // The confirmation broadcast goes only to this app's package, and only once the reminder
        // receiver reports setup as completed.
        if (DeviceAdminReminderReceiver.isSetupCompleted(this)) {
            Intent intent = new Intent("com.motorola.blur.adminfeed.DEVICE_ADMIN_STATE_CONFIRMED").setPackage(getPackageName());
            sendBroadcast(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The message resource travels in the fragment's arguments, so a recreated dialog shows the
     * same text.
     */
    public static class CompleteDialogFragment extends DialogFragment {

        public static CompleteDialogFragment newInstance(int messageRes) {
            CompleteDialogFragment fragment = new CompleteDialogFragment();
            Bundle args = new Bundle();
            args.putInt("message", messageRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int message = args.getInt("message");
            // The OK handler casts the host activity, so this fragment must be shown from
            // ActivateDeviceAdmin.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.device_admin_label)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ActivateDeviceAdmin) getActivity()).handleComplete();
                        }
                    })
                    .create();
        }
    }

}
