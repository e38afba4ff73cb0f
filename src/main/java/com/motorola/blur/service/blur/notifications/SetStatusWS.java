/*
 * Reports a status for one notification to the server. Request builds a PUT whose JSON body copies
 * the message's ids, app id, locale and campaign data together with the device id and status text;
 * the URL path ends with the device id and the notification-store id. Response reads back only a
 * result code and converts it to the local ErrorCodes through NotificationsWS.translateErrorCode.
 * The notification-store id is kept on the request and written to the parcel after the base
 * fields, because the URL is built from it.
 */
package com.motorola.blur.service.blur.notifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.notifications.NotificationsWS.WSNotificationMessageDetails;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.globalnotificationservice.client.json.SetNotificationStatusRequestData;
import com.motorola.globalnotificationservice.client.json.SetNotificationStatusResponseData;
import com.motorola.globalnotificationservice.common.ErrorCode;

public class SetStatusWS  {
    private static final String TAG = "SetStatusWS";
    /**
     * Compile-time switch; the constructor builds a body only while it is true.
     */
    private static final boolean useJson = true;

    
    public static class Response extends MMApiWSResponse implements Parcelable {

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            expandJSON();
        }
        
        private Response(Parcel in) {
            _readFromParcel(in);
            // The result code is not parceled, so it is derived again from the restored raw bytes.
            expandJSON();
        }
        
        private void expandJSON() {
            if (getError() == ErrorCodes.None) {
                if (mData != null) {
                    String respData = new String(mData);
                    Log.i(TAG, respData);
                    SetNotificationStatusResponseData responseData;
                    try {
                        responseData = SetNotificationStatusResponseData.fromJson(new String(respData));
                        if (responseData.getCode() != ErrorCode.OK) {
                            Log.e(TAG, "error: " + responseData.getCode());
                        }
                        // Always overwrites the error, even on success, where OK maps to
                        // ErrorCodes.None. If the parse yields null, getCode throws, and the catch
                        // turns that into ProtocolError.
                        setError(NotificationsWS.translateErrorCode(responseData.getCode()));
                    } catch (Exception ex) {
                        Log.e(TAG, "Response(): got JSON exception for data: "
                                + respData, ex);
                        mException = ex;
                        setError(ErrorCodes.ProtocolError);
                    }
                } else {
                    Log.e(TAG,
                            "Response(): Missing mandatory message data in response from DM server...");
                    // A success status with no body counts as a protocol error.
                    setError(ErrorCodes.ProtocolError);
                }
            }
        }
    
        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public static final String ACTION =
                "com.motorola.blur.service.blur.notification.setstatus.resp";

        public static final Parcelable.Creator<Response> CREATOR
                = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
    }

    public static class Request extends MMApiWSRequest implements Parcelable {

        /**
         * Status updates go out as PUT. msg must carry a notification-store id, because
         * buildJsonRequest unboxes it and any failure there becomes an IllegalArgumentException.
         */
        public Request(String deviceId, WSNotificationMessageDetails msg, String status) {
            mHttpRequestType = HttpRequestType.PUT;
            if (useJson) {
                buildJsonRequest(deviceId, msg, status);
            }
        }
        
        public boolean isSecure() {
            return true;
        }

        /**
         * For example, base B, device d1, store id 42 and app x give
         * B/v1/ns/status/messages.json/d1/42?appid=x. Only appId is URI-encoded; the device id and
         * store id are appended as they are, and loadBalancerValue is not used.
         */
        public String getUrl(String serverUrlBase, String appId, String deviceId,
                String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl()).append("/").append(deviceId).append("/")
                    .append(mNotifStoreMessageId);
            url.append("?appid=").append(Uri.encode(appId));
            return url.toString();
        }
        
        public String id() {
            return ID_JSON;
        }
        
        @Override
        protected String getRootUrl() {
            return MY_URL_JSON;
        }

        /**
         * Optional fields are set only when present in msg, while the app id, store id, device id
         * and status are always set.
         */
        private void buildJsonRequest(String deviceId, WSNotificationMessageDetails msg, String status) {
            try {
                SetNotificationStatusRequestData req = new SetNotificationStatusRequestData();
                req.setAppid(msg.getAppid());
                if (msg.hasCampaignId()) {
                    req.setCampaignid(msg.getCampaignId());
                }
                if (msg.hasCampaignMessageId()) {
                    req.setCampaignMessageid(msg.getCampaignMessageId());
                }
                if (msg.hasLocale()) {
                    req.setLocale(msg.getLocale());
                }
                if (msg.hasMessageId()) {
                    req.setMessageid(msg.getMessageId());
                }
                // Saved on the request as well as in the body, because getUrl puts this id in the
                // path.
                mNotifStoreMessageId = msg.getNotifStoreMessageId();
                req.setNotifStoreMessageid(mNotifStoreMessageId);
                req.setDeviceid(deviceId);
                req.setStatusText(status);
                mData = req.toJson().getBytes();
                // Logs the full request body at debug level.
                Log.d(TAG, new String(mData));
            } catch (Exception e) {
                Log.wtf(TAG, "Json Exception", e);
                throw new IllegalArgumentException();
            }
        }
        
        private Request(Parcel in) {
            _readFromParcel(in);
            // Reads the store id after the base fields, matching the order in writeToParcel;
            // changing the order on one side alone would misread the parcel.
            mNotifStoreMessageId = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
            out.writeLong(mNotifStoreMessageId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Request> CREATOR
                = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };
        
        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }
        
        private static final String 
            MY_URL_JSON = "/v1/ns/status/messages.json";
        
        private static final String ID_JSON = "status/messages.json";
        
        /**
         * Set by buildJsonRequest or restored from a parcel; getUrl and writeToParcel both read
         * it.
         */
        private Long mNotifStoreMessageId;

    }
}
