/*
 * Prepares and uploads a checkin payload over the shared web-service layer, then turns the server
 * reply into a CheckinUtils.Error. marshalRequestData gzips a Request of events and stats into the
 * data field of a Request2 envelope. That envelope also carries the protocol version, checkin
 * type, device type, log type and data-source metadata, and its bytes are kept in
 * _checkinPlayload. upload sends those bytes through a Req and stores the caller's handler under
 * _lock. handleResponse, the callback passed with the request, hands the handler the translated
 * error and clears the payload, so marshalling must precede each upload. getDeviceProperties
 * separately assembles a device property string from config values, telephony and system
 * properties.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;
import com.motorola.infrastructure.globalcheckinservice.proto.CommonProtocol;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

final class BcsNetWS implements IBcsNet, WSBase.WSRequestCallback {
    private static final String LOG_TAG = "global frequency";
    private static final int GCS_PROTOCOL_VERSION = 1;

    /**
     * Handler for the upload in flight. It is non-null exactly between a successful send in upload
     * and the matching handleResponse, and is read or written only under _lock.
     */
    private IResultHandler _rh = null;
    private final Object _lock = new Object();
    /**
     * Serialized Request2 envelope from the last successful marshalRequestData. It is null before
     * marshalling, after a failed marshal or send, and after each response, so every upload needs
     * a fresh marshal.
     */
    private byte[] _checkinPlayload = null;
    private IBcsPlatform _platform;

    public BcsNetWS(IBcsPlatform platform) {
        _platform = platform;
        _checkinPlayload = null;
    }

    /**
     * Reports 0 when no payload is prepared; otherwise it reports the byte length of the
     * compressed envelope, not of the raw events.
     */
    public long getCheckinPayloadSize() {
        long size = 0;
        if (_checkinPlayload != null) {
            size = _checkinPlayload.length;
        }
        return size;
    }

    public boolean marshalRequestData(List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats,
            boolean isFastTracked) {
        boolean result = false;

        try {
            CheckinProtocol.Request.Builder builder = CheckinProtocol.Request.newBuilder();

            builder.setVersion(GCS_PROTOCOL_VERSION);
            // Null or empty lists leave the repeated field unset, so with neither list the inner
            // request carries only the version.
            if (events != null && events.size() != 0)
                builder.addAllEvents(events);

            if (stats !=null && stats.size() != 0)
                builder.addAllStats(stats);

            CommonProtocol.DeviceType deviceType = _platform.getConfig().deviceType();
            CommonProtocol.CheckinType checkinType = CommonProtocol.CheckinType.NORMAL;
            if (isFastTracked) {
                checkinType = CommonProtocol.CheckinType.FAST_TRACKED;
            }
            String logType = "handset_checkin";

            StringBuilder meta =  new StringBuilder();
            IBcsDS[] sources = _platform.getDataSources();
            String metaInfo;

            // Each source's non-empty metaData is appended with a trailing semicolon, in
            // source-array order; sources giving "a", "" and "b" yield "a;b;". Each source must
            // return a non-null string, because a null throws here and the catch below fails the
            // marshal.
            for (IBcsDS source : sources) {
                metaInfo =  source.metaData();
                if (!metaInfo.equals("")) {
                    meta.append(metaInfo + ";");
                }
            }

            CheckinProtocol.Request2.Builder reqBuilder2 = CheckinProtocol.Request2.newBuilder();

            reqBuilder2.setVersion(GCS_PROTOCOL_VERSION);
            reqBuilder2.setCheckinType(checkinType);
            reqBuilder2.setDeviceType(deviceType);
            reqBuilder2.setLogType(logType);
            reqBuilder2.setMetadata(meta.toString());

            Log.d(LOG_TAG, String.format(
                    "BcsCore.marshalRequestData, checkinType(%s) DeviceType(%s) logType(%s)",
                    checkinType.toString(), deviceType, logType));

            // The inner Request is gzipped, and its compressed bytes become the data field of the
            // outer envelope, whose other fields stay uncompressed.
            ByteArrayOutputStream innerStream = new ByteArrayOutputStream();
            GZIPOutputStream outerStream = new GZIPOutputStream(innerStream);

            builder.build().writeTo(outerStream);
            // Closing the gzip stream before toByteArray writes the final block and trailer;
            // reading the buffer earlier would yield truncated compressed data.
            outerStream.close();
            reqBuilder2.setData(ByteString.copyFrom(innerStream.toByteArray()));
            // Replaces any previously prepared payload.
            _checkinPlayload = reqBuilder2.build().toByteArray();

            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "BcsCore.marshalRequestData failed", e);
            // Clearing the payload on any failure makes a later upload return ERROR_FAIL rather
            // than send an earlier payload.
            cleanup();
        }

        return result;
    }

    public boolean inProgress() {
        boolean result = false;

        synchronized (_lock) {
            result = (_rh != null);
        }
        return result;
    }

    public CheckinUtils.Error upload(IResultHandler rh) {
            CheckinUtils.Error result = CheckinUtils.Error.ERROR_OK;

            // The radio check comes first and outside the lock, so a down network reports
            // ERROR_RADIO even while another upload is in flight.
            if (!_platform.getNetworkState().isHappy()) {
                return CheckinUtils.Error.ERROR_RADIO;
            }

        synchronized (_lock) {
            if (_rh != null) {
                return CheckinUtils.Error.ERROR_ALREADY;
            }

            // Reached only when no upload is in flight. A missing payload means marshalRequestData
            // was not run, or did not succeed, since the last send.
            if (_checkinPlayload == null) {
                return CheckinUtils.Error.ERROR_FAIL;
            }

            // The send starts while _lock is held, so a response arriving on another thread waits
            // in handleResponse until _rh is stored. If the send fails, the payload is discarded.
            if (!send(_checkinPlayload)) {
                result = CheckinUtils.Error.ERROR_NET;
                cleanup();
            } else {
                _rh = rh;
            }

        }

        return result;
    }

    public boolean handleResponse(WSResponse resp) {
        IResultHandler tResultsHandler;

        synchronized (_lock) {
            // A response with no stored handler is logged, the payload is dropped and false is
            // returned.
            if (_rh == null) {
                Log.wtf(LOG_TAG, "BcsNetWS.handleResponse() - no stored response handler!");
                cleanup();
                return false;
            }
            // Taking and clearing the handler under the lock ends the in-flight state, so
            // inProgress turns false and a new upload is accepted.
            tResultsHandler = _rh;
            _rh = null;
        }

        // the handler is notified outside the lock
        Resp lResp = (Resp) resp;
        tResultsHandler.status(lResp.getCheckinError());
        cleanup();

        return true;
    }

    public boolean hasCreds() {
        // Credentials count as present when the device ID config value exists, whatever its
        // content.
        return BlurServiceMother.getConfigValue("blur.service.cred.deviceID") != null;
    }

    private boolean send(byte[] data) {
        boolean result = true;
        try {
            // Any exception while building or initiating the request is reported as false, which
            // upload maps to ERROR_NET.
            Req req = new Req(data);
            BlurServiceMother.getWSBase().initiateRequest(req, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "BcsNetWS.send(data) failed", e);
            result = false;
        }
        return result;
    }

    @Override
    public String getDeviceProperties() {
        String props;
        String blurid = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
        String phone = BlurServiceMother.getConfigValue("blur.service.cred.phoneNum");

        // Without a device ID nothing is gathered and null is returned.
        if (blurid == null) {
            Log.i(LOG_TAG, "BcsDSCheckin.logProperties: no blur id for device, properties not logged");
            props = null;
        } else {
            String blurver = BlurServiceMother.getBlurVersion();
            String crc;
            try {
                Version blurver2 = Version.fromString(blurver);
                // The crc field is the build number in lowercase hex, so build 255 gives "ff"; an
                // unparsable version string falls back to "FFFF".
                crc = Integer.toHexString(blurver2.getBuildNumber());
            } catch (Exception e) {
                Log.e(LOG_TAG, "BcsDsCheckin.logProperties get crc " + blurver, e);
                crc = "FFFF";
            }

            String imei = null;
            String imsi = null;
            TelephonyManager telmgr = (TelephonyManager) BlurServiceMother.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (telmgr != null) {
                    imei = telmgr.getDeviceId();
                    imsi = telmgr.getSubscriberId();
            }

            // The configured serial number replaces a missing IMEI only when it is 14 to 50 hex
            // digits, since Pattern.matches tests the whole string. A non-null value from
            // TelephonyManager is used as returned.
            if (imei == null)
            {
                imei = BlurServiceMother.getConfigValue("blur.service.cred.serialNum");
                if (imei == null || imei.length() < 14 || imei.length() > 50
                        || !Pattern.matches("^[0-9a-fA-F]*", imei)) {
                    imei = "IMEI_NOT_AVAILABLE";
                }
            }

            if (imsi == null)
            {
                // Likewise, the stored IMSI is used only when it is 13 to 16 decimal digits;
                // otherwise the placeholder is used.
                imsi = BlurServiceMother.getConfigValue("blur.service.cred.imsi");
                if (imsi == null || imsi.length() < 13 || imsi.length() > 16
                        || !Pattern.matches("^[0-9]*", imsi)) {
                    imsi = "INVALID_IMSI";
                }
            }

            String barcode = BSUtils.readBarcode();

            // Each of these system properties falls back to a fixed placeholder when it is null or
            // empty, so the formatted string always has a value for it.
            String buildType = BSUtils.getSystemStringProperty("ro.build.type");
            if (buildType == null || buildType.isEmpty()) {
                buildType = "UNDEFINED";
                Log.i(LOG_TAG, String.format("failed to get ro.build.type" +
                        " system property. Setting deviceType to default: %s", buildType));
            }

            String swChkSum = BSUtils.getSystemStringProperty("sys.build.version.crc");
            if (swChkSum == null || swChkSum.isEmpty()) {
                swChkSum = "FFFF";
                Log.i(LOG_TAG, String.format("failed to get sys.build.version.crc" +
                        ". Setting swChkSum to default: %s", swChkSum));
            }

            String bldId = BSUtils.getSystemStringProperty("ro.build.id");
            if (bldId == null || bldId.equals("")) {
                bldId = "NOT_AVAILABLE";
            }

            String brdPlatfrm = BSUtils.getSystemStringProperty("ro.board.platform");
            if (brdPlatfrm == null || brdPlatfrm.equals("")) {
                brdPlatfrm = "NOT_AVAILABLE";
            }

            String bldFngrprnt = BSUtils.getSystemStringProperty("ro.build.fingerprint");
            if (bldFngrprnt == null || bldFngrprnt.equals("")) {
                bldFngrprnt = "NOT_AVAILABLE";
            }

            // Produces twelve comma-separated key=value pairs in a fixed order; a null phone or
            // barcode is written by String.format as the text null.
            props = String.format("blurid=%s,version=%s,crc=%s,imei=%s,barcode=%s,imsi=%s,phone=%s," +
                    "buildType=%s,swchksum=%s, bldid=%s,brdplatfrm=%s,bldfngrprnt=%s",
                    blurid, blurver, crc, imei, barcode, imsi, phone,
                    buildType, swChkSum, bldId, brdPlatfrm, bldFngrprnt);
        }
        return props;
    }

    /**
     * Only the payload is cleared; the in-flight handler is managed separately under _lock.
     */
    private void cleanup() {
        _checkinPlayload = null;
    }

    /**
     * Request for the log function of version 2 of the checkin service. The root URL resolves to
     * /ws/checkin/2/log, the id to checkin/2/log, and the request is marked secure.
     */
    private static final class Req extends WSRequest {
        private static final String ID = "checkin/2/";
        private static final String FUNCTION = "log";
        private static final String ROOT_URL = "/ws/" + ID;

        public Req(byte[] data) {
            // Stores the prepared envelope in the inherited mData field.
            mData = data;
        }
        protected String getRootUrl() {
             return ROOT_URL + FUNCTION;
        }

        /**
         * Wraps every reply, whatever its error state, which is what lets handleResponse cast it.
         */
        public WSResponse createResponse(int errorState, byte[] data) {
            return new Resp(errorState, data);
        }

        public String id() {
            return (ID + FUNCTION);
        }

        public boolean isSecure() {
            return true;
        }
    }

    private static final class Resp extends WSResponse {
        public String getAction() {
            Log.wtf(LOG_TAG, "BcsNetWS.Resp.getAction() called - should never happen... but it did!");
            return "wtf";
        }

        public Resp(int status, byte[] data) {
            super(status, data);
            Log.d(LOG_TAG, "BcsNetWS.Resp.Resp ( error=" + getErrorMsg() + ")");
        }

        /**
         * Transport errors map directly to checkin errors: RadioDownError to ERROR_RADIO,
         * InvalidCredsError to ERROR_CREDS, and any other to ERROR_NET. With no transport error,
         * the body is parsed as a Response, and anything but a server OK, including an unparsable
         * body, becomes ERROR_FAIL.
         */
        public CheckinUtils.Error getCheckinError() {
            CheckinUtils.Error error;

            ErrorTranslator.ErrorCodes callError = getError();
            switch (callError) {
                case None:
                    try {
                        CheckinProtocol.Response sResp = CheckinProtocol.Response.parseFrom(mData);
                        if (sResp.getError() != CheckinProtocol.Error.OK) {
                            error = com.motorola.blur.service.blur.checkin.CheckinUtils.Error.ERROR_FAIL;
                        } else {
                            error = com.motorola.blur.service.blur.checkin.CheckinUtils.Error.ERROR_OK;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "BcsNetWS.Resp.getCheckinError() - failed to parse server response", e);
                        error = CheckinUtils.Error.ERROR_FAIL;
                    }
                    break;
                case RadioDownError:
                    error = com.motorola.blur.service.blur.checkin.CheckinUtils.Error.ERROR_RADIO;
                    break;
                case InvalidCredsError:
                    error = com.motorola.blur.service.blur.checkin.CheckinUtils.Error.ERROR_CREDS;
                    break;
                default:
                    error = com.motorola.blur.service.blur.checkin.CheckinUtils.Error.ERROR_NET;
                    break;
            }

            return error;
        }
    }
}
