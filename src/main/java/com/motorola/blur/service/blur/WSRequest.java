/*
 * Describes one web-service call. Subclasses supply the id, the root URL, an optional resource and
 * a factory for the matching response. This base holds the body, the auth flag, the retry budget,
 * the response level, the paging offset and the request key. getUrl builds the address from these
 * fields, getEntity and signBody supply the posted body and its hash, and shouldRetry counts
 * attempts against the budget. All of this state crosses processes through the parcel methods,
 * which must read fields back in exactly the order they write them.
 */
package com.motorola.blur.service.blur;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A call to the Blur cloud (/ws/...), run by ws.WSBase. The body (mData) is posted, or the call is
 * a GET when there is none; mUseAuth signs it with the stored OAuth session. A request travels to
 * WSBase in a broadcast (getAction) as a Parcelable, so subclasses add their own fields through
 * _readFromParcel/_writeToParcel. With ResponseLevel.ITEM the reply is a list of items, each
 * handed to the callback as its own response.
 */
public abstract class WSRequest implements Parcelable {
    /** The broadcast WSBase takes requests on. */
    public static final String ACTION = "com.motorola.blur.service.ws.request";
    /**
     * The fixed query string; getUrl appends the offset directly after "of=".
     */
    private static final String URL_PARAMS = "?k=android&f=pb&of=";
    /** Retries when a subclass sets none; -1 retries forever, 0 never. */
    private static final int DEFAULT_MAX_RETRIES = 3;

    public enum ResponseLevel {
        RESPONSE, ITEM
    }

    /**
     * The protobuf body; null makes the call a GET and makes signBody return null.
     */
    protected byte[] mData;
    protected boolean mUseAuth = true;
    protected int mMaxRetries = DEFAULT_MAX_RETRIES;
    protected ResponseLevel mResponseLevel = ResponseLevel.RESPONSE;
    /** Set when the request could not be built; it is then answered with it, not sent. */
    protected Exception mException;
    /**
     * Attempts counted so far by upRetryCount and shouldRetry; it travels in the parcel, so the
     * count survives the hop to WSBase.
     */
    private int mRetryCount;
    /**
     * Sent as the of= parameter, starting at 0.
     */
    private int mOffset;
    /**
     * Optional key sent URL-encoded as dk=; null leaves the parameter out.
     */
    private String mReqKey;

    /**
     * Builds the typed response for a reply's status and body; the request classes in this
     * document each return their own Response.
     */
    public abstract WSResponse createResponse(int statusCode, byte[] data);

    public abstract String id();

    protected abstract String getRootUrl();

    /** A path segment after the root, or null. */
    protected String getResource() {
        return null;
    }

    /** serverBaseUrl + root [/resource] ?k=android&f=pb&of=offset [&dk=key]. */
    public String getUrl(String serverBaseUrl, String accountId, String deviceId, String loadBalancerValue) {
        // With base B, root "/ws/x", resource "r", offset 5 and key "a b", the result is
        // B/ws/x/r?k=android&f=pb&of=5&dk=a%20b.
        StringBuilder sb = new StringBuilder(serverBaseUrl).append(getRootUrl());
        String res = getResource();
        if (null != res) {
            sb.append('/').append(res);
        }
        sb.append(URL_PARAMS).append(mOffset);
        if (null != mReqKey) {
            sb.append("&dk=").append(Uri.encode(mReqKey));
        }
        return sb.toString();
    }

    public String getAction() {
        return ACTION;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean canUseMasterCloud() {
        return false;
    }

    public Exception getException() {
        return mException;
    }

    public boolean useAuth() {
        return mUseAuth;
    }

    public ResponseLevel getResponseLevel() {
        return mResponseLevel;
    }

    public boolean hasData() {
        // True exactly when a body is set, which per the class comment makes the call a POST
        // rather than a GET.
        return null != mData;
    }

    public HttpEntity getEntity() {
        // The body bytes are wrapped as they are and labelled as protobuf.
        ByteArrayEntity entity = new ByteArrayEntity(mData);
        entity.setContentType("application/x-protobuf");
        return entity;
    }

    public int getBodySize() {
        return (null == mData) ? 0 : mData.length;
    }

    /** Base64 SHA-1 of the body, sent as oauth_body_hash; null when there is no body. */
    public String signBody() {
        if (null == mData) {
            return null;
        }
        try {
            // The digest covers the same bytes getEntity posts, so the oauth_body_hash matches
            // what the server receives.
            return SRPUtil.tob64(MessageDigest.getInstance("SHA-1").digest(mData));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The largest item an ITEM-level reply may hold. */
    public int maxReadSizeLimit() {
        return Integer.MAX_VALUE;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public String getReqKey() {
        return mReqKey;
    }

    public void setReqKey(String key) {
        mReqKey = key;
    }

    public void upRetryCount() {
        // Counts an attempt without checking the limit, on the same counter that shouldRetry
        // advances.
        ++mRetryCount;
    }

    /** Whether another attempt is allowed; counts it. */
    public boolean shouldRetry() {
        // With mMaxRetries 3, the first three calls return true as the count goes from 0 to 3, and
        // the fourth returns false; a negative limit always allows another try, and 0 never does.
        if (mMaxRetries < 0 || mRetryCount < mMaxRetries) {
            ++mRetryCount;
            return true;
        }
        return false;
    }

    protected void _readFromParcel(Parcel in) {
        // Fields are read in the same order _writeToParcel writes them; any change to one method
        // must be made to the other as well.
        mData = in.createByteArray();
        mUseAuth = in.readInt() != 0;
        mMaxRetries = in.readInt();
        mRetryCount = in.readInt();
        // The level is stored as its ordinal, so the order of the ResponseLevel constants must be
        // the same on both sides.
        mResponseLevel = ResponseLevel.values()[in.readInt()];
        mOffset = in.readInt();
        mReqKey = in.readString();
        // The exception travels as Serializable, so any exception stored here must be
        // serializable.
        mException = (Exception) in.readSerializable();
    }

    protected void _writeToParcel(Parcel out, int flags) {
        out.writeByteArray(mData);
        out.writeInt(mUseAuth ? 1 : 0);
        out.writeInt(mMaxRetries);
        out.writeInt(mRetryCount);
        out.writeInt(mResponseLevel.ordinal());
        out.writeInt(mOffset);
        out.writeString(mReqKey);
        out.writeSerializable(mException);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Delegates to _writeToParcel, so subclasses extend what is written by overriding that
        // method.
        _writeToParcel(out, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
