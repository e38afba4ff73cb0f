/*
 * Defines the download call as a Parcelable WSRequest/WSResponse pair that share the same
 * PhotoData.Download. Request builds the URL from MY_URL plus an encoded name parameter. Through
 * createResponse it hands the server's status and body to a Response that still names the
 * requested photo. Both classes parcel the base WS fields first and the Download after, and read
 * them back in that order.
 */
package com.motorola.blur.service.blur.mediamule;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Photo download: GET /ws/photos/1/d with the photo's remote name. The body is the photo, or a
 * short PhotosProtocol.PhotoResponse naming an error. Other apps send the Request to MediaMule
 * on ACTION; MediaMule saves the photo and broadcasts the Response on Response.ACTION.
 */
public class PhotoDownloadWS {

    static final String MY_URL = "/ws/photos/1/d";
    /**
     * The URL path without its /ws/ prefix, returned by id().
     */
    static final String ID = "photos/1/d";

    public static class Request extends WSRequest implements Parcelable {
        public static final String ACTION = "com.motorola.blur.service.mediamule.photodownload.request";

        private final PhotoData.Download mDownloadData;

        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        public Request(PhotoData.Download download) {
            mDownloadData = download;
        }

        private Request(Parcel in) {
            // Base fields are read before the Download because writeToParcel writes them first;
            // swapping either side breaks the decode.
            _readFromParcel(in);
            mDownloadData = PhotoData.Download.CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
            mDownloadData.writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public PhotoData.Download getDownloadData() {
            return mDownloadData;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String host, String accountId, String deviceId, String lbValue) {
            // Uri.encode escapes the remote name, so a name such as "a b&c" is sent as a%20b%26c
            // and cannot split into extra query parameters.
            return super.getUrl(host, accountId, deviceId, lbValue) + "&name="
                    + Uri.encode(mDownloadData.getRemoteName());
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public WSResponse createResponse(int statusCode, byte[] data) {
            // The body is only the photo or an error, so the Download is passed on to tell
            // receivers which photo this answers.
            return new Response(statusCode, data, mDownloadData);
        }
    }

    public static class Response extends WSResponse implements Parcelable {
        public static final String ACTION = "com.motorola.blur.service.mediamule.photodownload.resp";

        private final PhotoData.Download mDownloadData;

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(int statusCode, byte[] data, PhotoData.Download download) {
            super(statusCode, data);
            mDownloadData = download;
        }

        /** The outcome MediaMule delivers: the error only, the photo is saved already. */
        public Response(ErrorTranslator.ErrorCodes error, PhotoData.Download download) {
            // The implicit base constructor runs first; only the error and the Download are set
            // here.
            mError = error;
            mDownloadData = download;
        }

        private Response(Parcel in) {
            _readFromParcel(in);
            mDownloadData = PhotoData.Download.CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
            mDownloadData.writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public byte[] getData() {
            // Returns the body array itself, not a copy, so a caller that changes it changes the
            // response.
            return mData;
        }

        public PhotoData.Download getReqDownloadData() {
            return mDownloadData;
        }
    }
}
