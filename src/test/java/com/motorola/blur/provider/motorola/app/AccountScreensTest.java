/*
 * Drives each account screen end to end under Robolectric. A test builds the activity, types into
 * its fields and clicks its buttons, then checks the screen's outcome (finishing, result code,
 * next started activity, alert text) and the records on the host's cloud server and in the
 * device's AccountManager. Each test gets a freshly booted Host, and setUp creates the cloud user
 * held in dee, whose password several tests rely on. Screen work is asynchronous, so every outcome
 * is awaited through host.runUntil with a timeout rather than asserted right after the click.
 */
package com.motorola.blur.provider.motorola.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.motorola.blur.provider.DeviceSetup;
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
    /**
     * Created and booted in setUp and stopped in tearDown for every test, so no cloud or device
     * account outlives a test.
     */
    private Host host;
    /** A user of the cloud's account IDs. */
    private CloudServer.Account dee;

    /**
     * Host(false) must boot successfully before any activity is built. The shared user made here
     * has the password secret1, which signInDee types and which later assertions compare against.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        assertTrue(host.boot());
        dee = host.cloud.newUserAccount("dee@example.com", "secret1", "Dee");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs dee in on the device through the sign-in screen. */
    private void signInDee() throws Exception {
        // The screen finishing within 15 s is the only success signal checked. Callers then assume
        // that one account of the type read by motoIds exists.
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(a, R.id.MotoIdLogin, dee.email);
        type(a, R.id.MotoIdPassword, dee.password);
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
    }

    /** The MotoID accounts the device holds. */
    private Account[] motoIds() {
        // Empty until a sign-in succeeds. stored indexes the first element, so it throws
        // ArrayIndexOutOfBoundsException when no account exists.
        return AccountManager.get(host.app).getAccountsByType("com.motorola.blur.service.bsutils.motorola");
    }

    /** The MotoID account's stored data under that key. */
    private String stored(String key) {
        // The key gets the same package-style prefix as the account type, so a caller passes only
        // the short name, such as MOTOID_USER_VERIFIED_STATUS.
        return AccountManager.get(host.app).getUserData(motoIds()[0], "com.motorola.blur.service.bsutils." + key);
    }

    /**
     * Sets the text directly, with no key events; the cast fails if the id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the alert with that title (past the progress dialog) and returns its message. */
    private String alert(int titleRes) throws Exception {
        // Waiting only for a non-null dialog could catch the progress dialog shown during the
        // request, so the wait also requires the expected title. Callers reset ShadowAlertDialog
        // first; otherwise an earlier alert with the same title would end the wait at once.
        assertTrue(host.runUntil(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && text(titleRes)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private String text(int res) {
        return host.app.getString(res);
    }

    /**
     * One activity takes the wrong password and then the right one, so the error alert must leave
     * the screen usable for a retry.
     */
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

    /**
     * A successful sign-up must create the cloud record with the typed password and name, then
     * open the congratulations screen naming the address. A second sign-up with the same address
     * must fail and leave the first record's password untouched.
     */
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
        Intent congrats = shadowOf(a).getNextStartedActivity();
        assertEquals(CongratsActivity.class.getName(), congrats.getComponent().getClassName());
        // The congratulations screen is built from the very intent the sign-up started, so the
        // address reaches its title only through that intent.
        CongratsActivity c = Robolectric.buildActivity(CongratsActivity.class, congrats).setup().get();
        assertTrue(((TextView) c.findViewById(R.id.CongratsTitle)).getText().toString().contains("bob@example.com"));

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

    /**
     * The same click must give the verification-required alert while the cloud record is
     * unverified, and the success alert once verified is set on it. resetsAsked is expected to
     * stay 0 and then reach 1.
     */
    @Test
    public void forgotPasswordAsksTheResetForAVerifiedAccountOnly() throws Exception {
        CloudServer.Account acct = host.cloud.newUserAccount("cy@example.com", "secret1", "Cy");
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("email", "cy@example.com")).setup().get();
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        // Only the title is checked here; the returned message is ignored.
        alert(R.string.forgotPassword_verificationRequired);
        assertEquals(0, acct.resetsAsked);

        acct.verified = true;
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        alert(R.string.forgotPassword_successTitle);
        assertEquals(1, acct.resetsAsked);
    }

    /**
     * Signs in first so the screens act on the shared user. A wrong current password must leave
     * the cloud password at secret1, and the right one must change it and open the success screen.
     * The password verifier must then reject the old password without starting anything, and
     * accept the new one, passing the account address on to the change-email screen.
     */
    @Test
    public void changePasswordChecksTheCurrentOneAndThenOnlyTheNewOneIsVerified() throws Exception {
        signInDee();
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

        VerifyPasswordActivity v = Robolectric.buildActivity(VerifyPasswordActivity.class).setup().get();
        type(v, R.id.blur_password_verifier_edit, "secret1");
        ShadowAlertDialog.reset();
        v.onClick(v.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_current_password_mismatch), alert(R.string.blur_password_incorrect));
        assertEquals(null, shadowOf(v).getNextStartedActivity());

        type(v, R.id.blur_password_verifier_edit, "newpass1");
        v.onClick(v.findViewById(R.id.next_button));
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(ChangeEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dee.email, next.getStringExtra("motoblurId"));
    }

    /**
     * Opening the screen must make the cloud issue a code, which appears in dee.pin; the wait
     * covers that request before any code is typed.
     */
    @Test
    public void verifyEmailSendsTheCodeAndVerifiesWithItOnly() throws Exception {
        signInDee();
        VerifyEmailAddressActivity a = Robolectric.buildActivity(VerifyEmailAddressActivity.class).setup().get();
        assertTrue(host.runUntil(15000, () -> dee.pin != null));
        // Types a code that is sure to differ from the issued one: a pin of 5678 gives 1234, and
        // only a pin of 1234 gives 4321.
        type(a, R.id.FourDigitCode, dee.pin.equals("1234") ? "4321" : "1234");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_verification_code), alert(R.string.error));

        type(a, R.id.FourDigitCode, dee.pin);
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertTrue(dee.verified);
        // Besides the cloud flag, the device's stored copy of the status must be updated once the
        // right code is accepted.
        assertEquals("VERIFIED", stored("MOTOID_USER_VERIFIED_STATUS"));
    }

    /**
     * The account becomes verified on the cloud after sign-in, with no action on the device, so
     * opening the details screen is what must bring the stored status to VERIFIED; the wait polls
     * for it.
     */
    @Test
    public void accountDetailsStoresAnAddressVerifiedElsewhere() throws Exception {
        signInDee();
        dee.verified = true; // through the link of the verification e-mail
        Robolectric.buildActivity(AccountDetailsActivity.class).setup();
        assertTrue(host.runUntil(15000, () -> "VERIFIED".equals(stored("MOTOID_USER_VERIFIED_STATUS"))));
    }

    /**
     * For a signed-in, unverified user, the details screen must show the verify-address row and
     * the cloud name and address. Removing the account goes through a confirmation dialog whose
     * positive button is clicked. The screen must then finish with RESULT_OK, clear the cloud
     * session token and leave no account of this type on the device.
     */
    @Test
    public void accountDetailsShowsTheUnverifiedRowAndRemovingTheAccountEndsTheSession() throws Exception {
        signInDee();
        AccountDetailsActivity a = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        // Polled rather than checked once, since the row's state is expected to settle after setup
        // returns.
        assertTrue(host.runUntil(15000, () -> a.findViewById(R.id.VerifyEmailAddressRow).getVisibility() == View.VISIBLE));
        assertEquals("Dee", ((TextView) a.findViewById(R.id.name)).getText().toString());
        assertEquals(dee.email, ((TextView) a.findViewById(R.id.email_address)).getText().toString());

        a.onClick(a.findViewById(R.id.RemoveAccountButton));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(null, dee.oauthToken);
        assertEquals(0, motoIds().length);
    }

    /**
     * An address owned by another cloud account is refused. An address that is also a row of the
     * device-setup accounts table is accepted, and the cloud record moves to the new key with its
     * password. The next screen gets the address and a verified flag, the cloud record ends up
     * verified, and the device account is renamed with its stored address updated.
     */
    @Test
    public void changeEmailMovesTheSessionsAccountToAFreeAddressOnly() throws Exception {
        signInDee();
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
        type(a, R.id.change_blur_email_edit, " dee2@example.com "); // the spaces typed around it are not sent
        a.onClick(a.findViewById(R.id.next_button));
        assertTrue(host.runUntil(15000, a::isFinishing));
        // The old key must be gone, which shows the record was moved and not copied.
        assertEquals(null, host.cloud.getAccount("dee@example.com"));
        CloudServer.Account moved = host.cloud.getAccount("dee2@example.com");
        assertEquals("secret1", moved.password);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeEmailConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dee2@example.com", next.getStringExtra("motoblurId"));
        assertTrue(next.getBooleanExtra("motoblurIdVerified", false));
        assertTrue(host.runUntil(15000, () -> moved.verified));
        assertEquals("dee2@example.com", motoIds()[0].name);
        assertEquals("dee2@example.com", stored("MOTOID_USER_CREDS_EMAIL"));
    }

    /**
     * The cloud user is linked with gtoken1 and the device's Google account holds the same token.
     * So the screen must finish with RESULT_OK without opening any further screen, and store
     * Google as the sign-in provider.
     */
    @Test
    public void googleSignInOfALinkedUserSignsInWithTheDevicesGoogleToken() throws Exception {
        dee.providerTokens.put("Google", "gtoken1");
        googleUser(dee.email, "gtoken1");
        GoogleAuthActivity a = Robolectric.buildActivity(GoogleAuthActivity.class).setup().get();
        assertTrue(host.runUntil(15000, a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Google", AccountManager.get(host.app).getUserData(motoIds()[0],
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"));
    }

    /** The user's Google account on the device and the token Google's authenticator holds for it. */
    private void googleUser(String email, String token) {
        // Adding through the shadow avoids the authenticator flow. The token is stored under the
        // given auth token type, and only a request for that exact type gets it back.
        Account google = new Account(email, "com.google");
        shadowOf(AccountManager.get(host.app)).addAccount(google);
        AccountManager.get(host.app).setAuthToken(google, "oauth2:https://www.google.com/m8/feeds/", token);
    }

    /**
     * The device's Google address belongs to a cloud user with no Google link, so the flow goes
     * through the address-in-use screen to the extended sign-in. A wrong password there must show
     * the error while the Google screen starts nothing more for 3 s. The error must also still be
     * the latest dialog afterwards.
     */
    @Test
    public void googleSignInOfAnIdsEmailWithAWrongPasswordShowsItAndOpensNoSecondScreen() throws Exception {
        googleUser(dee.email, "gtoken2");
        GoogleAuthActivity g = Robolectric.buildActivity(GoogleAuthActivity.class).setup().get();
        Intent inUse = startedFrom(g);
        assertEquals(EmailAddressInUseActivity.class.getName(), inUse.getComponent().getClassName());
        EmailAddressInUseActivity e = Robolectric.buildActivity(EmailAddressInUseActivity.class, inUse).setup().get();
        e.onClick(e.findViewById(R.id.YesSignedUpBefore));
        SignInExtendedActivity a = Robolectric.buildActivity(SignInExtendedActivity.class, startedFrom(e)).setup().get();
        type(a, R.id.MotoIdPassword, "wrong12");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_credentials), alert(R.string.error));
        // runUntil returns false when the condition never held within the timeout, and that is
        // what is asserted here.
        assertTrue(!host.runUntil(3000, () -> shadowOf(g).peekNextStartedActivityForResult() != null));
        assertEquals(text(R.string.error_invalid_credentials), alert(R.string.error));
    }

    /**
     * Covers the plain sign-in and the extended sign-in reached from the Facebook screen. The
     * extended screen is given no typed login, only the intent its caller started it with.
     */
    @Test
    public void aRefusedSignInLeftWithTheBackKeyAnswersCanceled() throws Exception {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(a, R.id.MotoIdLogin, dee.email);
        refusedThenBack(a);

        facebookUser("fb2", "Dee", dee.email);
        SignInExtendedActivity x = Robolectric.buildActivity(SignInExtendedActivity.class,
                startedFrom(Robolectric.buildActivity(FacebookAuthActivity.class).setup().get())).setup().get();
        refusedThenBack(x);
    }

    /** A wrong password is refused with the alert; leaving with back then answers RESULT_CANCELED. */
    private <A extends Activity & View.OnClickListener> void refusedThenBack(A a) throws Exception {
        // The type bound joins Activity and View.OnClickListener so one helper serves both screen
        // classes. Only the password is typed here, so the login must already be in place before
        // the call.
        type(a, R.id.MotoIdPassword, "wrong12");
        ShadowAlertDialog.reset();
        a.onClick(a.findViewById(R.id.next_button));
        assertEquals(text(R.string.error_invalid_credentials), alert(R.string.error));
        // Leaving after the refusal must report RESULT_CANCELED, not the outcome of the refused
        // attempt.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** The Facebook user signed in on the device (the Facebook stand-in's settings). */
    private void facebookUser(String id, String name, String email) {
        // Writes the profile under Facebook.SETTINGS in private mode. The Facebook screens in
        // these tests pick up the signed-in user from these keys, and commit writes the values
        // before returning.
        host.app.getSharedPreferences(com.facebook.android.Facebook.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("name", name).putString("email", email).putString("locale", "en_US")
                .putBoolean("verified", true).commit();
    }

    /** Waits for the screen the activity starts for a result and returns its intent. */
    private Intent startedFrom(Activity a) throws Exception {
        // Peeking leaves the intent queued while waiting. The final get removes it, so a second
        // call waits for the next start.
        assertTrue(host.runUntil(15000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * A profile with no cloud account must lead to the extended sign-up, carrying the profile's
     * name. Pressing next with nothing typed must create the account linked to Facebook id fb1,
     * and a second Facebook screen must then finish by itself without starting any screen for a
     * result.
     */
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

    /**
     * The profile's address belongs to an existing cloud user, so the extended sign-in opens. A
     * wrong password must not link the Facebook id, while the right one links fb2.
     */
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

    /**
     * Asking AccountManager to add an account of this type with every option null must return an
     * intent for the select screen that carries an authenticator response. The test swaps that
     * response for one whose Stub records the outcome. It then feeds a sign-in RESULT_OK back to
     * the select screen and expects it to finish and deliver onResult, not onError.
     */
    @Test
    public void addingAMotoIdAccountAnswersWithTheSelectScreenWhichReportsASignInAsAResult() throws Exception {
        Intent select = AccountManager.get(host.app).addAccount("com.motorola.blur.service.bsutils.motorola", null, null,
                null, null, null, null).getResult().getParcelable(AccountManager.KEY_INTENT, Intent.class);
        assertEquals(SelectMotorolaIdActivity.class.getName(), select.getComponent().getClassName());
        assertNotNull(select.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                AccountAuthenticatorResponse.class));

        // the system's end of the response, which answers the caller's AccountManagerFuture
        String[] answer = new String[1];
        // A one-element array lets the anonymous Stub record its call while answer stays
        // effectively final. It ends up holding result, or error followed by the code.
        select.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(
                new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle result) {
                        answer[0] = "result";
                    }

                    public void onRequestContinued() {
                    }

                    public void onError(int code, String message) {
                        answer[0] = "error " + code;
                    }
                }));
        SelectMotorolaIdActivity a = Robolectric.buildActivity(SelectMotorolaIdActivity.class, select).setup().get();
        a.clickHandler(a.findViewById(R.id.SignInButton));
        // Delivers a RESULT_OK to the select screen as if the sign-in screen had returned, without
        // running that screen.
        shadowOf(a).receiveResult(startedFrom(a), Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals("result", answer[0]);
    }

    /**
     * With no account on the device, the sign-in button opens the sign-in screen, and its
     * RESULT_OK finishes the select screen with RESULT_OK. Once an account exists, a new select
     * screen must show the already-exists alert right away and finish when its positive button is
     * pressed.
     */
    @Test
    public void selectLeadsToSignInAndEndsWithItButRefusesASecondId() throws Exception {
        SelectMotorolaIdActivity a = Robolectric.buildActivity(SelectMotorolaIdActivity.class).setup().get();
        a.clickHandler(a.findViewById(R.id.SignInButton));
        Intent signIn = startedFrom(a);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        signInDee();
        ShadowAlertDialog.reset();
        SelectMotorolaIdActivity again = Robolectric.buildActivity(SelectMotorolaIdActivity.class).setup().get();
        alert(R.string.account_already_exists);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(again.isFinishing());
    }
}
