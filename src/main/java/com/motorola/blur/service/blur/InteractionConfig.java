/*
 * Reads one boolean option from a string resource the first time init gets a non-null context, and
 * keeps it in a static field for callers.
 */
package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.res.Resources;

public class InteractionConfig {

    private static boolean m_init = false;

    public static boolean IS_CLOUDPICKER_FOR_SMALL_SCREEN = false;

    /**
     * Initialize with any context.
     * 
     * @param ctx any context
     */
    public static void init(Context ctx) {
        if (!m_init && ctx != null) {
            try {
                Resources res = ctx.getResources();

                String str;
                str = res.getString(com.motorola.blur.service.blur.R.string.IS_CLOUDPICKER_FOR_SMALL_SCREEN);
                // Boolean.valueOf gives true only for the text "true" in any case; any other text
                // gives false.
                IS_CLOUDPICKER_FOR_SMALL_SCREEN = Boolean.valueOf(str);

            } catch (Exception e) {
            }
            // Set even when reading failed, so a failed read is never retried and the flag keeps
            // its false default.
            m_init = true;
        }
    }
}
