/*
 * Checks a provider name against the comma-separated provider setting.
 */
package com.motorola.blur.provider.motorola.widget;

import android.content.Context;

import com.motorola.blur.service.blur.BSSettings;

/**
 * Tells which identity providers (e.g. "Google", "Facebook") a user may sign in with. The list
 * comes from the UserIdentityProviders setting, names separated by commas.
 */
public class MotorolaAccountUtility {

    public static boolean hasProvider(String providerName, Context context) {
        String providers = BSSettings.getSetting(context.getContentResolver(),
                BSSettings.ReadableKeys.UserIdentityProviders);
        // Without the setting, no provider is allowed.
        if (providers != null) {
            for (String provider : providers.split(",")) {
                // Entries are trimmed and compared ignoring case, so the setting "a, B" matches
                // "b"; a null name matches nothing.
                if (provider.trim().equalsIgnoreCase(providerName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
