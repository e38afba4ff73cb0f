/*
 * Connects the device's FOTA client to CusSM's source hooks. fotaUpdateAvailable turns an offer
 * into metadata for the running version and passes it to NewVersionHandler; on acceptance the
 * offer's id is kept in _requestId, otherwise the offer is declined at once. Later,
 * downloadDirectly answers the FOTA client for that id, downloadCompleted accepts only a
 * completion carrying that id, and handleUpdateStatus reports the install outcome under it.
 * plugin_exit clears the id, so completions that arrive after it are ignored.
 */
package com.motorola.blur.service.blur.upgrade;

import java.util.List;

import org.json.JSONObject;

/**
 * Firmware packages found and fetched by the device's FOTA client. CusSM only asks the user and
 * relays the answers: the FOTA client downloads and installs, keyed by its own request id.
 */
class FotaUpgradeSource extends UpgradeSource {

    private final CusSM _sm;
    private final NewVersionHandler _versionHandler;
    /** Request id of the FOTA offer being handled. */
    private long _requestId = -1;

    FotaUpgradeSource(CusSM sm, NewVersionHandler versionHandler) {
        _sm = sm;
        _versionHandler = versionHandler;
    }

    /**
     * Static and stateless: it only forwards reqId to the FOTA client.
     */
    static void checkForUpdate(int reqId) {
        CusSM._log.d(CusENV.TAG, "FotaUpgradeSource.checkForUpdate " + reqId);
        CusSM._env.getFotaServices().sendRequestUpdate(reqId);
    }

    /** The FOTA client answers 0 when it found an update; anything else means none. */
    static UpgradeUtilConstants.Error fotaRequestUpdateResponse(long reqId, int error) {
        CusSM._log.d(CusENV.TAG, "FotaUpgradeSource.fotaRequestUpdateResponse " + reqId + " " + error);
        return (error == 0) ? UpgradeUtilConstants.Error.ERR_OK : UpgradeUtilConstants.Error.ERR_NOTFOUND;
    }

    /** Wakes the FOTA client when the check order enables it. */
    @Override
    void plugin_init(List<CusENV.Database.Descriptor> descList) {
        String order = CusSM._env.getServices().getUpgradeCheckOrder();
        // This is a case-insensitive substring test, so an order such as "sdcard,FOTA" wakes the
        // client; a null order does not.
        if (order != null && order.toLowerCase().contains("fota")) {
            CusSM._env.getFotaServices().sendFotaInitializationIntent();
        }
    }

    @Override
    void plugin_exit() {
        _requestId = -1;
    }

    /**
     * An offer from the FOTA client. The destination is known only to the FOTA client, so the
     * package is recorded against the current version; an offer CusSM cannot take is declined.
     */
    void fotaUpdateAvailable(long id, long size, String description, boolean forced) {
        String current = CusSM._env.getServices().getBlurVersion();
        CusMetaData md;
        // Both encodings set version and minVersion to the running version.
        if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
            JSONObject mdb = new JSONObject();
            try {
                // A failed put is logged and the partly filled object is still wrapped. A null
                // description leaves releaseNotes out, because org.json drops a key put with null.
                mdb.put("metaVersion", 1).put("version", current).put("minVersion", current)
                        .put("forced", forced).put("releaseNotes", description).put("size", size);
            } catch (Exception e) {
                CusSM._log.e(CusENV.TAG, "FotaUpgradeSource.fotaUpdateAvailable: " + e.getMessage());
            }
            md = CusMetaData.wrap(mdb.toString().getBytes());
        } else {
            // The protobuf builder rejects null strings, hence the empty-string substitute for the
            // release notes.
            md = CusMetaData.wrap(com.motorola.blur.service.upgrade.protocol.UpgradeProtocol.MetaData
                    .newBuilder().setMetaVersion(1).setVersion(current).setMinVersion(current)
                    .setForced(forced).setReleaseNotes(description == null ? "" : description)
                    .setSize((int) size).build());
        }
        // NEW_VERSION_ALREADY and NEW_VERSION_INVALID both lead to the decline below.
        if (_versionHandler.handleNewVersion(md, id, Repository.fota, "fota network initiated; request id "
                + id) == NewVersionHandler.ReturnCode.NEW_VERSION_OK) {
            _requestId = id;
        } else {
            CusSM._env.getFotaServices().sendUpdateAvailableResponse(id, 1);
        }
    }

    @Override
    boolean doYouDownloadDirectly(CusENV.Database.Descriptor desc) {
        // Compares the stored repository string with the enum name "fota".
        return Repository.fota.name().equals(desc.getRepository());
    }

    /** Lets the FOTA client download the package it offered. */
    @Override
    void downloadDirectly(CusENV.Database.Descriptor desc) {
        CusSM._env.getFotaServices().sendUpdateAvailableResponse(_requestId, 0);
    }

    @Override
    void downloadCompleted(long id, int error) {
        // For example, after plugin_exit _requestId is -1, so every completion is dropped here.
        if (id != _requestId) {
            CusSM._log.w(CusENV.TAG, "FotaUpgradeSource.downloadCompleted: " + id + " is not the pending request "
                    + _requestId);
            return;
        }
        // The version reported is the running one, the same version the offer was recorded
        // against.
        String version = CusSM._env.getServices().getBlurVersion();
        UpgradeUtilConstants.DownloadStatus ds = CusSM._env.getFotaServices().getFotaDownloadCompleted(id, error);
        // STATUS_VERIFY is what a status that is no error at all maps to
        if (ds == UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY) {
            CusSM._env.getUtilities().sendInternalNotification(version, Repository.fota.name(), null);
        } else {
            _sm.failDownload(version, ds, "fota download failed: " + error);
        }
    }

    /** The FOTA client installs only on a successful launch; any other status stops it. */
    @Override
    void handleUpdateStatus(CusENV.Database.Descriptor desc, PluginUpdateStatusConstants status) {
        // The other three statuses all map to 1.
        CusSM._env.getFotaServices().sendUpgradeResult(_requestId,
                status == PluginUpdateStatusConstants.Successfully_Launched_The_Upgrade ? 0 : 1);
    }
}
