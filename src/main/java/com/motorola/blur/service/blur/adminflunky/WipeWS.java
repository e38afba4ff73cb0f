/*
 * Describes the server call that reports a wipe request, and the reply that comes back from it.
 * Request builds a body-less call to a fixed path under the server base URL. It always asks for a
 * secure connection, and it turns whatever the server returns into a Response. Response keeps only
 * the status code and data passed to WSResponse, and names the action under which it is handed on.
 * Both classes rebuild themselves from a Parcel through their CREATOR, using the base class's
 * _readFromParcel and _writeToParcel.
 */
package com.motorola.blur.service.blur.adminflunky;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Tells the server that a wipe request was received; the device wipes once the reply (or the
 * notifier's backup timer) arrives. The request has no body.
 */
public class WipeWS {

    public static class Request extends WSRequest implements Parcelable {
        private static final String ID = "lockdevice/1/wipe";
        /**
         * The query string is fixed, so every wipe call goes to the same URL whatever the account
         * or device.
         */
        private static final String MY_URL = "/ws/" + ID + "?k=android&f=pb&of=0";

        public static final Parcelable.Creator<Request> CREATOR
            = new Parcelable.Creator<Request>() {
                    public Request createFromParcel(Parcel in) {
                        return new Request(in);
                    }

                    public Request[] newArray(int size) {
                        return new Request[size];
                    }
                };

        public Request() {
            // A null mData means the call is sent without a body.
            mData = null;
        }

        private Request(Parcel in) {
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

        @Override
        protected String getRootUrl() {
            // getRootUrl is null because getUrl assembles the full URL itself.
            return null;
        }

        @Override
        public String getUrl(String serverBaseUrl, String accountId, String deviceId,
                String loadBalancerValue) {
            // accountId, deviceId and loadBalancerValue are ignored; for a base B the result is B
            // followed by "/ws/lockdevice/1/wipe?k=android&f=pb&of=0".
            return serverBaseUrl + MY_URL;
        }

        @Override
        public WSResponse createResponse(int statusCode, byte[] data) {
            // The raw status code and reply bytes go unchanged into the Response, whose WSResponse
            // base keeps them.
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }

    /**
     * Carries only the outcome of the call; the reply has no body of its own.
     */
    public static class Response extends WSResponse implements Parcelable {
        /**
         * getAction returns this string, so code that waits for the wipe reply has to match it
         * exactly.
         */
        public static final String ACTION = "com.motorola.blur.service.blur.adminflunky.wipe.resp";

        public static final Parcelable.Creator<Response> CREATOR
            = new Parcelable.Creator<Response>() {
                    public Response createFromParcel(Parcel in) {
                        return new Response(in);
                    }

                    public Response[] newArray(int size) {
                        return new Response[size];
                    }
                };

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
        }

        private Response(Parcel in) {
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

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
