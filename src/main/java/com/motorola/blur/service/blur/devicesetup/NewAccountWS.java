/*
 * Builds and parses the new-account web-service call. Request serializes account, device and SIM
 * details into a versioned NewAccountRequest protobuf held in mData. Response decodes the server's
 * NewOAUTHAccountResponse into either an error code or server-side account, device and session
 * info. Request.createResponse hands its current mData to the Response, which parses those request
 * bytes again on success to expose the client-side info that was sent. Both classes are
 * Parcelable: each writes the base state first via _writeToParcel and then its own fields, and the
 * reading constructors must consume them in the same order.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.AccountsProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ProtocolErrorException;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

public class NewAccountWS {
    /**
     * Written into every request and compared against every response; a response carrying any
     * other version is treated as a protocol error.
     */
    private static final int PROT_BUF_VERSION = 1;

    public static class Request extends WSRequest implements Parcelable {
        private static final String ID = "accounts/4/newaccount";

        private static final String MY_URL = "/ws/" + ID + "?k=android&f=pb&of=0";
        private static final String BLUR_VERSION_PROP = "ro.build.version.full";

        /**
         * Kept exactly as the caller gave it, while the copy inside mData is lowercased.
         */
        private String mEmail;
        private boolean mRestoreFromDevice;
        /**
         * Serialized ClientCaptchaInfo, or null when none was given; it travels only through the
         * Parcel and is never part of mData.
         */
        private byte[] mCapInfo;

        public static final Parcelable.Creator<Request> CREATOR
            = new Parcelable.Creator<Request>() {

                    public Request createFromParcel(Parcel in) {
                        return new Request(in);
                    }

                    public Request[] newArray(int size) {
                        return new Request[size];
                    }
                };

        /**
         * Reads the base state first, then the fields in the exact order writeToParcel writes
         * them. A captcha length of 0 means no captcha, so an empty array written by the sender
         * comes back as null.
         */
        private Request(Parcel in) {
            _readFromParcel(in);

            mEmail = in.readString();
            mRestoreFromDevice = (in.readByte() == 1);
            int n = in.readInt();
            if (n != 0) {
                mCapInfo = new byte[n];
                in.readByteArray(mCapInfo);
            }
            else {
                mCapInfo = null;
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);

            out.writeString(mEmail);
            out.writeByte((byte)(mRestoreFromDevice ? 1 : 0));
            // Null and empty captcha bytes are both written as length 0 with no array, which is
            // what the reading constructor expects.
            if (mCapInfo != null && mCapInfo.length > 0){
                out.writeInt(mCapInfo.length);
                out.writeByteArray(mCapInfo);
            }
            else
                out.writeInt(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        protected String getRootUrl() {
            return null;
        }

        @Override
        public String getUrl(String rootUrl, String sc, String slv, String slvValue) {
            // Ignores sc, slv and slvValue. With a rootUrl of "R" the result is
            // "R/ws/accounts/4/newaccount?k=android&f=pb&of=0".
            StringBuilder uri = new StringBuilder(rootUrl);
            uri.append(MY_URL);
            return uri.toString();
        }

        public Request(String email, String phone, String imsi, String sn, String password,
                       String name, boolean restoreFromDevice,
                       ProvisioningProtocol.ClientCaptchaInfo capInfo) {
            mRestoreFromDevice = restoreFromDevice;

            AccountsProtocol.NewAccountRequest.Builder newAccount
                = AccountsProtocol.NewAccountRequest.newBuilder();
            newAccount.setVersion(PROT_BUF_VERSION);

            ProvisioningProtocol.ClientAccountInfo.Builder accountInfo
                = ProvisioningProtocol.ClientAccountInfo.newBuilder();
            accountInfo.setEmail(email.toLowerCase());
            accountInfo.setPassword(password);
            accountInfo.setName(name);
            newAccount.setAccountInfo(accountInfo);
            
            ProvisioningProtocol.ClientDeviceInfo.Builder deviceInfo
                = ProvisioningProtocol.ClientDeviceInfo.newBuilder();
            // When no version is available, one of two fixed fallback strings is chosen by
            // comparing imsi with a fixed development value; imsi must be non-null in that case.
            String blurVersion = BSUtils.getBlurVersion();
            if (null == blurVersion || blurVersion.equals("")) {
                String developmentPhoneImsi = "310260000000000";
                if (imsi.equals(developmentPhoneImsi)) {
                    // This is for development phone with the emulator
                    blurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                } else {
                    blurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }
            deviceInfo.setBlurVersion(blurVersion);
            deviceInfo.setSerialNumber(sn);
            deviceInfo.setLanguage(BSUtils.composeLangString());
            deviceInfo.setBarCode(BSUtils.readBarcode());
            deviceInfo.setFlags(BSUtils.getAccountFlags());

            ProvisioningProtocol.ClientSimInfo.Builder simInfo
                = ProvisioningProtocol.ClientSimInfo.newBuilder();
            simInfo.setPhone(phone);
            simInfo.setIMSI(imsi);
            deviceInfo.setSimInfo(simInfo);
            newAccount.setDeviceInfo(deviceInfo);

            newAccount.setRestoreFromDevice(restoreFromDevice);
            // This byte array is everything sent to the server; setAccountSignature and
            // setPhoneNumber later rebuild it from itself.
            mData = newAccount.build().toByteArray();
            mUseAuth = false;

            mEmail = email;
            mCapInfo = (capInfo != null)? capInfo.toByteArray():null;
        }

        @Override
        public WSResponse createResponse(int responseCode,
                                         byte[] response) {
            // Passes the request bytes as they are now, including any signature or phone number
            // set after construction, so the response can recover the client info on success.
            Response instance = new Response(responseCode, response, mData);
            return instance;
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        /**
         * Parses mData on every call and returns only the serialized account-info sub-message, or
         * null if mData cannot be parsed.
         */
        public byte[] getAccountInfo() {
            byte[] retVal;
            try {
                retVal = AccountsProtocol.NewAccountRequest.parseFrom(mData).getAccountInfo().toByteArray();
            } catch (InvalidProtocolBufferException e) {
                retVal = null;
                Log.e("NewAccountWS.Request", "", e);
            }
            return retVal;
         }

        /**
         * Works the same way as getAccountInfo, but for the device-info sub-message.
         */
        public byte[] getDeviceInfo() {
            byte[] retVal;
            try {
                retVal = AccountsProtocol.NewAccountRequest.parseFrom(mData).getDeviceInfo().toByteArray();
            } catch (InvalidProtocolBufferException e) {
                retVal = null;
                Log.e("NewAccountWS.Request", "", e);
            }
            return retVal;
        }

        public String getEmail() {
	    return mEmail;
        }

	public boolean getRestoreFromDevice() {
            	  return mRestoreFromDevice;
        }

        /**
         * Rebuilds the captcha message from the stored bytes on each call. Returns null both when
         * none was stored and when the bytes fail to parse; a parse failure is only logged.
         */
        public ProvisioningProtocol.ClientCaptchaInfo getCapInfo() {
            ProvisioningProtocol.ClientCaptchaInfo capInfo = null;       
            try {
                if (mCapInfo != null) {
                    capInfo = ProvisioningProtocol.ClientCaptchaInfo.parseFrom(mCapInfo);
                }
            } catch (InvalidProtocolBufferException e) {
                Log.e("NewAccountWS.Request", "", e);
            }
            return capInfo;
         }

        /**
         * Protobuf messages cannot be changed in place, so the stored request is parsed into a
         * builder, given the signature and serialized again. A null signature leaves mData as it
         * was, and so does a parse failure, which is only logged.
         */
        public void setAccountSignature(ProvisioningProtocol.NewAccountSignature accountSignature) {
            try {
                AccountsProtocol.NewAccountRequest.Builder newAccount
                    = AccountsProtocol.NewAccountRequest.newBuilder
                    (AccountsProtocol.NewAccountRequest.parseFrom(mData));

                if (accountSignature != null) {
                    newAccount.setNewAccountSignature(accountSignature);
                    mData = newAccount.build().toByteArray();
                }
            } catch (InvalidProtocolBufferException e) {
                Log.e("NewAccountWS.Request", "", e);
            }
        }

        public void setPhoneNumber(String phoneNumber) {
            try {
                AccountsProtocol.NewAccountRequest.Builder newAccount
                    = AccountsProtocol.NewAccountRequest.newBuilder
                    (AccountsProtocol.NewAccountRequest.parseFrom(mData));

                // The phone number sits two levels deep (request, then device info, then SIM
                // info), so each level is copied into its own builder and set back into its
                // parent. The other SIM fields, such as the IMSI, are kept.
                ProvisioningProtocol.ClientDeviceInfo.Builder deviceInfo
                    = ProvisioningProtocol.ClientDeviceInfo.newBuilder(newAccount.getDeviceInfo());
                
                ProvisioningProtocol.ClientSimInfo.Builder simInfo
                    = ProvisioningProtocol.ClientSimInfo.newBuilder(deviceInfo.getSimInfo());
                simInfo.setPhone(phoneNumber);
                deviceInfo.setSimInfo(simInfo);
                newAccount.setDeviceInfo(deviceInfo);
                
                mData = newAccount.build().toByteArray();
            } catch (InvalidProtocolBufferException e) {
                Log.e("NewAccountWS.Request", "", e);
            }
        }
    }

    public static class Response extends WSResponse implements Parcelable{
        private static final String LOG_TAG = "NewAccountWS.Response";
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.newaccount.resp";

        /**
         * The parsed fields from here down are filled only by expand on a successful response and
         * are never parceled.
         */
        private boolean mRestoredFromDevice;
        private ProvisioningProtocol.ClientAccountInfo mClientAccountInfo;
        private ProvisioningProtocol.ClientDeviceInfo mClientDeviceInfo;
        private ProvisioningProtocol.ServerAccountInfo mServerAccountInfo;
        private ProvisioningProtocol.ServerDeviceInfo mServerDeviceInfo;
        private ProvisioningProtocol.ServerOAUTHSessionInfo mServerOAUTHSessionInfo;
        /**
         * Bytes of the request that produced this response, which expand needs in order to recover
         * the client-side account and device info.
         */
        private byte[] mReqData;
        /**
         * Set by callers through setCloudChanged and carried through the Parcel; expand never
         * changes it.
         */
        private boolean mCloudChanged;
        private byte[] mCapInfo;

        public static final Parcelable.Creator<Response> CREATOR
            = new Parcelable.Creator<Response>() {

                    public Response createFromParcel(Parcel in) {
                        return new Response(in);
                    }

                    public Response[] newArray(int size) {
                        return new Response[size];
                    }
                };

        /**
         * Field order here must mirror writeToParcel: base state, request bytes, cloud flag,
         * captcha bytes. A length of 0 stands for null.
         */
        private Response(Parcel in) {
            _readFromParcel(in);
            int n = in.readInt();
            if (n != 0) {
                mReqData = new byte[n];
                in.readByteArray(mReqData);
            } else {
                mReqData = null;
            }
            mCloudChanged = in.readByte() == 1;
            n = in.readInt();
            if (n != 0) {
                mCapInfo = new byte[n];
                in.readByteArray(mCapInfo);
            }
            else {
                mCapInfo = null;
            }
            // The parsed fields are not in the Parcel, so they are rebuilt here from the restored
            // data.
            expand();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);

            if (mReqData != null) {
                out.writeInt(mReqData.length);
                out.writeByteArray(mReqData);
            } else {                
                out.writeInt(0);
            }
            
            out.writeByte((byte) (mCloudChanged ? 1 : 0));

            if (mCapInfo != null) {
                out.writeInt(mCapInfo.length);
                out.writeByteArray(mCapInfo);
            }
            else
                out.writeInt(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getAction() {
            return ACTION;
        }

        public Response(int responseCode, byte[] response, byte[] reqData) {
            super(responseCode, response);
            mReqData = reqData;
            expand();
        }

        /**
         * Does nothing unless no error has been recorded and response bytes are present. A
         * response version other than PROT_BUF_VERSION, for example 2, is logged and recorded as a
         * ProtocolErrorException, with mError taken from _getError. A server error sets mErrorMsg
         * from the error's string form and maps five known values to ErrorCodes; any other error
         * value leaves mError as it was. Otherwise the server info is copied out, and the stored
         * request bytes are parsed for the client info and the restore flag.
         */
        protected void expand() {
            if (getError() == ErrorCodes.None && mData != null) {
                try {
                    AccountsProtocol.NewOAUTHAccountResponse resp
                        = AccountsProtocol.NewOAUTHAccountResponse.parseFrom(mData);
                    if (resp.getVersion() != PROT_BUF_VERSION) {
                        Log.e(LOG_TAG, "got back wrong version in response, expecting: " +
                              PROT_BUF_VERSION + " got: " + resp.getVersion());
                        mException = new ProtocolErrorException();
                        mError = _getError();
                    } else if (resp.hasError()) {
                        AccountsProtocol.NewOAUTHAccountResponse.Error error = resp.getError();
                        mErrorMsg = error.toString();

                        if (AccountsProtocol.NewOAUTHAccountResponse.Error.ACCOUNT_EXISTS ==
                            error) {
                            mError = ErrorCodes.AlreadyExists;
                        } else if (AccountsProtocol.NewOAUTHAccountResponse.Error.
                                   INVALID_ARGUMENTS == error) {
                            Log.e(LOG_TAG, "invalid arguments - should never happen!!!");
                            mError = ErrorCodes.InvalidParamsError;
                        } else if (AccountsProtocol.NewOAUTHAccountResponse.Error.
                                   REQUEST_PARSE_ERROR == error) {
                            Log.e(LOG_TAG, "parse error - should never happen!!!");
                            mError = ErrorCodes.InternalError;
                        } else if (AccountsProtocol.NewOAUTHAccountResponse.Error.
                                   SERVICE_TEMPORARILY_DISABLED == error) {
                            mError = ErrorCodes.ServiceBusyError;
                        } else if (AccountsProtocol.NewOAUTHAccountResponse.Error.
                                   WRONG_DEVICE == error) {
                            mError = ErrorCodes.WrongDevice;
                        }
                    } else {
                        AccountsProtocol.NewOAUTHAccountResponse.Data responseData
                            = resp.getData();
                        mServerAccountInfo = responseData.getAccountInfo();
                        mServerOAUTHSessionInfo = responseData.getSessionInfo();
                        mServerDeviceInfo = responseData.getDeviceInfo();
                        
                        // If this parse fails, the catch below turns the whole response into an
                        // error, even though the server fields have already been filled.
                        AccountsProtocol.NewAccountRequest origReq
                            = AccountsProtocol.NewAccountRequest.parseFrom(mReqData);
                        mClientAccountInfo = origReq.getAccountInfo();
                        mClientDeviceInfo = origReq.getDeviceInfo();
                        mRestoredFromDevice = origReq.getRestoreFromDevice();
                    }
		} catch (InvalidProtocolBufferException e) {
                    mException = e;
                    mError = _getError();
                }
            }
        }

        public ProvisioningProtocol.ClientAccountInfo getClientAccountInfo() {
            return mClientAccountInfo;
        }

        public ProvisioningProtocol.ClientDeviceInfo getClientDeviceInfo() {
            return mClientDeviceInfo;
        }

        public ProvisioningProtocol.ServerAccountInfo getServerAccountInfo() {
            return mServerAccountInfo;
        }

        public ProvisioningProtocol.ServerDeviceInfo getServerDeviceInfo() {
            return mServerDeviceInfo;
        }

        public ProvisioningProtocol.ServerOAUTHSessionInfo getServerOAUTHSessionInfo() {
            return mServerOAUTHSessionInfo;
        }

        public boolean getRestoredFromDevice() {
            return mRestoredFromDevice;
        }

        public void setCloudChanged(boolean cloudChanged) {
            mCloudChanged = cloudChanged;
        }

        public boolean getCloudChanged() {
            return mCloudChanged;
        }

        /**
         * Stored as bytes so it can be written to the Parcel; a null argument clears it.
         */
        public void setCapInfo(ProvisioningProtocol.ServerCaptchaInfo capInfo) {
            mCapInfo = (capInfo != null)? capInfo.toByteArray():null;
        }

        /**
         * Parsed again on each call; returns null when nothing is stored or when the bytes fail to
         * parse.
         */
        public ProvisioningProtocol.ServerCaptchaInfo getCapInfo() {
            ProvisioningProtocol.ServerCaptchaInfo capInfo = null;       
            try {
                if (mCapInfo != null) {
	          	  capInfo = ProvisioningProtocol.ServerCaptchaInfo.parseFrom(mCapInfo);
	            }
            } catch (InvalidProtocolBufferException e) {
                Log.e(LOG_TAG, "getCapInfo() exception ex: " + e);
            }
            return capInfo;
        }
    }
    
}
