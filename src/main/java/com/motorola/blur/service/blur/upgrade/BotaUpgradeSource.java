/*
 * Push-based upgrade source built on OTAUpgradeSource. updateAvailable parses a pushed message
 * into CusMetaData and hands it to the NewVersionHandler. The static helpers send update checks
 * and descriptor requests through the services held by CusSM._env. The remaining methods format
 * the off-peak download window for a package descriptor and decide whether a bootstrap or upgrade
 * repository triggers a further update check.
 */
package com.motorola.blur.service.blur.upgrade;

import java.util.List;

class BotaUpgradeSource extends OTAUpgradeSource {

    private final CusSM _sm;
    private final NewVersionHandler _versionHanlder;

    BotaUpgradeSource(CusSM sm, NewVersionHandler versionhandler) {
        super(sm, versionhandler);
        _sm = sm;
        _versionHanlder = versionhandler;
        CusSM._log.d(CusENV.TAG, "BotaUpgradeSource.BotaUpgradeSource object is constructed");
    }

    /**
     * Both plugin hooks do nothing for this source.
     */
    @Override
    void plugin_init(List<CusENV.Database.Descriptor> matched) {
    }

    @Override
    void plugin_exit() {
    }

    @Override
    boolean updateAvailable(byte[] push_msg, Long trackingID) {
        boolean rv = false;

        // A null parse result means the push could not be read; the method then returns false
        // without contacting the handler.
        CusMetaData md = CusMetaData.parse(push_msg);
        if (md == null) {
            CusSM._log.w(CusENV.TAG, "BotaUpgradeSource.updateAvailable failed: parse metadata");
        } else {
            // For example, trackingID 42 gives "bota network initiated; trackingID 42", and a null
            // one gives "bota network initiated; trackingID not available".
            String repoinfo = String.format("bota network initiated; trackingID %s",
                    (trackingID != null ? trackingID.toString() : "not available"));
            // Only NEW_VERSION_OK counts as an available update; every other return code yields
            // false.
            rv = _versionHanlder.handleNewVersion(md, trackingID,
                    UpgradeSource.Repository.upgrade, repoinfo) == NewVersionHandler.ReturnCode.NEW_VERSION_OK;
        }
        return rv;
    }

    /**
     * An ERR_NET response is sent only when a base URL is configured and fails validation. With no
     * URL configured, the check request still goes out, carrying getBlurVersion() as the base
     * version.
     */
    static void checkForUpdate(boolean bootstrap, int requestId, boolean uiRequest,
            CusENV.WebServices.CallBack callBack) {
        /*
         * If it contains a valid value and its not a valid URL format, it is an invalid URL.
         */
        if (CusSM._env.getServices().isUpgradeBaseUrlExists() == true
                && CusSM._env.getServices().isUrlValid(CusSM._env.getServices().getUpgradeBaseUrl()) == false) {
            CusSM._log.w(CusENV.TAG, "BotaUpgradeSource.checkForUpdate failed as the Url is invalid");
            CusSM._env.getUtilities().sendCheckForUpdateResponse(
                    UpgradeUtilConstants.Error.ERR_NET,
                    requestId,
                    bootstrap);
        } else {
            CusSM._env.getWebServices().sendCheckRequest(
                    CusSM._env.getServices().getBlurVersion(),
                    bootstrap,
                    requestId,
                    uiRequest,
                    callBack);
        }
    }

    /**
     * Makes the same check as checkForUpdate but through the MMApi services, adding the MMApi
     * device id and skipping the URL validation.
     */
    static void checkForMMApiUpdate(boolean bootstrap, int requestId,
            boolean uiRequest, CusENV.MMApiWebServices.CallBack callBack) {
        CusSM._env.getMMApiWebServices().sendCheckRequest(
                CusSM._env.getServices().getBlurVersion(),
                bootstrap,
                requestId,
                uiRequest,
                CusSM._env.getUtilities().getMMApiDeviceID(),
                callBack);
    }

    /**
     * Sends the stored metadata string as the descriptor payload, keyed by the caller's request
     * id.
     */
    static void checkForDownloadDescriptor(String requestId, CusENV.MMApiWebServices.CallBack callBack) {
        CusSM._env.getMMApiWebServices().sendDownloadDescriptor(
                requestId,
                CusSM._env.getServices().getMetaDataAsString(),
                CusSM._env.getUtilities().getMMApiDeviceID(),
                callBack);
    }

    /**
     * Returns null unless the descriptor's repository is upgrade and off-peak download is on.
     * Otherwise it returns "start,end,zone": start 3600 with interval 7200 and GMT gives
     * "3600,10800,GMT", and without GMT the zone is empty, as in "3600,10800,".
     */
    String getDownloadOptStartStopTime(CusOD od, CusENV.Database.Descriptor desc) {
        String result = null;
        if (desc.getRepository().equals(UpgradeSource.Repository.upgrade.toString())
                && od.isOffpeakDownloadFeatureOn()) {
            String timeInfo;
            String timeZoneType = "";
            if (od.useGMTForOffpeak()) {
                timeZoneType = "GMT";
            }
            Long startTime_long = od.getOffpeakStartTime();
            // Long.MAX_VALUE marks a missing start time. That case and a non-positive interval
            // both fall back to "0,0," plus the zone.
            if (startTime_long != Long.MAX_VALUE) {
                Long timeSpan_long = od.getOffpeakTimeInterval();
                if (timeSpan_long > 0) {
                    timeInfo = startTime_long + "," + (startTime_long + timeSpan_long)
                            + "," + timeZoneType; // start + duration(span)
                } else {
                    CusSM._log.e(CusENV.TAG,
                            "BotaUpgradeSource.getDownloadOptStartStopTime: could not get offpeak interval time");
                    timeInfo = "0,0," + timeZoneType;
                }
                result = timeInfo;
            } else {
                CusSM._log.e(CusENV.TAG,
                        "BotaUpgradeSource.getDownloadOptStartStopTime: could not get offpeak start time");
                timeInfo = "0,0," + timeZoneType;
                result = timeInfo;
            }
        }
        return result;
    }

    boolean checkForChainUpgrade(Repository repository) {
        boolean result = false;

        if (repository == Repository.bootstrap || repository == Repository.upgrade) {
            result = true;
        }
        return result;
    }

    void sendChainUpgradeRequest(Repository repository) {
        if (repository == Repository.bootstrap || repository == Repository.upgrade) {
            // The bootstrap flag is true only for the bootstrap repository; repositories other
            // than bootstrap and upgrade send nothing.
            CusSM._env.getUtilities().sendCheckForUpdate(repository == Repository.bootstrap,
                    1138);
        }
    }

}
