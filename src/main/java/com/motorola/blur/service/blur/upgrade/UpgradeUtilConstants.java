/*
 * Shared codes that cross process boundaries as name() strings. Renaming a constant breaks any
 * client still sending or parsing the old name. UpgradeUtilMethods falls back to a default for any
 * name it cannot match.
 */
package com.motorola.blur.service.blur.upgrade;

/**
 * Codes shared by the upgrade service and its clients (BlurServiceMother, the updater UI). Every
 * enum travels in intents by its name().
 */
public final class UpgradeUtilConstants {

    /** Answer to a check for update. */
    public enum Error {
        /**
         * ERR_OK means an update was found; FotaUpgradeSource answers ERR_NOTFOUND for any nonzero
         * FOTA result.
         */
        ERR_OK, ERR_NET, ERR_TEMP, ERR_FAIL, ERR_NOTFOUND, ERR_BADPARAM
    }

    /** Why a package download failed. */
    public enum DownloadStatus {
        STATUS_FAIL, STATUS_DISABLED, STATUS_MISMATCH, STATUS_RESOURCES,
        STATUS_SDCARD_RESOURCES_FAIL_SPACE, STATUS_SDCARD_RESOURCES_FAIL_REMOVAL,
        /**
         * STATUS_VERIFY also carries the signature-check failure for SD-card packages.
         */
        STATUS_VERIFY, STATUS_SERVER, STATUS_NETWORK
    }

    /** The user's answer to an update notification. */
    public enum ResponseAction {
        RESPONSE_ACTION_ACCEPT, RESPONSE_ACTION_DECLINE, RESPONSE_ACTION_LATER
    }

    /** How the user allowed the download; stored as the descriptor info. */
    public enum ResponseFlavour {
        RESPONSE_FLAVOUR_ANY, RESPONSE_FLAVOUR_WIFI
    }

    /** Whether the updater could launch the install it was asked to execute. */
    public enum ResultFlavour {
        RESULT_FLAVOUR_SUCCESS, RESULT_FLAVOUR_FAIL
    }

    private UpgradeUtilConstants() {
    }
}
