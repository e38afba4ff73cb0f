/*
 * A ProviderCredentialsWS.Response that differs only in its action, so receivers can tell this
 * reply from the other credentials reply; parsing, the SNPError mapping and parcelling are all
 * inherited.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;

/** The reply to a provider credentials update after a password change (the cloud stays). */
public class UpdatePasswordProviderCredentialsWS {

    public static class Response extends ProviderCredentialsWS.Response {
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.updatepasswordprovidercredentials.resp";

        /**
         * Rebuilds this subclass from a Parcel, so the action survives parcelling.
         */
        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(long reqId, int status, byte[] data) {
            super(reqId, status, data);
        }

        /**
         * Reads the base fields and the request id in the parent's order.
         */
        private Response(Parcel in) {
            super(in);
        }

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
