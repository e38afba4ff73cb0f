/*
 * A bound service that hands the account framework an authenticator for the MotoID account type.
 * The authenticator is created in onCreate, and every bind returns its binder. addAccount never
 * creates an account itself: it returns an intent for SelectMotorolaIdActivity carrying the
 * framework's response object, so that activity can report the outcome. Token and property
 * requests throw UnsupportedOperationException; confirming or updating credentials and asking for
 * a token label return null.
 */
package com.motorola.blur.service.blur.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.motorola.blur.provider.motorola.app.SelectMotorolaIdActivity;

/**
 * The authenticator of the MotoID account type ("com.motorola.blur.service.bsutils.motorola"): adding
 * an account opens SelectMotorolaIdActivity with the caller's response; the account itself is stored by
 * the service once a sign-in or sign-up succeeds.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once per service instance; onBind depends on this having run first.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mCtx;

        Authenticator(Context ctx) {
            super(ctx);
            mCtx = ctx;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // A bundle holding KEY_INTENT tells AccountManager to start the activity, and the
            // response passed along in the intent lets that activity answer the original caller.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(mCtx, SelectMotorolaIdActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Every query answers false, whatever features were asked for.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
