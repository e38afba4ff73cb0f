/*
 * Builds, sends and decodes the cUs upgrade web requests in two wire formats, and runs the HTTP
 * package download. The static send methods fill a protobuf or JSON payload, wrap it in a Req or
 * MMApiReq, and call exec; the request's type then fixes its URL, resource, retry count, auth,
 * security and read limit. Replies come back through the caller's callback as Resp or MMApiResp
 * objects made by createResponse. These parse their body in parseData and record finished,
 * cancelled or failed states in setError. The download path uses no request send: it streams the
 * file on its own thread and reports each chunk, the end and any failure to the callback as
 * synthetic MMApiResp objects.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSItemResponse;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.upgrade.CusENV;
import com.motorola.blur.service.blur.upgrade.CusMetaData;
import com.motorola.blur.service.blur.upgrade.CusSM;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilConstants;
import com.motorola.blur.service.blur.upgrade.download.HttpClientBuilder;
import com.motorola.blur.service.blur.upgrade.download.HttpFileDownloadException;
import com.motorola.blur.service.blur.upgrade.download.HttpFileDownloader;
import com.motorola.blur.service.blur.upgrade.download.PackageSizeValidator;
import com.motorola.blur.service.blur.upgrade.download.ZeroRatedURLModifier;
import com.motorola.blur.service.blur.upgrade.download.error.FailDownloadErrorHandler;
import com.motorola.blur.service.blur.upgrade.download.error.ResetSMToGettingDescriptor;
import com.motorola.blur.service.blur.ws.MMApiWSItemResponse;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         This class contains the web services request and response for
 *         cUs. It also contains the HttpRequest for downloading the
 *         package.
 * 
 */
final class CusAndroidWS {

    /***************************************************************************
     * Android Protocol
     **************************************************************************/

    private static final int RETRY_FOREVER = -1;
    /**
     * Used as mMaxRetries for interactive check requests in place of RETRY_FOREVER (-1), which
     * every other request starts with.
     */
    private static final int RETRY_INTERACTIVE = 0;

    /**
     * Maps the integer trigger to the wire name by index: 0 is "user", 2 is "polling", and so on.
     * sendMMApiCheckRequest sends "other" for any index outside 0..4.
     */
    private static final String[] CHECK_FOR_UPDATE_TRIGGER = { "user", "setup", "polling", "notification", "other" };

    public static final String SECURE_PREFIX = "https://";
    /**
     * Req joins one of these roots with the request type to form its root URL. Download and check
     * types use version 2; every other type uses version 1.
     */
    public static final String ROOT_URL = "/ws/upgrade/1/";
    public static final String ROOT_URL_2 = "/ws/upgrade/2/";
    /**
     * Short request ids built from the same version split as the root URLs and returned by
     * Req.id().
     */
    private static final String ID = "upgrade/1/";
    private static final String ID_2 = "upgrade/2/";

    public static final String MMAPI_ROOT_URL = "/v1/v1/upgrade/devices/";
    public static final String MMAPI_ROOT_URL_2 = "/v1/upgrade/devices/";

    /**
     * Prefix of the ids MMApiReq builds, for example "v1/upgrade/devices/check.json".
     */
    private static final String MMAPI_ID = "v1/upgrade/devices/";
    private static final String MMAPI_ID_2 = "upgrade/devices/";
    /**
     * Suffix appended to each MMAPI endpoint name to form both its URL path and its id.
     */
    public static final String JSON_EXT = ".json";

    /**
     * Sends a protobuf check for an upgrade, or for a bootstrap image when bootstrap is true. The
     * trigger value is stored as the request id, so the reply's requestId() returns it.
     */
    public final static void sendCheckRequest(final String version, final boolean bootstrap,
            int triggeredBy, final boolean interactive, final WSBase.WSRequestCallback callback) {
        // Interactive check requests get RETRY_INTERACTIVE as their retry count in init_chunking.
        final Req req = new Req(bootstrap ? CusENV.WebServices.request_t.check_for_bootstrap
                : CusENV.WebServices.request_t.check_for_upgrade, version, triggeredBy, interactive);

        UpgradeProtocol.Check.Builder check = UpgradeProtocol.Check.newBuilder();
        check.setCurrentVersion(version);
        req.setData(check.build().toByteArray());
        req.exec(callback);
    }

    /**
     * Requests the package from the Blur download endpoint. A nonzero offset is kept on the
     * request object rather than in the protobuf body.
     */
    public final static void sendDownload(final String version, long offset,
            final boolean bootstrap, final WSBase.WSRequestCallback callback) {
        final Req req = new Req(bootstrap ? CusENV.WebServices.request_t.download_bootstrap
                : CusENV.WebServices.request_t.download_upgrade, version);

        UpgradeProtocol.Download.Builder download = UpgradeProtocol.Download.newBuilder();
        download.setVersion(version);
        // The protobuf offset is always 0. The resume point travels as the request offset, which
        // Req.getUrl writes into the of= query parameter for bootstrap downloads.
        download.setOffset(0);
        req.setData(download.build().toByteArray());
        // Only a resume sets the offset and uses the version as the request key, which becomes the
        // dk= parameter of the bootstrap URL. Offsets are cast to int, so they must fit in 31
        // bits.
        if (offset != 0) {
            req.setOffset((int) offset);
            req.setReqKey(version);
        }
        req.exec(callback);
    }

    /**
     * Reports the device's upgrade state over the protobuf protocol. The id is stored as the
     * request id, and the report is never interactive, so it keeps the default retry count.
     */
    public final static void sendUpgradeStatus(final int id, final int time, final long blurid,
            final String version, final String dev_version, final String state,
            final String repStatus, final String info, final String repo,
            WSBase.WSRequestCallback callback) {
        // The blurid argument is placed only in the report body, never in the URL.
        final Req req = new Req(CusENV.WebServices.request_t.report_upgrade_status, version, id, false);

        UpgradeProtocol.Report.Builder report = UpgradeProtocol.Report.newBuilder();
        report.setTime(time);
        report.setBlurid(blurid);
        report.setCurrentVersion(version);
        report.setDeviceVersion(dev_version);
        report.setState(state);
        // Calls equals on repStatus, so it must not be null. Any string other than "RS_OK" or
        // "RS_FAIL", including "RS_TEMP_OK", maps to RS_TEMP_OK.
        if (repStatus.equals("RS_OK")) {
            report.setStatus(UpgradeProtocol.RepStatus.RS_OK);
        } else if (repStatus.equals("RS_FAIL")) {
            report.setStatus(UpgradeProtocol.RepStatus.RS_FAIL);
        } else {
            report.setStatus(UpgradeProtocol.RepStatus.RS_TEMP_OK);
        }
        report.setInfo(info);
        req.setData(report.build().toByteArray());
        req.exec(callback);
    }

    // Utility Function to calculate the response size
    public final static long getResponseSize(long chunk_size) {
        // Returns the serialized byte length of an OK Response whose data field holds chunk_size
        // zero bytes. The result is chunk_size plus the protobuf tag and length-prefix overhead.
        // The chunk size is cast to int and must fit in an int.
        UpgradeProtocol.Response.Builder rb = UpgradeProtocol.Response.newBuilder();
        rb.setError(UpgradeProtocol.Error.OK);

        // The content of the bytes does not matter here, only their count, because the length
        // prefix depends only on the length.
        byte t[] = new byte[(int) chunk_size];
        ByteString bs = ByteString.copyFrom(t, 0, (int) chunk_size);

        rb.setData(bs);

        return rb.build().toByteArray().length;
    }

    /**
     * Same measurement as getResponseSize, plus one ListData entry that carries mdt, its min
     * version and an enabled flag. The result therefore also grows with the size of the metadata.
     */
    public final static long getResponseSizeWMeta(long chunk_size, UpgradeProtocol.MetaData mdt) {
        UpgradeProtocol.Response.Builder rb = UpgradeProtocol.Response.newBuilder();
        rb.setError(UpgradeProtocol.Error.OK);

        byte t[] = new byte[(int) chunk_size];
        ByteString bs = ByteString.copyFrom(t, 0, (int) chunk_size);

        rb.setData(bs);

        UpgradeProtocol.ListData.Builder ld = UpgradeProtocol.ListData.newBuilder();
        ld.setVersion(mdt.getMinVersion());
        ld.setVerData(mdt);
        ld.setEnabled(true);

        rb.addVerData(ld.build());

        return rb.build().toByteArray().length;
    }

    // Function for check request for MMAPI
    public final static void sendMMApiCheckRequest(final String currentVersion,
            final boolean bootstrap, int trigger, final boolean interactive, final String deviceId,
            final JSONObject deviceInfo, final MMApiWebService.WSRequestCallback callback) {
        // A null deviceId is only logged. The request is still sent, and putting a null value in
        // the JSONObject leaves the "deviceid" key out of the body.
        if (null == deviceId) {
            Log.i("cUs", "sendMMApiCheckRequest : no deviceID");
        }
        // The trigger is passed as the request id, so it comes back through MMApiResp.requestId().
        final MMApiReq req = new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.check, currentVersion, trigger,
                interactive);

        String triggeredBy;
        // Example: trigger 3 gives "notification", while -1 or 9 give "other", so a bad value
        // never indexes outside the array.
        if (0 <= trigger && trigger < CHECK_FOR_UPDATE_TRIGGER.length) {
            triggeredBy = CHECK_FOR_UPDATE_TRIGGER[trigger];
        } else {
            triggeredBy = "other";
        }

        // Jsonify the data
        JSONObject json = new JSONObject();
        try {
            json.put("deviceid", deviceId);
            json.put("currentVersion", currentVersion);
            json.put("triggeredBy", triggeredBy);
            // org.json removes a key when put is given null, so a null deviceInfo leaves
            // "deviceInfo" out of the body.
            json.put("deviceInfo", (null == deviceInfo) ? null : deviceInfo);
        } catch (JSONException ex) {
            Log.e("cUs", "sendMMApiCheckRequest, JSONException : " + ex.getMessage());
        }
        Log.d("cUs", "sendMMApiCheckRequest, json = " + json.toString());
        // getBytes uses the platform default charset. MMApiReq.getEntity sends these bytes as the
        // body, labeled application/json.
        req.setData(json.toString().getBytes());
        req.exec(callback);
    }

    // Function for download request
    public final static void sendMMApiDownload(String packageFile, final String version,
            final long sizeOfPackage, String downloadUrl, final JSONObject headers, Context ctx,
            CusSM _cusSM, CusENV _env, IPlatform _platformEnv,
            final MMApiWebService.WSRequestCallback callback) {

        // Downloads packageFile from downloadUrl on a new thread. Progress reaches the callback,
        // and failures to build or start the download go to _cusSM.failDownload. The method
        // returns before the download finishes.
        final File downloadFile = new File(packageFile);

        // The same configured socket timeout is used for both the connect and read timeouts.
        // Integer.parseInt throws NumberFormatException if the value is not a number.
        int timeout = Integer.parseInt(BlurServiceMother
                .getConfigValue(Configuration.SOCKET_TIMEOUT.dbName()));

        AbstractHttpClient client;
        HttpFileDownloader downloader;
        ConnectivityManager connectivity = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Registers plain http on port 80 and https on port 443. Server certificates for https
            // are checked against the Android CA store that keyStore() loads.
            client = (AbstractHttpClient) new HttpClientBuilder().setConnectionTimeout(timeout)
                    .setSocketBufferSize(1024).setSocketTimeout(timeout)
                    .registerScheme(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
                    .registerScheme(new Scheme("https", new SSLSocketFactory(keyStore()), 443))
                    .build();

            // Stays null unless zero-rated services are on, in which case the downloader gets a
            // modifier built from the environment and platform.
            HttpFileDownloader.URLModifier urlModifier = null;

            if (_env.getZeroRatedServices().isZeroRatedFeatureOn()) {
                urlModifier = new ZeroRatedURLModifier(_env, _platformEnv);
            }

            downloader = new HttpFileDownloader(client, new FailDownloadErrorHandler(_cusSM,
                    version, downloadFile), urlModifier);

        } catch (Exception e) {
            Log.e("cUs",
                    "Caught exception while building http dowload objects ", e);
            _cusSM.failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                    "Aborting the OTA process as https schema is not registered");
            return;
        }

        // Checks the response headers against the expected package size before the body is used.
        downloader.addHttpHeaderValidator(new PackageSizeValidator(sizeOfPackage));
        // Each of these handlers ties an HTTP status (404, 403, 416) to a
        // ResetSMToGettingDescriptor action. The last flag is true for 404 and 416 and false for
        // 403.
        downloader.registerErrorCodeHandler(new ResetSMToGettingDescriptor(ctx,
                        404, "Not Found",
                        version, downloadFile, true));
        downloader.registerErrorCodeHandler(new ResetSMToGettingDescriptor(ctx,
                        403, "403 Forbidden",
                        version, downloadFile, false));
        downloader.registerErrorCodeHandler(new ResetSMToGettingDescriptor(ctx,
                        416,
                        "416 Requested Range Not Satisfiable", version,
                        downloadFile, true));

        // Turns downloader events into MMApiResp objects for the callback. Each one uses a fresh
        // MMApiReq of type download_upgrade and a fixed code of 200.
        downloader.addProcessor(new HttpFileDownloader.DownloadProcessor() {
            @Override
            public boolean progress(final byte[] data) {
                // Each chunk of bytes becomes the response data. The callback's boolean is handed
                // back to the downloader unchanged.
                MMApiWSResponse resp = (new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.download_upgrade,
                        version)).createResponse(200, data);
                return callback.handleResponse(resp);
            }

            @Override
            public void finished() {
                MMApiWSResponse resp = (new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.download_upgrade,
                        version)).createResponse(200, null);
                // ResponseFinishedError makes MMApiResp.setError set finished() to true while
                // isOk() stays true.
                resp.setError(ErrorTranslator.ErrorCodes.ResponseFinishedError);
                callback.handleResponse(resp);
            }

            @Override
            public void failed(Exception e) {
                MMApiWSResponse resp = (new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.download_upgrade,
                        version)).createResponse(200, null);
                // ResponseResetError falls into the default case of MMApiResp.setError, so the
                // callback sees isOk() false with no data.
                resp.setError(ErrorTranslator.ErrorCodes.ResponseResetError);
                callback.handleResponse(resp);
            }

        });

        // A null URL is reported as a download failure after the downloader has been set up, and
        // no thread is started.
        if (downloadUrl == null) {
            _cusSM.failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                    "Aborting the OTA process as downloarUrl is null");
        } else {

            // A final copy is made so the thread's Runnable can capture it.
            final String downloadUrlFinal = downloadUrl;
            try {
                // Copies each header from the JSON object onto the downloader under its own name.
                // The values are read as strings.
                if (headers != null && headers.length() > 0) {
                    Log.d("cUs", "headers: " + headers + " headers.length: "
                            + headers.length());
                    JSONArray headers_names = headers.names();
                    for (int i = 0; i < headers_names.length(); i++) {
                        String headerName = headers_names.getString(i);
                        String headerValue = headers.getString(headerName);
                        Log.e("cUs", "Adding header " + headerName + ":" + headerValue);
                        downloader.addHeader(headerName, headerValue);
                    }
                }
            } catch (JSONException je) {
                Log.e("cUs", "Caught exception while parsing headers" + je.getMessage());
            }
            // initiate the download
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A partial wake lock is created here and given to downloadFile, which decides
                    // when it is held.
                    PowerManager powerManager = (PowerManager) ctx
                            .getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "CusSM.HttpFileDownloader");
                    
                    // On a shutdown broadcast the receiver stops the in-progress download by
                    // calling downloader.shutdown from the receiver's thread.
                    final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context,Intent intent) {
                            if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
                                Log.e("cUs", "Received shutdown intent. Shuting down downloadThread");
                                downloader.shutdown();
                            }
                        }
                    };
                    try {
                        
                        CusAndroidUtils.registerShutdownActions(ctx, shutdownReceiver);
                        downloader.downloadFile(downloadUrlFinal, downloadFile, sizeOfPackage, wl);
                    } catch (HttpFileDownloadException he) {
                        Log.e("cUs", "Caught exception " + he);
                    } catch (URISyntaxException ue) {
                        Log.e("cUs", "Caught exception " + ue);
                        _cusSM.failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                                ue.toString());
                    } catch (RuntimeException he) {
                        Log.e("cUs", "Caught exception " + he);
                        _cusSM.failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL,
                                he.toString());
                    } finally {
                        // Runs on every path out of the download. It removes the shutdown receiver
                        // and closes the client's connection manager, so this client is not used
                        // again.
                        CusAndroidUtils.unregisterShutdownActions(ctx, shutdownReceiver);
                        ClientConnectionManager manager = client.getConnectionManager();
                        manager.shutdown();
                    }
                }
            }, "Cus.HttpFileDownloader.downloadThread").start();
        }
    }

    /**
     * Loads the device's system CA certificates as a KeyStore. If loading throws, the error is
     * logged and the method returns null or a KeyStore that was never loaded.
     */
    private static final KeyStore keyStore() {
        KeyStore instance = null;
        final String keyStoreType = "AndroidCAStore";
        Log.i("cUs", "loading default keystore. keystorename=" + keyStoreType);
        try {
            instance = KeyStore.getInstance(keyStoreType);
            // An AndroidCAStore needs no input stream or password, so both arguments are null.
            instance.load(null, null);
        } catch (CertificateException e) {
            Log.e("cUs", "CertificateException creating SSL socket factory. keyStoreName="
                    + keyStoreType, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("cUs", "NoSuchAlgorithmException creating SSL socket factory. keyStoreName="
                    + keyStoreType, e);
        } catch (IOException e) {
            Log.e("cUs", "IOException creating SSL socket factory. keyStoreName="
                    + keyStoreType, e);
        } catch (KeyStoreException e) {
            Log.e("cUs", "KeyStoreException creating SSL socket factory. keyStoreName="
                    + keyStoreType, e);
        }
        return instance;
    }

    /**
     * Asks the MMAPI descriptor endpoint for the download descriptor of version. metaData is the
     * JSON text of an earlier check reply, and its reportingTag and trackingId are sent back.
     */
    public final static void sendMMApiDownloadDescriptor(final String version, final String metaData, final String deviceId, final JSONObject deviceInfo,
            final MMApiWebService.WSRequestCallback callback) {
        if (null == deviceId) {
            Log.i("cUs", "sendMMApiDownloadDescriptor : no deviceID");
        }
        final MMApiReq req = new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.descriptor, version);

        // Jsonify the data
        JSONObject json = new JSONObject();
        try {
            json.put("deviceid", deviceId);
            json.put("currentVersion", version);
            json.put("deviceInfo", (null == deviceInfo) ? null : deviceInfo);

            // getString throws if either key is missing. The JSONException handler below then
            // leaves out the tracking fields, and the body is still sent.
            if (null != metaData) {
                JSONObject metaDataObj = new JSONObject(metaData);
                json.put("reportingTag", metaDataObj.getString("reportingTag"));
                json.put("trackingId", metaDataObj.getString("trackingId"));
            } else {
                // With no metadata, fixed placeholder strings are sent so both keys are always
                // present.
                json.put("reportingTag", "invalid_reportingTag");
                json.put("trackingId", "invalid_trackingId");
            }
        } catch (JSONException ex) {
            Log.e("cUs", "sendMMApiDownloadDescriptor, JSONException : " + ex.getMessage());
        }
        Log.d("cUs", "sendMMApiDownloadDescriptor, json = " + json.toString());
        req.setData(json.toString().getBytes());
        req.exec(callback);
    }

    /**
     * Posts an upgrade state report to the MMAPI state endpoint. The id is stored as the request
     * id and the report is not interactive.
     */
    public final static void sendMMApiUpgradeStatus(final int id, final int time, final String deviceId,
            final String version, final String dev_version, final String state, final String repStatus,
            final String info, final String srcUrl, final String reportingTag, final String trackingId,
            final String metaDataVersion, final JSONObject deviceInfo,
            final MMApiWebService.WSRequestCallback callback) {
        final MMApiReq req = new MMApiReq(CusENV.MMApiWebServices.mmapirequest_t.state, version, id, false);

        // Maps the protobuf-style status names to the JSON clientStatus values: RS_OK gives
        // "DONE", RS_FAIL "FAILED" and RS_TEMP_OK "PROCESSING". Anything else gives "IGNORED".
        // repStatus must not be null.
        String clientStatus = (repStatus.equals("RS_OK")) ? "DONE"
                : (repStatus.equals("RS_FAIL")) ? "FAILED"
                        : (repStatus.equals("RS_TEMP_OK")) ? "PROCESSING" : "IGNORED";
        // Jsonify the data
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("deviceid", deviceId);
            json.put("version", version);
            json.put("reportingTag", reportingTag);
            json.put("trackingId", trackingId);
            json.put("metaDataVersion", metaDataVersion);
            json.put("clientStatus", clientStatus);
            json.put("state", state);
            json.put("info", info);
            // A null value removes the key, so "logs" never appears in the body. The same holds
            // for any other argument here that is null.
            json.put("logs", null);
            json.put("upgradeSource", srcUrl);
            json.put("deviceInfo", (null == deviceInfo) ? null : deviceInfo);
        } catch (JSONException ex) {
            Log.e("cUs", "sendMMApiUpgradeStatus, JSONException : " + ex.getMessage());
        }
        Log.d("cUs", "sendMMApiUpgradeStatus, json = " + json.toString());
        req.setData(json.toString().getBytes());
        req.exec(callback);
    }

    /**
     * Reply to a protobuf Req. It holds the request's type, version and id, and the Response that
     * parseData decodes. The getters that read _resp must be called only after hasUgInfo() returns
     * true.
     */
    public static class Resp extends WSItemResponse implements CusENV.WebServices.Resp {
        private final CusENV.WebServices.request_t _type;
        private final String _regarding;
        private final int _requestId;
        private UpgradeProtocol.Response _resp;
        private boolean _isOk;
        private boolean _finished;
        private boolean _cancelled;

        /**
         * Starts as ok with nothing parsed. _finished and _cancelled start false until setError
         * sets them.
         */
        Resp(CusENV.WebServices.request_t type, String regarding, int requestId, int code, byte[] data) {
            super(code, data);
            _type = type;
            _regarding = regarding;
            _requestId = requestId;
            _resp = null;
            _isOk = true;
        }

        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            // The base class records the error first, so getError() in the log below already
            // returns the new value.
            super.setError(error);
            // Only None leaves the flags as they are. Cancel and finish each set their own flag
            // and leave isOk() true. Every other error code makes isOk() false.
            switch (error) {
                case None:
                    break;
                case CancelledError:
                    _cancelled = true;
                    break;
                case ResponseFinishedError:
                    _finished = true;
                    break;
                default:
                    Log.e("cUs", "CusAndroidWS.Resp.setError: error " + getError());
                    _isOk = false;
                    break;

            }
        }

        @Override
        public boolean parseData() {
            boolean parsed = true;

            // No body counts as a successful parse and leaves _resp null. A body that fails to
            // decode returns false and also leaves _resp null.
            if (hasData()) {
                try {
                    _resp = UpgradeProtocol.Response.parseFrom(mData);
                } catch (Exception e) {
                    _resp = null;
                    Log.e("cUs", "CusAndroidWS.Resp.parseData failed: could not parse data", e);
                    parsed = false;
                }
            }

            return parsed;
        }

        @Override
        public boolean isOk() {
            return _isOk;
        }

        @Override
        public boolean finished() {
            return _finished;
        }

        @Override
        public boolean cancelled() {
            return _cancelled;
        }

        public boolean hasData() {
            return mData != null;
        }

        @Override
        public CusENV.WebServices.request_t getType() {
            return _type;
        }

        @Override
        public String regarding() {
            return _regarding;
        }

        @Override
        public int requestId() {
            return _requestId;
        }

        @Override
        public byte[] getUgData() {
            // Returns the payload bytes, or null when the Response has no data field.
            return _resp.hasData() ? _resp.getData().toByteArray() : null;
        }

        public boolean hasUgInfo() {
            return null != _resp;
        }

        @Override
        public UpgradeProtocol.Error getUgError() {
            // Dereferences _resp without a check, so a body that was never parsed causes a
            // NullPointerException.
            return _resp.getError();
        }

        @Override
        public String getUgVersion() {
            return _resp.hasVersion() ? _resp.getVersion() : null;
        }

        @Override
        public CusMetaData getUgMetaData() {
            CusMetaData result = null;

            // Only the first ListData entry is used. With no entries the result is null.
            if (_resp.getVerDataCount() != 0) {
                List<UpgradeProtocol.ListData> ldataList = _resp.getVerDataList();
                if (!ldataList.isEmpty()) {
                    UpgradeProtocol.ListData ldata = ldataList.get(0);
                    result = CusMetaData.wrap(ldata.getVerData());
                }
            }
            return result;
        }

        /**
         * Same lookup as getUgMetaData, but it returns the first entry's version string.
         */
        @Override
        public String getBaseVersion() {
            String result = null;

            if (_resp.getVerDataCount() != 0) {
                List<UpgradeProtocol.ListData> ldataList = _resp.getVerDataList();
                if (!ldataList.isEmpty()) {
                    UpgradeProtocol.ListData ldata = ldataList.get(0);
                    result = ldata.getVersion();
                }
            }

            return result;
        }
    }

    /**
     * Reply to an MMApiReq, holding the JSON object that parseData decodes from the body. The
     * download processor also builds these with null or chunk data to report download events.
     */
    public static class MMApiResp extends MMApiWSItemResponse implements
    CusENV.MMApiWebServices.MMApiResp {
        private final CusENV.MMApiWebServices.mmapirequest_t _type;
        private final String _regarding;
        private final int _requestId;
        private JSONObject _resp;
        private boolean _isOk;
        private boolean _finished;
        private boolean _cancelled;

        MMApiResp(CusENV.MMApiWebServices.mmapirequest_t type, String regarding, int requestId, int code,
                byte[] data) {
            super(code, data);
            _type = type;
            _regarding = regarding;
            _requestId = requestId;
            _resp = null;
            _isOk = true;
        }

        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            // Unlike Resp there is no CancelledError case, so a cancellation makes isOk() false.
            // cancelled() is not overridden in this class.
            super.setError(error);
            switch (error) {
                case None:
                    break;
                case ResponseFinishedError:
                    _finished = true;
                    break;
                default:
                    Log.e("cUs", "CusAndroidWS.MMApiResp.setError: error " + getError());
                    _isOk = false;
                    break;

            }
        }

        @Override
        public boolean parseData() {
            boolean parsed = true;

            if (hasData()) {
                try {
                    // The bytes are decoded with the platform default charset before JSON parsing.
                    // A body that is not a JSON object gives false and leaves _resp null.
                    String respData = new String(mData);
                    Log.d("cUs", "CusAndroidWS.MMApiResp.parseData, respData = " + respData);
                    _resp = new JSONObject(respData);
                } catch (JSONException e) {
                    _resp = null;
                    Log.d("cUs", "CusAndroidWS.MMApiResp.parseData failed: could not parse data: "
                            + e.getMessage());
                    parsed = false;
                }
            }

            return parsed;
        }

        @Override
        public boolean isOk() {
            return _isOk;
        }

        @Override
        public boolean finished() {
            return _finished;
        }

        public boolean hasData() {
            return mData != null;
        }

        @Override
        public CusENV.MMApiWebServices.mmapirequest_t getType() {
            return _type;
        }

        @Override
        public String regarding() {
            return _regarding;
        }

        @Override
        public int requestId() {
            return _requestId;
        }

        @Override
        public byte[] getUgData() {
            // Returns the raw body bytes themselves, not a copy. For download chunks these are the
            // file bytes.
            return hasData() ? mData : null;
        }

        public boolean hasUgInfo() {
            return null != _resp;
        }

        /**
         * "metaData" holds JSON text, so it is parsed a second time to read its "version". A
         * missing key or invalid text returns null. Because only JSONException is caught, _resp
         * must not be null.
         */
        @Override
        public String getUgVersion() {
            String version = null;
            try {
                String metaData = _resp.getString("metaData");
                JSONObject metaDataObj = new JSONObject(metaData);
                version = metaDataObj.getString("version");
            } catch (JSONException ex) {
                Log.d("cUs", "CusAndroidWS.MMApiResp.getUgVersion failed: could not parse data: "
                        + ex.getMessage());
            }
            return version;
        }

        @Override
        public CusMetaData getUgMetaData() {
            // Returns null when nothing was parsed, there is no body, or the nested metadata is
            // missing or invalid. Otherwise the metadata is serialized again and wrapped.
            JSONObject metaDataObj = null;
            if (null != _resp) {
                try {
                    if (hasData()) {
                        String metaData = _resp.getString("metaData");
                        metaDataObj = new JSONObject(metaData);
                    }
                } catch (JSONException e) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgMetaData failed: could not parse data: "
                            + e.getMessage());
                    return null;
                }
            }
            if (metaDataObj == null) {
                return null;
            }
            return CusMetaData.wrap(metaDataObj.toString().getBytes());
        }

        /**
         * Returns the nested metadata as the raw JSON string, without parsing it. This is the form
         * that sendMMApiDownloadDescriptor expects.
         */
        @Override
        public String getUgMetaDataAsString() {
            String metaData = null;
            if (null != _resp) {
                try {
                    if (hasData()) {
                        metaData = _resp.getString("metaData");
                    }
                } catch (JSONException e) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgMetaDataAsString failed: could not parse data: "
                            + e.getMessage());
                    return null;
                }
            }
            return metaData;
        }

        /**
         * Returns the "downloadDescriptor" string, or null when there is no parsed body or the key
         * is missing.
         */
        @Override
        public String getUgDownloadDescriptor() {
            String downloadDescriptor = null;
            if (null != _resp) {
                try {
                    if (hasData()) {
                        downloadDescriptor = _resp.getString("downloadDescriptor");
                    }
                } catch (JSONException e) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgMetaDataAsString failed: could not parse data: "
                            + e.getMessage());
                    return null;
                }
            }
            return downloadDescriptor;
        }
        /**
         * The next four getters return null, or -1 for the interval, when the body is missing or
         * unparsed or lacks the key. They log instead of throwing.
         */
        @Override
        public String getUgStatus() {
            String status = null;
            if ((null != _resp) && hasData()) {
                try {
                    status = _resp.getString("status");
                } catch (JSONException ex) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgStatus failed: could not parse data: "
                            + ex.getMessage());
                }
            }
            return status;
        }
        @Override
        public String getUgStatusDescription() {
            String status_description = null;
            if ((null != _resp) && hasData()) {
                try {
                    status_description = _resp.getString("status_description");
                } catch (JSONException ex) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgStatusDescription failed: could not parse data: "
                            + ex.getMessage());
                }
            }
            return status_description;
        }
        @Override
        public String getUgMetaDataVersion() {
            String metaDataVersion = null;
            if ((null != _resp) && hasData()) {
                try {
                    metaDataVersion = _resp.getString("metaDataVersion");
                } catch (JSONException ex) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgMetaDataVersion failed: could not parse data: "
                            + ex.getMessage());
                }
            }
            return metaDataVersion;
        }
        /**
         * A missing or non-integer "pollAfterSeconds" gives -1, so callers can tell it apart from
         * any real interval.
         */
        @Override
        public int getUgPollingInterval() {
            int pollAfterSeconds = -1;
            if ((null != _resp) && hasData()) {
                try {
                    pollAfterSeconds = _resp.getInt("pollAfterSeconds");
                } catch (JSONException ex) {
                    Log.d("cUs", "CusAndroidWS.MMApiResp.getUgPollingInterval failed: could not parse data: "
                            + ex.getMessage());
                }
            }
            return pollAfterSeconds;
        }
    }

    /**
     * Protobuf web request. Its type, fixed at construction, decides the URL version, whether auth
     * is used, the retry count, the response level and which configured base URL applies.
     */
    public static class Req extends WSRequest {
        private final CusENV.WebServices.request_t _type;
        private final String _regarding;
        private final int _requestId;
        private final boolean _interactive;
        private String _rootUrl;
        private String _id;
        /**
         * Four times the configured chunk size, read each time a Req is built. For example, a
         * chunk size of 8192 gives 32768. A value that is not a number makes construction throw.
         */
        final int maxReadSizeLimitValue = 4 * Integer
                .parseInt(BlurServiceMother.getConfigValue(Configuration.UPGRADE_CHUNK_SIZE
                        .dbName()));

        /**
         * Download types get item-level responses and the version 2 root. Check types also use
         * version 2, and interactive checks get RETRY_INTERACTIVE. All other types keep
         * RETRY_FOREVER and use version 1.
         */
        private void init_chunking() {
            mMaxRetries = RETRY_FOREVER;
            switch (_type) {
                case download_upgrade:
                case download_bootstrap:
                    mResponseLevel = ResponseLevel.ITEM;
                    _rootUrl = ROOT_URL_2 + _type.toString();
                    _id = ID_2 + _type.toString();
                    break;

                case check_for_upgrade:
                case check_for_bootstrap:
                    if (_interactive) {
                        mMaxRetries = RETRY_INTERACTIVE;
                    }
                    _rootUrl = ROOT_URL_2 + _type.toString();
                    _id = ID_2 + _type.toString();

                    break;

                default:
                    _rootUrl = ROOT_URL + _type.toString();
                    _id = ID + _type.toString();
                    break;
            }
        }

        /**
         * Uses RETRY_FOREVER (-1) as the request id and marks the request non-interactive.
         */
        Req(CusENV.WebServices.request_t type, String regarding) {
            this(type, regarding, RETRY_FOREVER, false);
        }

        Req(CusENV.WebServices.request_t type, String regarding, int requestId, boolean interactive) {
            _type = type;
            _regarding = regarding;
            _requestId = requestId;
            _interactive = interactive;
            // Bootstrap check and download requests are sent without auth. Every other type uses
            // it.
            mUseAuth = ((_type != CusENV.WebServices.request_t.check_for_bootstrap)
                    && (_type != CusENV.WebServices.request_t.download_bootstrap));
                    // Must run after _type and _interactive are set, because it reads both.
                    init_chunking();
        }

        @Override
        protected String getRootUrl() {
            return _rootUrl;
        }

        @Override
        protected String getResource() {
            // Only download_upgrade adds the URL-encoded version as a resource path segment.
            return (CusENV.WebServices.request_t.download_upgrade == _type) ? Uri.encode(_regarding) : null;
        }

        @Override
        public WSResponse createResponse(int code, byte[] data) {
            return new Resp(_type, _regarding, _requestId, code, data);
        }

        /**
         * Sets the body bytes that the base request sends.
         */
        protected void setData(byte[] data) {
            mData = data;
        }

        public String regarding() {
            return _regarding;
        }

        public int requestId() {
            return _requestId;
        }

        @Override
        public String getUrl(String baseUrl, String accountId, String deviceId, String loadBalancerValue) {
            String url;
            switch (_type) {
                case download_upgrade:
                {
                    String baseUrl_ = canIUseAlternateDownloadUrl(baseUrl);
                    url = super.getUrl(baseUrl_, accountId, deviceId, loadBalancerValue);
                    break;
                }

                case download_bootstrap:
                {
                        // Example: with offset 4096 and request key "k1", the URL is base + root +
                        // "/<encoded version>?k=android&f=pb&of=4096&dk=k1". With no request key
                        // the dk parameter is left out.
                        StringBuilder reqUrl = new StringBuilder(baseUrl);
                        reqUrl.append(getRootUrl());
                        reqUrl.append(String.format("/%s", Uri.encode(_regarding)));
                        reqUrl.append("?k=android&f=pb&of=0".replace("of=0", "of=" + getOffset()));
                        String resourceKey = getReqKey();
                        if (resourceKey != null) {
                            reqUrl.append("&dk=").append(resourceKey);
                        }
                        url = reqUrl.toString();
                        break;
                }
                case check_for_bootstrap:
                {
                    // Bootstrap checks always ask from offset 0 and carry no resource or key.
                    StringBuilder reqUrl = new StringBuilder(baseUrl);
                    reqUrl.append(getRootUrl());
                    reqUrl.append("?k=android&f=pb&of=0");
                    url = reqUrl.toString();
                    break;
                }
                default:
                {
                    String baseUrl_ = canIUseUpgradeBaseUrl(baseUrl);
                    url = super.getUrl(baseUrl_, accountId, deviceId, loadBalancerValue);
                    break;
                }
            }
            return url;
        }

        /**
         * Chooses the download base URL in this order: the configured download URL, then the
         * configured upgrade base URL, then the baseURL argument.
         */
        public String canIUseAlternateDownloadUrl(String baseURL) {
            String alternateDownloadUrl = baseURL;
            if (null != getDownloadUrl()) {
                alternateDownloadUrl = getDownloadUrl();
                Log.d("cUs", "alternateDownloadUrl = " + alternateDownloadUrl);
            } else {
                alternateDownloadUrl = canIUseUpgradeBaseUrl(baseURL);
            }
            return alternateDownloadUrl;
        }

        public String canIUseUpgradeBaseUrl(String baseURL) {
            String alternateUpgradeBaseUrl = baseURL;
            if (null != getUpgradeBaseUrl()) {
                alternateUpgradeBaseUrl = getUpgradeBaseUrl();
                Log.d("cUs", "alternateUpgradeBaseUrl = " + alternateUpgradeBaseUrl);
            }
            return alternateUpgradeBaseUrl;
        }

        /**
         * A configured empty string counts as not set, so callers only ever see a non-empty URL or
         * null.
         */
        public String getDownloadUrl() {
            String downloadUrl = BlurServiceMother.getConfigValue("blur.service.update.downloadUrl");
            if ((null == downloadUrl) || (0 >= downloadUrl.length())) {
                downloadUrl = null;
            }
            return downloadUrl;
        }

        public String getUpgradeBaseUrl() {
            String upgradeBaseUrl = BlurServiceMother.getConfigValue(Configuration.UPGRADE_BASE_URL.dbName());
            if ((null == upgradeBaseUrl) || (0 >= upgradeBaseUrl.length())) {
                upgradeBaseUrl = null;
            }
            return upgradeBaseUrl;
        }

        public boolean isUrlSecure() {
            boolean _isSecure = false;
            switch (_type) {
                case download_upgrade:
                {
                    if ((null != getDownloadUrl()) && getDownloadUrl().startsWith(SECURE_PREFIX)) {
                        _isSecure = true;
                    }
                    else if ((null != getUpgradeBaseUrl())
                            && getUpgradeBaseUrl().startsWith(SECURE_PREFIX)) {
                        _isSecure = true;
                    }
                    break;
                }
                case check_for_upgrade:
                case report_upgrade_status:
                {
                    if ((null != getUpgradeBaseUrl())
                            && getUpgradeBaseUrl().startsWith(SECURE_PREFIX)) {
                        _isSecure = true;
                    }
                    break;
                }
                default:
                {
                    _isSecure = false;
                    break;
                }
            }
            return _isSecure;
        }
        @Override
        public boolean isSecure() {
            return isUrlSecure();
        }
        @Override
        public String id() {
            return _id;
        }

        /**
         * The read limit is fixed when the request is built, so later configuration changes do not
         * affect a request already created.
         */
        @Override
        public int maxReadSizeLimit() {
            return this.maxReadSizeLimitValue;
        }

        /**
         * Only the bootstrap check and download may use the master cloud.
         */
        @Override
        public boolean canUseMasterCloud() {
            return ((CusENV.WebServices.request_t.check_for_bootstrap == _type)
                    || (CusENV.WebServices.request_t.download_bootstrap == _type));
        }

        /**
         * Passes the request to the shared web service, which then delivers the reply to callback
         * as a Resp built by createResponse.
         */
        public void exec(WSBase.WSRequestCallback callback) {
            BlurServiceMother.getWSBase().initiateRequest(this, callback);
        }
    }
    /**
     * JSON web request to the MMAPI endpoints. It is sent as a POST with a JSON body, and its type
     * picks the endpoint under the configured server base URL.
     */
    public static class MMApiReq extends MMApiWSRequest {
        private final CusENV.MMApiWebServices.mmapirequest_t _type;
        private final String _regarding;
        private final int _requestId;
        private final boolean _interactive;
        private String _rootUrl;
        private String _id;
        /**
         * Twice the configured chunk size, read when the request is built. For example, 8192 gives
         * 16384.
         */
        final int maxReadSizeLimitValue = 2 * Integer
                .parseInt(BlurServiceMother.getConfigValue(Configuration.UPGRADE_CHUNK_SIZE
                        .dbName()));
        /**
         * Uses RETRY_FOREVER (-1) as the request id, non-interactive. The download processor
         * creates its MMApiReq objects this way.
         */
        MMApiReq(CusENV.MMApiWebServices.mmapirequest_t type, String regarding) {
            this(type, regarding, RETRY_FOREVER, false);
        }

        MMApiReq(CusENV.MMApiWebServices.mmapirequest_t type, String regarding, int requestId, boolean interactive) {
            _type = type;
            _regarding = regarding;
            _requestId = requestId;
            _interactive = interactive;
            mMaxRetries = RETRY_FOREVER;

            _rootUrl = BlurServiceMother.getConfigValue(Configuration.UPGRADE_SERVER_BASE_URL.dbName());

            switch (_type) {
            case check:
                if (_interactive) {
                    mMaxRetries = RETRY_INTERACTIVE;
                }
                _rootUrl = _rootUrl + "check" + JSON_EXT;
                _id = MMAPI_ID + "check" + JSON_EXT;
                break;

            case state:
                _rootUrl = _rootUrl + "state" + JSON_EXT;
                _id = MMAPI_ID + "state" + JSON_EXT;
                break;
                
            case descriptor:
                _rootUrl = _rootUrl + "descriptor" + JSON_EXT;
                _id = MMAPI_ID + "descriptor" + JSON_EXT;
                break;
                
            // Other types, such as download_upgrade, keep the bare base URL and leave _id null.
            default:
                break;

            }
        }

        @Override
        protected String getRootUrl() {
            return _rootUrl;
        }

        @Override
        protected String getResource() {
            // Only download_upgrade adds the URL-encoded version as a resource path segment.
            return (CusENV.MMApiWebServices.mmapirequest_t.download_upgrade == _type) ? Uri.encode(_regarding) : null;
        }

        /**
         * Lets a caller replace the default POST before the request is sent.
         */
        protected void setHttpRequestType(HttpRequestType httpReqType) {
            this.mHttpRequestType = httpReqType;
        }

        @Override
        public MMApiWSResponse createResponse(int code, byte[] data) {
            return new MMApiResp(_type, _regarding, _requestId, code, data);
        }

        protected void setData(byte[] data) {
            mData = data;
        }

        public String regarding() {
            return _regarding;
        }

        public int requestId() {
            return _requestId;
        }

        @Override
        public boolean isSecure() {
            return isUrlSecure();
        }

        /**
         * Check, state and descriptor requests are always secure, whatever the configured URL.
         * Other types are not.
         */
        public boolean isUrlSecure() {
            boolean _isSecure = false;
            switch (_type) {
            case check:
            case state:
            case descriptor:
                _isSecure = true;
                break;
            default:
                break;
            }
            return _isSecure;
        }

        @Override
        public String id() {
            return _id;
        }

        /**
         * MMAPI requests never use the master cloud.
         */
        @Override
        public boolean canUseMasterCloud() {
            return false;
        }

        @Override
        public int maxReadSizeLimit() {
            return this.maxReadSizeLimitValue;
        }

        /**
         * Unlike Req.exec, this goes through BlurServiceMother.initiateWebRequest, which then
         * calls back with an MMApiResp.
         */
        public void exec(MMApiWebService.WSRequestCallback callback) {
            BlurServiceMother.initiateWebRequest(this, callback);
        }
        
        @Override
        public HttpEntity getEntity() {
            // Wraps the bytes from setData as the body and labels it application/json. setData
            // must have been called before the entity is requested.
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        /**
         * The field initializer runs before the constructor body, so POST is in place as soon as
         * the request exists.
         */
        private HttpRequestType mHttpRequestType = HttpRequestType.POST;

        @Override
        public HttpRequestType getHttpRequestType() {
            return  mHttpRequestType;
        }
    }

}
