/*
 * Checks that AccountHelper reads account data through the content resolver. User data and
 * passwords come back by key, taken from the mother's account type unless another type is named. A
 * second account of another type holds the same key, which shows that the type selects the
 * account.
 */
package com.motorola.blur.service.blur.mothercontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.motorola.blur.service.blur.accounts.AccountHelper;

/** The mother's account data, read by other components through AccountHelper. */
@RunWith(RobolectricTestRunner.class)
public class AccountContentProviderTest {
    private static final String TYPE = "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
    private static final String EMAIL = "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_EMAIL";

    @Test
    public void accountDataIsServedByKeyAndType() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        // With no account added yet, the lookup gives null.
        assertNull(AccountHelper.getUserData(app.getContentResolver(), EMAIL));

        Account mother = new Account("me", TYPE);
        am.addAccountExplicitly(mother, "secret", null);
        am.setUserData(mother, EMAIL, "me@example.com");
        Account other = new Account("other", "other.type");
        am.addAccountExplicitly(other, "pw2", null);
        am.setUserData(other, EMAIL, "other@example.com");

        // Both accounts hold the email key, so getting the mother's value back shows getUserData
        // picks the mother's account type.
        assertEquals("me@example.com", AccountHelper.getUserData(app.getContentResolver(), EMAIL));
        // The password key is answered with the password passed to addAccountExplicitly, not with
        // user data.
        assertEquals("secret", AccountHelper.getUserData(app.getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_PASSWORD"));
        assertNull(AccountHelper.getUserData(app.getContentResolver(), "no.such.key"));
        // getAccountData names the type, so the same kinds of key now answer from the other
        // account.
        assertEquals("other@example.com", AccountHelper.getAccountData(app.getContentResolver(), EMAIL, "other.type"));
        assertEquals("pw2", AccountHelper.getAccountData(app.getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD", "other.type"));
    }
}
