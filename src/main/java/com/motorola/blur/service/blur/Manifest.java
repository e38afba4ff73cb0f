/*
 * Gathers the permission names this package declares or uses as string constants, so code can
 * check or request them without repeating literals. All names are grouped in the nested permission
 * class, following the layout Android generates for manifest permissions.
 */
package com.motorola.blur.service.blur;

/**
 * Wrapper for the XML that declares the application components and required
 * permissions.
 */
public final class Manifest {
    /**
     * Android matches permissions by exact string, so each value must equal the name as declared;
     * a typo compiles fine but makes checks fail.
     */
    public static final class permission {
        /**
         * Permission to interact with the Blur service.
         */
        public static final String INTERACT_BLUR_SERVICE = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
        
        /**
         * Permissions to read and write the moto_notification database.
         */
        public static final String READ_NOTIFICATIONS = "com.motorola.moto_notification.READ_NOTIFICATIONS";
        /**
         * Shares the comment above with READ_NOTIFICATIONS; the pair covers reading and writing
         * the same database.
         */
        public static final String WRITE_NOTIFICATIONS = "com.motorola.moto_notification.WRITE_NOTIFICATIONS";

        /**
         * Permission to access the SetupProvider accounts.
         */
        public static final String ACCESS_ACCOUNTS = "com.motorola.blur.setupprovider.Permissions.ACCESS_ACCOUNTS";

        /**
        * Permission to access the checkin properties.
        */
        public static final String ACCESS_CHECKIN_PROPERTIES = "com.motorola.permission.ACCESS_CHECKIN_PROPERTIES";

        /**
        * Permission to access the Policy Manager.
        */
        public static final String ACCESS_POLICY_MANAGER = "com.motorola.blur.permission.ACCESS_POLICY_MANAGER";
        
        /**
        * Advanced permission to access the Policy Manager.
        */
        public static final String ACCESS_POLICY_MANAGER_ADVANCED = "com.motorola.blur.permission.ACCESS_POLICY_MANAGER_ADVANCED";

        /**
         * Permission to use Password Protection.
         */
        public static final String PASSWORD_PROTECTION = "com.motorola.blur.permission.PASSWORD_PROTECTION";
        
        /**
        * Permission for C2DM messages sent to this package.
        */
        public static final String C2D_MESSAGE = "com.motorola.blur.service.blur.permission.C2D_MESSAGE";
        
        /**
        * Permission to receive C2DM broadcasts.
        */
        public static final String RECEIVE_C2DM = "com.motorola.c2dm.permission.RECEIVE_C2DM";

        /**
         * Permission to use Wipe Device.
         */
        public static final String WIPE_DEVICE = "com.motorola.blur.permission.WIPE_DEVICE";
    }
}
