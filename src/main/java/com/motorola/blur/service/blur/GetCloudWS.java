/*
 * Builds the protobuf request for one of two cloud calls, creating a new account or opening a
 * login session, and parses the matching reply. The Request constructor fills device and SIM info
 * once, wraps it in either a NewAccountCloudRequest or a LoginCloudRequest, and stores the
 * serialized bytes. The mNewAccount flag picks the URL and id, and createResponse hands the same
 * flag to Response. That way expand, which the Response constructor runs at once, parses the same
 * message kind. The reply's cloud info, captcha info and signature become readable through package
 * getters, and server error enums become ErrorCodes values.
 */
package com.motorola.blur.service.blur;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol.CloudInfo;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol.LoginCloudRequest;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol.LoginCloudResponse;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol.NewAccountCloudRequest;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol.NewAccountCloudResponse;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientCaptchaInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientSimInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.NewAccountSignature;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ServerCaptchaInfo;

public class GetCloudWS {

    public static class Request extends WSRequest {
        /**
         * Chosen once in the constructor; it decides the endpoint, the id, the request message
         * type and the reply message type, so all four always agree.
         */
        private final boolean mNewAccount;
        private static final String ID_NEWACCOUNT = "clouds/1/newaccountcloud";
        private static final String ID_NEWSESSION = "clouds/1/newsessioncloud";
        private static final String MY_URL_NEWACCOUNT =
                "/ws/clouds/1/newaccountcloud?k=android&f=pb&of=0";
        private static final String MY_URL_NEWSESSION =
                "/ws/clouds/1/newsessioncloud?k=android&f=pb&of=0";

        public Request(String email, String phoneNum, String imsi,
                String deviceSerialNum,  boolean newAccount, boolean retryTillTheCowsComeHome,
                ClientCaptchaInfo capInfo){
            mUseAuth = false;
            // -1 retries forever, 0 does not retry
            mMaxRetries = (byte) (retryTillTheCowsComeHome ? -1 : 0);
            mNewAccount = newAccount;

            // Device info is built once and shared by both request kinds, so any field added here
            // reaches both endpoints.
            ClientDeviceInfo.Builder devInfo = ClientDeviceInfo.newBuilder();

            devInfo.setBlurVersion(BlurServiceMother.getBlurVersion());
            devInfo.setSerialNumber(deviceSerialNum);
            devInfo.setLanguage(BSUtils.composeLangString());
            devInfo.setBarCode(BSUtils.readBarcode());
            devInfo.setFlags(BSUtils.getAccountFlags());

            ClientSimInfo.Builder simInfo = ClientSimInfo.newBuilder();
            simInfo.setPhone(phoneNum);
            simInfo.setIMSI(imsi);
            // The SIM details travel nested inside the device info, not as a field of the outer
            // request.
            devInfo.setSimInfo(simInfo);

            if ( mNewAccount ) {
                NewAccountCloudRequest.Builder requestBldr = NewAccountCloudRequest.newBuilder();
                requestBldr.setEmail(email);
                requestBldr.setDeviceInfo(devInfo);
                // Captcha info is attached only on the new-account path and only when given; a
                // login request drops capInfo entirely.
                if ( capInfo != null )
                    requestBldr.setCaptchaInfo(capInfo);

                // The serialized bytes go into mData, the body field inherited from WSRequest; the
                // builders are not kept.
                mData = requestBldr.build().toByteArray();
            } else {
                LoginCloudRequest.Builder requestBldr = LoginCloudRequest.newBuilder();
                requestBldr.setEmail(email);
                requestBldr.setDeviceInfo(devInfo);

                mData = requestBldr.build().toByteArray();
            }
        }

        /**
         * Passing mNewAccount on is what lets the reply be parsed as the same message kind that
         * was sent.
         */
        @Override public WSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data, mNewAccount);
        }

        @Override public String getUrl(String serverBaseUrl, String accountId, String deviceId,
                String loadBalancerValue) {
            // Only serverBaseUrl and the fixed path are used; accountId, deviceId and
            // loadBalancerValue are ignored, and no separator is inserted between base and path.
            StringBuilder sb = new StringBuilder(serverBaseUrl);

            sb.append(mNewAccount ? MY_URL_NEWACCOUNT : MY_URL_NEWSESSION);
            return sb.toString();
        }

        /** {@inheritDoc} */
        @Override protected String getRootUrl() {
            //not used
            return null;
        }

        /** {@inheritDoc} */
        @Override public boolean canUseMasterCloud() {
            return true;
        }

        @Override public String id() {
            if ( mNewAccount )
                return ID_NEWACCOUNT;
            else
                return ID_NEWSESSION;
        }

        /** {@inheritDoc} */
        @Override public boolean isSecure() {
            return true;
        }
    }

    public static class Response extends WSResponse {

        /** {@inheritDoc} */
        @Override public String getAction() {
            return "";
        }

        protected void expand() {
            // Parsing runs only if the base class has not already set an error; otherwise every
            // parsed field stays null.
            if (getError() == ErrorCodes.None) {
                // A reply with no body keeps the error at None and leaves all three getters
                // returning null.
                if ( mData != null ) {
                    try {
                        if (mNewAccount) {
                            NewAccountCloudResponse resp = NewAccountCloudResponse.parseFrom(mData);
                            // The three optional fields are read independently, so a reply may
                            // carry captcha info and an error together.
                            if ( resp.hasCloud() ) {
                                mCloudInfo = resp.getCloud();
                            }

                            if ( resp.hasCaptchaInfo() ) {
                                mServerCaptchInfo = resp.getCaptchaInfo();
                            }

                            if ( resp.hasNewAccountSignature() ) {
                                mNewAccountSignature = resp.getNewAccountSignature();
                            }

                            if ( resp.hasError() ) {
                                NewAccountCloudResponse.Error err = resp.getError();
                                mErrorMsg = err.toString();
                                // An error value not listed below still sets mErrorMsg but leaves
                                // mError unchanged.
                                switch(err)
                                {
                                    case INVALID_ARGUMENTS:
                                        Log.e(LOG_TAG, "invalid arguments - should never happen!!!");
                                        mError = ErrorCodes.InvalidParamsError;
                                        break;
                                    case REQUEST_PARSE_ERROR:
                                        Log.e(LOG_TAG, "parse error - should never happen!!!");
                                        mError = ErrorCodes.InternalError;
                                        break;
                                    case SERVICE_TEMPORARILY_DISABLED:
                                        Log.e(LOG_TAG, "need to back off, service has gone fishin'");
                                        mError = ErrorCodes.ServiceBusyError;
                                        break;
                                    case INVALID_CAPTCHA_INFO:
                                        mError = ErrorCodes.CaptchaInvalidError;
                                        break;
                                    case CAPTCHA_EXPIRED:
                                        mError = ErrorCodes.CaptchaExpiredError;
                                        break;
                                }
                            }
                        } else {
                            LoginCloudResponse resp = LoginCloudResponse.parseFrom(mData);

                            // Unlike the new-account branch, the cloud is read only when no error
                            // is present, and captcha and signature never come from a login reply.
                            if ( resp.hasError() ) {
                                LoginCloudResponse.Error err = resp.getError();
                                mErrorMsg = err.toString();
                                switch(err)
                                {
                                    case INVALID_ARGUMENTS:
                                        Log.e(LOG_TAG, "invalid arguments - should never happen!!!");
                                        mError = ErrorCodes.InvalidParamsError;
                                        break;
                                    case REQUEST_PARSE_ERROR:
                                        Log.e(LOG_TAG, "parse error - should never happen!!!");
                                        mError = ErrorCodes.InternalError;
                                        break;
                                    case SERVICE_TEMPORARILY_DISABLED:
                                        Log.e(LOG_TAG, "need to back off, service has gone fishin'");
                                        mError = ErrorCodes.ServiceBusyError;
                                        break;
                                    // A rejected login is reported as a missing account, not as a
                                    // credentials error.
                                    case INVALID_LOGIN:
                                        mError = ErrorCodes.AccountNotFound;
                                        break;
                                }
                            } else if ( resp.hasCloud() ) {
                                mCloudInfo = resp.getCloud();
                            }
                        }
                    } catch (InvalidProtocolBufferException ex) {
                        // parseFrom fails before any field is assigned, so on a malformed body all
                        // getters return null and the error comes from _getError.
                        mException = ex;
                        mError = _getError();
                    }
                }
            }
        }

        /**
         * Each getter returns null when the reply lacked that field or was not parsed.
         */
        ServerCaptchaInfo getCaptchaInfo() {
            return mServerCaptchInfo;
        }

        CloudInfo getCloudInfo() {
            return mCloudInfo;
        }

        NewAccountSignature getNewAccountSig() {
            return mNewAccountSignature;
        }

        public Response(int statusCode, byte[] data, boolean newAccount) {
            super(statusCode, data);
            mNewAccount = newAccount;

            // mNewAccount is assigned before expand runs, because expand reads it to choose the
            // parser.
            expand();
        }

        private CloudInfo mCloudInfo = null;
        private ServerCaptchaInfo mServerCaptchInfo;
        private NewAccountSignature mNewAccountSignature;
        private final boolean mNewAccount;
        private static String LOG_TAG = "GetCloudWS.Response";
    }

}
