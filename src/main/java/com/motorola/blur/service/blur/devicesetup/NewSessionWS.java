/*
 * Runs a two-step SRP login that opens a new session over protobuf web requests. Request creates
 * the private value a and public value A and sends the lowercased email with A; its createResponse
 * builds Response1, which holds the salt, B, a context and an optional saved login. Request1 is
 * built from that Response1, derives K and M from the login, password, salt, B and a, and sends M
 * with the context, device info and optional captcha and session info. Its createResponse builds
 * Response, which checks the server's M against one derived from A, M and K before exposing
 * account, session and device info. Each parcelled object carries the object it came from, so the
 * chain Response, Request1, Response1, Request survives a parcel round trip.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ProtocolErrorException;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientAccountInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientCaptchaInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientOAUTHSessionInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientSimInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ServerAccountInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ServerCaptchaInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ServerDeviceInfo;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ServerOAUTHSessionInfo;
import com.motorola.blur.service.sessions.protocol.SessionsProtocol.SRPRequest1;
import com.motorola.blur.service.sessions.protocol.SessionsProtocol.SRPRequest2;
import com.motorola.blur.service.sessions.protocol.SessionsProtocol.SRPResponse1;
import com.motorola.blur.service.sessions.protocol.SessionsProtocol.SRPResponse2;

import java.math.BigInteger;

/**
 * Every outgoing message is stamped with PROT_BUF_VERSION, and both expand() methods turn a reply
 * with a different version into a ProtocolErrorException.
 */
public class NewSessionWS {

    //protobuffer version
    private static final int PROT_BUF_VERSION = 1;

    /**
     * Result of the second step, built either from the server reply and the Request1 that produced
     * it, or directly as an error that carries the first-step Request instead.
     */
    public static class Response extends WSResponse implements Parcelable {
        private static final String LOG_TAG = "NewSessionWS.Response";

        /**
         * Second-step request; expand() needs its K and M and the first-step A reached through it
         * to verify the server's M, so a parsed reply with no server error requires it non-null.
         */
        private Request1 mReq1;
        /**
         * Set only by the error constructor or from a parcel; the reply constructor leaves it
         * null.
         */
        private Request mReq;
        private ServerAccountInfo mServerAccountInfo;
        private ServerOAUTHSessionInfo mServerOAUTHSessionInfo;
        private ServerDeviceInfo mServerDeviceInfo;
        private ClientAccountInfo mClientAccountInfo;
        private ClientDeviceInfo mClientDeviceInfo;
        private boolean mCloudChanged;
        /**
         * Serialized ServerCaptchaInfo from the reply, kept as bytes so it can be parcelled;
         * getCapInfo() parses it.
         */
        private byte mCapInfo[];

        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.newsession.resp";

        @Override
        public String getAction() {
            return ACTION;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: base fields, a presence
         * byte and Request1, the cloud-changed byte, a captcha length and bytes, then a presence
         * byte and Request. The account, session and device info fields are never parcelled; the
         * expand() call at the end rebuilds them.
         */
        private Response(Parcel source) {
            _readFromParcel(source);

            // A presence byte of 1 means a Request1 follows; any other value leaves mReq1 null.
            byte nextIs = source.readByte();
            if(1 == nextIs) {
                mReq1 = Request1.CREATOR.createFromParcel(source);
            }
            mCloudChanged = source.readByte() == 1;
            // A length of 0 stands for null, so an empty but non-null array that was written comes
            // back as null. The length also lets the array be sized before readByteArray fills it.
            int capLen = source.readInt();
            if(capLen != 0) {
                mCapInfo = new byte[capLen];
                source.readByteArray(mCapInfo);
            }
            else {
                mCapInfo = null;
            }
            nextIs = source.readByte();
            if(1 == nextIs) {
                mReq = Request.CREATOR.createFromParcel(source);
            }
            // When getError() reports None, expand() parses the reply again, which can overwrite
            // mCapInfo and the error fields read above.
            expand();            
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Each optional object is preceded by a 1 or 0 presence byte and each array by its length,
         * with 0 for null; the reading constructor depends on this exact order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            _writeToParcel(dest, flags);
            if(mReq1 != null) {
                dest.writeByte((byte)1);
                mReq1.writeToParcel(dest, flags);
            }
            else {
                dest.writeByte((byte)0);
            }
            dest.writeByte((byte) (mCloudChanged ? 1 : 0));
            if(mCapInfo != null) {
                dest.writeInt(mCapInfo.length);
                dest.writeByteArray(mCapInfo);
            }
            else {
                dest.writeInt(0);
            }
            if(mReq != null) {
                dest.writeByte((byte)1);
                mReq.writeToParcel(dest, flags);
            }
            else {
                dest.writeByte((byte)0);
            }
        }

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel source) {
                return new Response(source);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };


        /**
         * Reply constructor used by Request1.createResponse: stores the raw reply through the base
         * class and parses it at once with expand().
         */
        public Response(int responseCode, byte[] data, Request1 req1) {
            super(responseCode, data);
            mReq1 = req1;
            mReq = null;
            expand();
        }

        /**
         * Error-only constructor: sets no reply data and does not call expand(), so every info
         * getter returns null and getRequest() gives back the first-step request.
         */
        public Response(ErrorCodes error, String errorMsg, Request req) {
            mError = error;
            mErrorMsg = errorMsg;
            mReq1 = null;
            mReq = req;
        }

        /**
         * Parses mData as SRPResponse2 only when no error is set yet. A version mismatch or
         * unparsable bytes set mException and take the error from _getError(). Otherwise captcha
         * info is saved first, so it is kept even when the reply also carries an error such as
         * INVALID_CAPTCHA_INFO.
         */
        protected void expand() {

            if (getError() == ErrorCodes.None && mData != null) {
                try {
                    SRPResponse2 resp2 = SRPResponse2.parseFrom(mData);
                    if (resp2.getVersion() != PROT_BUF_VERSION) {
                        Log.e(LOG_TAG, "got back wrong version in response, expecting: " + PROT_BUF_VERSION + " got: " + resp2.getVersion());
                        mException = new ProtocolErrorException();
                        mError = _getError();
                    }
                    else {
                        if(resp2.hasCaptchaInfo()) {
                            mCapInfo = resp2.getCaptchaInfo().toByteArray();
                        }
                        // Server errors map onto ErrorCodes; REQUEST_PARSE_ERROR and TIMEOUT both
                        // become InternalError. An error value not listed here only sets mErrorMsg
                        // and leaves mError unchanged.
                        if(resp2.hasError()) {
                            SRPResponse2.Error error = resp2.getError();
                            mErrorMsg = error.toString();
                            if (SRPResponse2.Error.WRONG_PASSWORD == error) {
                                mError = ErrorCodes.InvalidCredsError;
                            }
                            else if (SRPResponse2.Error.INVALID_ARGUMENTS == error) {
                                Log.e(LOG_TAG, "invalid arguments - should never happen!!!");
                                mError = ErrorCodes.InvalidParamsError;
                            }
                            else if (SRPResponse2.Error.REQUEST_PARSE_ERROR == error) {
                                Log.e(LOG_TAG, "parse error - should never happen!!!");
                                mError = ErrorCodes.InternalError;
                            }
                            else if (SRPResponse2.Error.SERVICE_TEMPORARILY_DISABLED == error) {
                                mError = ErrorCodes.ServiceBusyError;
                            }
                            else if(SRPResponse2.Error.WRONG_DEVICE == error) {
                                mError = ErrorCodes.WrongDevice;
                            }
                            else if(SRPResponse2.Error.TIMEOUT == error) {
                                mError = ErrorCodes.InternalError;
                            }
                            else if(SRPResponse2.Error.INVALID_CAPTCHA_INFO == error) {
                                mError = ErrorCodes.CaptchaInvalidError;
                            }
                            else if(SRPResponse2.Error.CAPTCHA_EXPIRED == error) {
                                mError = ErrorCodes.CaptchaExpiredError;
                            }
                        }
                        else {
                            //check M
                            String serverM = resp2.getM();
                            // Recomputes the server's expected proof from this client's public A,
                            // its own M and the session key K; only a server that derived the same
                            // K produces a matching value.
                            byte[] testM = RFC2945Util.clientGenerateTestM(mReq1.getResponse1().getRequest().getAA(), mReq1.getM(), mReq1.getK());
                            // The server sends its M as a hex string, so it is converted to bytes
                            // before the byte-wise comparison.
                            boolean match = SRPUtil.matches(SRPUtil.fromhex(serverM), testM);
                            if(!match) {
                                Log.e(LOG_TAG, "signatures don't match!!!  Dropping response and forcing to try again");
                                // On a mismatch no account, session or device info is stored, so
                                // those getters stay null.
                                mError = ErrorCodes.SignatureMismatch;
                            }
                            else {
                                SRPResponse2.Data responseData = resp2.getData();
                                mServerAccountInfo = responseData.getAccountInfo();
                                mServerOAUTHSessionInfo = responseData.getSessionInfo(); 
                                mServerDeviceInfo = responseData.getDeviceInfo(); 
                                // The client-side info is not in the reply; it is reparsed from
                                // the protobuf bytes held by the first-step Request, reached
                                // through Request1 and Response1. A parse failure here falls into
                                // the catch below.
                                mClientAccountInfo = ClientAccountInfo.parseFrom(mReq1.getResponse1().getRequest().getAccountInfo());
                                mClientDeviceInfo = ClientDeviceInfo.parseFrom(mReq1.getResponse1().getRequest().getDeviceInfo());
                            }
                        }
                    }
                }
                catch(InvalidProtocolBufferException ex) {
                    mException = ex;
                    mError = _getError();
                }
            }
        }

        public ClientAccountInfo getClientAccountInfo() {
            return mClientAccountInfo;
        }
        public ClientDeviceInfo getClientDeviceInfo() {
            return mClientDeviceInfo;
        }

        public ServerAccountInfo getServerAccountInfo() {
            return mServerAccountInfo;
        }
        
        public ServerDeviceInfo getServerDeviceInfo() {
            return mServerDeviceInfo;
        }

        public ServerOAUTHSessionInfo getServerOAUTHSessionInfo() {
            return mServerOAUTHSessionInfo;
        }
        
        /**
         * Not part of the reply: the flag is only set by callers and carried through parcels.
         */
        public void setCloudChanged(boolean value) {
            mCloudChanged = value;
        }
        
        public boolean getCloudChanged() {
            return mCloudChanged;
        }

        public Request1 getRequest1() {
            return mReq1;
        }

        public Request getRequest() {
            return mReq;
        }

        /**
         * Parses the stored bytes on each call; returns null when there is no captcha info or the
         * bytes do not parse, logging the latter.
         */
        public ServerCaptchaInfo getCapInfo() {
            ServerCaptchaInfo ret = null;

            try {
                if (mCapInfo != null) {
                    ret = ServerCaptchaInfo.parseFrom(mCapInfo);
                }
            } catch (InvalidProtocolBufferException ex) {
                Log.e(LOG_TAG, "getCapInfo() exception ex: " + ex);
            }

            return ret;
        }
    }

    /**
     * Second SRP step, sent to the newsessionh2 endpoint. Built from a successful Response1, it
     * computes the session key K and client proof M and encodes M with the server context into
     * SRPRequest2.
     */
    public static class Request1 extends WSRequest implements Parcelable {
        
        private static final String LOG_TAG = "NewSessionWS.Request1";

        private Response1 mResp1;
        /**
         * Client proof, sent hex-encoded and kept so the server's reply can be checked against it.
         */
        private byte[] mM;
        /**
         * Session key; not sent itself, only used to derive M and to verify the reply.
         */
        private byte[] mK;

        private static final String ID = "oauthsessions/1/newsessionh2";
        private static final String MY_URL = "/ws/oauthsessions/1/newsessionh2?k=android&f=pb&of=0";
        

        /**
         * System property whose value, when set, is sent as the config id of the second-step
         * message.
         */
        private static final String BOTA_CONFIG_ID = "provision.multi.config.id";

        /**
         * Reads base fields, then the Response1 with no presence byte, then K and M in that order,
         * each as a length with 0 meaning null.
         */
        private Request1(Parcel source) {
            _readFromParcel(source);            
            mResp1 = Response1.CREATOR.createFromParcel(source);
            int len = source.readInt();
            if(len != 0) {
                mK = new byte[len];
                source.readByteArray(mK);
            }
            else {
                mK = null;
            }
            len = source.readInt();
            if(len != 0) {
                mM = new byte[len];
                source.readByteArray(mM);
            }
            else {
                mM = null;
            }
        }

        public int describeContents() {
            return 0;
        }

        /**
         * mResp1 is written with no presence byte, so it must be non-null when parcelling; the
         * reader always expects one.
         */
        public void writeToParcel(Parcel dest, int flags) {
            _writeToParcel(dest, flags);
            mResp1.writeToParcel(dest, flags);
            if(mK != null) {
                dest.writeInt(mK.length);
                dest.writeByteArray(mK);
            }
            else {
                dest.writeInt(0);
            }
            if(mM != null) {
                dest.writeInt(mM.length);
                dest.writeByteArray(mM);
            }
            else {
                dest.writeInt(0);
            }
        }

        public static final Parcelable.Creator<Request1> CREATOR = new Parcelable.Creator<Request1>() {
            public Request1 createFromParcel(Parcel source) {
                return new Request1(source);
            }

            public Request1[] newArray(int size) {
                return new Request1[size];
            }
        };

        @Override
        protected String getRootUrl() {
            return null;
        }

        /**
         * Only the base URL is used; the account, device and load-balancer arguments are ignored
         * and the fixed path with its query string is appended.
         */
        @Override
        public String getUrl(String serverBaseUrl, String accountId, String deviceId, String loadBalancerValue) {
            StringBuilder sb = new StringBuilder(serverBaseUrl);
            sb.append(MY_URL);
            return sb.toString();
        }


        /**
         * Requires the Response1 to hold a successful reply, since salt and B come from it and are
         * null after an error reply. A protobuf parse failure is logged and stored in mException,
         * and mData is then left unset.
         */
        public Request1(Response1 resp1) {
            mResp1 = resp1;
            mUseAuth = false;
            String B = resp1.getB();
            String S = resp1.getSalt();

            try {

                ClientAccountInfo accountInfo = ClientAccountInfo.parseFrom(resp1.getRequest().getAccountInfo());
                ClientCaptchaInfo capInfo = resp1.getRequest().getCapInfo();
                byte[] soinfo = resp1.getRequest().getOAUTHSessionInfo();
                ClientOAUTHSessionInfo oainfo = null;
                if(soinfo != null) {
                    oainfo = ClientOAUTHSessionInfo.parseFrom(soinfo);
                }

                // A login name saved by the server takes precedence over the email in the account
                // info, so K and M are computed for the identity the server returned.
                String email = null;
                if(resp1.getSavedLogin() != null) {
                    email = resp1.getSavedLogin();
                }
                else {
                    email = accountInfo.getEmail();
                }
                // K comes from the login, password, salt, B and the private value a; getA() holds
                // a as a decimal string, which new BigInteger parses back to the same number.
                mK = RFC2945Util.clientGeneratePrivateK(email, 
                                                        accountInfo.getPassword(), 
                                                        S, 
                                                        B, 
                                                        new BigInteger(resp1.getRequest().getA()));
                // M uses the same inputs plus the public A and the K just computed, so K must be
                // set first.
                mM = RFC2945Util.clientGeneratePublicM(email, 
                                                       accountInfo.getPassword(),
                                                       S, 
                                                       B, 
                                                       resp1.getRequest().getAA(), 
                                                       mK);

                SRPRequest2.Builder req = SRPRequest2.newBuilder();
                req.setVersion(PROT_BUF_VERSION);
                req.setM(SRPUtil.tohex(mM));
                // The server's context from the first reply is echoed back so the server can tie
                // this step to it.
                req.setContext(resp1.getContext());
                // Device, captcha and session info supplied with the first-step Request are only
                // sent in this second message.
                req.setDeviceInfo(ClientDeviceInfo.parseFrom(resp1.getRequest().getDeviceInfo()));
                req.setUserLogin(resp1.getRequest().getUserLogin());
                if(capInfo != null) {
                    req.setCaptchaInfo(capInfo);
                }
                if(oainfo != null) {
                    req.setSessionInfo(oainfo);
                }
                
                // Added only when the property is present; a null value leaves the field unset.
                String config_id = BSUtils.getSystemStringProperty(BOTA_CONFIG_ID);
                if(config_id != null ) {
                    req.setConfigId(config_id);
                }
                mData = req.build().toByteArray();
            }
            catch(InvalidProtocolBufferException ex) {
                Log.e(LOG_TAG, "Request1() exception ex: " + ex);
                mException = ex;
            }

        }

        public Response1 getResponse1() {
            return mResp1;
        }

        public byte[] getK() {
            return mK;
        }

        public byte[] getM() {
            return mM;
        }

        /**
         * The reply is paired with this request so Response.expand() can reach K, M and the
         * first-step A.
         */
        @Override
        public WSResponse createResponse(int responseCode, byte[] data) {
            return new Response(responseCode, data, this);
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
     * Result of the first SRP step. On success it holds the salt, the server's public value B, a
     * session context and an optional saved login, which Request1 consumes.
     */
    public static class Response1 extends WSResponse implements Parcelable {
        private static final String LOG_TAG = "NewSessionWS.Response1";
        private Request mReq;
        private String mSalt;
        private String mB;
        private long mContext;
        private String mSavedLogin; //saved login returned by the server, null otherwise

        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.newsession.resp1";

        @Override
        public String getAction() {
            return ACTION;
        }

        /**
         * Reads the base fields and then the Request with no presence byte; salt, B, context and
         * saved login are not parcelled and are rebuilt by expand().
         */
        private Response1(Parcel source) {
            _readFromParcel(source);
            mReq = Request.CREATOR.createFromParcel(source);
            expand();
        }

        public int describeContents() {
            return 0;
        }

        /**
         * mReq is written unconditionally, so it must be non-null.
         */
        public void writeToParcel(Parcel dest, int flags) {
            _writeToParcel(dest, flags);
            mReq.writeToParcel(dest, flags);
        }

        public static final Parcelable.Creator<Response1> CREATOR = new Parcelable.Creator<Response1>() {
            public Response1 createFromParcel(Parcel source) {
                return new Response1(source);
            }

            public Response1[] newArray(int size) {
                return new Response1[size];
            }
        };


        public Response1(int responseCode, byte[] data, Request req) {
            super(responseCode, data);
            mReq = req;
            expand();
        }

        /**
         * Parses mData as SRPResponse1 when no error is set yet. A version mismatch or unparsable
         * bytes set mException and take the error from _getError(); a server error is mapped to an
         * ErrorCodes value; otherwise the SRP parameters are stored. An unlisted error value only
         * sets mErrorMsg.
         */
        protected void expand() {

            if (getError() == ErrorCodes.None && mData != null) {
                try {
                    SRPResponse1 resp1 = SRPResponse1.parseFrom(mData);
                    if (resp1.getVersion() != PROT_BUF_VERSION) {
                        Log.e(LOG_TAG, "got back wrong version in response, expecting: " + PROT_BUF_VERSION + " got: " + resp1.getVersion());
                        mException = new ProtocolErrorException();
                        mError = _getError();
                    }
                    else if(resp1.hasError()) {
                        SRPResponse1.Error error = resp1.getError();
                        mErrorMsg = error.toString();
                        if(SRPResponse1.Error.WRONG_LOGIN == error) {
                            mError = ErrorCodes.InvalidCredsError;
                        }
                        else if(SRPResponse1.Error.INVALID_ARGUMENTS == error) {
                            mError = ErrorCodes.InvalidParamsError;
                        }
                        else if(SRPResponse1.Error.REQUEST_PARSE_ERROR == error) { 
                            mError = ErrorCodes.InternalError;
                        }
                        else if(SRPResponse1.Error.SERVICE_TEMPORARILY_DISABLED == error) {
                            mError = ErrorCodes.ServiceBusyError;
                        }
                        else if(SRPResponse1.Error.ACCOUNT_DISABLED == error) {
                            mError = ErrorCodes.AccountDisabledError;
                        }
                        else if(SRPResponse1.Error.NO_ACCOUNT == error) {
                            mError = ErrorCodes.AccountNotFound;
                        }
                        else if(SRPResponse1.Error.ACCOUNT_MOVED == error) {
                            mError = ErrorCodes.AccountMovedError;
                        }
                        else if(SRPResponse1.Error.ACCOUNT_DELETED == error) {
                            mError = ErrorCodes.AccountDeletedError;
                        }
                    }
                    else {
                        // Salt and B are kept as the strings the server sent and are passed
                        // unchanged to RFC2945Util in Request1.
                        mSalt = resp1.getS();
                        mB = resp1.getB();
                        mContext = resp1.getContext();

                        //save login might be there.  If so, use it.  
                        mSavedLogin = resp1.hasSavedLogin() ? resp1.getSavedLogin() : null;
                    }
                }
                catch(InvalidProtocolBufferException ex) {
                    mException = ex;
                    mError = _getError();
                }
            }
        }

        public Request getRequest() {
            return mReq;
        }

        public String getSalt() {
            return mSalt;
        }
        
        public String getB() {
            return mB;
        }

        public long getContext() {
            return mContext;
        }
        
        public String getSavedLogin() {
            return mSavedLogin;
        }
    }

    /**
     * First SRP step, sent to the newsessionh1 endpoint. The constructor creates a fresh private
     * value a, so each instance starts a new exchange; account and device info are built now but
     * only sent later by Request1.
     */
    public static class Request extends WSRequest implements Parcelable {
        private String mEmail;
        /**
         * Private value a as a decimal string; it is parcelled, so it travels with the request
         * into step two.
         */
        private String mA;
        /**
         * Public value A, sent base64-encoded in step one and used again for the proof and its
         * verification in step two.
         */
        private byte[] mAA;
        /**
         * Serialized ClientAccountInfo holding the lowercased email and the password.
         */
        private byte[] mAccountInfo;
        private byte[] mDeviceInfo;
        private boolean mUserLogin;
        private byte[] mCapInfo;
        private byte[] mOAUTHSessionInfo;
        private boolean mPasswordCheck;
        private String mPassword;

        private static final String ID = "oauthsessions/1/newsessionh1";
        private static final String MY_URL = "/ws/oauthsessions/1/newsessionh1?k=android&f=pb&of=0";
        private static final String BLUR_VERSION_PROP = "ro.build.version.full";

        /**
         * Field order must match writeToParcel exactly: base, login byte, A string,
         * length-prefixed A bytes, account info and device info, the email, length-prefixed
         * captcha and session info, the password-check byte and the password.
         */
        private Request(Parcel source) {
            _readFromParcel(source);
            mUserLogin = source.readByte() == 1;
            mA = source.readString();
            int len = source.readInt();
            if(len!=0) {
                mAA = new byte[len];
                source.readByteArray(mAA);
            }
            else {
                mAA = null;
            }
            len = source.readInt();
            if(len != 0) {
                mAccountInfo = new byte[len];
                source.readByteArray(mAccountInfo);
            }
            else {
                mAccountInfo = null;
            }
            len = source.readInt();
            if(len != 0) {
                mDeviceInfo = new byte[len];
                source.readByteArray(mDeviceInfo);
            }
            else {
                mDeviceInfo = null;
            }
            mEmail = source.readString();
            len = source.readInt();
            if(len != 0) {
                mCapInfo = new byte[len];
                source.readByteArray(mCapInfo);
            }
            else {
                mCapInfo = null;
            }
            len = source.readInt();
            if(len != 0) {
                mOAUTHSessionInfo = new byte[len];
                source.readByteArray(mOAUTHSessionInfo);
            }
            else {
                mOAUTHSessionInfo = null;
            }
            mPasswordCheck = source.readByte() == 1;
            mPassword = source.readString();
        }


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            _writeToParcel(dest, flags);
            dest.writeByte((byte)(mUserLogin ? 1 : 0));
            dest.writeString(mA);
            if(mAA != null) {
                dest.writeInt(mAA.length);
                dest.writeByteArray(mAA);
            }
            else {
                dest.writeInt(0);
            }
            if(mAccountInfo != null) {
                dest.writeInt(mAccountInfo.length);
                dest.writeByteArray(mAccountInfo);
            }
            else {
                dest.writeInt(0);
            }
            if(mDeviceInfo != null) {
                dest.writeInt(mDeviceInfo.length);
                dest.writeByteArray(mDeviceInfo);
            }
            else {
                dest.writeInt(0);
            }
            dest.writeString(mEmail);
            if(mCapInfo != null) {
                dest.writeInt(mCapInfo.length);
                dest.writeByteArray(mCapInfo);
            }
            else {
                dest.writeInt(0);
            }
            if(mOAUTHSessionInfo != null) {
                dest.writeInt(mOAUTHSessionInfo.length);
                dest.writeByteArray(mOAUTHSessionInfo);
            }
            else {
                dest.writeInt(0);
            }
            dest.writeByte((byte)(mPasswordCheck ? 1 : 0));            
            dest.writeString(mPassword);
        }

        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel source) {
                return new Request(source);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };


        @Override
        protected String getRootUrl() {
            return null;
        }

        @Override
        public String getUrl(String serverBaseUrl, String accountId, String deviceId, String loadBalancerValue) {
            StringBuilder sb = new StringBuilder(serverBaseUrl);
            sb.append(MY_URL);
            return sb.toString();
        }


        /**
         * The email is lowercased everywhere it is stored or sent. Only the version, login and A
         * go into the step-one message; the captcha is kept as bytes for step two.
         */
        public Request(String email, String phoneNumber, String imsi, String serialNumber, String password, boolean userLogin, ClientCaptchaInfo capInfo) {
            mUserLogin = userLogin;
            BigInteger a = RFC2945Util.clientGeneratePrivateA();
            mA = a.toString();
            mAA = RFC2945Util.clientGeneratePublicA(a);
            SRPRequest1.Builder req = SRPRequest1.newBuilder();

            req.setVersion(PROT_BUF_VERSION);
            req.setU(email.toLowerCase());
            req.setA(SRPUtil.tob64(mAA));
            mData = req.build().toByteArray();

            ClientAccountInfo.Builder accountInfoBuilder = ClientAccountInfo.newBuilder();
            accountInfoBuilder.setEmail(email.toLowerCase());            
            accountInfoBuilder.setPassword(password);
            mAccountInfo = accountInfoBuilder.build().toByteArray();

            ClientDeviceInfo.Builder deviceInfoBuilder = ClientDeviceInfo.newBuilder();
            String blurVersion = BSUtils.getBlurVersion();
            // When no version can be read, one of two fixed version strings is picked by comparing
            // the IMSI with a fixed value.
            if(blurVersion == null || blurVersion.equals("")) {
                if(imsi.equals("310260000000000")) {
                    blurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                }
                else {
                    blurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }
            deviceInfoBuilder.setBlurVersion(blurVersion);
            deviceInfoBuilder.setSerialNumber(serialNumber);
            deviceInfoBuilder.setLanguage(BSUtils.composeLangString());
            deviceInfoBuilder.setBarCode(BSUtils.readBarcode());
            deviceInfoBuilder.setFlags(BSUtils.getAccountFlags());
            ClientSimInfo.Builder simInfoBuilder = ClientSimInfo.newBuilder();
            simInfoBuilder.setPhone(phoneNumber);
            simInfoBuilder.setIMSI(imsi);
            deviceInfoBuilder.setSimInfo(simInfoBuilder);
            mDeviceInfo = deviceInfoBuilder.build().toByteArray();

            mUseAuth = false;
            mEmail = email.toLowerCase();
            mCapInfo = capInfo != null ? capInfo.toByteArray() : null;
            mPassword = password;
        }

        /**
         * this returns the decimal string of the random # "a"
         */
        public String getA() {
            return mA;
        }
        
        /** the public value A sent in the request */
        public byte[] getAA() {
            return mAA;
        }

        public byte[] getAccountInfo() {
            return mAccountInfo;
        }

        public byte[] getDeviceInfo() {
            return mDeviceInfo;
        }

        public boolean getUserLogin() {
            return mUserLogin;
        }

        public String getEmail() {
            return mEmail;
        }

        /**
         * Must be called after construction, since it rewrites mData by parsing it, adding the
         * session info and re-serializing. The bytes are also stored so Request1 forwards them in
         * step two. A null argument clears the stored bytes but leaves mData as it is; a parse
         * failure is logged and mData stays unchanged.
         */
        public void setOAUTHSessionInfo(ClientOAUTHSessionInfo info) {
            mOAUTHSessionInfo = info != null ? info.toByteArray() : null;
            if(info!=null) {
                try {
                    SRPRequest1.Builder out1Builder = SRPRequest1.newBuilder(SRPRequest1.parseFrom(mData));
                    out1Builder.setSessionInfo(info);
                    mData = out1Builder.build().toByteArray();
                }
                catch(InvalidProtocolBufferException ex) {
                    Log.e("NewSessionWS.Request", "got exception adding data ", ex);
                }
            }
        }

        /**
         * Only stored and parcelled; within these classes nothing besides the getter reads it.
         */
        public void setPasswordCheck(boolean ignore) {
            mPasswordCheck = ignore;
        }

        public boolean getPasswordCheck() {
            return mPasswordCheck;
        }
        
        public String getPassword() {
            return mPassword;
        }

        public byte[] getOAUTHSessionInfo() {
            return mOAUTHSessionInfo;
        }

        /**
         * Parses the stored bytes on each call; null when none were given or they fail to parse.
         */
        public ClientCaptchaInfo getCapInfo() {
            ClientCaptchaInfo ret = null;

            try {
                if (mCapInfo != null) {
                    ret = ClientCaptchaInfo.parseFrom(mCapInfo);
                }
            } catch (InvalidProtocolBufferException ex) {
                Log.e("NewSessionWS.Request", "", ex);
            }

            return ret;
        }

        /**
         * Updates only the stored device info, not mData, because device info is sent in step two;
         * to take effect it must run before Request1 is built from this request's reply. On a
         * parse failure the old bytes stay.
         */
        public void setPhoneNumber(String phoneNumber) {
            try {
                ClientDeviceInfo.Builder b = ClientDeviceInfo.newBuilder(ClientDeviceInfo.parseFrom(getDeviceInfo()));
                ClientSimInfo.Builder b1 = ClientSimInfo.newBuilder(b.getSimInfo());
                b1.setPhone(phoneNumber);
                b.setSimInfo(b1);
                mDeviceInfo = b.build().toByteArray();
            }
            catch(InvalidProtocolBufferException ex) {
                Log.e("NewSessionWS.Request", "", ex);
            }
        }
        

        /**
         * The first reply is paired with this request so Request1 can reach a, A, account and
         * device info through it.
         */
        @Override
        public WSResponse createResponse(int responseCode, byte[] data) {
            return new Response1(responseCode, data, this);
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
}
