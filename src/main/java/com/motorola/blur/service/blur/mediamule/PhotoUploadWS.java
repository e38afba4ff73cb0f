/*
 * Pairs a Parcelable upload Request with its Response, both carrying the same PhotoData.Upload.
 * The Request fixes the root URL /ws/photos/1/u and the id photos/1/u, and leaves URL building to
 * WSRequest because it adds no query of its own. createResponse wraps the server's status and body
 * together with the Upload, so the broadcast names the photo. Each class parcels its base fields
 * first and the Upload after.
 */
package com.motorola.blur.service.blur.mediamule;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Photo upload as other apps ask for it: the Request travels to MediaMule on ACTION (see
 * BSUtils.buildAndSendWSRequestIntent), which sends it as a PhotoUploadReqWS, one photo at a
 * time, and broadcasts the Response on Response.ACTION.
 */
public class PhotoUploadWS {

    public static class Request extends WSRequest implements Parcelable {
        public static final String ACTION = "com.motorola.blur.service.mediamule.photoupload.request";

        private final PhotoData.Upload mUploadData;

        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        public Request(PhotoData.Upload upload) {
            mUploadData = upload;
        }

        private Request(Parcel in) {
            // Mirrors writeToParcel: the base WSRequest fields come first, then the Upload's nine
            // fields in their own order.
            _readFromParcel(in);
            mUploadData = PhotoData.Upload.CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
            mUploadData.writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public PhotoData.Upload getUploadData() {
            return mUploadData;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        @Override
        protected String getRootUrl() {
            return "/ws/photos/1/u";
        }

        @Override
        public String id() {
            // The same path as getRootUrl without the leading /ws/.
            return "photos/1/u";
        }

        @Override
        public WSResponse createResponse(int statusCode, byte[] data) {
            // The Upload rides along because the status and body alone do not say which photo they
            // answer.
            return new Response(statusCode, data, mUploadData);
        }
    }

    public static class Response extends WSResponse implements Parcelable {
        public static final String ACTION = "com.motorola.blur.service.mediamule.photoupload.resp";

        /**
         * Final and set once, so a response built by createResponse refers to the very Upload
         * object its request held.
         */
        private final PhotoData.Upload mUploadData;

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(int statusCode, byte[] data, PhotoData.Upload upload) {
            super(statusCode, data);
            mUploadData = upload;
        }

        private Response(Parcel in) {
            _readFromParcel(in);
            // Read order matches writeToParcel: the base WSResponse fields, then the Upload.
            mUploadData = PhotoData.Upload.CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
            mUploadData.writeToParcel(out, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public PhotoData.Upload getUploadData() {
            return mUploadData;
        }
    }
}
