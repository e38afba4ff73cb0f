/*
 * Talks to the notification server's list endpoint. Request turns a map of per-app registrations
 * into a JSON POST body that holds each app id, its notification anchor and a page size, and
 * builds the URL from the device id and app id. Response parses the returned JSON into one flat
 * list of WSNotificationMessageDetails covering every notification of every app, and records
 * whether any app has more pages. Both classes are Parcelable and carry only the base class fields
 * across a parcel, so Response parses its raw bytes again after unparcelling and rebuilds the list
 * rather than copying it.
 */
package com.motorola.blur.service.blur.notifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.notifications.NotificationsWS.RegistrationData;
import com.motorola.blur.service.blur.notifications.NotificationsWS.WSNotificationMessageDetails;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.globalnotificationservice.client.json.GetNotificationRequestData;
import com.motorola.globalnotificationservice.client.json.GetNotificationRequestData.AppidNotifStoreMessageid;
import com.motorola.globalnotificationservice.client.json.GetNotificationResponseData;
import com.motorola.globalnotificationservice.client.json.GetNotificationResponseData.AppidMessageDetails;
import com.motorola.globalnotificationservice.client.json.GetNotificationResponseData.NotificationMessageDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class GetNotificationsWS {
    private static final String TAG = "GetNotificationsWS";
    /**
     * Compile-time switch; while it is true, only the JSON body, JSON URL and JSON id are used.
     */
    private static final boolean useJson = true;

    public static class Response extends MMApiWSResponse implements
            Parcelable {
        /**
         * Null until a parse succeeds, and reset to null when parsing fails. getResponse therefore
         * returns null both for errors and for a body that parsed to null, while an empty list
         * means the server listed nothing.
         */
        private List<NotificationsWS.WSNotificationMessageDetails> mRespList = null;

        /**
         * True when at least one app in the response reported more messages than this page holds.
         */
        private boolean mIsMore = false;

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            expandJSON();
        }

        @SuppressWarnings("unused")
        private Response(Parcel in) {
            _readFromParcel(in);
            // The parsed list is not written to the parcel, so it is rebuilt here from the raw
            // bytes that _readFromParcel restored.
            expandJSON();
        }

        private void expandJSON() {
            // Parses only when the base response reports no error; a failed HTTP status leaves the
            // list null and the error code unchanged.
            if (getError() == ErrorCodes.None) {
                if (mData != null) {
                    String respData = new String(mData);
                    Log.i(TAG, respData);
                    GetNotificationResponseData responseData;
                    try {
                        responseData = GetNotificationResponseData.fromJson(new String(respData));
                        Log.i(TAG, respData);
                        // Reset before the loop so the flag is an OR over this response alone; for
                        // example, apps reporting false, true and false give true.
                        mIsMore = false;
                        if (responseData != null) {
                            // A null parse result skips this block, which leaves the list null and
                            // only logs a warning.
                            mRespList = new ArrayList<WSNotificationMessageDetails>();
                            List<AppidMessageDetails> apps = responseData.getAppidMessageDetails();
                            if (apps != null) {
                                for (AppidMessageDetails app : apps) {
                                    mIsMore = mIsMore || app.isMore();
                                    String appid = app.getAppid();
                                    List<NotificationMessageDetails> notifications = app
                                            .getNotificationMessageDetails();
                                    // A null notification list or payload throws inside this loop.
                                    // The catch below then clears the list and sets ProtocolError,
                                    // so a partly filled list is never kept.
                                    for (NotificationMessageDetails notification : notifications) {
                                        WSNotificationMessageDetails builder = new WSNotificationMessageDetails();
                                        builder.setAppid(appid);
                                        builder.setNotifStoreMessageId(notification
                                                .getNotifStoreMessageid());
                                        builder.setMessageId(notification.getMessageid());
                                        builder.setCampaignid(notification.getCampaignid());
                                        builder.setCampaignMessageid(notification
                                                .getCampaignMessageid());
                                        // The payload string becomes bytes in the platform default
                                        // charset.
                                        builder.setData(notification.getPayload().getBytes());
                                        builder.setExtraData(notification.getExtraStringTag());
                                        builder.setLocale(notification.getLocale());
                                        mRespList.add(builder);
                                    }
                                }
                            }
                        } else {
                            Log.w(TAG, respData);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Response(): got JSON exception for data: " + respData
                                + " ex: " + ex);
                        // Keeps the exception on the response next to the ProtocolError code.
                        mException = ex;
                        mRespList = null;
                        setError(ErrorCodes.ProtocolError);
                    }
                } else {
                    Log.e(TAG,
                            "Response(): Missing mandatory message data in response from DM server...");
                    // A success status with no body is treated as a protocol error rather than as
                    // an empty list.
                    setError(ErrorCodes.ProtocolError);
                }
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes only the base class fields; the parcel constructor reads them back in the
            // same order and derives the rest.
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

        public List<NotificationsWS.WSNotificationMessageDetails> getResponse() {
            return mRespList;
        }

        /**
         * Meaningful only after a successful parse; it stays false otherwise.
         */
        public boolean isMore() {
            return mIsMore;
        }

        @SuppressWarnings("hiding")
        public static final String ACTION = "com.motorola.blur.service.blur.adminflunky.lock.resp";

        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            /**
             * Required method to create the object and fill in from the passed
             * parcel.
             */
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            /**
             * Required method for the Creator object to handle the creation of
             * arrays of this objects
             */
            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
    }

    public static class Request extends MMApiWSRequest implements
            Parcelable {

        public Request(HashMap<String, RegistrationData> registrationMap) {
            // Listing is sent as a POST whose body is the JSON built below; with useJson false, no
            // body would be set.
            mHttpRequestType = HttpRequestType.POST;
            if (useJson) {
                buildJsonRequest(registrationMap);
            }
        }

        public boolean isSecure() {
            return true;
        }

        /**
         * Joins base, root path, encoded device id and encoded app id. For example, base B, device
         * "a b" and app "x" give B/v1/ns/list/messages.json/a%20b?appid=x. loadBalancerValue is
         * not used.
         */
        public String getUrl(String serverUrlBase, String appId, String deviceId,
                String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl());
            String tmp = "/" + Uri.encode(deviceId);
            url.append(tmp);
            url.append("?appid=").append(Uri.encode(appId));
            return url.toString();
        }

        public String id() {
            if (useJson) {
                return ID_JSON;
            }
            return ID_PB;
        }

        @Override
        protected String getRootUrl() {
            if (useJson) {
                return MY_URL_JSON;
            }
            return MY_URL_PB;
        }

        /**
         * Each map value adds one entry and the map keys are ignored. Each entry holds the app id,
         * the notification anchor as the notification-store id, and the page size shared by all
         * registrations. An empty map sends an empty list.
         */
        private void buildJsonRequest(HashMap<String, RegistrationData> registrationMap) {
            try {
                GetNotificationRequestData req = new GetNotificationRequestData();
                Set<Entry<String, RegistrationData>> entries = registrationMap.entrySet();
                ArrayList<AppidNotifStoreMessageid> list = new ArrayList<AppidNotifStoreMessageid>();

                for (Entry<String, RegistrationData> entry : entries) {
                    RegistrationData data = entry.getValue();

                    AppidNotifStoreMessageid appidMessageId = new AppidNotifStoreMessageid();
                    appidMessageId.setAppid(data.getAppId());
                    appidMessageId.setNotifStoreMessageid(data.getNotificationAnchor());
                    appidMessageId.setPageSize(data.getPageSize());
                    list.add(appidMessageId);
                }
                req.setAppidNotifStoreMessageidPageSizeList(list);
                mData = req.toJson().getBytes();
            } catch (Exception e) {
                // Any failure, including a null map, surfaces as an IllegalArgumentException that
                // carries no cause, so the constructor throws and no request is created.
                Log.wtf(TAG, "Json Exception", e);
                throw new IllegalArgumentException();
            }
        }

        private Request(Parcel in) {
            // The class adds no fields beyond the base class, so nothing else is read here.
            _readFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            /**
             * Required method to create the object and fill in from the passed
             * parcel.
             */
            @Override
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            /**
             * Required method for the Creator object to handle the creation of
             * arrays of this objects
             */
            @Override
            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Hands the raw reply to Response, which parses it at once in its constructor.
            return new Response(statusCode, data);
        }

        /**
         * Used only when useJson is false.
         */
        private static final String MY_URL_PB = "/v1/ns/list/messages.pb";

        private static final String MY_URL_JSON = "/v1/ns/list/messages.json";

        private static final String ID_PB = "list/messages.pb";

        private static final String ID_JSON = "list/messages.json";

    }
}
