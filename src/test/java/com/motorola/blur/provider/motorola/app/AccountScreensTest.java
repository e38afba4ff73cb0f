package com.motorola.blur.provider.motorola.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.R;

import standin.cloud.CloudServer;

/**
 * The account screens, each through the account-setup client, the service's web-service engine and the cloud
 * stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountScreensTest {
    private Host host;
    /** The account of the session the device holds (as a legacy login leaves it). */
    private CloudServer.Account dee;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // the legacy web services' cloud, as its lookup stores it
        SharedPreferences.Editor settings = host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit();
        for (String net : new String[] { "Wifi", "Mobile" }) {
            settings.putString("blur.service.ws.serverUrl" + net + "SSL", host.cloud.getHost() + ":" + host.cloud.getPort());
            settings.putString("blur.service.ws.serverUrl" + net + "Clear", host.cloud.getHost() + ":" + host.cloud.getClearPort());
        }
        dee = host.cloud.newUserAccount("dee@example.com", "secret1", "Dee");
        settings.putString("blur.service.cred.oauthToken", dee.oauthToken);
        settings.putString("blur.service.cred.oauthTokenSecret", "s");
        settings.commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> BlurServiceMother.getInstance() != null));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The device holds dee's MotoID account (as the account's sign-in leaves it). */
    private void storeMotoId() {
        AccountManager am = AccountManager.get(host.app);
        Account acct = new Account(dee.email, "com.motorola.blur.service.bsutils.motorola");
        am.addAccountExplicitly(acct, dee.password, null);
        am.setUserData(acct, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL", dee.email);
        am.setUserData(acct, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", dee.name);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the alert with that title (past the progress dialog) and returns its message. */
    private String alert(int titleRes) throws Exception {
        assertTrue(host.runUntil(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && text(titleRes)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private String text(int res) {
        return host.app.getString(res);
    }

    @Test
    public void signInWithThePasswordFinishesAndAWrongOneShowsTheError() throws Exception {
        host.cloud.newUserAccount("ann@example.com", "secret1", "Ann");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(a, R.id.MotoIdLogin, "ann@example.com");
        type(a, R.id.MotoIdPassword, "wrong12");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_credentials), alert(R.string.error));

        type(a, R.id.MotoIdPassword, "secret1");
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void signUpCreatesTheAccountAndATakenEmailShowsTheError() throws Exception {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.MotoName, "Bob");
        type(a, R.id.MotoIdLogin, "bob@example.com");
        type(a, R.id.MotoIdPassword, "secret1");
        type(a, R.id.MotoIdConfirmPassword, "secret1");
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        CloudServer.Account acct = host.cloud.getAccount("bob@example.com");
        assertNotNull(acct);
        assertEquals("secret1", acct.password);
        assertEquals("Bob", acct.name);
        assertEquals(CongratsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(again, R.id.MotoName, "Bob");
        type(again, R.id.MotoIdLogin, "bob@example.com");
        type(again, R.id.MotoIdPassword, "other12");
        type(again, R.id.MotoIdConfirmPassword, "other12");
        ShadowAlertDialog.reset();
        again.onClick(again.findViewById(R.id.next_button));
        assertEquals(text(R.string.account_name_must_be_unique), alert(R.string.error));
        assertEquals("secret1", acct.password);
    }

    @Test
    public void forgotPasswordAsksTheResetForAVerifiedAccountOnly() throws Exception {
        CloudServer.Account acct = host.cloud.newUserAccount("cy@example.com", "secret1", "Cy");
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("email", "cy@example.com")).setup().get();
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        alert(R.string.forgotPassword_verificationRequired);
        assertEquals(0, acct.resetsAsked);

        acct.verified = true;
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        alert(R.string.forgotPassword_successTitle);
        assertEquals(1, acct.resetsAsked);
    }

    @Test
    public void changePasswordChecksTheCurrentOneAndSetsTheNewOneOfTheSessionsAccount() throws Exception {
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.MotoCurrentPassword, "wrong12");
        type(a, R.id.MotoNewPassword, "newpass1");
        type(a, R.id.MotoNewConfirmPassword, "newpass1");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_wrong_password), alert(R.string.error));
        assertEquals("secret1", dee.password);

        type(a, R.id.MotoCurrentPassword, "secret1");
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals("newpass1", dee.password);
        assertEquals(ChangePasswordSuccessActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifyEmailSendsTheCodeAndVerifiesWithItOnly() throws Exception {
        storeMotoId();
        VerifyEmailAddressActivity a = Robolectric.buildActivity(VerifyEmailAddressActivity.class).setup().get();
        assertTrue(host.runUntil(15000, () -> dee.pin != null));
        type(a, R.id.FourDigitCode, dee.pin.equals("1234") ? "4321" : "1234");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_verification_code), alert(R.string.error));

        type(a, R.id.FourDigitCode, dee.pin);
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertTrue(dee.verified);
    }

    @Test
    public void accountDetailsShowsTheUnverifiedRowAndRemovingTheAccountEndsTheSession() throws Exception {
        storeMotoId();
        AccountDetailsActivity a = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        assertTrue(host.runUntil(15000, () -> a.findViewById(R.id.VerifyEmailAddressRow).getVisibility() == View.VISIBLE));

        a.onClick(a.findViewById(R.id.RemoveAccountButton));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(null, dee.oauthToken);
    }

    @Test
    public void changeEmailMovesTheSessionsAccountToAFreeAddressOnly() throws Exception {
        storeMotoId();
        host.cloud.newUserAccount("taken@example.com", "secret2", "Tak");
        ChangeEmailActivity a = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        type(a, R.id.change_blur_email_edit, "taken@example.com");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.account_name_must_be_unique), alert(R.string.error));

        // the new address is one of the device's mail accounts: the device vouches for it
        ContentValues mail = new ContentValues();
        mail.put("provider_id", 7);
        mail.put("email_address", "dee2@example.com");
        host.app.getContentResolver().insert(DeviceSetup.Accounts.CONTENT_URI, mail);
        type(a, R.id.change_blur_email_edit, "dee2@example.com");
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(null, host.cloud.getAccount("dee@example.com"));
        CloudServer.Account moved = host.cloud.getAccount("dee2@example.com");
        assertEquals("secret1", moved.password);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeEmailConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dee2@example.com", next.getStringExtra("motoblurId"));
        assertTrue(next.getBooleanExtra("motoblurIdVerified", false));
        assertTrue(host.runUntil(15000, () -> moved.verified));
    }

    /** The Facebook user signed in on the device (the Facebook stand-in's settings). */
    private void facebookUser(String id, String name, String email) {
        host.app.getSharedPreferences(com.facebook.android.Facebook.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("name", name).putString("email", email).putString("locale", "en_US")
                .putBoolean("verified", true).commit();
    }

    /** Waits for the screen the activity starts for a result and returns its intent. */
    private Intent startedFrom(Activity a) throws Exception {
        assertTrue(host.runUntil(15000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void facebookSignInOfANewUserSignsUpExtendedAndThenSignsIn() throws Exception {
        facebookUser("fb1", "Eve", "eve@example.com");
        FacebookAuthActivity fb = Robolectric.buildActivity(FacebookAuthActivity.class).setup().get();
        Intent signUp = startedFrom(fb);
        assertEquals(SignUpExtendedActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("Eve", signUp.getStringExtra("name"));

        SignUpExtendedActivity a = Robolectric.buildActivity(SignUpExtendedActivity.class, signUp).setup().get();
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("fb1", host.cloud.getAccount("eve@example.com").providerTokens.get("Facebook"));

        FacebookAuthActivity again = Robolectric.buildActivity(FacebookAuthActivity.class).setup().get();
        assertTrue(host.runUntil(15000, again::isFinishing));
        assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void facebookSignInOfAnIdsEmailLinksItWithThePasswordSignInExtended() throws Exception {
        facebookUser("fb2", "Dee", dee.email);
        FacebookAuthActivity fb = Robolectric.buildActivity(FacebookAuthActivity.class).setup().get();
        Intent signIn = startedFrom(fb);
        assertEquals(SignInExtendedActivity.class.getName(), signIn.getComponent().getClassName());

        SignInExtendedActivity a = Robolectric.buildActivity(SignInExtendedActivity.class, signIn).setup().get();
        type(a, R.id.MotoIdPassword, "wrong12");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_credentials), alert(R.string.error));
        assertEquals(null, dee.providerTokens.get("Facebook"));

        type(a, R.id.MotoIdPassword, "secret1");
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals("fb2", dee.providerTokens.get("Facebook"));
    }

    @Test
    public void verifyPasswordOpensChangeEmailForTheStoredPasswordOnly() throws Exception {
        storeMotoId();
        VerifyPasswordActivity a = Robolectric.buildActivity(VerifyPasswordActivity.class).setup().get();
        type(a, R.id.blur_password_verifier_edit, "wrong12");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_current_password_mismatch), alert(R.string.blur_password_incorrect));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        type(a, R.id.blur_password_verifier_edit, "secret1");
        a.onClick(a.findViewById(R.id.next_button));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dee.email, next.getStringExtra("motoblurId"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void selectLeadsToSignInAndEndsWithItButRefusesASecondId() throws Exception {
        SelectMotorolaIdActivity a = Robolectric.buildActivity(SelectMotorolaIdActivity.class).setup().get();
        a.clickHandler(a.findViewById(R.id.SignInButton));
        Intent signIn = startedFrom(a);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        storeMotoId();
        ShadowAlertDialog.reset();
        SelectMotorolaIdActivity again = Robolectric.buildActivity(SelectMotorolaIdActivity.class).setup().get();
        alert(R.string.account_already_exists);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(again.isFinishing());
    }
}
