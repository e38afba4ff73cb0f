/*
 * Static factory that gives every caller a new AdminFlunkyClient for the given context; it keeps
 * no state and cannot be instantiated.
 */
package com.motorola.blur.service.blur.adminflunky.client;

import android.content.Context;

/**
 * Hands out the client that binds to AdminFlunky.
 */
public final class AdminFlunkyClientFactory {

    private AdminFlunkyClientFactory() {
    }

    public static IAdminFlunkyClient getClient(Context ctx) {
        return new AdminFlunkyClient(ctx);
    }
}
