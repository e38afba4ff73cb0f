/*
 * Base for the places packages come from. Each subclass implements plugin_init and plugin_exit and
 * overrides only the hooks it serves. The other hooks log a warning and answer false or null. Two
 * checks are shared by all sources: a signature check, and the rule deciding whether a package
 * from one version to another may go on the device.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.blur.Version;

import java.util.List;

/**
 * A place packages come from. CusSM drives every source through these hooks; a hook a source does
 * not serve is logged and answered with "nothing here".
 */
abstract class UpgradeSource {

    /** The repository names are stored in the database and read back with valueOf. */
    enum Repository {
        /**
         * Renaming or removing a constant makes valueOf throw IllegalArgumentException for rows
         * already stored under the old name.
         */
        upgrade, bootstrap, tethered, sdcard, fota;

        /**
         * Only the two bootstrap request types map to bootstrap; every other type, null included,
         * maps to upgrade.
         */
        static Repository fromWSCall(CusENV.WebServices.request_t type) {
            return (type == CusENV.WebServices.request_t.check_for_bootstrap
                    || type == CusENV.WebServices.request_t.download_bootstrap) ? bootstrap : upgrade;
        }

        /**
         * Every MMAPI request maps to upgrade, whatever its type.
         */
        static Repository fromWSCall(CusENV.MMApiWebServices.mmapirequest_t type) {
            return upgrade;
        }
    }

    /** Moves a package from its repository to the local file. */
    interface DownloadHandler {
        void transferUpgrade(CusENV.Database.Descriptor desc);

        boolean isBusy();

        void close();

        void radioGotDown();
    }

    abstract void plugin_init(List<CusENV.Database.Descriptor> descList);

    abstract void plugin_exit();

    /**
     * Uses the runtime subclass name, giving for example "SDCardUpgradeSource.checkForUpdate: not
     * served by this source".
     */
    private void unsupported(String hook) {
        CusSM._log.w(CusENV.TAG, getClass().getSimpleName() + "." + hook + ": not served by this source");
    }

    boolean updateAvailable(byte[] push, Long trackingID) {
        unsupported("updateAvailable");
        return false;
    }

    void updateAvailable(String version, int size) {
        unsupported("updateAvailable");
    }

    DownloadHandler getDownloadHandler() {
        return null;
    }

    String getDownloadOptStartStopTime(CusENV.Database.Descriptor desc) {
        return null;
    }

    void checkForUpdate(boolean bootstrap, int reqId, boolean interactive) {
        unsupported("checkForUpdate");
    }

    void checkForDownloadDescriptor(String version) {
        unsupported("checkForDownloadDescriptor");
    }

    void requestUpdateResponse(long reqId, int error) {
        unsupported("requestUpdateResponse");
    }

    void downloadCompleted(long id, int error) {
        unsupported("downloadCompleted");
    }

    /**
     * Logs at debug level rather than warning, because sources are not required to act on install
     * status.
     */
    void handleUpdateStatus(CusENV.Database.Descriptor desc, PluginUpdateStatusConstants status) {
        CusSM._log.d(CusENV.TAG, getClass().getSimpleName() + ".handleUpdateStatus: " + status);
    }

    /**
     * FotaUpgradeSource and SDCardUpgradeSource answer true for descriptors of their own
     * repository.
     */
    boolean doYouDownloadDirectly(CusENV.Database.Descriptor desc) {
        return false;
    }

    void downloadDirectly(CusENV.Database.Descriptor desc) {
        unsupported("downloadDirectly");
    }

    void checkCallECBLowBattery(String version) {
        unsupported("checkCallECBLowBattery");
    }

    /** Checks the package signature; a failure leaves its reason in the stored verify status. */
    boolean verifyFile(String path) {
        return new CusFile(path).verify();
    }

    /**
     * Returns null when a package from src to dest may be installed on current, otherwise the
     * reason it may not.
     */
    String isUpgradeAcceptable(Version src, Version dest, Version current) {
        // The check is on the text form, so two distinct Version objects that print the same pass.
        // The checks run in order and the first failing reason is returned.
        if (!src.toString().equals(current.toString())) {
            return "package is for " + src + " but the device runs " + current;
        }
        if (!dest.getHardware().equals(current.getHardware())) {
            return "package is for hardware " + dest.getHardware();
        }
        // Only major, minor and build count: with current 2.1.9, dest 2.2.0 passes (minor 2 > 1),
        // while 2.1.9 itself gives 0 and is rejected.
        if (compare(dest, current) <= 0) {
            return "package version " + dest + " is not newer than " + current;
        }
        // The cap applies only with the enterprise feature. A null maximum means no cap, and a
        // maximum that fails to parse is logged and also leaves no cap.
        if (CusSM._env.getServices().getEnterpriseOtaFeature()) {
            String max = CusSM._env.getServices().getMaxVersionAllowed();
            try {
                if (max != null && compare(dest, Version.fromString(max)) > 0) {
                    return "package version " + dest + " is above the allowed " + max;
                }
            } catch (Exception e) {
                CusSM._log.e(CusENV.TAG, "UpgradeSource.isUpgradeAcceptable: bad max version " + max);
            }
        }
        return null;
    }

    /**
     * Compares major, then minor, then build, each with Integer.compare; versions that differ only
     * in other fields compare as equal.
     */
    private static int compare(Version a, Version b) {
        int r = Integer.compare(a.getMajor(), b.getMajor());
        if (r == 0) r = Integer.compare(a.getMinor(), b.getMinor());
        if (r == 0) r = Integer.compare(a.getBuildNumber(), b.getBuildNumber());
        return r;
    }
}
