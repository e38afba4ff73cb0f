/*
 * Declares the environment the upgrade code runs against: groups of platform operations reached
 * through the accessors at the bottom, such as CusSM._env.getServices() or getWebServices().
 * Utilities and Services cover device helpers and stored settings. WebServices and
 * MMApiWebServices send requests whose replies come back through a CallBack. Database keeps
 * package descriptors and status records.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public interface CusENV {

    /**
     * Three distinct int codes named for how a request began. Fields of an interface are
     * implicitly public static final, so they are constants even without final.
     */
    static int PollingInitiated = 2;
    static int clientInitiated  = 1;
    static int serverInitiated  = 3;

    /**
     * Each string tag differs from the others, so any one of them identifies a single request
     * kind.
     */
    static final String serverInitiatedRequest   = "cusserverinitiatedRequest";
    static final String pollingInitiatedRequest  = "cuspollinginitiatedRequest";
    static final String downloadDescriptorRequest = "cusDDRequest";
    static final String updateStateRequest = "cusupdatestateRequest";

    static final int CURRENT_METADATA_VERSION = 0x0;
    /**
     * Log tag that CusFile and BotaUpgradeSource pass to CusSM._log with every message.
     */
    static final String TAG = "cUs";

    /**
     * Device helpers reached through getUtilities(). BotaUpgradeSource calls sendCheckForUpdate
     * and sendCheckForUpdateResponse here, and CusFile calls readTextFile and verifyPackage.
     * Methods of an interface are implicitly public abstract, so the methods written without those
     * words are declared the same way.
     */
    static interface Utilities {

        // upgrade init and restart
        public abstract void sendUpdaterStateReset();

        // checkForUpdate API
        public abstract void sendCheckForUpdate(boolean bootStrap, int reqID);
        /**
         * Overload of the check request with an extra lastThreeVersion flag; the two-argument form
         * is the one BotaUpgradeSource.sendChainUpgradeRequest calls.
         */
        public abstract void sendCheckForUpdate(boolean bootStrap, int requestId, boolean lastThreeVersion);
        /**
         * Reports a check outcome back with the request id; checkForUpdate uses it with ERR_NET
         * when the base URL is invalid.
         */
        public abstract void sendCheckForUpdateResponse(UpgradeUtilConstants.Error error, int reqID, boolean bootstrap);

        // setNotify API
        public abstract void sendPollIntent();
        public abstract void sendDeferredTimeoutNotification();
        public abstract void sendCleanUPNotification();

        // download
        public abstract String getMMApiDeviceID();

        public abstract void sendUpdateStatus(String status, byte[] info, boolean userOriented);
        /**
         * Progress is given as a percentage and a time left, tagged with the repository name.
         */
        public abstract void sendUpdateDownloadStatusProgress(String version,
                int progress_info_percentage,
                int progress_info_timeleft,
                String repository);

        /**
         * A finished download is reported with its location, a secure location, its size as an int
         * and a payload.
         */
        public abstract void sendUpdateDownloadStatusSuccess(
                String location,
                int size,
                String location_secure,
                byte[] payload,
                String repository);

        public abstract void sendUpdateDownloadStatusSuspended(
                        String version,
                        int idx, // ArrayIndex
                        int offset, // totalBytesDownloaded
                        String trackingID,
                        boolean serverInitiated);

        /**
         * A deferral names the tracking id and carries a bootstrap flag.
         */
        public abstract void sendUpdateDownloadStatusDeferred(String trackingID, boolean bootstrap);

        /**
         * There are two error overloads: this one also carries a package payload, and the next one
         * carries only the tracking id and status.
         */
        public abstract void sendUpdateDownloadStatusError(String trackingID,
                UpgradeUtilConstants.DownloadStatus error,
                byte[] psuedoGingerbreadUgPackage);

        public abstract void sendUpdateDownloadStatusError(String trackingID,
                UpgradeUtilConstants.DownloadStatus error);

        public abstract void sendStartDownloadNotification(String msg);
        public abstract void cancelDownloadNotification();

        /**
         * Upgrade execution and notification take a destination and a destination version with a
         * payload, while sendUpgradeStatus reports a full status record with its time as a long.
         */
        public abstract void sendUpgradeExecute(String dest, String destVersion, byte[] payload);
        public abstract void sendUpdateNotification(String source, byte[] payload, String dest, String destVersion); // for supporting notification based upgrade
        public abstract void sendUpgradeStatus(String upgradeStatusSource, String upgradeStatusDest,
                String upgradeStatusVer, String upgradeStatusDestVer, String upgradeStatusUpdateURI,
                String upgradeStatusStatusMsg, long upgradeStatusTime);

        //Internal Notification Handling
        public abstract String addExtraPhoneInfo(String downloadURI, Boolean onVzw);
        public abstract void sendInternalNotification(String notification_msg, String versionId, String updateUri);
        /**
         * Returns a String built from the download URI and a network string, alongside
         * addExtraPhoneInfo, which takes a Boolean flag instead.
         */
        public abstract String addExtraNetworkInfo(String downloadURI, String networkString);

        /**
         * Signals failure by throwing. CusFile.verify treats any exception as failure and records
         * its text through Services.setStatusVerify.
         */
        public abstract void verifyPackage(File file) throws Exception;
        /**
         * CusFile.read passes a negated MAX_READ_SIZE and a newline-wrapped ellipsis, and turns
         * any exception into a failure message.
         */
        public abstract String readTextFile(File file, int max_size, String ellipsis) throws IOException;

        public abstract void backoffConnectStatus(String url, boolean success);

        //Check enough storage is available for the download to proceed
        public abstract boolean isSpaceAvailable(String downloadDestination, long downloadSize);

        //Clears space equivalent to clearSpaceSize
        public abstract void clearSpace(long clearSpaceSize);

        /**
         * Sizes are returned as long, so values beyond the int range fit; by contrast,
         * CusFile.size casts to int.
         */
        public abstract long getAvailableDataPartitionSize();
        public abstract long getTotalDataPartitionSize();
        public abstract long getAvailableCacheSize();
        public abstract long getTotalCacheSize();
        //Get battery level
        public abstract String getCurrentBatteryLevel();

        public boolean isDownloadAllowed();

        public abstract void cancelInstallNotification();

        public abstract void cancelUpdateNotification();

    }

    /**
     * Replies sent for tethered upgrades; sendUpdateResult has one form with error text and one
     * without.
     */
    static interface TetheredServices {
        public abstract void sendUpdateNotificationResponse(int responseType);
        public abstract void sendCheckUpdateResponse(int responseType, long versionNumber);
        public abstract void sendUpdateResult(int id);
        public abstract void sendUpdateResult(int id, String errorInfo);
    }

    /**
     * Stored settings and device state reached through getServices(). Each setter, store and clear
     * method returns a boxed Boolean, and checkForUpdate reads isUpgradeBaseUrlExists, isUrlValid,
     * getUpgradeBaseUrl and getBlurVersion from here.
     */
    static interface Services {
        public abstract boolean isDeviceRooted();

        /**
         * runTask takes a Runnable to run. schedule runs one after a delay and returns a
         * ScheduledFuture the caller can cancel or wait on.
         */
        public abstract void runTask(Runnable task);
        public abstract ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);

        public abstract String getDataDirectory();
        public abstract String getCacheDirectory();
        public abstract String getSDCardLocation();
        public abstract Boolean getSDCardFeature();
        public abstract Boolean setDownloadLocation(String location, String securelocation);
        public abstract Boolean clearDownloadLocation(String location);
        public abstract String getDownloadDescriptor();

        public abstract Boolean storeDownloadDescriptor(String download_location);
        public abstract Boolean clearDownloadDescriptor();
        public abstract Boolean clearDownloadUrl();
        public abstract Boolean isSDCardPresent();
        public abstract Boolean isSDCardMounted();
        public abstract Boolean isSDCardDownloadLocation();

        /**
         * Verify status, service control response, metadata and flavour each have a get method, a
         * set or store method, and a clear method, all over string values.
         */
        public abstract String getStatusVerify();
        public abstract Boolean setStatusVerify(String status_verify);
        public abstract Boolean clearStatusVerify();

        public abstract String getServiceControlResponse();
        public abstract Boolean setServiceControlResponse(String control_response);
        public abstract Boolean clearServiceControlResponse();

        /**
         * getMetaDataAsString also supplies the payload that checkForDownloadDescriptor sends.
         */
        public abstract String getMetaDataAsString();
        public abstract String getUpgradeBaseUrl();
        public abstract String getUpgradeCheckOrder();
        public abstract String getUpgradeFlavour();
        public abstract String getUpgradeAnnoy();
        public abstract String getMaxVersionAllowed();
        public abstract Boolean getEnterpriseOtaFeature();
        public abstract Boolean isUpgradeBaseUrlExists();
        public abstract Boolean storeMetaDataAsString(String downloadMetaData);
        public abstract Boolean clearMetaData();
        public abstract Boolean setMetaDataVersion(String metaDataVersion);
        public abstract Boolean cleatMetaDataVersion();
        public abstract String getMetaDataVersion();
        public abstract Boolean setPollingInterval(int pollinginterval);

        /**
         * Each off-peak setting has a value getter and a matching Name getter, all returning
         * Strings.
         */
        public abstract String getOffpeakDownloadFeature();
        public abstract String getOffpeakStartTimeBase();
        public abstract String getOffpeakDownloadStartTime();
        public abstract String getOffpeakDownloadDuration();
        public abstract String getUpgradePkgPromotionTime();
        public abstract String getOffpeakDownloadFeatureName();
        public abstract String getOffpeakStartTimeBaseName();
        public abstract String getOffpeakDownloadStartTimeName();
        public abstract String getOffpeakDownloadDurationName();
        public abstract String getUpgradePkgPromotionTimeName();
        public abstract String getFlavour();
        public abstract Boolean setDownloadUrl(String downloadUrl);
        public abstract Boolean useGlobalDeviceProvisioning();
        public abstract String getDeviceID();
        public abstract Boolean storeFlavour(String flavour);
        public abstract Boolean clearFlavour();
        public abstract Boolean getOtaCancelFeature();
        public abstract String getBlurVersion();
        public abstract String getDisallowedNetworks();
        public abstract String getUpgradeChunkSize();
        public abstract String getUpgradeReleaseNotes();
        public abstract String getDefaultSDCardPath();

        /**
         * checkForUpdate treats a false result for a configured base URL as a network error.
         */
        public abstract Boolean isUrlValid(String urlString);
    }

    /**
     * Upgrade requests whose replies reach the caller's CallBack.handleResponse as a Resp.
     */
    static interface WebServices {
        /**
         * Kinds of request that a Resp reports through getType.
         */
        public enum request_t {
            check_for_upgrade,
            check_for_bootstrap,
            download_upgrade,
            download_bootstrap,
            report_upgrade_status
        }
        /**
         * A reply carries two error views, an UpgradeProtocol.Error and an ErrorTranslator code,
         * alongside a status code and the finished and cancelled flags.
         */
        public interface Resp {
            public      abstract CusMetaData getUgMetaData();
            public      abstract UpgradeProtocol.Error  getUgError();
            public      abstract request_t  getType();

            public      abstract byte[] getUgData();
            public      abstract String getUgVersion();
            public      abstract String getBaseVersion();
            public      abstract int getOffset();

            public      abstract ErrorTranslator.ErrorCodes  getError();
            public      abstract int    getStatusCode();

            public      abstract boolean isOk();
            public      abstract boolean parseData();

            public      abstract String regarding();
            public      abstract int    requestId();
            public      abstract boolean finished();
            public      abstract boolean cancelled();
        }
        public interface CallBack {
            public abstract boolean handleResponse(Resp ugResp);
        }
        public      abstract void   sendCheckRequest(
                String baseversion,
                boolean bootstrap,
                int reqID,
                boolean uiInitiated,
                CallBack cb);
        /**
         * The offset is a long here, while Resp.getOffset returns an int.
         */
        public      abstract void   sendDownload(String deviceVersion, long offset, boolean bootstap, CallBack cb);
        public      abstract void   sendUpgradeStatus(
                int reason, int status,
                long ts, String source, String dest, String srcVer, String destVer, String info, String reportTag, CallBack cb);
        public      abstract long   getResponseSize(long offset);
        public      abstract long   getResponseSizeWMeta(long offset, UpgradeProtocol.MetaData md);
    }

    // MMApi interface
    static interface MMApiWebServices {
        public enum mmapirequest_t {
            check,
            descriptor,
            download_upgrade,
            state
        }
        /**
         * Unlike Resp, it adds polling interval, status, metadata version and descriptor strings,
         * and it has no cancelled flag.
         */
        public interface MMApiResp {
            public      abstract CusMetaData getUgMetaData();

            public      abstract byte[] getUgData();
            public      abstract String getUgVersion();
            public      abstract int getUgPollingInterval();
            public      abstract String getUgStatus();
            public      abstract String getUgStatusDescription();
            public      abstract String getUgMetaDataVersion();
            public      abstract String getUgMetaDataAsString();
            public      abstract String getUgDownloadDescriptor();

            public      abstract ErrorTranslator.ErrorCodes  getError();
            public      abstract int    getStatusCode();

            public      abstract boolean isOk();
            public      abstract boolean parseData();

            public      abstract String regarding();
            public      abstract int    requestId();
            public      abstract boolean finished();
            public      abstract mmapirequest_t  getType();
        }
        public interface CallBack {
            public abstract boolean handleMMApiResponse(MMApiResp ugResp);
        }
        /**
         * Mirrors WebServices.sendCheckRequest with an added device id; checkForMMApiUpdate fills
         * it from Utilities.getMMApiDeviceID().
         */
        public      abstract void   sendCheckRequest(
                String baseversion,
                boolean bootstrap,
                int reqID,
                boolean uiInitiated,
                String deviceID,
                CallBack cb);
        public      abstract void   sendDownloadDescriptor(
                String id,
                String payload,
                String deviceID,
                CallBack cb);
        /**
         * Downloads here take a String payload, a status, a JSONObject and the CusSM instance
         * itself.
         */
        public      abstract void   sendDownload(String deviceVersion, String payload, long offset,
                String status, JSONObject info, CusSM cusSM, CallBack cb);
        /**
         * Unlike WebServices.sendUpgradeStatus, the timestamp is a String, and update source,
         * package name and change type are added.
         */
        public      abstract void   sendUpgradeStatus(
                int reason, int status,
                String ts, String source, String dest, String srcVer, String destVer,
                String info, String reportTag, String updatesource, String packageName,
                String changeType, CallBack cb);

    }

    /**
     * Controls the zero-rated channel: start reports success as a boolean, stop returns nothing,
     * and getZeroRatedMapping turns a download URL JSON object into socket addresses.
     */
    public static interface zeroRatedServices {
        public abstract boolean isZeroRatedFeatureOn();
        public abstract boolean startZeroRatedChannel();
        public abstract void stopZeroRatedChannel();
        public abstract boolean zeroRatedChannelStatus();
        public abstract String getZeroRatedDownloadFeature();
        public abstract List<InetSocketAddress> getZeroRatedMapping(JSONObject downloadURL);
        public abstract String getZeroRatedHostName();
        public abstract boolean getZeroRatedDBStatus();
        public abstract boolean addingIPToZeroRatedChannel();
    }
    /**
     * FOTA calls are keyed by a long offset; getFotaDownloadCompleted maps an offset and a
     * progress value to a DownloadStatus.
     */
    static interface FotaServices {
        public UpgradeUtilConstants.DownloadStatus getFotaDownloadCompleted(long offset, int progress);
        public void sendUpdateAvailableResponse(long offset, int status);
        public void sendUpgradeResult(long offset, int status);
        public void sendRequestUpdate(long status);
        public void sendFotaInitializationIntent();
    }
    /**
     * Package records obtained from createDatabase(); close() is declared for releasing them.
     */
    static interface Database {
        /**
         * Package stages in declaration order, from Notified to Result; ordinal() and compareTo
         * follow this order.
         */
        public static enum PackageState {
            Notified,
            RequestPermission,
            GettingDescriptor,
            GettingPackage,
            Querying,
            Upgrading,
            Result
        }
        /**
         * getRepository returns a string, and getDownloadOptStartStopTime compares it with
         * Repository.upgrade.toString(), so the stored value must match that enum string.
         */
        public interface Descriptor {
            public abstract boolean         isDirty();
            public abstract String          getRepository();
            public abstract Database.PackageState getState();
            public abstract String          getStatus();
            public abstract String          getVersion();
            public abstract int             getTime();
            public abstract CusMetaData     getMeta();
            public abstract String          getInfo();
        }

        /**
         * A status record whose getId is the key that remove_status takes.
         */
        public abstract interface Status {

            public abstract String  getDeviceVersion();

            public abstract String  getSrcVersion();

            public abstract String  getDestVersion();

            public abstract String  getRepository();

            public abstract String  getStatus();

            public abstract String  getState();

            public abstract long  getTime();

            public abstract String  getTrackingID();

            public abstract String  getInfo();

            public abstract String  getReportingTag();

            public abstract int getId();
        }

        /**
         * Descriptors are looked up by version, and getVersions lists the versions stored.
         */
        public abstract Descriptor getDescription(String version);

        public abstract List<String> getVersions();

        public abstract boolean insert(String repository,
                String version, CusMetaData cusMeta, String trackingID, String info);

        /**
         * There are three state setters: one by repository, one by an information string with a
         * flag and reporting tag, and one by version.
         */
        public abstract boolean setState(String repository,
                Database.PackageState state, String status);

        public abstract boolean setState(String information, Database.PackageState notified, boolean b,
                String reportingTag);

        public abstract boolean setVersionState(String version,
                Database.PackageState result, String status);

        public abstract void remove(String version);

        /**
         * The status record is read with get_status, written with setStatus, and either removed by
         * id or cleared as a whole.
         */
        public abstract void clear_status();

        public abstract Status get_status();

        public abstract void setStatus(String device_version, CusMetaData meta, String source_version,
                String destination_version, String info, String reporting_tag);

        public abstract void close();

        public abstract void remove_status(int id);
    }

    public abstract Services getServices();
    public abstract WebServices getWebServices();
    public abstract MMApiWebServices getMMApiWebServices();
    public abstract Utilities getUtilities();
    public abstract FotaServices getFotaServices();
    public abstract Database createDatabase();
    public abstract zeroRatedServices getZeroRatedServices();
    public abstract TetheredServices  getTetheredServices();
}
