/*
 * Account-setup client that turns each account operation (sign-up, login, credential changes,
 * session checks, device restore, logout, e-mail verification) into a request intent and
 * broadcasts it through BSUtils using the stored context. No method waits for or reads a server
 * reply. The returned ErrorCodes only reports local argument checks: InvalidParamsError when a
 * required argument is null, otherwise None once the broadcast is sent. Constructing a client
 * first asks BSUtils to start the Blur services.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.accountsetup.ForgotUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.GetVerifiedStatusWS;
import com.motorola.blur.service.blur.accountsetup.NewUserAccountWS;
import com.motorola.blur.service.blur.accountsetup.NewUserLoginWS;
import com.motorola.blur.service.blur.accountsetup.NewUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.RequestVerificationEmailWS;
import com.motorola.blur.service.blur.accountsetup.RestoreDeviceWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.ValidateUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.VerifyAccountWS;

/**
 * Holds no state except the context, so its methods can be called in any order. Each call builds a
 * fresh request object.
 */
public class UserAccountSetupWSClient implements IUserAccountSetupWSClient {

    /**
     * Context passed to every BSUtils.sendBroadcast call. It is set once in the constructor and is
     * never null-checked.
     */
    protected Context mCtx;

    /**
     * Protected, so instances come from subclasses or from this package. Every construction sends
     * the start-services intent again.
     */
    protected UserAccountSetupWSClient(Context ctx) {
        mCtx = ctx;

        // ensure the Blur services are started
        BSUtils.startService(ctx, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
    }

    @Override
    public ErrorCodes newUser(String email, String password, String alias) {
        ErrorCodes result;
        // Only null is rejected; empty strings pass through into the request. On rejection nothing
        // is broadcast.
        if (email == null || password == null || alias == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            NewUserAccountWS.Request req = new NewUserAccountWS.Request(email, password, alias);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes loginUser(String login, String password, boolean restoreDevice) {
        ErrorCodes result;
        if (login == null || password == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            // Password login fills the request's token, provider, profile and account-info slots
            // with null; the token overload below does the reverse and leaves the password slot
            // null.
            NewUserSessionWS.Request req = new NewUserSessionWS.Request(login, password, null, null, null, null, restoreDevice);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes loginUser(String login, String token, String provider, UserProfile profile, AccountInfo accountInfo, boolean restoreDevice) {
        ErrorCodes result;
        // Profile and accountInfo are not checked and may be null. Only login, token and provider
        // are required here.
        if (login == null || token == null || provider == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            NewUserSessionWS.Request req = new NewUserSessionWS.Request(login, null, token, provider, profile, accountInfo, restoreDevice);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes changeLogin(String newLogin) {
        ErrorCodes result;
        if (newLogin == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            NewUserLoginWS.Request req = new NewUserLoginWS.Request(newLogin);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes changePassword(String oldPassword, String newPassword) {
        ErrorCodes result;
        if (oldPassword == null || newPassword == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            NewUserPasswordWS.Request req = new NewUserPasswordWS.Request(oldPassword, newPassword);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes forgotPassword(String login) {
        ErrorCodes result;
        if (login == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            ForgotUserPasswordWS.Request req = new ForgotUserPasswordWS.Request(login);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes validateSession(String userId, String token) {
        ErrorCodes result;
        if (userId == null || token == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            ValidateUserSessionWS.Request req = new ValidateUserSessionWS.Request(userId, token);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes restoreDevice(String userId) {
        ErrorCodes result;
        if (userId == null) {
            result = ErrorCodes.InvalidParamsError;
        } else {
            RestoreDeviceWS.Request req = new RestoreDeviceWS.Request(userId);
            BSUtils.sendBroadcast(mCtx, req.getIntent());
            result = ErrorCodes.None;
        }

        return result;
    }

    @Override
    public ErrorCodes logoutUser() {
        // Takes no arguments, so there is nothing to validate and the result is always None.
        UserLogoutWS.Request req = new UserLogoutWS.Request();
        BSUtils.sendBroadcast(mCtx, req.getIntent());
        return ErrorCodes.None;
    }

    @Override
    public ErrorCodes requestVerificationEmail() {
        RequestVerificationEmailWS.Request req = new RequestVerificationEmailWS.Request();
        BSUtils.sendBroadcast(mCtx, req.getIntent());
        return ErrorCodes.None;
    }

    /**
     * Only sends the query. The verified status is not part of the returned value, which is always
     * None.
     */
    @Override
    public ErrorCodes getVerifiedStatus() {
        GetVerifiedStatusWS.Request req = new GetVerifiedStatusWS.Request();
        BSUtils.sendBroadcast(mCtx, req.getIntent());
        return ErrorCodes.None;
    }

    @Override
    public ErrorCodes verifyAccount(String pin) {
        // The pin is put into the request as given, with no null check, so this method returns
        // None for any input, including null.
        VerifyAccountWS.Request req = new VerifyAccountWS.Request(pin);
        BSUtils.sendBroadcast(mCtx, req.getIntent());
        return ErrorCodes.None;
    }
}
