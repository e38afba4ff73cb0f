/*
 * Sends a JSON payload that creates or updates a device record on a provisioning web service, and
 * parses the JSON reply. Request keeps the payload bytes and chooses POST for create or PUT for
 * update. Only for update does it add the encoded device id to the URL. createResponse hands its
 * request type to Response. Response reads the body twice: first for the error code and text, then
 * for the device id, session token, expiration and optional nested config, which are read only
 * when the error code matches the OK code. JSON failures are recorded as ProtocolError.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.dp.exception.DPException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionWS {

    /**
     * Fields stay null unless the server's error code equals the OK code and parsing succeeds, so
     * callers should check getDPError before reading them.
     */
    public static class Response extends MMApiWSResponse {
        
        private static final String LOG_TAG = "MMApiProvisionService";
        
        private IDeviceProvisioning.request_type mType;

        private String mDPError = "";
        private String mDPErrorText = "";
        
        private String mDeviceId;
        private String mSessionToken;
        private String mSessionExpiration;
        private String mSettingsVersion;
        private JSONObject mSettings;

        public Response(IDeviceProvisioning.request_type type, int status, byte[] iResponseData) {
            super(status, iResponseData);
            mType = type;
            // getError reflects what the base constructor set from the status, so nothing in the
            // body is parsed when that already failed.
            if (getError() == ErrorTranslator.ErrorCodes.None) {
                mIsOk = true;
                
                if (mData != null) {
                    // Must run before the full parse, because the success branch below depends on
                    // mDPError; if the body has no "error" key, mDPError keeps its initial empty
                    // value.
                    decodeDPMessage();
                    // Decodes with the platform default charset; the same conversion is repeated
                    // inside decodeDPMessage.
                    String respData = new String(mData);
                    try {
                        JSONObject rdata = new JSONObject(respData);
                        Log.i(LOG_TAG, "ProvisionWS.Response: processing response data (" + respData.length() + " chars)");
                        if (mDPError.equals(DPException.Error.OK.toString())) {
                            mDeviceId = rdata.getString("deviceId");
                            mSessionToken = rdata.getString("sessionToken");
                            mSessionExpiration = rdata.getString("sessionExpiration");
                            // "config" is expected to hold a JSON object encoded as a string, so
                            // it is parsed a second time; an absent key yields the empty default
                            // and leaves mSettings null.
                            String config = rdata.optString("config", "");
                            if (!config.equals("")) {
                                JSONObject configObj = new JSONObject(config);
                                // A config without "version" or "settings" throws into the catch
                                // below, giving ProtocolError while mDeviceId, mSessionToken and
                                // mSessionExpiration stay assigned.
                                mSettingsVersion = configObj.getString("version");
                                mSettings = configObj.getJSONObject("settings");
                                Log.d(LOG_TAG, "ProvisionWS.Response: Completed parsing response and found settings");
                            } else {
                                mSettings = null;
                                Log.i(LOG_TAG, "ProvisionWS.Response: Completed parsing response.. no settings sent by server");
                            }
                        } else {
                            // Server-reported failure: no data fields are read and mIsOk stays
                            // true, so the outcome is carried only by getDPError and
                            // getDPErrorText.
                            Log.e(LOG_TAG, "ProvisionWS.Response: received error code: " + mDPError + " Extra Info: " + mDPErrorText);
                        }
                    } catch (JSONException ex) {
                        Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception for data (" + respData.length() + " chars) ex: " + ex);
                        mException = ex;
                        // Because the override below ignores ProtocolError, this records the error
                        // code but leaves mIsOk true.
                        setError(ErrorTranslator.ErrorCodes.ProtocolError);
                    }
                } else {
                    Log.e(LOG_TAG, "ProvisionWS.Response: Missing mandatory message data in response from DM server...");
                    setError(ErrorTranslator.ErrorCodes.ProtocolError);
                }
            }
        }

        /**
         * Returns an empty action; this response type is consumed through its getters instead.
         */
        @Override
        public String getAction() {
            // We don't need it and it should never be called.
            Log.e(LOG_TAG, "ProvisionWS.Response: getAction(): should never be called!!!");
            return "";
        }

        private void decodeDPMessage() {
            try {
                String respData = new String(mData);
                JSONObject rdata = new JSONObject(respData);
                // getString throws when "error" is absent, and the catch leaves both fields at
                // their empty defaults; optString turns a missing error_text into an empty string.
                mDPError = rdata.getString("error");
                mDPErrorText = rdata.optString("error_text");
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
            }
        }

        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            super.setError(error);
            
            // None and ProtocolError leave mIsOk as it was; every other code clears it.
            switch(error) {
                case None:
                case ProtocolError:
                    break;
                default:
                    Log.e(LOG_TAG, "ProvisionWS.Response.setError: error " + getError());
                    mIsOk = false;
            }
        }
        
        public String getDPError() {
            return mDPError;
        }

        public String getDPErrorText() {
            return mDPErrorText;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public String getSessionToken() {
            return mSessionToken;
        }

        public String getSessionExpiration() {
            return mSessionExpiration;
        }

        public String getSettingsVersion() {
            return mSettingsVersion;
        }

        public IDeviceProvisioning.request_type getType() {
            return mType;
        }
        
        public boolean hasSettings() {
            return (mSettings != null);
        }

        public JSONObject getSettings() {
            return mSettings;
        }
    }

    public static class Request extends MMApiWSRequest {

        /**
         * Passed as the base request's retry limit; the base class decides what a negative limit
         * means.
         */
        private static final int RETRY_FOREVER = -1;

        private static final String ID = "devices.json";
        /* Append /<device id> for update device */
        private static final String MY_URL = "/v1/dp/devices.json";
        
        private IDeviceProvisioning.request_type mType;

        public Request(String payloadMsg, IDeviceProvisioning.request_type type, String appId, String appSecret) {
            super();
            mMaxRetries = RETRY_FOREVER;
            // Uses the platform default charset; a null payloadMsg throws NullPointerException
            // here.
            byte[] pm = payloadMsg.getBytes();
            mData = pm;
            mUseGlobalProvisioning = false;
            mType = type;
            mAppId = appId;
            mAppSecret = appSecret;

            // Only the two provisioning types set a method; any other request_type keeps whatever
            // default the base request holds.
            switch (type) {
                case create_device:
                    mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                    break;
                case update_device:
                    mHttpRequestType = MMApiWSRequest.HttpRequestType.PUT;
                    break;
            }
        }
        
        /**
         * Wraps the stored payload unchanged and labels it as JSON.
         */
        public HttpEntity getEntity() {
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        };

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl());

            if (mType == IDeviceProvisioning.request_type.update_device) {
                // Update needs a device id in the path, so null is rejected; for create the
                // deviceId argument is ignored.
                if (deviceId == null) {
                    throw new IllegalArgumentException();
                }
                String tmp = "/"+Uri.encode(deviceId);
                url.append(tmp);
            }
            url.append("?appid=").append(Uri.encode(appId));
            
            return url.toString();
        }

        protected void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }
        
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }
        
        /**
         * Passes the request type on so the response can report which operation it answers.
         */
        @Override
        public MMApiWSResponse createResponse(int status, byte[] data) {
            return new Response(mType, status, data);
        }

        public String id() {
            return ID;
        }

        public boolean isSecure() {
            return true;
        }

    }

}
