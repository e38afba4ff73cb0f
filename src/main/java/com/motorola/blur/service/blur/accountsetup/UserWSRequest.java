/*
 * Shared base for every account-setup request. The constructor fixes the serialized body, the auth
 * flag and the retry count once. Parcelling keeps the body and the response key. keepAccount turns
 * a reply into changes to the device's stored account and session credentials. Subclasses supply
 * only id() and createResponse, and the URL is built from id(), so the endpoint and the path
 * always agree. keepAccount reparses mData, so it sees exactly what was sent, and the reply's
 * concrete class decides which bookkeeping branch runs.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.BlurServiceMother.CREDENTIAL_CONFIG_NAMES;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

import java.util.UUID;

/**
 * Base of the account-setup requests. The body (mData) is a MotoAccount.AccountSetupRequest with a
 * fresh MessageInfo, posted to /ws/<id>?k=android&f=pb&of=0 and signed with the device's session,
 * which tells the server the device (and so the user signed in on it). getIntent() is the request
 * broadcast that WSBase runs; the reply comes back on the Response's ACTION.
 */
public abstract class UserWSRequest extends WSRequest implements Parcelable {
    /** The version of protocol supported, sent in MessageInfo and expected back. */
    static final int VERSION = 2;
    /**
     * keepAccount looks accounts up and creates them under this type; after a sign-in exactly one
     * account of it remains.
     */
    private static final String ACCOUNT_TYPE = "com.motorola.blur.service.bsutils.motorola";
    /**
     * Prefix for every user-data key, so KEY plus a field name gives the full key stored on the
     * account.
     */
    private static final String KEY = "com.motorola.blur.service.bsutils.";
    /**
     * Enum name of the verified state; it is compared with mVerifiedStatus, which UserWSResponse
     * also stores as the enum's toString().
     */
    private static final String VERIFIED = MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString();

    private String mRespKey;

    /**
     * The builder is completed here, so every request gets a new timestamp and random message id
     * even when two carry the same fields, and VERSION goes out so the reply can be checked
     * against it.
     */
    UserWSRequest(MotoAccount.AccountSetupRequest.Builder body, String respKey) {
        body.setMessageInfo(MotoAccount.MessageInfo.newBuilder()
                .setTimeStamp(System.currentTimeMillis())
                .setMessageId(UUID.randomUUID().toString())
                .setVersion(VERSION));
        // Serialized once: later changes to the caller's builder never reach mData.
        mData = body.build().toByteArray();
        mUseAuth = true;
        // a screen waits on the answer: the server's word (not found, unverified, ...) goes back at once
        mMaxRetries = 0;
        // mRespKey is the Response class name; it is written to the parcel and later passed to
        // buildWSRequestIntent.
        mRespKey = respKey;
    }

    /**
     * Reads the base fields first and then the key, the same order writeToParcel uses; changing
     * the order on either side would corrupt the parcel.
     */
    UserWSRequest(Parcel in) {
        _readFromParcel(in);
        mRespKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        _writeToParcel(out, flags);
        out.writeString(mRespKey);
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
    public String getUrl(String rootUrl, String accountId, String deviceId, String loadBalancerValue) {
        // Example: for id useraccounts/1/logout and root R the result is
        // R/ws/useraccounts/1/logout?k=android&f=pb&of=0; accountId, deviceId and
        // loadBalancerValue are ignored.
        return rootUrl + "/ws/" + id() + "?k=android&f=pb&of=0";
    }

    /**
     * The device's MotoID account as this call, answered with success, leaves it: a sign-in or sign-up
     * stores it (name, e-mail, provider, verified state, password) and the session the cloud made for the
     * user, which later requests are signed with; a new password, a new login (which names the account) or a
     * verified e-mail updates it; a logout removes it.
     */
    public void keepAccount(Context ctx, WSResponse resp) throws InvalidProtocolBufferException {
        // Parses the body this request sent, so the stored login, provider and password are the
        // ones submitted, not values the server returned.
        MotoAccount.AccountSetupRequest req = MotoAccount.AccountSetupRequest.parseFrom(mData);
        AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (resp instanceof NewUserSessionWS.Response || resp instanceof NewUserAccountWS.Response) {
            MotoAccount.AccountSetupResponse answer = ((UserWSResponse) resp).body();
            // Every existing account of the type is removed before the new one is added, so after
            // a sign-in exactly one remains, whichever user had been stored before.
            for (Account old : accounts) {
                am.removeAccountExplicitly(old);
            }
            Bundle data = new Bundle();
            data.putString(KEY + "MOTOID_USER_ACCOUNT_USERNAME", answer.getUserProfile().getUserName());
            data.putString(KEY + "MOTOID_USER_CREDS_EMAIL", req.getLogin());
            // A token sign-in records its provider; a password sign-in records a fixed default
            // provider name instead.
            data.putString(KEY + "MOTOID_USER_CREDS_PROVIDER", req.hasProvider() ? req.getProvider() : "MotoID");
            data.putString(KEY + "MOTOID_USER_VERIFIED_STATUS", answer.getUserProfile().getVerificationStatus().toString());
            // The password comes from the request itself or, for a token sign-in that carries
            // AccountInfo, from that; with neither, the account is added with a null password.
            String password = req.hasPassword() ? req.getPassword()
                    : req.getAccountInfo().hasPassword() ? req.getAccountInfo().getPassword() : null;
            am.addAccountExplicitly(new Account(req.getLogin(), ACCOUNT_TYPE), password, data);
            // The session values come from the server's answer, while the account fields above
            // came from the request.
            ProvisioningProtocol.ServerOAUTHSessionInfo session = answer.getSessionInfo();
            BlurServiceMother.setConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN, session.getOauthToken(), false);
            BlurServiceMother.setConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET, session.getOauthTokenSecret(), false);
            BlurServiceMother.setConfigValue(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN, session.getChunkToken(), false);
            BlurServiceMother.setConfigValue(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN_SECRET, session.getChunkTokenSecret(), false);
        } else if (1 == accounts.length && resp instanceof UserLogoutWS.Response) {
            am.removeAccountExplicitly(accounts[0]);
        } else if (1 == accounts.length && resp instanceof NewUserPasswordWS.Response) {
            am.setPassword(accounts[0], req.getNewPassword());
        } else if (1 == accounts.length && resp instanceof NewUserLoginWS.Response) {
            // The e-mail user data is updated before the rename; renameAccount runs with a null
            // callback, so its result is not awaited here.
            am.setUserData(accounts[0], KEY + "MOTOID_USER_CREDS_EMAIL", req.getNewLogin());
            am.renameAccount(accounts[0], req.getNewLogin(), null, null);
        } else if (1 == accounts.length && (resp instanceof VerifyAccountWS.Response
                || resp instanceof GetVerifiedStatusWS.Response && VERIFIED.equals(((UserWSResponse) resp).mVerifiedStatus))) {
            am.setUserData(accounts[0], KEY + "MOTOID_USER_VERIFIED_STATUS", VERIFIED);
        }
    }

    /** The broadcast that hands this request to WSBase; the Response comes back under its class name. */
    public Intent getIntent() {
        return BSUtils.buildWSRequestIntent(this, mRespKey);
    }
}
