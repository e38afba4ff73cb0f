/*
 * Holds constant names only; the private constructor keeps the class from being instantiated.
 */
package com.motorola.blur.service.blur.adminflunky;

/**
 * Names shared by AdminFlunky and the apps it delivers admin messages to.
 */
public final class AdminUtils {
    /** Extra holding the ArrayList of AdminMessage sent to a registered app. */
    public static final String KEY_DATA = "com.motorola.blur.service.blur.adminflunky.data";

    private AdminUtils() {
    }
}
