/*
 * Runs over-the-air upgrade checks and package downloads over two transports, the web-services
 * callback and the MMApi callback, and turns their replies into broadcasts and failure reports.
 * checkForUpdate picks the bootstrap, upgrade or fota repository and starts the request with this
 * object as the callback. The check handlers then either broadcast a result or hand the check to
 * FOTA, and requestUpdateResponse may hand a FOTA miss back to BOTA.
 * DownloadHandler.transferUpgrade applies the network policy, stores a DownloadHelper in the
 * shared _dlHelper field and sends the download. Each response re-runs that policy, tracks
 * progress and verifies the finished file. isBusy reports a download as running exactly while
 * _dlHelper is non-null.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA upgrade is the abstract for doing any upgrade which is conducted over the air
 * 
 * This is either Blur Over the Air Upgrade (Bota) or Firmware Over the Air Upgrade (Fota)
 */

abstract class OTAUpgradeSource extends UpgradeSource
    implements CusENV.WebServices.CallBack, CusENV.MMApiWebServices.CallBack
{

    /**
     * Log tag used by every log call in this class and in its nested classes.
     */
    private static final String TAG = "cUs";

    private final CusSM _sm;
    private final NewVersionHandler _versionHanlder;
    /**
     * The download now being tracked, or null. transferUpgrade sets it, and the response handlers,
     * close and the failure paths clear it. isBusy is true exactly while it is non-null, so
     * clearing it is what lets a new transfer be started. Being volatile, a write made on one
     * thread is visible to the others that read it.
     */
    private volatile DownloadHelper _dlHelper;
    /**
     * Built once per instance in the constructor and consulted by every download gate in this
     * class: zero-rated channel use, off-peak timing, the continue/start decisions and the timer
     * that retries a deferred download.
     */
    private final CusOD _od;
    private final String SECURE_PREFIX = "https://";

    /**
     * Subclasses supply the start/stop window text for a descriptor. The one-argument override
     * below calls this with this instance's _od, so callers never pass one in.
     */
    abstract String getDownloadOptStartStopTime(CusOD od, CusENV.Database.Descriptor desc);

    OTAUpgradeSource(CusSM sm, NewVersionHandler versionHanlder)
    {
        _sm = sm;
        _versionHanlder = versionHanlder;
        _od = new CusOD();
    }

    /**
     * A new handler object is returned on every call. Because DownloadHandler is an inner class,
     * all such handlers share this instance's _dlHelper, _od and _sm. Its synchronized methods
     * lock the handler object itself, so two handlers from separate calls hold separate locks.
     */
    @Override
    DownloadHandler getDownloadHandler()
    {
        return new DownloadHandler();
    }

    /**
     * Retrieves the download headers to be used in MMApi Call
     * 
     * @return JSONObject containing the currect key-value pair
     */
    public JSONObject getDownloadHeaders(String downloadDescriptor)
    {
        // Result stays null unless the descriptor parses and holds the key chosen below, so
        // callers must accept a null header object.
        JSONObject headerJO = null;
        try {
            JSONObject ddJO = new JSONObject(downloadDescriptor);
            // Zero-rated mode reads "zeroRatedheader", otherwise "headers". For example, with the
            // feature off, {"headers":{"a":"b"}} yields {"a":"b"}, while a descriptor with only
            // "zeroRatedheader" yields null. A key whose value is not an object makes
            // getJSONObject throw, which the catch turns into a null return.
            if (!CusSM._env.getZeroRatedServices().isZeroRatedFeatureOn()) {
                if (ddJO.has("headers")) {
                    headerJO = ddJO.getJSONObject("headers");
                }
            } else {
                if (ddJO.has("zeroRatedheader")) {
                    headerJO = ddJO.getJSONObject("zeroRatedheader");
                }
            }
        } catch (JSONException e) {
            CusSM._log.e(TAG, "OTAUpgradeSource:getDownloadHeaders, "
                + "Exception occured " + e.getMessage());
        }
        return headerJO;
    }

    /**
     * Retrieves the download url to be used in the MMApi Call
     * 
     * @return URL in String format
     */
    public String getDownloadUrl(String version, String downloadDescriptor)
    {
        String downloadUrl = null;
        try {
            JSONObject ddJO = new JSONObject(downloadDescriptor);
            // The URL key depends on the zero-rated feature: "downloadUrl" normally,
            // "zeroRatedDownloadUrl" when it is on. getString throws when the chosen key is
            // missing. The catch turns that, and any malformed descriptor, into a null return.
            if (CusSM._env.getZeroRatedServices().isZeroRatedFeatureOn()) {
                downloadUrl = ddJO.getString("zeroRatedDownloadUrl");
            } else {
                downloadUrl = ddJO.getString("downloadUrl");
            }
        } catch (Exception e) {
            CusSM._log.e(TAG, "OTAUpgradeSource:getDownloadUrl, "
                + "Exception occured " + e.getMessage());
        }
        return downloadUrl;
    }

    @Override
    String getDownloadOptStartStopTime(CusENV.Database.Descriptor desc)
    {
        // Binds the abstract two-argument form to this instance's _od, so every subclass answer is
        // computed against the same object the download gates use.
        return getDownloadOptStartStopTime(_od, desc);
    }

    // Handler for Bota callback
    @Override
    public boolean handleResponse(CusENV.WebServices.Resp cr)
    {

        // Return value for the web-services callback: true for finished or cancelled requests, for
        // every check response and for a download chunk that was handled. False for a parse
        // failure, an unknown request type or a download chunk that was refused or failed.
        boolean result = false;

        StringBuilder sb = new StringBuilder("OTAUpgradeSource.handleResponse (");
        sb.append(cr.getType()).append(") : ").append(cr.isOk()).append(" (")
            .append(cr.getError()).append(")");

        // avoiding strain on log.d
        if (cr.getType() == CusENV.WebServices.request_t.download_upgrade ||
            cr.getType() == CusENV.WebServices.request_t.download_bootstrap) {
            CusSM._log.v(TAG, sb.toString());
        } else {
            CusSM._log.d(TAG, sb.toString());
        }

        // A finished or cancelled request carries no data left to process, so it is reported as
        // handled. Only a finished one goes to checkAndCleanupBrokenMetadata, which fails the
        // download if a helper is still open once the stream has ended.
        if (cr.finished() || cr.cancelled()) {
            CusSM._log.d(TAG, "OTAUpgradeSource.handleResponse: skipping cancelled or finished request");
            if (cr.finished()) {
                checkAndCleanupBrokenMetadata(cr);
            }
            result = true;
        } else {
            // When the payload cannot be parsed, any open helper is closed and dropped so that
            // isBusy turns false and a later transferUpgrade starts over. The method then returns
            // false.
            if (!cr.parseData()) {
                CusSM._log.e(TAG, "OTAUpgradeSource.handleResponse: failed to parse upgrade data");
                if (_dlHelper != null) {
                    _dlHelper.close();
                    _dlHelper = null;
                }
            } else {
                // Check and bootstrap-check replies always count as handled, whatever their
                // outcome. For download replies, handleWSDownloadResponse decides the return
                // value.
                switch (cr.getType()) {
                    case check_for_upgrade:
                    case check_for_bootstrap:
                        handleWSCheckForUpdateResponse(cr);
                        result = true;
                        break;
                    case download_upgrade:
                    case download_bootstrap:
                        result = handleWSDownloadResponse(cr);
                        break;
                    default:
                        CusSM._log.e(TAG,
                            "OTAUpgradeSource.handleResponse: tried to handle an unkown request code "
                                + cr.getType());
                        break;
                }
            }
        }

        return result;
    }

    private void handleWSCheckForUpdateResponse(CusENV.WebServices.Resp resp)
    {

        // The bootstrap flag is taken from the request type. It chooses the reason text passed to
        // handleNewVersion and is carried into the final broadcast.
        boolean bootstrap = UpgradeSource.Repository.fromWSCall(resp.getType()) == UpgradeSource.Repository.bootstrap;
        // we need an error for this to be parameterized later on
        UpgradeUtilConstants.Error upgradeError = UpgradeUtilConstants.Error.ERR_OK;

        CusSM._log.i(TAG, String.format(
            "OTAUpgradeSource.handleWSCheckForUpdateResponse: check_for_update/bootstrap : %s : %s ",
            resp.isOk(), resp.getStatusCode()));

        // The stages below form a chain: each runs only while upgradeError is still ERR_OK, so the
        // first failing stage fixes the error that is broadcast. The order is network, server
        // error code, version present, version parses, metadata parses, metadata version, then
        // handleNewVersion.
        if (!resp.isOk()) {
            upgradeError = UpgradeUtilConstants.Error.ERR_NET;
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            CusSM._log.i(TAG,
                "OTAUpgradeSource.handleWSCheckForUpdateResponse: check_for_update/bootstrap :"
                    + resp.getUgError());
            // Server-side DBERROR and RESOURCE map to ERR_TEMP. Every other non-OK code maps to
            // ERR_FAIL. For example, RESOURCE gives ERR_TEMP, while any unlisted code gives
            // ERR_FAIL.
            switch (resp.getUgError()) {
                case OK:
                    break;
                case DBERROR:
                case RESOURCE:
                    upgradeError = UpgradeUtilConstants.Error.ERR_TEMP;
                    break;
                default:
                    upgradeError = UpgradeUtilConstants.Error.ERR_FAIL;
                    break;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            if (resp.getUgVersion() == null) {
                CusSM._log.i(TAG,
                    "OTAUpgradeSource.handleWSCheckForUpdateResponse: check_for_update/bootstrap getUgVersion == null");
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            try {
                // The parsed Version is discarded. The call only proves that the string parses,
                // and an IOException turns the reply into ERR_NOTFOUND instead of passing a bad
                // version on.
                Version.fromString(resp.getUgVersion());
            } catch (IOException e) {
                CusSM._log.i(TAG,
                    "OTAUpgradeSource.handleWSCheckForUpdateResponse failed: check_for_update/bootstrap version returned is parse failed "
                        + resp.getUgVersion());
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        CusMetaData md = null;
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            // A null from CusMetaData.parse is counted as ERR_NET rather than ERR_NOTFOUND, so a
            // reply whose metadata is damaged gets the same error as a network failure.
            md = CusMetaData.parse(resp.getUgData());
            if (md == null) {
                CusSM._log.e(TAG,
                    "OTAUpgradeSource.handleWSCheckForUpdateResponse failed: check_for_update/bootstrap metadata parse");
                upgradeError = UpgradeUtilConstants.Error.ERR_NET;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            // Only a negative metadata version is rejected; 0 and any higher value are accepted.
            if (md.getMetaVersion() < 0) {
                CusSM._log
                    .e(TAG,
                        String.format(
                            "OTAUpgradeSource.handleWSCheckForUpdateResponse failed: metadata version not supported %s vs %s",
                            md.getMetaVersion(), 0));
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        // tell the sm about this as soon as possible
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            // The second argument is passed as null. The reason text is "user initiated bootstrap"
            // for bootstrap, "client initiated upgrade" for request id 1, and "user initiated
            // upgrade" for every other id. For example, id 2 gets "user initiated upgrade" here,
            // unlike whoInitiated used by the MMApi path. Any return other than NEW_VERSION_OK
            // becomes ERR_NOTFOUND.
            if (_versionHanlder.handleNewVersion(
                md,
                null,
                UpgradeSource.Repository.fromWSCall(resp.getType()),
                (bootstrap) ? "user initiated bootstrap" :
                    ((resp.requestId() == 1) ?
                        "client initiated upgrade" : "user initiated upgrade")) != NewVersionHandler.ReturnCode.NEW_VERSION_OK) {
                CusSM._log.i(TAG,
                    "OTAUpgradeSource.handleWSCheckForUpdateResponse: check_for_update/bootstrap handle new version returned false");
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        // On any error, the check moves to FOTA only if the device has a device ID, FOTA is
        // enabled and BOTA is checked first. In that case the same request id goes to FOTA and the
        // method returns before the broadcast below, so no BOTA result is posted for this request.
        if (upgradeError != UpgradeUtilConstants.Error.ERR_OK) {
            // we should see if there is possibly an upgrade available elsewhere
            final boolean deviceProvisioned = (CusSM._env.getServices().getDeviceID() != null) ? true
                : false;
            final BotaFotaResolver bfr = new BotaFotaResolver();

            if (deviceProvisioned && bfr.isFotaEnabled() && bfr.isBotaFirst()) {
                CusSM._log.d(TAG,
                    "OTAUpgradeSource.handleWSCheckForUpdateResponse: error from BOTA: "
                        + upgradeError + ", now trying FOTA");
                CusSM._env.getFotaServices().sendRequestUpdate(resp.requestId());
                _sm.pleaseRunStateMachine();
                return;
            }

        }

        // Reached on success, or on an error with no FOTA hand-off. This reply is then final, and
        // its error code, request id and bootstrap flag are broadcast.
        CusSM._log
            .d(TAG,
                "OTAUpgradeSource.HandleWSCheckForUpdateResponse: authoritative response from BOTA "
                    + upgradeError);
        // we need a broadcast intent with this

        CusSM._env.getUtilities().sendCheckForUpdateResponse(upgradeError,
            resp.requestId(), bootstrap);

        // pleaseRunStateMachine is called on both exits, the FOTA hand-off and the broadcast, so
        // every check reply is followed by this call.
        _sm.pleaseRunStateMachine();

    }

    /**
     * download handler
     */

    private boolean handleWSDownloadResponse(CusENV.WebServices.Resp resp)
    {
        // Handles one downloaded chunk. It first checks the transport error, then the protocol
        // error, then compares the arrived metadata with the stored descriptor. Next it re-applies
        // the network policy for the upgrade repository, and finally opens the helper, writes the
        // chunk and detects completion. Only a chunk that is written returns true.
        boolean result = false;

        if (!resp.isOk()) {
            // The server no longer holds this version, so the download restarts. Version, file
            // name and expected size are copied out before close drops the helper. The partial
            // files are deleted and a fresh helper takes their place. There is no return, so this
            // response still runs through the checks below and its data goes into the new helper.
            if (resp.getError() == ErrorTranslator.ErrorCodes.ResponseResetError) {

                CusSM._log.e(TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse: Server side for version" +
                    _dlHelper.version() + "not in cache, starting from scratch");
                String version = _dlHelper.version();
                String fileName = _dlHelper.fileName();
                long expected = _dlHelper.expected();
                _dlHelper.close();
                _dlHelper = null;
                CusFileUtils.cleanupFiles(version);
                _dlHelper = new DownloadHelper(version, fileName, expected);

            } else if (resp.getError() == ErrorTranslator.ErrorCodes.IllegalLengthError) {
                CusSM._log
                    .e(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse: read some illegal or too high item length from network");
                _sm.failDownload(
                    resp.regarding(),
                    UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                    "read some illegal or too high item length from network");
                return false;
            } else {
                // Any other transport error closes and drops the helper and, when the zero-rated
                // download feature is on, stops using the zero-rated channel. The method then
                // returns false without calling failDownload.
                CusSM._log.e(TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse: unspecified error "
                        + resp.getError());
                if (_dlHelper != null) {
                    _dlHelper.close();
                    _dlHelper = null;
                }
                if (_od.isZeroRatedDownloadFeatureOn()) {
                    _od.stopUsingZeroRatedChannel();
                }
                return false;
            }
        }

        UpgradeProtocol.Error err;

        // NOTFOUND and DISABLED set STATUS_DISABLED and then fall through into the same cleanup as
        // VERSION, FAIL and OUTOFRANGE: the helper's files are deleted and failDownload is called.
        // For example, DISABLED reports STATUS_DISABLED, while OUTOFRANGE reports STATUS_FAIL. Any
        // other code changes nothing, and the method returns false.
        if ((err = resp.getUgError()) != UpgradeProtocol.Error.OK) {
            CusSM._log.e(TAG,
                "OTAUpgradeSource.handleWSDownloadResponse failed: download error : " + err);
            UpgradeUtilConstants.DownloadStatus status =
                UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;

            switch (err) {
                case NOTFOUND:
                case DISABLED:
                    status =
                        UpgradeUtilConstants.DownloadStatus.STATUS_DISABLED;
                case VERSION:
                case FAIL:
                case OUTOFRANGE:
                    CusFileUtils.cleanupFiles(_dlHelper.version());
                    _sm.failDownload(resp.regarding(), status, "download error : " + err);
                    break;
                default:
                    break;
            }
        } else {
            // break out the arrived metadata
            CusMetaData arrivedMd = resp.getUgMetaData();
            // The stored descriptor for this version supplies the metadata to compare against, the
            // repository that decides whether network gating applies, and the wifi-only flag used
            // in the deferred and suspended broadcasts.
            CusENV.Database.Descriptor d = _sm.getDescription(resp.regarding());

            // check metadata
            if (arrivedMd != null) {
                CusSM._log.d(
                    TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse:: size of arrived metadata "
                        + arrivedMd.getMetaDataAsArray().length);
                CusSM._log.d(TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse:: size of package "
                        + arrivedMd.getSize());
                CusSM._log.d(TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse:: received base version number "
                        + resp.getBaseVersion());
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse:: database metadata version number "
                            + d.getMeta().getMetaDataAsObject().getVersion());
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse:: received metadata version number "
                            + arrivedMd.getMetaDataAsObject().getVersion());
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse:: database metadata min version number "
                            + d.getMeta().getMetaDataAsObject().getMinVersion());
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse:: received metadata min version number "
                            + arrivedMd.getMetaDataAsObject().getMinVersion());

                // Equality comes from CusMetaData.equals. The comparison runs only for responses
                // that carry metadata, so chunks without metadata skip it.
                boolean equal = d.getMeta().equals(arrivedMd);

                if (!equal) { // kicking out completely, next time will start from scratch
                    // This per-byte comparison runs only when debug logging is on. It logs each
                    // differing offset, and only when both arrays have the same length; arrays of
                    // different lengths log the summary lines alone.
                    if (CusSM._log.isDebugLoggable(TAG)) {
                        CusSM._log.d(TAG,
                            "OTAUpgradeSource.handleWSDownloadResponse:: metadata mismatch for Version " +
                            d.getVersion());
                        CusMetaData dbMd = d.getMeta();
                        CusSM._log.d(TAG,
                            "OTAUpgradeSource.handleWSDownloadResponse:: metadata from DB: " +
                            dbMd.getDestVersion() + " " + dbMd.getSrcVersion() + " " +
                            dbMd.isForced() + " " + dbMd.getSize());
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleWSDownloadResponse:: metadata from server: " +
                                arrivedMd.getDestVersion() + " " + arrivedMd.getSrcVersion() + " " +
                                arrivedMd.isForced() + " " + arrivedMd.getSize());

                        byte[] dbbytes = dbMd.getMetaDataAsArray();
                        byte[] arrivedBytes = arrivedMd.getMetaDataAsArray();

                        if (dbbytes.length == arrivedBytes.length) {
                            for (int i = 0; i < dbbytes.length; ++i) {
                                if (dbbytes[i] != arrivedBytes[i])
                                    CusSM._log.d(TAG,
                                        "OTAUpgradeSource.handleWSDownloadResponse:: metadata mismatch at offset (" +
                                        i +
                                        ") DB byte: " + dbbytes[i] + " Arrived byte: " +
                                        arrivedBytes[i]);
                            }
                        }
                    }
                    // A mismatch fails with STATUS_MISMATCH and returns false before anything is
                    // written, so data described by different metadata never reaches the file.
                    _sm.failDownload(resp.regarding(),
                        UpgradeUtilConstants.DownloadStatus.STATUS_MISMATCH);
                    return false;
                }
            }

            // Network policy applies only to the upgrade repository; bootstrap downloads go
            // straight to the write step. If the zero-rated network cannot be used, the normal
            // continue check runs, with or without off-peak scheduling. If it can be used, the
            // zero-rated channel must already be active.
            if (Repository.valueOf(d.getRepository()) ==
                UpgradeSource.Repository.upgrade)
            {
                if (!_od.canIUseZeroRatedNetwork(d, _sm.isRoaming())) {
                    if (_od.isZeroRatedDownloadFeatureOn())
                        _od.stopUsingZeroRatedChannel();
                    // Continue with the current BAU
                    if (!_od.isOffpeakDownloadFeatureOn()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleWSDownloadResponse:: offpeak download feature is turned off");
                        // Only WIFI_OK and WAN_OK let the chunk proceed. Any other choice stops
                        // the download at this chunk.
                        CusOD.DownloadingChoices downloadingChoice = _od.canIContinueDownload(d,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleWSDownloadResponse:: Version "
                                        + d.getVersion()
                                        + " cannot continue download now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is deferred
                            if (_dlHelper == null) {
                                // A null helper means nothing has been downloaded for this
                                // transfer, so the broadcast is "deferred". Otherwise it is
                                // "suspended", with the bytes done (0 while still on the first
                                // chunk) and the expected size. In both, the wifi-only flag is
                                // true if the metadata says so or the descriptor info equals the
                                // RESPONSE_FLAVOUR_WIFI text. Sizes are cast from long to int.
                                CusSM._env
                                    .getUtilities()
                                    .sendUpdateDownloadStatusDeferred(
                                        d.getVersion(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            } else {
                                CusSM._env
                                    .getUtilities()
                                    .sendUpdateDownloadStatusSuspended(
                                        _dlHelper.version(),
                                        _dlHelper.isFirstChunk() ? 0
                                            : (int) _dlHelper.size(),
                                        (int) _dlHelper.expected(),
                                        d.getRepository(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            }
                            // The helper is closed and dropped so that isBusy turns false and a
                            // later transferUpgrade rebuilds it from the bytes already on disk.
                            if (_dlHelper != null) {
                                _dlHelper.close();
                                _dlHelper = null;
                            }
                            return false;
                        } else {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleWSDownloadResponse: Version "
                                        + d.getVersion()
                                        + " can continue downloaded now; reason "
                                        + downloadingChoice);
                        }
                    } else { // Offpeak interval is active
                        // In the off-peak case, the same continue check decides. A refusal also
                        // schedules the timer for this descriptor, and an allowance cancels any
                        // pending timer.
                        CusOD.DownloadingChoices downloadingChoice = _od.canIContinueDownload(d,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleWSDownloadResponse: Version "
                                        + d.getVersion()
                                        + " cannot continue download now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is deferred
                            if (_dlHelper == null) {
                                CusSM._env
                                    .getUtilities()
                                    .sendUpdateDownloadStatusDeferred(
                                        d.getVersion(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            } else {
                                CusSM._env
                                    .getUtilities()
                                    .sendUpdateDownloadStatusSuspended(
                                        _dlHelper.version(),
                                        _dlHelper.isFirstChunk() ? 0
                                            : (int) _dlHelper.size(),
                                        (int) _dlHelper.expected(),
                                        d.getRepository(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            }

                            if (_dlHelper != null) {
                                _dlHelper.close();
                                _dlHelper = null;
                            }
                            // The timer is scheduled only after the helper is dropped, so a
                            // timer-driven restart finds no download in progress.
                            _od.scheduleTimer(d);
                            return false;
                        }
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleWSDownloadResponse: Version "
                                    + d.getVersion()
                                    + " can continue downloaded now; reason "
                                    + downloadingChoice);
                        // Cancelling here keeps an earlier scheduled retry from starting a second
                        // transfer while this one is still receiving chunks.
                        _od.cancelTimer();
                    }
                } else { // we can use zero rated nw
                    // In the zero-rated branch, the channel must already be active. If it is not,
                    // the transfer is deferred or suspended, the helper is dropped and
                    // startZeroRatedProcess is asked to bring the channel up.
                    if (!_od.isZeroRatedChannelActive()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleWSDownloadResponse: Version "
                                    + d.getVersion()
                                    + " cannot be downloaed  now; reason zero rated nw not available");
                        // Broadcaset an intent notifying that the upgrade is deferred
                        if (_dlHelper == null) {
                            CusSM._env
                                .getUtilities()
                                .sendUpdateDownloadStatusDeferred(
                                    d.getVersion(),
                                    d.getMeta().getWifionly() ||
                                        (null != d.getInfo() && d
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                        } else {
                            CusSM._env
                                .getUtilities()
                                .sendUpdateDownloadStatusSuspended(
                                    _dlHelper.version(),
                                    _dlHelper.isFirstChunk() ? 0
                                        : (int) _dlHelper.size(),
                                    (int) _dlHelper.expected(),
                                    d.getRepository(),
                                    d.getMeta().getWifionly() ||
                                        (null != d.getInfo() && d
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                        }
                        if (_dlHelper != null) {
                            _dlHelper.close();
                            _dlHelper = null;
                        }
                        _od.startZeroRatedProcess();
                        return false;
                    }
                    CusSM._log
                        .d(TAG,
                            "OTAUpgradeSource.handleWSDownloadResponse: Version "
                                + d.getVersion()
                                + " can be downloaded now; reason zero rated nw available");
                }
            }

            // open is called for every chunk that reaches this point. A failed open clears the
            // helper without closing it and reports STATUS_RESOURCES with the local path of the
            // version.
            if (!_dlHelper.open()) {
                _dlHelper = null;
                CusSM._log.e(TAG,
                    "OTAUpgradeSource.handleWSDownloadResponse failed: could not open "
                        + CusFileUtils.getLocalPath(resp.regarding()));
                _sm.failDownload(resp.regarding(),
                    UpgradeUtilConstants.DownloadStatus.STATUS_RESOURCES,
                    "could not open file " + CusFileUtils.getLocalPath(resp.regarding()));
                result = false;
            } else if (!_dlHelper.write(resp.getUgData())) {
                // A failed write on a device that uses the SD card as its download location is
                // classified by mount state: mounted means out of space, unmounted means the card
                // was removed. Without that setup it is reported as STATUS_RESOURCES. In every
                // case the helper stays set.
                if (CusSM._env.getServices().getSDCardFeature()
                    && CusSM._env.getServices().isSDCardDownloadLocation()) {
                    if (CusSM._env.getServices().isSDCardMounted()) {
                        _sm.failDownload(
                            resp.regarding(),
                            UpgradeUtilConstants.DownloadStatus.STATUS_SDCARD_RESOURCES_FAIL_SPACE,
                            "could not write file " + CusFileUtils.getLocalPath(resp.regarding())
                                + "out of space on SDCARD during download");
                    } else {
                        _sm.failDownload(
                            resp.regarding(),
                            UpgradeUtilConstants.DownloadStatus.STATUS_SDCARD_RESOURCES_FAIL_REMOVAL,
                            "could not write file " + CusFileUtils.getLocalPath(resp.regarding())
                                + "as SDCARD removed during download");
                    }
                    result = false;
                } else {
                    _sm.failDownload(resp.regarding(),
                        UpgradeUtilConstants.DownloadStatus.STATUS_RESOURCES,
                        "could not write file " + CusFileUtils.getLocalPath(resp.regarding()));
                    result = false;
                }
            } else {

                // needNotify limits how often progress is broadcast. A chunk can be written
                // without any progress broadcast.
                if (_dlHelper.needNotify()) {
                    CusSM._env.getUtilities()
                        .sendUpdateDownloadStatusProgress(_dlHelper.version(),
                            (int) _dlHelper.size(), (int) _dlHelper.expected(),
                            d.getRepository());
                }

                // The chunk offset is only logged; the write position comes from the helper.
                int offset = resp.getOffset();
                CusSM._log.v(TAG, "OTAUpgradeSource.handleWSDownloadResponse: offset of chunk is "
                    + offset);

                // When maybeClose reports completion, a final progress broadcast goes out whether
                // or not needNotify fired above. Then the network tag is built, the zero-rated
                // channel is released, the file is verified and, if verification passes, the
                // helper is cleared and the internal completion notification is sent.
                if (_dlHelper.maybeClose()) {

                    CusSM._env.getUtilities()
                        .sendUpdateDownloadStatusProgress(_dlHelper.version(),
                            (int) _dlHelper.size(), (int) _dlHelper.expected(),
                            d.getRepository());

                    CusSM._log
                        .i(TAG,
                            "OTAUpgradeSource.handleWSDownloadResponse: I appear to have read the entire file "
                                + _dlHelper.expected() + "/" + _dlHelper.left());
                    // The tag records the network in use when the download completes, for example
                    // "NetworkUsedByDownload=wifi" or "NetworkUsedByDownload=carrier_network("
                    // followed by the WAN type and ")". The MMApi path builds the same tag but
                    // ends each form with ";".
                    String addOnInfo = "NetworkUsedByDownload=";
                    IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();
                    if (_platformNet.isWifi())
                        addOnInfo = addOnInfo + "wifi";
                    else
                        addOnInfo = addOnInfo + "carrier_network(" +
                            _platformNet.getWanTypeAsString() + ")";
                    if (_od.isZeroRatedDownloadFeatureOn())
                        _od.stopUsingZeroRatedChannel();
                    // Verification failure reports STATUS_VERIFY with the status text from the
                    // services. It returns false before the helper is cleared and before the
                    // completion notification is sent.
                    if (!super.verifyFile(_dlHelper.fileName())) {
                        _sm.failDownload(
                            resp.regarding(),
                            UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY,
                            CusSM._env.getServices().getStatusVerify());
                        return false;
                    }

                    // completed
                    _dlHelper = null;

                    /*
                     * Let the OTA service know that the download is complete so that it can do the handling
                     * based on the repository
                     */
                    CusSM._env.getUtilities().sendInternalNotification(resp.regarding(),
                        d.getRepository(), addOnInfo);
                } else {
                    // The download is not complete yet; the counters are logged and the chunk
                    // counts as handled (true).
                    long left = _dlHelper.left();
                    long size = _dlHelper.size();
                    long expected = _dlHelper.expected();
                    boolean done = _dlHelper.isDone();
                    CusSM._log.d(TAG,
                        "OTAUpgradeSource.handleWSDownloadResponse: read " + left + "/" + size +
                            "/" + expected + " isDone: " + done);
                }
                result = true;
            }
        }

        return result;

    }

    /**
     * This is too sanitize if things do not seem normal
     * 
     * @param cr the web services response
     */
    private void checkAndCleanupBrokenMetadata(CusENV.WebServices.Resp cr)
    {
        // Acts only when a download request has finished while a helper is still set. Normal
        // completion clears the helper first, so a helper left over means the stream ended before
        // the file did. The download is failed under the helper's version with STATUS_FAIL, and
        // the helper itself is not cleared here.
        if (cr.finished() && _dlHelper != null
            && (cr.getType() == CusENV.WebServices.request_t.download_upgrade ||
            cr.getType() == CusENV.WebServices.request_t.download_bootstrap)) {

            CusSM._log.e(
                TAG,
                String.format("OTAUpgradeSource.checkAndCleanupBrokenMetadata failed: version %s" +
                    " advertised size is different from file in datacenter %d/%d/%d can't complete operation",
                    _dlHelper.version(), _dlHelper.size(), _dlHelper.expected(), _dlHelper.left()));
            _sm.failDownload(
                    _dlHelper.version(),
                    UpgradeUtilConstants.DownloadStatus.STATUS_FAIL, "broken metadata");
        }
    }

    /**
     * Handler for MMAPI callback
     */
    @Override
    public boolean handleMMApiResponse(CusENV.MMApiWebServices.MMApiResp cr)
    {
        // MMApi callback entry point. Check and descriptor replies return true whatever happens
        // inside them, download replies return their handler's result, and unknown types return
        // false. Download replies are logged at verbose level, everything else at debug.
        StringBuilder sb = new StringBuilder("OTAUpgradeSource.handleMMApiResponse (");
        sb.append(cr.getType()).append(") : ").append(cr.isOk()).append(" (")
            .append(cr.getError()).append(")");

        if (cr.getType() == CusENV.MMApiWebServices.mmapirequest_t.download_upgrade) {
            CusSM._log.v(TAG, sb.toString());
        } else {
            CusSM._log.d(TAG, sb.toString());
        }
        switch (cr.getType()) {
            case check:
                handleMMApiCheckForUpdateResponse(cr);
                break;
            case descriptor:
                handleMMApiDownloadDescriptor(cr);
                break;
            case download_upgrade:
                return handleMMApiDownloadResponse(cr);
            default:
                CusSM._log.e(TAG,
                    "OTAUpgradeSource.handleMMApiResponse: tried to handle an unkown request code "
                        + cr.getType());
                return false;
        }
        return true;
    }

    /**
     * Follows the same staged chain as the web-services check, with these differences. A parse
     * failure gives ERR_FAIL but a transport failure overrides it with ERR_NET; for example, an
     * unparsable reply that also failed on the network ends as ERR_NET. Server status strings are
     * honoured. Accepted metadata is stored, and provisioning is judged by the MMApi device ID.
     */
    private void handleMMApiCheckForUpdateResponse(CusENV.MMApiWebServices.MMApiResp resp)
    {

        boolean bootstrap = UpgradeSource.Repository.fromWSCall(resp.getType()) == UpgradeSource.Repository.bootstrap;
        // we need an error for this to be parameterized later on
        UpgradeUtilConstants.Error upgradeError = UpgradeUtilConstants.Error.ERR_OK;

        CusSM._log.i(TAG, String.format(
            "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: check_for_update : %s : %s ",
            resp.isOk(), resp.getStatusCode()));
        if (!resp.parseData()) {
            CusSM._log.e(TAG,
                "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: failed to parse upgrade data");
            upgradeError = UpgradeUtilConstants.Error.ERR_FAIL;
        }

        if (!resp.isOk()) {
            upgradeError = UpgradeUtilConstants.Error.ERR_NET;
        }

        // Persisting Polling Interval sent by MMApi
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK
            && resp.getUgData() != null && resp.getUgStatus() != null
            && ("OTA_OK".equals(resp.getUgStatus()))) {
            // The polling interval is saved as soon as the status is OTA_OK, before the version
            // and metadata checks. A reply that later fails those checks therefore still updates
            // polling and sends the poll intent.
            CusSM._env.getServices().setPollingInterval(resp.getUgPollingInterval());
            CusSM._env.getUtilities().sendPollIntent();
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            if (resp.getUgVersion() == null) {
                CusSM._log.i(TAG,
                    "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: no metadata received for check_for_update, getUgVersion == null");

                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            try {
                Version.fromString(resp.getUgVersion());
            } catch (IOException e) {
                CusSM._log.i(TAG,
                    "OTAUpgradeSource.handleMMApiCheckForUpdateResponse failed: check_for_update version returned is parse failed "
                        + resp.getUgVersion());
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        CusMetaData md = null;
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            md = CusMetaData.parse(resp.getUgData());
            if (md == null) {
                CusSM._log
                    .e(TAG,
                        "OTAUpgradeSource.handleMMApiCheckForUpdateResponse failed: check_for_update metadata parse exception");
                upgradeError = UpgradeUtilConstants.Error.ERR_NET;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            if (md.getMetaVersion() < 0) {
                CusSM._log
                    .e(TAG,
                        String.format(
                            "OTAUpgradeSource.handleMMApiCheckForUpdateResponse failed: metadata version not supported %s vs %s",
                            md.getMetaVersion(), 0));
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;

            }
        }

        // Server sent OTA_SERVERERROR, MMAPI needs to retry check for update with backoff
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK &&
            resp.getUgData() != null && resp.getUgStatus() != null) {
            // success turns false only for OTA_SERVER_ERROR on request ids 2 and 3. The abort
            // statuses cancel the OTA but leave success true. Backoff is reported only for ids 2
            // and 3, even on OTA_OK. For example, id 3 with OTA_OK reports
            // "cusserverinitiatedRequest" as true, and id 0 reports nothing.
            boolean success = true;
            if ("OTA_SERVER_ERROR".equals(resp.getUgStatus())) {
                if (resp.requestId() == 2
                    || resp.requestId() == 3) {
                    success = false;
                }
                upgradeError = UpgradeUtilConstants.Error.ERR_FAIL;
            } else if ("OTA_INVALID_PARAMETER".equals(resp.getUgStatus())
                || "OTA_ABORT".equals(resp.getUgStatus())) {
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.handleMMApiCheckForUpdateResponse server told to abort");
                _sm.cancelOTA();
                upgradeError = UpgradeUtilConstants.Error.ERR_FAIL;
            }

            // Notify backoff
            if (resp.requestId() == 2) {
                CusSM._env.getUtilities().backoffConnectStatus("cuspollinginitiatedRequest", success);
            } else if (resp.requestId() == 3) {
                CusSM._env.getUtilities().backoffConnectStatus("cusserverinitiatedRequest", success);
            }
        }

        // tell the sm about this as soon as possible
        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            // The reason text comes from whoInitiated, so polling-, server- and chain-initiated
            // requests are labelled apart here, unlike in the web-services path.
            if (_versionHanlder.handleNewVersion(
                md,
                null,
                UpgradeSource.Repository.fromWSCall(resp.getType()),
                whoInitiated(bootstrap, resp.requestId())) != NewVersionHandler.ReturnCode.NEW_VERSION_OK) {
                CusSM._log
                    .i(TAG,
                        "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: check_for_update handle new version returned false");
                upgradeError = UpgradeUtilConstants.Error.ERR_NOTFOUND;
            }
        }

        if (upgradeError == UpgradeUtilConstants.Error.ERR_OK) {
            // Metadata version and text are stored only after handleNewVersion has accepted the
            // reply, so a rejected reply leaves the stored metadata unchanged.
            CusSM._env.getServices().setMetaDataVersion(resp.getUgMetaDataVersion());
            CusSM._env.getServices().storeMetaDataAsString(resp.getUgMetaDataAsString());
        }

        if (upgradeError != UpgradeUtilConstants.Error.ERR_OK) {
            // we should see if there is possibly an upgrade available elsewhere
            final boolean deviceProvisioned = (CusSM._env.getUtilities().getMMApiDeviceID() != null) ? true
                : false;
            final BotaFotaResolver bfr = new BotaFotaResolver();
            // Same FOTA hand-off rule as the web-services path, but the device counts as
            // provisioned when an MMApi device ID exists. The hand-off returns before the
            // broadcast.
            if (deviceProvisioned && bfr.isFotaEnabled() && bfr.isBotaFirst()) {
                CusSM._log.d(TAG,
                    "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: error from BOTA: "
                        + upgradeError + ", now trying FOTA");
                CusSM._env.getFotaServices().sendRequestUpdate(resp.requestId());
                _sm.pleaseRunStateMachine();
                return;
            }

        }

        CusSM._log
            .d(TAG,
                "OTAUpgradeSource.handleMMApiCheckForUpdateResponse: authoritative response from BOTA "
                    + upgradeError);
        // we need a broadcast intent with this
        CusSM._env.getUtilities().sendCheckForUpdateResponse(upgradeError,
            resp.requestId(), bootstrap);

        _sm.pleaseRunStateMachine();

    }

    /**
     * Maps the request to a reason label. Bootstrap always gives "user initiated bootstrap".
     * Otherwise id 0 is user, 1 client, 2 polling, 3 server and 1138 chained. Any other id gives
     * "An Upgrade"; for example, id 5 without bootstrap yields "An Upgrade".
     */
    private String whoInitiated(boolean bootstrap, int requestID)
    {
        String who = "An Upgrade";
        if (!bootstrap && (requestID == 0)) {
            who = "user initiated upgrade";
        } else if (!bootstrap && (1 == requestID)) {
            who = "client initiated upgrade";
        } else if (!bootstrap && (2 == requestID)) {
            who = "polling initiated upgrade";
        } else if (!bootstrap && (3 == requestID)) {
            who = "server initiated upgrade";
        } else if (!bootstrap && (1138 == requestID)) {
            who = "chained upgrade";
        } else if (bootstrap) {
            who = "user initiated bootstrap";
        }
        return who;
    }

    private void handleMMApiDownloadDescriptor(CusENV.MMApiWebServices.MMApiResp resp)
    {
        CusSM._log.d(TAG, "Inside handleMMApiDownloadDescriptor");
        // An unparsable descriptor reply returns silently: no failure is reported and no backoff
        // status is sent.
        if (!resp.parseData()) {
            CusSM._log
                .e(TAG,
                    "OTAUpgradeSource.handleMMApiDownloadDescriptor: failed to parse upgrade data");
            return;
        }

        // Set the Download Descriptor JSONObject
        if (resp.isOk() && resp.getError() == ErrorTranslator.ErrorCodes.None) {
            // Replies that are not OK, or that carry any error code, are ignored. OTA_OK must
            // carry a descriptor and, in zero-rated mode, a non-empty zeroRatedDownloadUrl,
            // otherwise the download fails. A valid descriptor is stored through
            // storeDownloadDescriptor. OTA_SERVER_ERROR marks the backoff as failed, and the abort
            // statuses cancel the OTA. A reply without data or status fails the download.
            if (resp.getUgData() != null && resp.getUgStatus() != null) {
                boolean success = true;
                if ("OTA_OK".equals(resp.getUgStatus())) {
                    if (resp.getUgDownloadDescriptor() == null) {
                        UpgradeUtilConstants.DownloadStatus status =
                            UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;
                        _sm.failDownload(resp.regarding(),
                            status,
                            "Aborting the OTA process as Server didn't send any Download Descriptor JSONObject");
                        return;
                    }
                    if (CusSM._env.getZeroRatedServices().isZeroRatedFeatureOn()) {
                        if (!zeroRatedUrlCheckOk(resp.getUgDownloadDescriptor())) {
                            UpgradeUtilConstants.DownloadStatus status =
                                UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;
                            _sm.failDownload(resp.regarding(),
                                status,
                                "Aborting the OTA process as Server didn't send any zeroRatedDownloadUrl");
                            return;
                        }
                    }
                    CusSM._env.getServices().storeDownloadDescriptor(resp.getUgDownloadDescriptor());
                    // Broadcast an intent when download is about to start
                    CusSM._env.getUtilities().sendStartDownloadNotification(resp.regarding());
                } else if ("OTA_SERVER_ERROR".equals(resp.getUgStatus())) {
                    success = false;
                } else if ("OTA_INVALID_PARAMETER".equals(resp.getUgStatus())
                    || "OTA_ABORT".equals(resp.getUgStatus())) {
                    _sm.cancelOTA();
                }

                // The "cusDDRequest" backoff is reported for every status, including OTA_OK and
                // unknown ones. The early returns on a missing descriptor or zero-rated URL skip
                // it.
                CusSM._env.getUtilities().backoffConnectStatus("cusDDRequest",
                    success ? true : false);
            } else {
                UpgradeUtilConstants.DownloadStatus status =
                    UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;
                _sm.failDownload(resp.regarding(),
                    status,
                    "Cancelling the OTA process as Server didn't send any data along with Download Descriptor request");
                return;
            }
        }
    }

    /**
     * True only when the descriptor parses and its zeroRatedDownloadUrl is a non-empty string.
     * optString falls back to "" for a missing key. For example, {"zeroRatedDownloadUrl":""} gives
     * false, and malformed JSON is logged and gives false.
     */
    private boolean zeroRatedUrlCheckOk(String dd)
    {
        boolean zeroRatedUrlCheckOk = false;

        String zrdu = null;
        try {
            JSONObject ddjo = new JSONObject(dd);
            zrdu = ddjo.optString("zeroRatedDownloadUrl",
                "");
            if (zrdu == null || zrdu.equals("")) {
                zeroRatedUrlCheckOk = false;
            } else {
                zeroRatedUrlCheckOk = true;
            }
        } catch (JSONException e) {
            CusSM._log
                .e(TAG,
                    "OTAUpgradeSource.zeroRatedUrlCheckOk: caught exception while parsing zero rated url");
        }
        return zeroRatedUrlCheckOk;
    }

    /**
     * Handles MMApi download response
     */
    private boolean handleMMApiDownloadResponse(CusENV.MMApiWebServices.MMApiResp resp)
    {
        // This handler writes no data itself. It reacts to the response state and reads the
        // helper's counters to decide gating, progress and completion. A failed response clears
        // the helper and releases the zero-rated channel. A finished response with a helper still
        // set is failed with STATUS_FAIL, and one without a helper returns false quietly.
        boolean result = false;
        if (!resp.isOk()) {
            CusSM._log.d(TAG, "OTAUpgradeSource.handleMMApiDownloadResponse: setting dlHelper to null");
            _dlHelper = null;
            if (_od.isZeroRatedDownloadFeatureOn()) {
                _od.stopUsingZeroRatedChannel();
            }
            result = false;
        } else if (resp.finished()) {
            if (_dlHelper == null) { // Download finished in previous timer intervals
                result = false;
            } else { // Download finished in this timer interval
                String msg = String.format(
                    "OTAUpgradeSource.checkAndCleanupBrokenMetadata failed: version %s" +
                        " advertised size is different from file in datacenter %d/%d/%d can't complete operation",
                    _dlHelper.version(), _dlHelper.size(), _dlHelper.expected(),
                    _dlHelper.left());
                CusSM._log.e(TAG, msg);
                _sm.failDownload(
                    _dlHelper.version(),
                        UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                        msg);
                CusSM._log.d(TAG,
                    "OTAUpgradeSource.handleMMApiDownloadResponse: setting dlHelper to null");
                _dlHelper = null;
                result = false;
            }
        } else {
            // The network policy below matches the web-services path, except in the off-peak
            // refusal. There, "suspended" is broadcast only when a helper exists and the off-peak
            // interval is current, otherwise "deferred". The timer is also scheduled before the
            // helper is cleared.
            CusENV.Database.Descriptor d = _sm.getDescription(resp.regarding());
            if (Repository.valueOf(d.getRepository()) ==
                UpgradeSource.Repository.upgrade) {
                if (!_od.canIUseZeroRatedNetwork(d, _sm.isRoaming())) {
                    // reset any earlier status
                    if (_od.isZeroRatedDownloadFeatureOn()) {
                        _od.stopUsingZeroRatedChannel();
                    }
                    // Off peak download check
                    if (!_od.isOffpeakDownloadFeatureOn()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleMMApiDownloadResponse:: offpeak download feature is turned off");
                        CusOD.DownloadingChoices downloadingChoice = _od.canIContinueDownload(d,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleMMApiDownloadResponse:: Version "
                                        + d.getVersion()
                                        + " cannot continue download now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is deferred
                            if (_dlHelper == null) {
                                CusSM._env.getUtilities()
                                    .sendUpdateDownloadStatusDeferred(
                                        d.getVersion(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            } else {
                                CusSM._env.getUtilities()
                                    .sendUpdateDownloadStatusSuspended(
                                        _dlHelper.version(),
                                        _dlHelper.isFirstChunk() ? 0
                                            : (int) _dlHelper.size(),
                                        (int) _dlHelper.expected(),
                                        d.getRepository(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            }
                            if (_dlHelper != null) {
                                _dlHelper = null;
                            }
                            return false;
                        } else {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleMMApiDownloadResponse: Version "
                                        + d.getVersion()
                                        + " can continue downloaded now; reason "
                                        + downloadingChoice);
                        }
                    } else { // Offpeak interval is active
                        CusOD.DownloadingChoices downloadingChoice = _od.canIContinueDownload(d,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.handleMMApiDownloadResponse: Version "
                                        + d.getVersion()
                                        + " cannot continue download now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is suspended
                            if (_dlHelper != null && _od.isInOffpeakInterval()) {
                                // Reported progress is 0 while the helper is still on its first
                                // chunk, otherwise its size cast to int; the expected size is also
                                // cast to int.
                                CusSM._env.getUtilities()
                                    .sendUpdateDownloadStatusSuspended(
                                        _dlHelper.version(),
                                        _dlHelper.isFirstChunk() ? 0
                                            : (int) _dlHelper.size(),
                                        (int) _dlHelper.expected(),
                                        d.getRepository(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            } else {
                                CusSM._env.getUtilities()
                                    .sendUpdateDownloadStatusDeferred(
                                        d.getVersion(),
                                        d.getMeta().getWifionly() ||
                                            (null != d.getInfo() && d
                                                .getInfo()
                                                .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                    .toString())));
                            }
                            _od.scheduleTimer(d);
                            if (_dlHelper != null) {
                                _dlHelper = null;
                            }
                            return false;
                        }
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleMMApiDownloadResponse: Version "
                                    + d.getVersion()
                                    + " can continue downloaded now; reason "
                                    + downloadingChoice);
                        _od.cancelTimer();
                    }
                } else { // we can use zero rated nw
                    if (!_od.isZeroRatedChannelActive()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.handleMMApiDownloadResponse: Version "
                                    + d.getVersion()
                                    + " cannot be downloaed  now; reason zero rated nw not available");
                        // Broadcaset an intent notifying that the upgrade is deferred
                        if (_dlHelper == null) {
                            CusSM._env.getUtilities()
                                .sendUpdateDownloadStatusDeferred(
                                    d.getVersion(),
                                    d.getMeta().getWifionly() ||
                                        (null != d.getInfo() && d
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                        } else {
                            CusSM._env.getUtilities()
                                .sendUpdateDownloadStatusSuspended(
                                    _dlHelper.version(),
                                    _dlHelper.isFirstChunk() ? 0
                                        : (int) _dlHelper.size(),
                                    (int) _dlHelper.expected(),
                                    d.getRepository(),
                                    d.getMeta().getWifionly() ||
                                        (null != d.getInfo() && d
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                        }
                        if (_dlHelper != null) {
                            _dlHelper = null;
                        }
                        _od.startZeroRatedProcess();
                        return false;
                    }
                    CusSM._log
                        .d(TAG,
                            "OTAUpgradeSource.handleMMApiDownloadResponse: Version "
                                + d.getVersion()
                                + " can be downloaded now; reason zero rated nw available");
                }
            }
            // When notifyProgress allows it, incrementPercentDownloaded is called before the
            // progress broadcast, so the helper's percent count moves on once for each broadcast
            // sent.
            if (_dlHelper.notifyProgress()) {
                _dlHelper.incrementPercentDownloaded();
                CusSM._log.d(TAG, "Notifying Updater to update progress");
                CusSM._env.getUtilities()
                    .sendUpdateDownloadStatusProgress(_dlHelper.version(),
                        (int) _dlHelper.size(), (int) _dlHelper.expected(),
                        d.getRepository());
            }
            // Completion follows the web-services order: build the network tag, release the
            // zero-rated channel, verify the file, then clear the helper and send the internal
            // notification. A verification failure reports STATUS_VERIFY without a message and
            // leaves the helper set.
            if (_dlHelper.isDone()) {
                CusSM._log
                    .i(TAG,
                        "OTAUpgradeSource.handleMMApiDownloadResponse: I appear to have read the entire file "
                            + _dlHelper.expected() + "/" + _dlHelper.left());
                String addOnInfo = "NetworkUsedByDownload=";
                IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();
                if (_platformNet.isWifi())
                    addOnInfo = addOnInfo + "wifi;";
                else
                    addOnInfo = addOnInfo + "carrier_network(" +
                        _platformNet.getWanTypeAsString() + ");";
                if (_od.isZeroRatedDownloadFeatureOn())
                    _od.stopUsingZeroRatedChannel();
                if (!super.verifyFile(_dlHelper.fileName())) {
                    _sm.failDownload(resp.regarding(),
                        UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY);
                    return false;
                }
                _dlHelper = null;
                // Notify that the download is complete
                CusSM._env.getUtilities().sendInternalNotification(resp.regarding(), d.getRepository(), addOnInfo);
            }
            // Any response that gets past the gates counts as handled, whether or not this chunk
            // finished the file.
            result = true;
        }
        return result;
    }

    /**
     * Check for update
     */
    @Override
    void checkForUpdate(boolean bootstrap, int reqId, boolean interactive)
    {
        // The repository decides the transport. Bootstrap and upgrade go to BotaUpgradeSource,
        // over MMApi when global device provisioning is on and over web services otherwise, with
        // this object as the callback that receives the reply. Fota goes to FotaUpgradeSource with
        // only the request id.
        UpgradeSource.Repository repo =
            resolveCheckForUpdateRepository(bootstrap, reqId, interactive);

        switch (repo) {
            case bootstrap:
            case upgrade:
                if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
                    BotaUpgradeSource.checkForMMApiUpdate(bootstrap, reqId, interactive, this);
                } else {
                    BotaUpgradeSource.checkForUpdate(bootstrap, reqId, interactive, this);
                }
                break;
            case fota:
                FotaUpgradeSource.checkForUpdate(reqId);
                break;
            default:
                CusSM._log.e(TAG,
                    "OTAUpgradeSource.checkForUpdate: unknown repository " + repo);
        }

    }

    @Override
    void checkForDownloadDescriptor(String version)
    {
        // Asks BotaUpgradeSource for the download descriptor with this object as callback. A
        // descriptor-type MMApi reply is handled in handleMMApiDownloadDescriptor.
        BotaUpgradeSource.checkForDownloadDescriptor(version, this);
    }

    private UpgradeSource.Repository resolveCheckForUpdateRepository(boolean bootstrap, int reqId,
        boolean interactive)
    {

        UpgradeSource.Repository repository;

        // A bootstrap check always resolves to the bootstrap repository, whatever the FOTA
        // settings or provisioning.
        if (bootstrap) {
            CusSM._log.i(TAG,
                "OTAUpgradeSource.resolveCheckForUpdateRepository: checking for bota update "
                    + reqId);
            repository = UpgradeSource.Repository.bootstrap;
        } else {

            final boolean deviceProvisioned;

            // Provisioning is judged by the device ID of whichever transport is active: the MMApi
            // one under global device provisioning, the web-services one otherwise.
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
                deviceProvisioned = (CusSM._env.getUtilities().getMMApiDeviceID() != null) ? true
                    : false;
            } else {
                deviceProvisioned = (CusSM._env.getServices().getDeviceID() != null) ? true : false;
            }

            boolean sendFotaRequest = false;
            final BotaFotaResolver bfr = new BotaFotaResolver();

            // if we are not provisioned, we just have to check fota
            if (!deviceProvisioned) {
                CusSM._log
                    .e(TAG,
                        "OTAUpgradeSource.resolveCheckForUpdateRepository: attempt to check for upgrade without credentials - need to send to fota only");
                if (bfr.isFotaEnabled()) {
                    sendFotaRequest = true;
                }
            }

            // A provisioned device goes to FOTA only when FOTA is enabled and listed first. For
            // example, "fota,bota" gives fota and "bota,fota" gives upgrade; with no order
            // configured the default is upgrade.
            if (!sendFotaRequest && bfr.isFotaEnabled() && bfr.isFotaFirst()) {
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.resolveCheckForUpdateRepository: fota configured to be checked first");
                sendFotaRequest = true;
            }

            if (sendFotaRequest) {
                CusSM._log
                    .i(TAG,
                        "OTAUpgradeSource.resolveCheckForUpdateRepository: checking for fota update "
                            + reqId);
                repository = UpgradeSource.Repository.fota;
            } else {
                CusSM._log
                    .d(TAG,
                        "OTAUpgradeSource.resolveCheckForUpdateRepository: checking for bota update "
                            + reqId);
                repository = UpgradeSource.Repository.upgrade;
            }
        }

        return repository;

    }

    /**
     * Request update Response
     */
    @Override
    void requestUpdateResponse(long reqId, int error)
    {

        // this goes to Fotaservices. Some parsing in here as well
        UpgradeUtilConstants.Error ue = FotaUpgradeSource.fotaRequestUpdateResponse(reqId, error);

        // if fota found nothing and bota is checked second, ask bota

        final boolean deviceProvisioned;
        // The FOTA result has already been turned into an error code above. Provisioning is then
        // judged the same way as in resolveCheckForUpdateRepository, to decide whether BOTA may be
        // asked next.
        if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
            deviceProvisioned = (CusSM._env.getUtilities().getMMApiDeviceID() != null) ? true
                : false;
        } else {
            deviceProvisioned = (CusSM._env.getServices().getDeviceID() != null) ? true : false;
        }

        boolean isBotaFirst = (new BotaFotaResolver()).isBotaFirst();

        // BOTA is asked only when the device is provisioned, BOTA is not first and FOTA reported
        // an error. The BOTA check is non-bootstrap and interactive. The long request id is cast
        // to int, so only values within int range survive unchanged.
        if (deviceProvisioned && !isBotaFirst &&
            ue != UpgradeUtilConstants.Error.ERR_OK) {
            CusSM._log.d(TAG,
                "OTAUpgradeSource.requestUpdateResponse: fota done, now checking bota");
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
                BotaUpgradeSource.checkForMMApiUpdate(false, (int) reqId, true, this);
            } else {
                BotaUpgradeSource.checkForUpdate(false, (int) reqId, true, this);
            }
        } else {
            // Otherwise the FOTA result is final and is broadcast with the bootstrap flag false,
            // including when BOTA was first and has already been tried.
            CusSM._log
                .i(TAG,
                    "OTAUpgradeSource.requestUpdateResponse: fota is authoritative, post response "
                        + reqId + " " + ue);
            CusSM._env.getUtilities().sendCheckForUpdateResponse(ue, (int) reqId, false);
        }

    }

    /**
     * This class handles the durability of downloads handles
     * 
     */

    public class DownloadHandler implements UpgradeSource.DownloadHandler
    {

        /**
         * Starts or resumes one download. A helper is built for the descriptor's version, local
         * path and metadata size. For the upgrade repository the network policy runs first, and a
         * refusal returns with _dlHelper unchanged. Only after the checks pass does the helper
         * become _dlHelper, and then the request goes out over MMApi or over web services.
         */
        @Override
        public synchronized void transferUpgrade(CusENV.Database.Descriptor desc)
        {

            CusMetaData meta = desc.getMeta();

            DownloadHelper dlHelper = new DownloadHelper(desc.getVersion(),
                CusFileUtils.getLocalPath(desc.getVersion()), meta.getSize());

            if (Repository.valueOf(desc.getRepository()) ==
                UpgradeSource.Repository.upgrade)
            {
                // For Zero Rated download feature
                if (!_od.canIUseZeroRatedNetwork(desc, _sm.isRoaming())) {
                    // reset any earlier status
                    if (_od.isZeroRatedDownloadFeatureOn()) {
                        _od.stopUsingZeroRatedChannel();
                    }
                    // For Off peak download check
                    if (!_od.isOffpeakDownloadFeatureOn()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.transferUpgrade: offpeak download feature is turned off");
                        // On a first start with off-peak off, the continue check decides. A
                        // refusal broadcasts "deferred" and returns without scheduling anything.
                        CusOD.DownloadingChoices downloadingChoice = _od.canIContinueDownload(desc,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.transferUpgrade: Version "
                                        + desc.getVersion()
                                        + " cannot be downloaed  now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is deferred
                            CusSM._env.getUtilities()
                                .sendUpdateDownloadStatusDeferred(
                                    desc.getVersion(),
                                    meta.getWifionly() ||
                                        (null != desc.getInfo() && desc
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                            return;
                        } else {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.transferUpgrade: Version "
                                        + desc.getVersion()
                                        + " will be downloaed now; reason "
                                        + downloadingChoice);
                        }
                    } else { // offpeak is on
                        // With off-peak on, a new transfer uses canIStartNewDownload rather than
                        // the continue check used for later chunks. Only a PEAK_HOUR refusal
                        // schedules the timer; other refusals just broadcast "deferred".
                        CusOD.DownloadingChoices downloadingChoice = _od.canIStartNewDownload(desc,
                            _sm.isRoaming());
                        if (downloadingChoice != CusOD.DownloadingChoices.WIFI_OK
                            && downloadingChoice != CusOD.DownloadingChoices.WAN_OK) {
                            CusSM._log
                                .d(TAG,
                                    "OTAUpgradeSource.transferUpgrade: Version "
                                        + desc.getVersion()
                                        + " cannot be downloaded now; reason "
                                        + downloadingChoice);
                            // Broadcaset an intent notifying that the upgrade is deferred
                            CusSM._env.getUtilities()
                                .sendUpdateDownloadStatusDeferred(
                                    desc.getVersion(),
                                    meta.getWifionly() ||
                                        (null != desc.getInfo() && desc
                                            .getInfo()
                                            .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI
                                                .toString())));
                            if (CusOD.DownloadingChoices.PEAK_HOUR == downloadingChoice)
                                _od.scheduleTimer(desc);
                            return;
                        } else {
                            CusSM._log
                                .i(TAG,
                                    "OTAUpgradeSource.transferUpgrade: Version "
                                        + desc.getVersion()
                                        + " can be downloaded now; reason "
                                        + downloadingChoice);
                            _od.cancelTimer();
                        }
                    }
                } else { // we can use zero rated nw
                    // In the zero-rated branch the transfer needs
                    // canIDownloadUsingZeroRatedChannel. A refusal returns silently, with no
                    // deferred broadcast and no timer.
                    if (!_od.canIDownloadUsingZeroRatedChannel()) {
                        CusSM._log
                            .d(TAG,
                                "OTAUpgradeSource.transferUpgrade: Version "
                                    + desc.getVersion()
                                    + " cannot be downloaed  now; reason zero rated NW not available ");
                        return;
                    }
                    CusSM._log
                        .i(TAG,
                            "OTAUpgradeSource.transferUpgrade: Version "
                                + desc.getVersion()
                                + " can be downloaded now; reason zero rated NW is available ");
                }
            }

            CusSM._log.d(TAG, "OTAUpgradeSource.transferUpgrade: Version "
                + desc.getVersion() + " a file of size " + meta.getSize());
            // Publishing the helper here makes isBusy true and lets the response handlers find it
            // for each chunk.
            _dlHelper = dlHelper;

            // use new APIs //for MMAPI Call
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {

                // The MMApi request takes its local path and version from getBlurVersion rather
                // than from the descriptor. The URL and headers come from the stored download
                // descriptor, chosen by zero-rated mode in getDownloadUrl and getDownloadHeaders.
                CusSM._env.getMMApiWebServices().sendDownload(
                    CusFileUtils.getLocalPath(CusSM._env.getServices().getBlurVersion()),
                    CusSM._env.getServices().getBlurVersion(),
                    meta.getSize(),
                    getDownloadUrl(CusSM._env.getServices().getBlurVersion(), CusSM._env.getServices()
                        .getDownloadDescriptor()),
                    getDownloadHeaders(CusSM._env.getServices().getDownloadDescriptor()), _sm,
                    OTAUpgradeSource.this);

                // for BOTA Call
            } else {

                // For web services, the resume point is the number of bytes already in the local
                // file. A non-zero value must pass the CRC check and map to a stream offset. If
                // either fails, the files are deleted and the transfer starts again at 0 with a
                // fresh helper.
                long offset = dlHelper.size();
                CusSM._log.d(TAG, "OTAUpgradeSource.transferUpgrade: offset is " + offset);

                if (offset != 0) {
                    boolean restart = false;
                    if (!dlHelper.checkCrc()) {
                        CusSM._log.e(TAG,
                            "OTAUpgradeSource.transferUpgrade: Failed: crc check failed "
                                + desc.getVersion());
                        restart = true;
                    } else {
                        CusSM._log.d(TAG,
                            "OTAUpgradeSource.transferUpgrade: crch check passed "
                                + desc.getVersion());
                    }

                    if (!restart) {
                        // The file offset counts payload bytes only, while the server expects a
                        // position in its framed response stream, so it is converted. A return of
                        // 0 marks failure, which is safe to use because this call happens only for
                        // non-zero offsets.
                        long streamOffset = computeChunkItemStreamOffset(offset,
                            desc.getVersion(), meta);
                        if (streamOffset == 0) {
                            CusSM._log
                                .e(TAG,
                                    "OTAUpgradeSource.transferUpgrade: failed: could not find correct stream offset, cleaning up existing file and starting over on version "
                                        + desc.getVersion());
                            restart = true;
                        } else {
                            CusSM._log.d(TAG,
                                "OTAUpgradeSource.transferUpgrade: restarting download at position "
                                    + offset + " stream " + streamOffset);
                            offset = streamOffset;
                        }
                    }

                    if (restart) {
                        CusSM._log.d(TAG,
                            "OTAUpgradeSource.transferUpgrade: forced to start from scratch");
                        dlHelper.close();
                        CusFileUtils.cleanupFiles(desc.getVersion());
                        // The fresh helper replaces the closed one in both the local variable and
                        // _dlHelper, so response handlers write into the new file.
                        dlHelper = new DownloadHelper(desc.getVersion(),
                            CusFileUtils.getLocalPath(desc.getVersion()), meta.getSize());
                        _dlHelper = dlHelper;
                        offset = 0;
                    }
                }

                // The request carries the resume offset and a flag that is true only for the
                // bootstrap repository. Replies come back to handleResponse through this object.
                CusSM._env.getWebServices().sendDownload(CusSM._env.getServices().getBlurVersion(),
                    offset,
                    Repository.valueOf(desc.getRepository()) == UpgradeSource.Repository.bootstrap,
                    OTAUpgradeSource.this);
            }

        }

        private long computeChunkItemStreamOffset(long offset, String version,
            CusMetaData md)
        {

            long result;

            // Returns 0 when offset is 0, when the configured chunk size cannot be parsed, or when
            // offset is not a whole number of chunks. For example, with chunk size 1000, an offset
            // of 2500 leaves 500 over and gives 0.
            if (offset == 0) {
                result = 0;
            } else {

                int parseInt;
                try {
                    parseInt = Integer.parseInt(CusSM._env.getServices().getUpgradeChunkSize());
                } catch (Exception e) {
                    CusSM._log
                        .e(TAG,
                            "OTAUpgradeSource.computeChunkItemStreamOffset failed: could not parse upgrade chunk_size ",
                            e);
                    return 0;
                }

                final long chunk_size = parseInt;

                if ((offset % chunk_size) != 0) {
                    CusSM._log
                        .d(TAG,
                            String.format(
                                "OTAUpgradeSource.computeChunkItemStreamOffset: offset not integer mutliple of chunk size (%d/%d/%d)",
                                offset, chunk_size,
                                offset % chunk_size));
                    return 0;
                }

                // The first response of a download also carries the metadata, so its size is
                // computed separately from the size of later responses.
                long firstResponseSize = CusSM._env.getWebServices().getResponseSizeWMeta(
                    chunk_size,
                    md.getMetaDataAsObject());
                long responseSize = CusSM._env.getWebServices().getResponseSize(chunk_size);
                long num_chunks = offset / chunk_size;

                CusSM._log.d(TAG, String.format(
                    "OTAUpgradeSource.computeChunkItemStreamOffset: offset %d; number of chanks %d of size %d; first response size %d; other response size %d; metadata size %d; device version:%s; upgrade min version: %s",
                    offset, num_chunks, chunk_size, firstResponseSize,
                    responseSize, md.getMetaDataAsArray().length, version,
                    md.getMetaDataAsObject().getMinVersion()));

                // header plus actual data
                long first_chunk = firstResponseSize + 5;
                // Each response adds 5 header bytes. Worked example: chunk size 1000 and offset
                // 3000 give 3 chunks. If the first response is 1200 bytes and the others 1010, the
                // result is (1200 + 5) + 2 × (1010 + 5) = 3235.
                long rest_of_chunks = (num_chunks - 1) * (5 + responseSize);

                result = (first_chunk + rest_of_chunks);

            }

            return result;
        }

        @Override
        public boolean isBusy()
        {
            if (_dlHelper != null)
                CusSM._log.d(TAG, "OTAUpgradeSource.isBusy is busy");
            // Busy exactly while a helper is set. A radio loss leaves the helper in place, so the
            // handler still reports busy afterwards.
            return _dlHelper != null;
        }

        @Override
        public void close()
        {
            // Closes and drops any current helper. With no helper this does nothing, so calling it
            // twice is harmless.
            if (_dlHelper != null) {
                _dlHelper.close();
                _dlHelper = null;
            }
        }

        @Override
        public synchronized void radioGotDown()
        {

            // Only broadcasts "suspended" for the current download, with 0 bytes on the first
            // chunk. It neither closes nor clears the helper. Nothing is sent when there is no
            // helper or no stored descriptor for its version.
            if (_dlHelper != null) {
                final CusENV.Database.Descriptor d = _sm.getDescription(_dlHelper.version());
                if (d != null) {
                    CusSM._env.getUtilities()
                        .sendUpdateDownloadStatusSuspended(
                            _dlHelper.version(),
                            _dlHelper.isFirstChunk() ? 0 : (int) _dlHelper.size(),
                            (int) _dlHelper.expected(),
                            d.getRepository(),
                            d.getMeta().getWifionly() ||
                                (null != d.getInfo() && d.getInfo()
                                    .equals(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI.toString())));
                }
            }
        }

    }

    /**
     * small class to help in resolving what to do when mixed upgrades are enabled
     */

    static private final class BotaFotaResolver
    {

        /**
         * A new resolver is built at each use, so it always reflects the check order configured at
         * that moment. The defaults mean BOTA only, checked first.
         */
        private boolean _isBotaFirst = true; // bota first by default
        private boolean _isFotaEnabled = false; // fota disabled by default

        BotaFotaResolver()
        {
            // Parsing happens once, in the constructor. Its outcome is fixed for the life of this
            // resolver.
            parseCheckOrder(CusSM._env.getServices().getUpgradeCheckOrder());
        }

        public boolean isBotaFirst()
        {
            return _isBotaFirst;
        }

        public boolean isFotaFirst()
        {
            return !_isBotaFirst;
        }

        public boolean isFotaEnabled()
        {
            return _isFotaEnabled;
        }

        private void parseCheckOrder(String checkOrder)
        {

            // A null or empty order keeps the defaults: FOTA disabled and BOTA first.
            if (checkOrder == null || checkOrder.length() == 0)
                return;

            try {
                // The order must be exactly two comma-separated values, compared without regard to
                // case but without trimming spaces. "fota,bota" enables FOTA first, "bota,fota"
                // enables it second, and "bota,bota" leaves it disabled. "bota, fota" also leaves
                // it disabled because of the space, and "fota" alone or three values keep the
                // defaults.
                String[] values = checkOrder.split(",");
                if (values.length != 2) {
                    CusSM._log.d(TAG,
                        "BotaFotaResolver.parse got the following check order (" +
                            checkOrder
                            + "); assuming only bota is enabled");
                    return;
                } else {
                    if (values[0].equalsIgnoreCase("fota") ||
                        values[1].equalsIgnoreCase("fota")) {
                        _isFotaEnabled = true;
                    }
                    if (values[0].equalsIgnoreCase("fota")) {
                        _isBotaFirst = false;
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing is logged and leaves whatever flags were set before
                // it, starting from the defaults.
                CusSM._log.e(TAG,
                    "BotaFotaResolver.parse failed : for following check order (" +
                        checkOrder
                        + "); assuming only bota is enabled", e);
            }
        }
    }

}
