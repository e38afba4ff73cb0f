/*
 * Builds a device check-in and uploads it through the MMApi web service. marshalRequestData packs
 * events and stats into a versioned check-in request and gzips it. It wraps that in a store-data
 * record with JSON device metadata, keyed by the global device id, and keeps the serialized bytes.
 * upload then posts those bytes with a Request, and the web service calls back into
 * handleResponse. One pending result handler, guarded by _lock, marks an upload in flight, so the
 * calls must run in the order marshal, upload, response.
 */
package com.motorola.blur.service.blur.checkin;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.blur.checkin.CheckinUtils.Error;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol.Event;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol.Stat;
import com.motorola.infrastructure.globalcheckinservice.proto.CommonProtocol;
import com.motorola.infrastructure.globalcheckinservice.proto.GlobalCheckinService;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BcsMMApiWSGpb implements IBcsNet,
        MMApiWebService.WSRequestCallback {
    private static final int RETRY_INTERACTIVE = 0;
    private static final int RETRY_FOREVER = -1;
    
    public static final String SECURE_PREFIX = "https://";

    private IBcsPlatform _platform;
    private byte[] _checkinDataBytes;   // Gpb bytes (with zipped Gpb payload) to be sent to global freq service
    /**
     * Non-null while an upload is in flight. upload sets it, and handleResponse or a failed
     * request start clears it. It is only read or written while holding _lock.
     */
    private IResultHandler _rh = null;
    private MMApiWebService _mMApiWS;
    private final Object _lock = new Object();

    public BcsMMApiWSGpb(IBcsPlatform platform) {
        _platform = platform;
        _mMApiWS = BlurServiceMother.getInstance().getMMApiWebService();
        _checkinDataBytes = null;
    }

    /**
     * Size of the marshaled outer message; 0 before a successful marshal or after cleanup.
     */
    public long getCheckinPayloadSize() {
        return (_checkinDataBytes != null ? _checkinDataBytes.length : 0);
    }

    public boolean inProgress() {
        synchronized (_lock) {
            return (_rh != null);
        }
    }
    /**
     * Credentials count as present when the web service reports a non-empty device id.
     */
    public boolean hasCreds() {
        String deviceId = _mMApiWS.getDeviceId();
        return (deviceId != null && !deviceId.isEmpty());
    }
    /**
     * Returns a JSON string with two string fields: DeviceInfo (the device info object serialized)
     * and DEVICE_PROPERTIES ("DEVICE_PROPERTIES:" followed by the property string). Returns null
     * when device info is null or lacks imei or imsi, since getString throws JSONException for a
     * missing key. If there is no device id, the property string is null and the builder appends
     * the text "null".
     */
    private String getMetadataJSON() {
        Log.d("global frequency", "getMetadataJSON()");
        JSONObject metadata = null;
        String metadataJsonStr = null;
        StringBuilder sb = new StringBuilder();
        String imei = null;
        String imsi = null;
        JSONObject devInfo = null;
        try {
            devInfo = _mMApiWS.getDeviceInfoJsonObj();
            if (devInfo != null) {
                imei = devInfo.getString ("imei");
                imsi = devInfo.getString ("imsi");
                sb.append("DEVICE_PROPERTIES");
                sb.append(":");
                sb.append(getDeviceProperties(imei, imsi));
                metadata = new JSONObject();
                if (devInfo != null) {
                    metadata.put("DeviceInfo", devInfo.toString());
                    metadata.put("DEVICE_PROPERTIES", sb.toString());
                    metadataJsonStr = metadata.toString();
                }
                else {
                    Log.e("global frequency", "Failed to create JSON object for getMetadataJSON");
                }
            }
            else {
                Log.e("global frequency", "Failed to get IMEI from deviceInfo!");
            }
        } catch (JSONException e1) {
            Log.e("global frequency", "Failed to create JSON object for getMetadataJSON" + e1);
        }
        return metadataJsonStr;
    }

    /**
     * Returns null when device info cannot be read or lacks imei or imsi. The generic catch also
     * covers a null devInfo, which fails on getString.
     */
    public String getDeviceProperties() {
        String deviceProperties = null;
        JSONObject devInfo=null;
        String imei=null;
        String imsi=null;
        try {
            devInfo = _mMApiWS.getDeviceInfoJsonObj();
            imei = devInfo.getString("imei");
            imsi = devInfo.getString("imsi");
        }
        catch (JSONException e) {
            Log.e("global frequency", "Failed to pull IMEI/IMSI from JSON devInfo." + e); 
            return deviceProperties;
        } 
        catch (Exception e) {
            Log.e("global frequency", "Failed to get devInfo from MMApiWebService." + e); 
            return deviceProperties;
        } 
        deviceProperties = getDeviceProperties(imei,imsi);
        return deviceProperties;
    }
    
    /**
     * Builds a comma-separated key=value string in a fixed order, or returns null when no device
     * id is provisioned. Example: a build number of 255 gives crc=ff, and a version that fails to
     * parse gives crc=FFFF. Empty system properties become NOT_AVAILABLE and an empty build type
     * becomes UNDEFINED. Barcode, checksum and phone are inserted as returned, so a null shows as
     * "null".
     */
    private String getDeviceProperties(String imei,String imsi) {
        String device_properties = null;
        String phone_num = BlurServiceMother.getConfigValue(Configuration.MMAPI_PHONE_NUM.dbName());
        String blurid = _mMApiWS.getDeviceId();
        if (blurid == null || blurid.equals("")) {
            Log.i("global frequency", "BcsDSCheckin.logProperties: no device id - properties not logged");
        }
        else {
            Log.d("global frequency", "BcsDsCheckin.getDeviceProperties Read deviceID " + blurid);
            String version = BlurServiceMother.getBlurVersion();
            String crc;
            try {
                Version v = Version.fromString(version);
                crc = Integer.toHexString(v.getBuildNumber());
            } catch (Exception e) {
                Log.e("global frequency", "BcsDsCheckin.logProperties get crc " + version, e);
                crc = "FFFF";
            }

            String bldId = BSUtils.getSystemStringProperty("ro.build.id");
            if (bldId == null || bldId.equals("")) {
                bldId = "NOT_AVAILABLE";
            }

            String brdplatfrm = BSUtils.getSystemStringProperty("ro.board.platform");
            if (brdplatfrm == null || brdplatfrm.equals("")) {
                brdplatfrm = "NOT_AVAILABLE";
            }

            String bldfngrprnt = BSUtils.getSystemStringProperty("ro.build.fingerprint");
            if (bldfngrprnt == null || bldfngrprnt.equals("")) {
                bldfngrprnt = "NOT_AVAILABLE";
            }

            String barcode = BSUtils.readBarcode();
            String swChkSum = BSUtils.getSWChksum();
            
            String buildType = Build.TYPE;

            if (buildType == null || buildType.isEmpty()) {
                buildType = "UNDEFINED";
                Log.i("global frequency", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", buildType.toString()));
            }
            
            device_properties = String.format("blurid=%s,version=%s,crc=%s,imei=%s,barcode=%s,imsi=%s,phone=%s,buildType=%s,swchksum=%s,bldid=%s,brdplatfrm=%s,bldfngrprnt=%s",
                    blurid, version, crc, imei, barcode, imsi, phone_num, buildType, swChkSum, bldId, brdplatfrm, bldfngrprnt);
        }
        return device_properties;
    }
    /**
     * Clears any earlier bytes first, so a failed marshal leaves upload nothing to send. Returns
     * true only when a device id exists and the metadata JSON was built.
     */
    public boolean marshalRequestData(List<Event> events,
            List<Stat> stats, boolean isFastTracked) {
        cleanup();
        boolean reqDataMarshaled = false;
        try {
            String globalDeviceId = _mMApiWS.getDeviceId();
            if (globalDeviceId != null && globalDeviceId.isEmpty() == false) 
            {
                GlobalCheckinService.MotoStoreDataRequest.Builder reqProtoBuilder = GlobalCheckinService.MotoStoreDataRequest.newBuilder();
                GlobalCheckinService.MotoLogRecord.Builder 
                    handsetCheckinMotoLogRecordBuilder = GlobalCheckinService.MotoLogRecord.newBuilder();
                CheckinProtocol.Request.Builder nestedData = CheckinProtocol.Request.newBuilder();

                // Check-in request version
                nestedData.setVersion(1);
                // Null or empty lists are skipped, so the nested request may carry only its
                // version.
                if (events != null && events.size() != 0)
                {
                    nestedData.addAllEvents(events);
                }
                if (stats != null && stats.size() != 0)
                {
                    nestedData.addAllStats(stats);
                }
                String jsonData = getMetadataJSON();
                if (jsonData == null) {
                    Log.e("global frequency", "Failed to create JSON object for getMetadataJSON");
                }
                else {
                    Log.d("global frequency", String.format("BcsMMApiWSGpb.marshalRequestData, jsonData length (%d)", jsonData.length()));
                    // The record carries its type flags, the log type tag and the metadata JSON in
                    // plain form. Only the nested request goes into the gzipped data field.
                    CommonProtocol.DeviceType devType = _platform.getConfig().deviceType();
                    // If we are checking in we want to be marked as normal unless otherwise specified.
                    CommonProtocol.CheckinType checkInType = CommonProtocol.CheckinType.NORMAL;
                    if (isFastTracked) {
                        checkInType = CommonProtocol.CheckinType.FAST_TRACKED;
                    }
                    handsetCheckinMotoLogRecordBuilder.setCheckinType(checkInType);
                    handsetCheckinMotoLogRecordBuilder.setDeviceType(devType);
                    handsetCheckinMotoLogRecordBuilder.setLogType("handset_checkin");
                    handsetCheckinMotoLogRecordBuilder.setMetadata(jsonData);
                    reqProtoBuilder.setGlobalDeviceId(globalDeviceId);

                    // The nested check-in request is sent gzipped
                    ByteArrayOutputStream boas = new ByteArrayOutputStream();
                    GZIPOutputStream gos = new GZIPOutputStream(boas);
                    nestedData.build().writeTo(gos);
                    // Closing the gzip stream writes its trailer into the buffer, and it must
                    // happen before toByteArray. Otherwise the copied data would be a truncated
                    // gzip stream.
                    gos.close();
                    handsetCheckinMotoLogRecordBuilder.setData(ByteString.copyFrom(boas.toByteArray()));

                    reqProtoBuilder.setRecord(handsetCheckinMotoLogRecordBuilder);
                    // These bytes are what upload sends. They stay until the next marshal or a
                    // handled ok response.
                    _checkinDataBytes = reqProtoBuilder.build().toByteArray();
                    reqDataMarshaled = true;
                }
            }
            else{
                Log.e("global frequency", "No global device id provisioned yet...no point... bailing...");
            }
        } catch (Exception e) {
            // Any failure, including an IOException from gzip, drops the partial bytes and leaves
            // the result false.
            Log.e("global frequency", "BcsMMApiWSGpb.marshalRequestData failed", e);
            cleanup();
        }

        return reqDataMarshaled;
    }

    /**
     * The handler is taken and cleared under the lock, so only one call reports for a given
     * upload; with no handler pending the method returns false. It returns true only when the
     * transport is ok and the body carries ERROR_OK. The bytes are cleared only on an ok
     * transport; after a transport error they stay, so upload can resend the same data.
     */
    public boolean handleResponse(MMApiWSResponse cr) {
        IResultHandler tResultsHandler;
        boolean responseHandled = false;

        synchronized (_lock) {
            if (_rh == null) {
                Log.wtf("global frequency", "BcsMMApiWSGpb.handleResponse() - no stored response handler!");
                return false;
            }
            tResultsHandler = _rh;
            _rh = null;
        }

        if (cr.isOk()) {
            // The response message is carried in cr.getRawMsgData()
            try {
                // Malformed body bytes throw InvalidProtocolBufferException, which is reported as
                // ERROR_FAIL.
                GlobalCheckinService.MotoStoreDataResponse theResponse = GlobalCheckinService.MotoStoreDataResponse.parseFrom(cr.getRawMsgData());

                GlobalCheckinService.MotoStoreDataResponse.Error error = theResponse.getError();
                
                // If we got no error, then we succeeded.
                if (error == GlobalCheckinService.MotoStoreDataResponse.Error.ERROR_OK) {
                    tResultsHandler.status(Error.ERROR_OK);
                    responseHandled = true;
                    
                } else {
                    Log.e("global frequency", "BcsMMApiWSGpb.handleResponse() has failed: " + error.toString());
                    tResultsHandler.status(Error.ERROR_FAIL);
                }
            } catch (InvalidProtocolBufferException ex) {
                Log.e("global frequency", "BcsMMApiWSGpb.handleResponse() has failed: " + ex.toString());
                tResultsHandler.status(Error.ERROR_FAIL);
                responseHandled = false;
            }
            cleanup();
        } else {
            Log.e("global frequency", "handleResponse(): Error when checking in , error code: " + cr.getError());
            tResultsHandler.status(Error.ERROR_FAIL);
        }
        return responseHandled;
    }

    private void cleanup() {
        _checkinDataBytes = null;
    }

    /**
     * Checks run in this order: network state (ERROR_RADIO, checked outside the lock), an upload
     * already in flight (ERROR_ALREADY), then no marshaled data (ERROR_FAIL). ERROR_OK means only
     * that the request was started; the outcome arrives later through handleResponse. If starting
     * the request throws, the handler and the bytes are cleared and ERROR_NET is returned.
     */
    public Error upload(IResultHandler rh) {
        Error ret = Error.ERROR_FAIL;

        if (_platform.getNetworkState().isHappy() == false) {
            return Error.ERROR_RADIO;
        }

        synchronized (_lock) {
            if (_rh != null) {
                return Error.ERROR_ALREADY;
            }
            if (_checkinDataBytes == null) {
                cleanup();
                return Error.ERROR_FAIL;
            }

            // Stored before the request starts so handleResponse can find it. A callback that
            // races in blocks on the same lock until this block exits.
            _rh = rh;

            try {
                // No app id or app secret is passed; the request uses OAuth.
                Request req = new Request(_checkinDataBytes, null, null);
                _mMApiWS.initiateWebRequest(req, this);
                ret = Error.ERROR_OK;
            } catch (Exception ex) {
                Log.e("global frequency", "BcsMMApiWSGpb.upload() failed", ex);
                cleanup();
                _rh = null;
                ret = Error.ERROR_NET;
            }
        }
        return ret;
    }

    /**
     * A POST in GPB format with OAuth, whose body is the marshaled check-in bytes.
     */
    public class Request extends MMApiWSRequest {
        private String _id;
        private static final String MY_URL = "/v1/cs/checkin.pb";
        private static final String ID = "devices";

        public Request(byte[] payloadMsg, String appId, String appSecret) {
            mData = payloadMsg;
            mAppId = appId;
            mAppSecret = appSecret;
            mHttpRequestType = HttpRequestType.POST;
            mUseOAuth = true;
            mMessageFormat = MMApiWSRequest.MessageFormat.GPB;

        }
        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * The deviceId and loadBalancerValue arguments go unused; the current web service device
         * id is used instead. Example: base B, device id D and appId "a b" give
         * B/v1/cs/checkin.pb/D?appid=a%20b.
         */
        public String getUrl(String mServerUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder sb = new StringBuilder(mServerUrlBase);
            sb.append(this.getRootUrl());
            sb.append("/" + _mMApiWS.getDeviceId());
            sb.append("?appid=").append(Uri.encode(appId));
            return sb.toString();
        }
        protected void setHttpRequestType(HttpRequestType httpReqType) {
            this.mHttpRequestType = httpReqType;
        }
        @Override
        public HttpRequestType getHttpRequestType() {

            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }

        public boolean isSecure()  {
            return true;
        }
    }

    public class Response extends MMApiWSResponse {
        private static final String LOG_TAG = "BcsMMApiWSGpb.Response";

        @Override
        public String getAction() {
            Log.e("BcsMMApiWSResponse", "getAction(): should never be called!!!");
            return "";
        }

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            // mIsOk is set only here, and only when the base class translates the status and data
            // to no error.
            if (this.getError() == ErrorTranslator.ErrorCodes.None) {
                mIsOk = true;
            }
        }
    }
}
