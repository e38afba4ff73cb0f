/*
 * Keeps the signed-in MotoID user in two volatile fields. _readAccount copies the email and user
 * id from the first account of ACCOUNT_TYPE, once in init and again on every account change the
 * listener reports. Until init runs the getters return null, and shutdown must be called to drop
 * the listener. getServerAddress does not depend on the account: it reads the MASTER_CLOUD value
 * from the configuration.
 */
package com.motorola.blur.service.blur.mama;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;

/**
 * The single sign-on (MotoID) client: follows the device's MotoID account and reports the user
 * signed in with it and the cloud that serves it.
 */
public class MamaService {
    private static final String LOG_TAG = "Mama";
    private static final String ACCOUNT_TYPE = "com.motorola.blur.service.bsutils.motorola";
    private static final String KEY_EMAIL = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";
    private static final String KEY_USER_ID = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME";

    private final AccountManager mAccountManager;
    /**
     * With a null handler, AccountManager delivers account updates on the main thread, while the
     * getters may be called from any thread; volatile makes each new value visible to those
     * readers.
     */
    private volatile String mUserEmail;
    private volatile String mUserId;

    private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            _readAccount();
        }
    };

    public MamaService(Context ctx) {
        mAccountManager = AccountManager.get(ctx);
    }

    public void init() {
        _readAccount();
        // updateImmediately is false because the line above already read the current account, so
        // the listener only handles later changes.
        mAccountManager.addOnAccountsUpdatedListener(mAccountsListener, null, false);
    }

    public void shutdown() {
        mAccountManager.removeOnAccountsUpdatedListener(mAccountsListener);
    }

    public String getServerAddress() {
        return BlurServiceMother.getConfigValue(Configuration.MASTER_CLOUD.dbName());
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * With no MotoID account the user is unknown (null).
     */
    private void _readAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
        // Only the first account counts if several exist. getUserData gives null for a key the
        // account does not hold, so either field can be null even when an account exists.
        if (accounts.length > 0) {
            mUserEmail = mAccountManager.getUserData(accounts[0], KEY_EMAIL);
            mUserId = mAccountManager.getUserData(accounts[0], KEY_USER_ID);
        } else {
            mUserEmail = null;
            mUserId = null;
        }
        Log.i(LOG_TAG, "MotoID user: " + mUserEmail);
    }
}
