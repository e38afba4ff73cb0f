/*
 * Creates a new client for the given Context on every call; callers see only the interface type.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;

public class UserAccountSetupWSClientFactory {

    public static IUserAccountSetupWSClient getClient(Context ctx) {
        return new UserAccountSetupWSClient(ctx);
    }
}
