/*
 * Drives one upgrade package per running version through its states. Sources hand in offers
 * through handleNewVersion, intents and callbacks change the stored state, and
 * pleaseRunStateMachine performs the current state's work. Besides the static environment, the
 * shared state is the database descriptor and the active download handler. Transitions write the
 * database first and then rerun the machine, which reads the state back. finish writes a status
 * record and removes the package, and reportStatus sends those records one server round trip at a
 * time.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.upgrade.CusENV.Database.Descriptor;
import com.motorola.blur.service.blur.upgrade.CusENV.Database.PackageState;

import java.util.ArrayList;
import java.util.List;

/**
 * The client upgrade state machine. One package at a time is kept in the database, keyed by the
 * version the device runs, and moves Notified, RequestPermission, (GettingDescriptor),
 * GettingPackage, Querying, Upgrading and ends in Result: a status record reported to the server
 * and broadcast. A state set "dirty" still has its entry action to run; pleaseRunStateMachine
 * runs it. Entry points are synchronized: intents, network callbacks and the download thread all
 * reach the machine.
 */
public class CusSM implements NewVersionHandler, CusENV.WebServices.CallBack,
        CusENV.MMApiWebServices.CallBack {

    private static final String TAG = CusENV.TAG;
    /** Report statuses, as the report requests spell them. */
    private static final String RS_OK = "RS_OK";
    private static final String RS_FAIL = "RS_FAIL";
    private static final String RS_IGNORED = "RS_IGNORED";

    /**
     * These are static so that CusFileUtils can reach the environment and logger without a
     * reference. Each constructor call overwrites them, so the most recently built CusSM's
     * environment is the one they see.
     */
    public static IPlatform.Logger _log;
    public static CusENV _env;
    static IPlatform _platformEnv;

    /**
     * Null before onStart and after onDestroy. current, getDescription, reportStatus and
     * handleNewVersion check for that, so a callback arriving after shutdown finds no package and
     * returns.
     */
    private CusENV.Database _db;
    private UpgradePlugins _plugins;
    /** Handler of the download in progress, if any. */
    private UpgradeSource.DownloadHandler _handler;
    /**
     * onRoaming writes this without the lock, so it is volatile to make the new value visible to
     * threads that call isRoaming.
     */
    private volatile boolean _roaming;

    /**
     * Only stores the environment. The database and plugins are created by onStart, which must run
     * before the entry points that use _db or _plugins.
     */
    public CusSM(CusENV env, IPlatform platform) {
        _env = env;
        _platformEnv = platform;
        _log = platform.getLogger();
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Opens the database and settles what a restart left: a package being installed has ended
     * (in the destination version it worked), packages for versions no longer running are dropped.
     */
    public synchronized void onStart() {
        _db = _env.createDatabase();
        _plugins = new UpgradePlugins(this, this);
        // The running version is read once, and every stored package is judged against it.
        String current = _env.getServices().getBlurVersion();
        List<Descriptor> live = new ArrayList<Descriptor>();
        boolean reported = false;
        // Each stored package falls into one of three cases. An install that was running is
        // decided from the running version and finished. A package of another version, or one
        // already at Result, is deleted with its files. A package of the running version still in
        // progress is kept and handed to the plugins.
        for (String v : _db.getVersions()) {
            Descriptor d = _db.getDescription(v);
            if (d == null) {
                continue;
            }
            // For example, a package stored under 1.0 with destination 2.0 ends RS_OK when the
            // device now runs 2.0 and RS_FAIL when it still runs 1.0. A null running version
            // always counts as a failure.
            if (d.getState() == PackageState.Upgrading) {
                // a FOTA offer names no destination: it took if the device left the version it was offered on
                boolean ok = current != null && (isRepo(d, UpgradeSource.Repository.fota) ? !current.equals(v)
                        : current.equals(d.getMeta().getDestVersion()));
                finish(d, ok ? RS_OK : RS_FAIL, ok ? "upgraded to " + current : "device still runs " + current);
                reported = true;
            } else if (!v.equals(current) || d.getState() == PackageState.Result) {
                _log.i(TAG, "CusSM.onStart: dropping package for " + v);
                _db.remove(v);
                CusFileUtils.cleanupFiles(v);
            } else {
                live.add(d);
            }
        }
        // Only packages of the running version that are still in progress reach the plugins.
        _plugins.initializePlugins(live);
        // finish has already sent a report for each install it ended. Otherwise, records stored
        // before the restart are sent here.
        if (!reported) {
            reportStatus();
        }
        // Runs the entry action of a package left dirty before the restart, or resumes its
        // download.
        pleaseRunStateMachine();
    }

    public synchronized void onDestroy() {
        // The transfer is stopped before the plugins are released and the database is closed.
        // Setting _db to null makes later calls find no package.
        closeHandler();
        if (_plugins != null) {
            _plugins.releasePlugins();
        }
        if (_db != null) {
            _db.close();
            _db = null;
        }
    }

    // ---------------------------------------------------------------- the machine

    private Descriptor current() {
        // The live package is always the one stored under the running version, so a package stored
        // under another version is invisible to every caller of current().
        return (_db == null) ? null : _db.getDescription(_env.getServices().getBlurVersion());
    }

    private UpgradeSource source(Descriptor d) {
        // The repository is stored as an enum name. valueOf throws IllegalArgumentException for a
        // name that is not a Repository constant.
        return _plugins.getUpgradeSource(UpgradeSource.Repository.valueOf(d.getRepository()));
    }

    private static boolean isRepo(Descriptor d, UpgradeSource.Repository r) {
        return r.name().equals(d.getRepository());
    }

    private static String location(Descriptor d) {
        // An SD card package is used where the card source keeps it. Packages from other
        // repositories are at the download path, for example /cache/1.0.zip for version 1.0.
        return isRepo(d, UpgradeSource.Repository.sdcard) ? SDCardUpgradeSource.packagePath(d.getVersion())
                : CusFileUtils.getLocalPath(d.getVersion());
    }

    private void closeHandler() {
        // Closing also clears the field, so the busy check in download lets the next run start a
        // new transfer.
        if (_handler != null) {
            _handler.close();
            _handler = null;
        }
    }

    /** Moves the package to state and runs that state's entry action. */
    private void enter(Descriptor d, PackageState state, String status) {
        // The database write comes first because pleaseRunStateMachine reads the state back from
        // the database, not from d.
        _db.setState(d.getVersion(), state, status);
        pleaseRunStateMachine();
    }

    /**
     * Reads the package afresh on every call, so any caller can invoke it after any change.
     * GettingPackage is the one state acted on whether it is dirty or not, so every rerun (radio
     * up, timer, roaming end, card back) retries or resumes the download. Every other state acts
     * only while dirty.
     */
    synchronized void pleaseRunStateMachine() {
        Descriptor d = current();
        if (d == null) {
            return;
        }
        UpgradeSource src = source(d);
        String v = d.getVersion();
        _log.d(TAG, "CusSM.pleaseRunStateMachine: " + v + " " + d.getState() + (d.isDirty() ? " (to enter)" : ""));
        if (d.getState() == PackageState.GettingPackage) {
            download(d, src);
        } else if (!d.isDirty()) {
            return;
        }
        // After download, GettingPackage falls to the default case, because it has no work of its
        // own in this switch.
        switch (d.getState()) {
            case Notified:
                // the desktop started a tethered upgrade and a forced one is not asked about
                if (isRepo(d, UpgradeSource.Repository.tethered) || d.getMeta().isForced()) {
                    accept(d, null);
                } else {
                    // The rerun inside enter then shows the notification from the
                    // RequestPermission case.
                    enter(d, PackageState.RequestPermission, "asking the user");
                }
                break;
            case RequestPermission:
                // The user's answer arrives in onIntentUpdateNotificationResponse, which acts only
                // while this state is stored.
                _db.setVersionState(v, PackageState.RequestPermission, "waiting for the user");
                _env.getUtilities().sendUpdateNotification(v, d.getMeta().getMetaDataAsArray(),
                        d.getRepository(), src.getDownloadOptStartStopTime(d));
                break;
            case GettingDescriptor:
                // onStartDownloadNotification moves the package on to GettingPackage once the
                // descriptor arrives. onCheckForDescriptorRetryRequest asks for it again.
                _db.setVersionState(v, PackageState.GettingDescriptor, "waiting for the descriptor");
                src.checkForDownloadDescriptor(v);
                break;
            case Querying:
                query(d, src);
                break;
            case Upgrading:
                execute(d, src);
                break;
            default:
                break;
        }
    }

    /** The user (or the package) allowed the download; flavour says how. */
    private void accept(Descriptor d, UpgradeUtilConstants.ResponseFlavour flavour) {
        // Only upgrade and bootstrap packages fetch a descriptor first, and only when global
        // device provisioning is on. For example, a bootstrap package under provisioning goes to
        // GettingDescriptor, while an SD card package goes straight to GettingPackage.
        boolean ota = isRepo(d, UpgradeSource.Repository.upgrade) || isRepo(d, UpgradeSource.Repository.bootstrap);
        PackageState next = (ota && _env.getServices().useGlobalDeviceProvisioning())
                ? PackageState.GettingDescriptor : PackageState.GettingPackage;
        // With no flavour (a tethered or forced package), the stored info is kept as the state's
        // text.
        _db.setState(d.getVersion(), next, true, (flavour == null) ? d.getInfo() : flavour.toString());
        pleaseRunStateMachine();
    }

    /** Starts or resumes getting the package; sources that fetch it themselves are started once. */
    private void download(Descriptor d, UpgradeSource src) {
        String v = d.getVersion();
        // A source that fetches the package itself is called only while the state is dirty. Later
        // reruns return at once and leave the transfer to that source.
        if (src.doYouDownloadDirectly(d)) {
            if (d.isDirty()) {
                _db.setVersionState(v, PackageState.GettingPackage, "transfer left to " + d.getRepository());
                src.downloadDirectly(d);
            }
            return;
        }
        // A transfer that is already running is left alone, so repeated reruns never start a
        // second one.
        if (_handler != null && _handler.isBusy()) {
            return;
        }
        UpgradeSource.DownloadHandler h = src.getDownloadHandler();
        if (h == null) {
            _log.e(TAG, "CusSM.download: no download handler for " + d.getRepository());
            return;
        }
        CusMetaData md = d.getMeta();
        // There must be room both where the package is downloaded and on the data partition. For
        // example, a 50,000,000 byte package needing 10,000,000 extra bytes needs the first amount
        // at the download location and the second on the data partition; otherwise the package
        // ends RS_FAIL with STATUS_RESOURCES.
        if (!CusFileUtils.isSpaceAvailable(md.getSize()) || !CusFileUtils.isSpaceAvailableData(md.getExtraSpace())) {
            failDownload(v, UpgradeUtilConstants.DownloadStatus.STATUS_RESOURCES, "no room for "
                    + md.getSize() + " bytes");
            return;
        }
        _db.setVersionState(v, PackageState.GettingPackage, "downloading");
        // The handler is stored before transferUpgrade, so a failure reported during that call can
        // still close it through failDownload.
        _handler = h;
        h.transferUpgrade(d);
    }

    /**
     * Confirms the package is present, then broadcasts that the download succeeded and waits. The
     * launch comes from onIntentLaunchUpgrade or, for tethered packages, from tetheredChecks.
     */
    private void query(Descriptor d, UpgradeSource src) {
        String v = d.getVersion();
        String location = location(d);
        // FOTA packages have no local file to check.
        if (!isRepo(d, UpgradeSource.Repository.fota) && !CusFileUtils.exists(location)) {
            src.handleUpdateStatus(d, PluginUpdateStatusConstants.Internal_Error_Aborting_The_Query);
            failDownload(v, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL, location + " is gone");
            return;
        }
        _db.setVersionState(v, PackageState.Querying, "waiting for the launch");
        _env.getUtilities().sendUpdateDownloadStatusSuccess(v, d.getMeta().getSize(), location,
                d.getMeta().getMetaDataAsArray(), d.getRepository());
        if (isRepo(d, UpgradeSource.Repository.tethered)) {
            src.checkCallECBLowBattery(v);
        }
    }

    private void execute(Descriptor d, UpgradeSource src) {
        String v = d.getVersion();
        // The install is marked as running before the checks. After a reboot, onStart then finds
        // it in Upgrading and decides the result from the running version. The updater's answer
        // arrives in onIntentUpdateResponse.
        _db.setVersionState(v, PackageState.Upgrading, "installing");
        String location = location(d);
        // the FOTA client keeps its own package and hears of the launch once the updater answered
        if (!isRepo(d, UpgradeSource.Repository.fota) && !CusFileUtils.exists(location)) {
            src.handleUpdateStatus(d, PluginUpdateStatusConstants.Internal_Error_Aborting_The_Upgrade);
            finish(d, RS_FAIL, location + " is gone");
            return;
        }
        _env.getUtilities().sendUpgradeExecute(v, location, d.getMeta().getMetaDataAsArray());
    }

    /**
     * Ends the package: records the result for the server, drops the package and its files,
     * broadcasts the outcome and, after a successful OTA upgrade, checks for the next one.
     */
    private void finish(Descriptor d, String repStatus, String info) {
        String v = d.getVersion();
        boolean ok = RS_OK.equals(repStatus);
        _log.i(TAG, "CusSM.finish: " + v + " " + d.getRepository() + " " + repStatus + " " + info);
        // The status record is stored before the package row is removed. It carries the running
        // version and the package's metadata, repository and state, so reportStatus can still send
        // it after the package is gone.
        _db.setVersionState(v, PackageState.Result, repStatus);
        _db.setStatus(_env.getServices().getBlurVersion(), d.getMeta(), d.getRepository(), d.getState().name(),
                repStatus, info);
        _db.remove(v);
        // An SD card package is a file on the card and is not deleted. Packages from other
        // repositories lose their .zip and .crc files.
        if (!isRepo(d, UpgradeSource.Repository.sdcard)) {
            CusFileUtils.cleanupFiles(v);
        }
        _env.getServices().clearDownloadDescriptor();
        CusMetaData md = d.getMeta();
        _env.getUtilities().sendUpgradeStatus(repStatus, v, md.getDestVersion(), info, md.getReleaseNotes(),
                d.getRepository(), System.currentTimeMillis());
        _env.getUtilities().sendUpdateStatus(md.getDestVersion(), md.getMetaDataAsArray(), ok);
        reportStatus();
        // Whatever repository the package came from, the upgrade source decides, only after RS_OK,
        // whether another upgrade follows and then requests it.
        UpgradeSource.Repository repo = UpgradeSource.Repository.valueOf(d.getRepository());
        BotaUpgradeSource bota = (BotaUpgradeSource) _plugins.getUpgradeSource(UpgradeSource.Repository.upgrade);
        if (ok && bota.checkForChainUpgrade(repo)) {
            bota.sendChainUpgradeRequest(repo);
        }
    }

    /** Sends the oldest stored result to the server; the answer removes it and sends the next. */
    private void reportStatus() {
        // Sends one record per call. The response handlers remove it by request id and call back
        // here, so records go out one after another until get_status returns null. While the
        // needed device ID is missing nothing is sent, and the record waits for a later trigger
        // such as onUpdateStateRetryRequest.
        CusENV.Database.Status st = (_db == null) ? null : _db.get_status();
        if (st == null) {
            return;
        }
        int time = (int) st.getTime();
        // Provisioned devices report through MMApi with its device ID and metadata version. Other
        // devices report through the legacy service with a numeric device ID.
        if (_env.getServices().useGlobalDeviceProvisioning()) {
            String deviceId = _env.getUtilities().getMMApiDeviceID();
            if (deviceId != null) {
                _env.getMMApiWebServices().sendUpgradeStatus(st.getId(), time, deviceId, st.getDeviceVersion(),
                        st.getDestVersion(), st.getState(), st.getStatus(), st.getInfo(), st.getRepository(),
                        st.getReportingTag(), st.getTrackingID(), _env.getServices().getMetaDataVersion(), this);
            }
        } else {
            String deviceId = _env.getServices().getDeviceID();
            if (deviceId != null) {
                long blurId;
                try {
                    blurId = Long.parseLong(deviceId);
                } catch (NumberFormatException e) {
                    // A device ID that is not a number is sent as 0 instead of the report being
                    // dropped.
                    blurId = 0;
                }
                _env.getWebServices().sendUpgradeStatus(st.getId(), time, blurId, st.getDeviceVersion(),
                        st.getDestVersion(), st.getState(), st.getStatus(), st.getInfo(), st.getRepository(), this);
            }
        }
    }

    /** Answer to a legacy upgrade status report. */
    @Override
    public synchronized boolean handleResponse(CusENV.WebServices.Resp r) {
        // Only a successful answer removes the record and sends the next one. Any other answer
        // leaves the record stored for a later reportStatus.
        if (!r.finished() && !r.cancelled() && r.isOk() && _db != null) {
            _db.remove_status(r.requestId());
            reportStatus();
        }
        return true;
    }

    /** Answer to an MMApi state report; a failure is retried through the back-off service. */
    @Override
    public synchronized boolean handleMMApiResponse(CusENV.MMApiWebServices.MMApiResp r) {
        // The back-off service is told the outcome of every answer. An answer that does not parse,
        // or that carries OTA_SERVER_ERROR, counts as a failure and keeps the record.
        boolean ok = r.isOk() && r.parseData() && !"OTA_SERVER_ERROR".equals(r.getUgStatus());
        _env.getUtilities().backoffConnectStatus(CusENV.updateStateRequest, ok);
        if (ok && _db != null) {
            _db.remove_status(r.requestId());
            reportStatus();
        }
        return true;
    }

    // ---------------------------------------------------------------- called by the sources

    @Override
    public synchronized ReturnCode handleNewVersion(CusMetaData md, Long trackingID,
            UpgradeSource.Repository repo, String repoInfo) {
        // Stores a valid offer under the running version but does not run the machine; callers
        // such as onAdminFeedNotification do that. It returns NEW_VERSION_INVALID for null
        // metadata, a closed database, a rejected or unparsable version set, or a failed insert.
        if (md == null || _db == null) {
            return ReturnCode.NEW_VERSION_INVALID;
        }
        String current = _env.getServices().getBlurVersion();
        // a FOTA package's versions are known to the FOTA client only
        if (repo != UpgradeSource.Repository.fota) {
            String why;
            try {
                // isUpgradeAcceptable returns null to accept, or a reason to reject. Any
                // exception, including one from Version.fromString, becomes a rejection.
                why = _plugins.getUpgradeSource(repo).isUpgradeAcceptable(Version.fromString(md.getSrcVersion()),
                        Version.fromString(md.getDestVersion()), Version.fromString(current));
            } catch (Exception e) {
                why = "versions do not parse: " + e.getMessage();
            }
            if (why != null) {
                _log.w(TAG, "CusSM.handleNewVersion: rejecting " + md.getDestVersion() + ": " + why);
                return ReturnCode.NEW_VERSION_INVALID;
            }
        }
        // For example, a package at Notified with different metadata is removed and the new one
        // inserted. A package at GettingPackage, or the same offer again, makes the call return
        // NEW_VERSION_ALREADY.
        Descriptor d = _db.getDescription(current);
        if (d != null) {
            // a different offer replaces one the user has not taken up yet
            if ((d.getState() != PackageState.Notified && d.getState() != PackageState.RequestPermission)
                    || d.getMeta().equals(md)) {
                return ReturnCode.NEW_VERSION_ALREADY;
            }
            _db.remove(current);
        }
        _log.i(TAG, "CusSM.handleNewVersion: " + md.getDestVersion() + " from " + repo + ": " + repoInfo);
        // The tracking ID is stored as text, or null when none was given.
        return _db.insert(current, repo.name(), md, (trackingID == null) ? null : trackingID.toString(), repoInfo)
                ? ReturnCode.NEW_VERSION_OK : ReturnCode.NEW_VERSION_INVALID;
    }

    synchronized Descriptor getDescription(String version) {
        return (_db == null) ? null : _db.getDescription(version);
    }

    boolean isRoaming() {
        return _roaming;
    }

    public synchronized void failDownload(String version, UpgradeUtilConstants.DownloadStatus status) {
        failDownload(version, status, null);
    }

    /**
     * Stops any running transfer, broadcasts the download error and ends the package RS_FAIL. The
     * info is the status text, followed by ": " and the info when info is given. An unknown
     * version is only logged.
     */
    public synchronized void failDownload(String version, UpgradeUtilConstants.DownloadStatus status, String info) {
        Descriptor d = getDescription(version);
        if (d == null) {
            _log.w(TAG, "CusSM.failDownload: no package for " + version);
            return;
        }
        closeHandler();
        _env.getUtilities().sendUpdateDownloadStatusError(version, status, d.getMeta().getMetaDataAsArray());
        finish(d, RS_FAIL, status + ((info != null) ? ": " + info : ""));
    }

    /** The server told the device to drop its upgrade; obeyed only with the OTA cancel feature on. */
    synchronized void cancelOTA() {
        // Once the feature check passes, the stored metadata and every update notification are
        // cleared and the updater is reset, even when no package is stored. A package in progress
        // then has its transfer stopped and ends RS_IGNORED.
        if (!_env.getServices().getOtaCancelFeature()) {
            _log.i(TAG, "CusSM.cancelOTA: ota cancel feature is off");
            return;
        }
        CusENV.Services s = _env.getServices();
        s.clearMetaData();
        s.cleatMetaDataVersion();
        CusENV.Utilities u = _env.getUtilities();
        u.cancelUpdateNotification();
        u.cancelDownloadNotification();
        u.cancelInstallNotification();
        u.sendUpdaterStateReset();
        Descriptor d = current();
        if (d != null) {
            closeHandler();
            finish(d, RS_IGNORED, "cancelled by the server");
        }
    }

    /** Result of the desktop-side checks before a tethered install; 0 means go ahead. */
    synchronized void tetheredChecks(int code, String version) {
        // ERR_OK moves the package on to Upgrading only if it is in Querying. ERR_LOWSPACE ends it
        // as a resource failure. Any other code is passed back to the desktop, and the package
        // stays where it is.
        Descriptor d = getDescription(version);
        if (d == null) {
            return;
        }
        if (code == TetheredConstants.ERR_OK) {
            if (d.getState() == PackageState.Querying) {
                enter(d, PackageState.Upgrading, "tethered checks passed");
            }
        } else if (code == TetheredConstants.ERR_LOWSPACE) {
            failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_RESOURCES, "tethered: no room");
        } else {
            _env.getTetheredServices().sendUpdateResult(code);
        }
    }

    // ---------------------------------------------------------------- intents

    public synchronized void onIntentCheckForUpdate(boolean bootstrap, int reqId, boolean interactive) {
        Descriptor d = current();
        if (interactive && d != null && d.getState() == PackageState.RequestPermission) {
            // asked again while a package waits for the user: show it again
            _db.setState(d.getVersion(), PackageState.RequestPermission, "user checked again");
        }
        // The request always goes on to the upgrade source, whatever package is stored, and the
        // machine is not rerun here.
        _plugins.getUpgradeSource(UpgradeSource.Repository.upgrade).checkForUpdate(bootstrap, reqId, interactive);
    }

    public void onPushNotification(boolean bootstrap, int reqId, boolean interactive) {
        onIntentCheckForUpdate(bootstrap, reqId, interactive);
    }

    public void onCheckForUpdateRetryRequest(boolean bootstrap, int reqId, boolean interactive) {
        onIntentCheckForUpdate(bootstrap, reqId, interactive);
    }

    public synchronized void onIntentUpdateNotificationResponse(String version,
            UpgradeUtilConstants.ResponseAction action, UpgradeUtilConstants.ResponseFlavour flavour) {
        // Answers count only while the package waits in RequestPermission, so a late or repeated
        // answer cannot restart a package.
        Descriptor d = getDescription(version);
        if (d == null || d.getState() != PackageState.RequestPermission) {
            _log.w(TAG, "CusSM.onIntentUpdateNotificationResponse: nothing asked about " + version);
            return;
        }
        if (action == UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT) {
            accept(d, flavour);
        } else if (action == UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_DECLINE) {
            source(d).handleUpdateStatus(d, PluginUpdateStatusConstants.Internal_Error_Aborting_The_Query);
            finish(d, RS_IGNORED, "declined by the user");
        } else {
            // Any other action leaves the package in RequestPermission.
            _log.i(TAG, "CusSM.onIntentUpdateNotificationResponse: user postponed " + version);
        }
    }

    public synchronized void onStartDownloadNotification(String version) {
        Descriptor d = getDescription(version);
        // Moves on only from GettingDescriptor, so a duplicate notification during the download
        // does nothing.
        if (d != null && d.getState() == PackageState.GettingDescriptor) {
            enter(d, PackageState.GettingPackage, "descriptor received");
        }
    }

    public synchronized void onActionGetDescriptor(String version, String reportStatus) {
        Descriptor d = getDescription(version);
        // Valid from GettingPackage or GettingDescriptor. A running transfer is stopped and the
        // descriptor is requested again, with the report text as the state's info.
        if (d != null && (d.getState() == PackageState.GettingPackage || d.getState() == PackageState.GettingDescriptor)) {
            closeHandler();
            enter(d, PackageState.GettingDescriptor, (reportStatus != null) ? reportStatus : "descriptor asked again");
        }
    }

    public synchronized void onCheckForDescriptorRetryRequest() {
        Descriptor d = current();
        if (d != null && d.getState() == PackageState.GettingDescriptor) {
            source(d).checkForDownloadDescriptor(d.getVersion());
        }
    }

    /** The package of version is complete and verified; type is its repository. */
    public synchronized void onInternalNotification(String version, String type, String result) {
        // Accepted in any state, as long as the version has a package.
        Descriptor d = getDescription(version);
        if (d == null) {
            _log.w(TAG, "CusSM.onInternalNotification: no package for " + version + " (" + type + ")");
            return;
        }
        // The handler is forgotten rather than closed, because its transfer has ended.
        _handler = null;
        enter(d, PackageState.Querying, (result != null) ? result : "package ready");
    }

    public synchronized void onIntentLaunchUpgrade(String version, boolean proceed) {
        Descriptor d = getDescription(version);
        // Only a package in Querying can launch. When proceed is false the package stays there
        // until it is asked again.
        if (d == null || d.getState() != PackageState.Querying) {
            _log.w(TAG, "CusSM.onIntentLaunchUpgrade: no package ready for " + version);
        } else if (proceed) {
            enter(d, PackageState.Upgrading, "launch requested");
        } else {
            _log.i(TAG, "CusSM.onIntentLaunchUpgrade: user postponed the install of " + version);
        }
    }

    /** The updater's answer to the execute request. */
    public synchronized void onIntentUpdateResponse(String version, UpgradeUtilConstants.ResultFlavour result) {
        Descriptor d = getDescription(version);
        if (d == null || d.getState() != PackageState.Upgrading) {
            _log.w(TAG, "CusSM.onIntentUpdateResponse: no install running for " + version);
            return;
        }
        // A successful launch leaves the package in Upgrading, and its result is decided on the
        // next onStart from the running version. A failed launch ends it RS_FAIL.
        boolean ok = result == UpgradeUtilConstants.ResultFlavour.RESULT_FLAVOUR_SUCCESS;
        source(d).handleUpdateStatus(d, ok ? PluginUpdateStatusConstants.Successfully_Launched_The_Upgrade
                : PluginUpdateStatusConstants.Unsuccessfully_Launched_The_Upgrade);
        if (!ok) {
            finish(d, RS_FAIL, "install could not be launched");
        }
    }

    public synchronized void onUpdateStateRetryRequest() {
        reportStatus();
    }

    public synchronized void onIntentTetheredCheckForUpdate(long id) {
        // Answers the desktop with ERR_ALREADY whenever any package is stored for the running
        // version, from whichever repository.
        _plugins.getUpgradeSource(UpgradeSource.Repository.tethered).requestUpdateResponse(id,
                (current() == null) ? TetheredConstants.ERR_OK : TetheredConstants.ERR_ALREADY);
    }

    public synchronized void onIntentTetheredUpdateNotification(String version, int size) {
        _plugins.getUpgradeSource(UpgradeSource.Repository.tethered).updateAvailable(version, size);
    }

    public synchronized void onIntentTetheredUpdateUploadStatus(int error) {
        _plugins.getUpgradeSource(UpgradeSource.Repository.tethered).downloadCompleted(0, error);
    }

    public synchronized void onIntentTetheredUpdateStatusCall(int id) {
        Descriptor d = current();
        // The battery check is repeated only for a tethered package waiting in Querying. Any other
        // case answers ERR_NOTFOUND.
        if (d != null && isRepo(d, UpgradeSource.Repository.tethered) && d.getState() == PackageState.Querying) {
            source(d).checkCallECBLowBattery(d.getVersion());
        } else {
            _env.getTetheredServices().sendUpdateResult(TetheredConstants.ERR_NOTFOUND);
        }
    }

    public synchronized void onIntentFotaRequestUpdateResponse(long id, int error) {
        _plugins.getUpgradeSource(UpgradeSource.Repository.upgrade).requestUpdateResponse(id, error);
    }

    public synchronized void onIntentFotaUpdateAvailable(long id, long size, String description, boolean forced) {
        ((FotaUpgradeSource) _plugins.getUpgradeSource(UpgradeSource.Repository.fota))
                .fotaUpdateAvailable(id, size, description, forced);
        // Runs the machine right after the FOTA source has handled the offer.
        pleaseRunStateMachine();
    }

    public synchronized void onIntentFotaDownloadCompleted(long id, int status) {
        _plugins.getUpgradeSource(UpgradeSource.Repository.fota).downloadCompleted(id, status);
    }

    public synchronized void onAdminFeedNotification(byte[] meta, Long trackingID) {
        // The machine runs only when the upgrade source accepted the feed.
        if (_plugins.getUpgradeSource(UpgradeSource.Repository.upgrade).updateAvailable(meta, trackingID)) {
            pleaseRunStateMachine();
        }
    }

    public synchronized void onSDCardInserted(String path) {
        ((SDCardUpgradeSource) _plugins.getUpgradeSource(UpgradeSource.Repository.sdcard)).cardInserted(path);
        // The card source handles the insertion first. The rerun then resumes any download left in
        // GettingPackage.
        pleaseRunStateMachine();
    }

    /** A download to the card stops with the card; it resumes when the card is back. */
    public synchronized void onSDCardRemoved(String path) {
        // Acts only when the card is the download location. The package stays in GettingPackage,
        // so a later rerun, for example from onSDCardInserted, starts a new transfer.
        if (_handler != null && _env.getServices().getSDCardFeature()
                && _env.getServices().isSDCardDownloadLocation()) {
            _handler.radioGotDown();
            closeHandler();
        }
    }

    public synchronized void onRadioUp() {
        pleaseRunStateMachine();
    }

    public synchronized void onRadioDown() {
        // The handler is told the radio is down but is kept. onRadioUp then reruns the machine,
        // and download leaves a busy handler alone.
        if (_handler != null) {
            _handler.radioGotDown();
        }
    }

    /**
     * Not synchronized and does not rerun the machine: only the volatile flag changes.
     */
    public void onRoaming() {
        _roaming = true;
    }

    public synchronized void onNotRoaming() {
        // Reruns the machine once the flag is cleared.
        _roaming = false;
        pleaseRunStateMachine();
    }

    /** The off-peak or promotion timer fired. */
    public synchronized void onTimeout() {
        pleaseRunStateMachine();
    }

    /** The zero-rated channel came up. */
    public synchronized void onAdminApnActive() {
        pleaseRunStateMachine();
    }

    /** The zero-rated channel could not be routed: stop it and the download using it. */
    public synchronized void onCleanUP() {
        // The package stays in GettingPackage, so a later rerun starts the download again.
        _env.getZeroRatedServices().stopZeroRatedChannel();
        closeHandler();
    }
}
