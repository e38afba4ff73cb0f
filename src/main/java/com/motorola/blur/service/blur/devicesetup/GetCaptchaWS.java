/*
 * Fetches a captcha from the server. Request serialises a protobuf GetCaptchaRequest built from
 * device and SIM details into mData and is sent without auth to a fixed URL. Response decodes the
 * protobuf reply and either maps a server error onto an ErrorTranslator code or keeps the returned
 * captcha info. Both classes are Parcelable. After reading from a parcel, Response runs expand
 * again, so the captcha info is rebuilt from the raw bytes rather than stored in the parcel.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.CaptchaProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

public class GetCaptchaWS {

    public static class Response extends WSResponse implements Parcelable {
        private static final String LOG_TAG = "GetCaptchaWS.Response";

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
 
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.getcaptcha.resp";

        private ProvisioningProtocol.ServerCaptchaInfo mCaptchaInfo;

        public Response(int status, byte[] responseData) {
            super(status, responseData);
            mCaptchaInfo = null;
            // Must follow super, which sets mData and the initial error that expand checks.
            expand();
        }

        private Response(Parcel in) {
            mCaptchaInfo = null;
            // mCaptchaInfo is never written to the parcel, so expand re-derives it from the
            // restored data.
            _readFromParcel(in);
            expand();
        }

        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);
        }

        public int describeContents() {
            return 0;
        }

        public String getAction() {
            return ACTION;
        }

        protected void expand() {
            // Decoding is skipped when an error is already set or there is no body, leaving
            // mCaptchaInfo null.
            if (getError() == ErrorTranslator.ErrorCodes.None && mData != null) {
                try {
                    CaptchaProtocol.GetCaptchaResponse resp = CaptchaProtocol.GetCaptchaResponse.parseFrom(mData);
                    if (resp.hasError()) {
                        CaptchaProtocol.GetCaptchaResponse.Error err = resp.getError();
                        // The enum's text is kept as the message for every server error, including
                        // codes that are not mapped below.
                        mErrorMsg = err.toString();
                        if (CaptchaProtocol.GetCaptchaResponse.Error.INVALID_ARGUMENTS == err) {
                            Log.e(LOG_TAG, "invalid arguments - should never happen!!!");
                            mError = ErrorTranslator.ErrorCodes.InvalidParamsError;
                        } else {
                        		// Any server error other than these two leaves mError unchanged,
                        		// so the response can report no error while mCaptchaInfo stays
                        		// null.
                        		if (CaptchaProtocol.GetCaptchaResponse.Error.REQUEST_PARSE_ERROR == err) {
                        			Log.e(LOG_TAG, "request parse error - should never happen!!!");
                        			mError = ErrorTranslator.ErrorCodes.InternalError;
                        		}
                        }
                    } else {
                        // A success reply without captcha info also yields null, so callers cannot
                        // tell it apart from a failed request by getCaptchaInfo alone.
                        mCaptchaInfo = resp.hasCaptchaInfo() ? resp.getCaptchaInfo() : null;
                    }
                } catch(InvalidProtocolBufferException ex) {
                    mException = ex;
                    // The resulting error code is whatever the base class's _getError yields once
                    // decoding has failed.
                    mError = _getError();
                }
            }
        }

        public ProvisioningProtocol.ServerCaptchaInfo getCaptchaInfo() {
            return mCaptchaInfo;
        }
    }

    public static class Request extends WSRequest implements Parcelable {

        private static final String BLUR_VERSION_PROP = "ro.build.version.full";

        private static final String ID = "captcha/2/getcaptcha";
        private static final String MY_URL = "/ws/captcha/2/getcaptcha?k=android&f=pb&of=0";

        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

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
            return MY_URL;
        }

        @Override
        public String getUrl(String serverBaseUrl, String accountId,
                             String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(MY_URL);
            return url.toString();
        }

        public Request(String phone, String IMSI, String sn) {
            // The captcha request is sent without authentication.
            mUseAuth = false;
            CaptchaProtocol.GetCaptchaRequest.Builder captchaReq =
                CaptchaProtocol.GetCaptchaRequest.newBuilder();
            ProvisioningProtocol.ClientDeviceInfo.Builder dev =
                ProvisioningProtocol.ClientDeviceInfo.newBuilder();

            String version = BSUtils.getBlurVersion();
            // A missing or empty version is replaced with one of two fixed strings, chosen by
            // comparing the IMSI against one constant. In that case a null IMSI throws
            // NullPointerException.
            if (version == null || version.equals("")) {
                // Fill with a dummy value depending on the IMSI
                if (IMSI.equals("310260000000000")) {
                    version = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                } else {
                    version = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }
            dev.setBlurVersion(version);
            dev.setSerialNumber(sn);
            dev.setLanguage(BSUtils.composeLangString());
            dev.setBarCode(BSUtils.readBarcode());
            dev.setFlags(BSUtils.getAccountFlags());

            ProvisioningProtocol.ClientSimInfo.Builder simInfo =
                ProvisioningProtocol.ClientSimInfo.newBuilder();
            simInfo.setPhone(phone);
            simInfo.setIMSI(IMSI);
            dev.setSimInfo(simInfo);
            captchaReq.setDeviceInfo(dev);

            // Only the serialised bytes are stored; the builders are not kept.
            mData = captchaReq.build().toByteArray();
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            return new Response(status, data);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public boolean canUseMasterCloud() {
            return true;
        }
    }

}
