/*
 * Groups package-private integer error codes and one mutable static flag for the upgrade package;
 * nothing here runs on its own.
 */
package com.motorola.blur.service.blur.upgrade;

public final class TetheredConstants {
    static final int ERR_ALREADY = 1;
    static final int ERR_APPLYFAIL = 2;
    static final int ERR_BADPARAM = 3;
    static final int ERR_CANCEL = 14;
    static final int ERR_COPYFAIL = 4;
    static final int ERR_DB = 16;
    static final int ERR_ECB = 5;
    static final int ERR_FAIL = 6;
    static final int ERR_INCALL = 7;
    static final int ERR_INVALID = 15;
    static final int ERR_LOWBATT = 8;

    static final int ERR_LOWSPACE = 9;

    static final int ERR_NOTFOUND = 10;

    /**
     * Zero is ERR_OK; the other codes take each value from 1 to 16 once, so no two codes collide.
     */
    static final int ERR_OK = 0;

    static final int ERR_RETRY = 13;

    static final int ERR_UNKNOWN = 11;

    static final int ERR_VERIFYFAIL = 12;

    /**
     * Not final, so package code can change it at runtime; it starts false.
     */
    static boolean checkForCall;
}
