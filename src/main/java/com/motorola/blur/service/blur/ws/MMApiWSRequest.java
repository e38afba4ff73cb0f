/*
 * Base for MMAPI requests. It builds the URL with the app id as a query parameter and wraps mData
 * as the body with a content type matching mMessageFormat. It asks for a reply in that same format
 * and carries the auth and provisioning flags the sender reads. Subclasses supply createResponse
 * and the root and resource used by getUrl. Its fields cross a Parcel after WSRequest's own, in a
 * fixed order that both parcel methods must keep in step.
 */
package com.motorola.blur.service.blur.ws;

import android.net.Uri;
import android.os.Parcel;

import com.motorola.blur.service.blur.WSRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

/**
 * A call to the MMAPI ("global") server, sent by MMApiWSBase through MMApiWebService: the body is
 * JSON or GPB (mMessageFormat), the method mHttpRequestType (NONE: POST with a body, else GET),
 * and the OAuth header is signed with the app id and secret (the request's own, or the CCE app's
 * when mUseGlobalProvisioning) and the device's session token.
 */
public abstract class MMApiWSRequest extends WSRequest {

    public enum HttpRequestType {
        NONE, GET, PUT, POST
    }

    public enum MessageFormat {
        JSON, GPB
    }

    protected boolean mUseGlobalProvisioning = true;
    protected String mAppId;
    protected String mAppSecret;
    protected HttpRequestType mHttpRequestType = HttpRequestType.NONE;
    protected boolean mUseOAuth = true;
    protected MessageFormat mMessageFormat = MessageFormat.JSON;

    @Override
    public abstract MMApiWSResponse createResponse(int statusCode, byte[] data);

    /** serverUrlBase + root [/resource] ?appid=appId. */
    @Override
    public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
        StringBuilder sb = new StringBuilder(serverUrlBase).append(getRootUrl());
        String res = getResource();
        if (null != res) {
            sb.append('/').append(res);
        }
        return sb.append("?appid=").append(Uri.encode(appId)).toString();
    }

    @Override
    public boolean isSecure() {
        // MMAPI requests report themselves as secure in every case.
        return true;
    }

    public HttpRequestType getHttpRequestType() {
        return mHttpRequestType;
    }

    private String contentType() {
        // Any value other than GPB, including null, maps to JSON.
        return (MessageFormat.GPB == mMessageFormat) ? "application/x-protobuf" : "application/json";
    }

    @Override
    public HttpEntity getEntity() {
        // The body is mData as-is; getHeaders sends the same content type as Accept, so request
        // and reply share one format.
        ByteArrayEntity entity = new ByteArrayEntity(mData);
        entity.setContentType(contentType());
        return entity;
    }

    /** Headers added to the HTTP request: the format the reply is wanted in. */
    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept", contentType()));
        return headers;
    }

    public boolean useOAuth() {
        return mUseOAuth;
    }

    public boolean useGlobalProvisioning() {
        return mUseGlobalProvisioning;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    @Override
    protected void _readFromParcel(Parcel in) {
        super._readFromParcel(in);
        // Read in exactly the order _writeToParcel writes, after WSRequest's fields; booleans
        // travel as 1 or 0.
        mUseGlobalProvisioning = in.readInt() != 0;
        mAppId = in.readString();
        mAppSecret = in.readString();
        // Enums travel by ordinal, so reordering or inserting constants breaks parcels written by
        // a different build, and an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        mHttpRequestType = HttpRequestType.values()[in.readInt()];
        mUseOAuth = in.readInt() != 0;
        mMessageFormat = MessageFormat.values()[in.readInt()];
    }

    @Override
    protected void _writeToParcel(Parcel out, int flags) {
        super._writeToParcel(out, flags);
        out.writeInt(mUseGlobalProvisioning ? 1 : 0);
        out.writeString(mAppId);
        out.writeString(mAppSecret);
        out.writeInt(mHttpRequestType.ordinal());
        out.writeInt(mUseOAuth ? 1 : 0);
        out.writeInt(mMessageFormat.ordinal());
    }
}
