/*
 * Offers and completes packages from the SD card in two steps. cardInserted looks for the package
 * named after the running version, reads its metadata and passes it to NewVersionHandler with no
 * tracking id. When the package is taken up, downloadDirectly finds the file again from the
 * descriptor's version, checks that it still exists and verifies it. It then reports completion
 * through an internal notification, or failure through CusSM.failDownload. The class keeps no
 * state beyond its two collaborators.
 */
package com.motorola.blur.service.blur.upgrade;

import java.util.List;

/**
 * Packages the user puts on the SD card. A card holding "V.zip" for the running version V offers
 * that package; it needs no download, only verification when taken up.
 */
class SDCardUpgradeSource extends UpgradeSource {

    private final CusSM _sm;
    private final NewVersionHandler _versionHandler;

    SDCardUpgradeSource(CusSM sm, NewVersionHandler versionHandler) {
        _sm = sm;
        _versionHandler = versionHandler;
    }

    /**
     * Uses the configured location, or the default path when that is null, and adds a slash only
     * when one is missing: "/mnt/sdcard" and version V give "/mnt/sdcard/V.zip", and so does
     * "/mnt/sdcard/".
     */
    static String packagePath(String version) {
        String dir = CusSM._env.getServices().getSDCardLocation();
        if (dir == null) {
            dir = CusSM._env.getServices().getDefaultSDCardPath();
        }
        return (dir.endsWith("/") ? dir : dir + "/") + version + ".zip";
    }

    @Override
    void plugin_init(List<CusENV.Database.Descriptor> descList) {
    }

    @Override
    void plugin_exit() {
    }

    /** Offers the package found on a card just mounted at mountPath, if there is one. */
    void cardInserted(String mountPath) {
        // mountPath plays no part in locating the package; it appears only in the repoInfo text.
        String path = packagePath(CusSM._env.getServices().getBlurVersion());
        if (!CusFileUtils.exists(path)) {
            CusSM._log.d(CusENV.TAG, "SDCardUpgradeSource.cardInserted: no package " + path);
            return;
        }
        CusMetaData md = CusMetaData.readMetaDataFromFile(path);
        if (md == null) {
            CusSM._log.w(CusENV.TAG, "SDCardUpgradeSource.cardInserted: no metadata in " + path);
            return;
        }
        // The return code is not used: a rejected package is simply not offered.
        _versionHandler.handleNewVersion(md, null, Repository.sdcard, "sdcard inserted " + mountPath);
    }

    @Override
    boolean doYouDownloadDirectly(CusENV.Database.Descriptor desc) {
        return Repository.sdcard.name().equals(desc.getRepository());
    }

    /** The package is already local: verify it and report it complete. */
    @Override
    void downloadDirectly(CusENV.Database.Descriptor desc) {
        // Uses the descriptor's version, not the running one, so the file is found as it was
        // recorded.
        String path = packagePath(desc.getVersion());
        if (!CusFileUtils.exists(path)) {
            // The card or file was removed after the offer.
            _sm.failDownload(desc.getVersion(),
                    UpgradeUtilConstants.DownloadStatus.STATUS_SDCARD_RESOURCES_FAIL_REMOVAL, path + " is gone");
        } else if (!verifyFile(path)) {
            // The failure detail is the verify status that verifyFile left in services.
            _sm.failDownload(desc.getVersion(), UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY,
                    CusSM._env.getServices().getStatusVerify());
        } else {
            CusSM._env.getUtilities().sendInternalNotification(desc.getVersion(), Repository.sdcard.name(), null);
        }
    }
}
