/*
 * Holds the string keys that name attributes of an admin-feed notification, such as its priority,
 * timing, text, links and the target class, package or action. The class is final and has no
 * behaviour beyond these names.
 */
package com.motorola.blur.adminfeed;

final class Admin {

    // Generic notification attributes
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String PRIORITY = "priority";
    public static final String PROVIDER = "provider";
    public static final String POST_TIME = "post_time";
    public static final String GOOD_UNTIL = "good_until";
    public static final String BODY = "body";
    public static final String BUTTON_TEXT = "button_text";
    public static final String URL = "url";
    public static final String ICON_URL = "icon_url";
    public static final String CLASS = "class";
    public static final String PACKAGE = "package";
    public static final String ACTION = "action";

    /**
     * A second group of keys, written in camel case unlike the snake-case keys above.
     */
    public static final String IS_HTML = "isHtml";
    public static final String SUMMARY = "summary";
    public static final String ACTION_BUTTON_TEXT = "buttonText";

}
