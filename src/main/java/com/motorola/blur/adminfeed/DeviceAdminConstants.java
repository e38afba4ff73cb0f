/*
 * Groups the string constants naming a force-lock intent action and its password extra; no logic
 * lives here.
 */
package com.motorola.blur.adminfeed;

/**
 * Stock Device Admin Constants
 */
public class DeviceAdminConstants {

    public static final class Intents {

        public static final String FORCE_LOCK_ACTION =
            "com.motorola.blur.FORCE_LOCK";


        public static final String FORCE_LOCK_EXTRA_PASSWORD =
            "com.motorola.blur.FORCE_LOCK_EXTRA_PASSWORD";
    }

}
