/*
 * Builds web-service URLs from a host's scheme, name and port and sends GET or POST requests for
 * them through a shared DefaultHttpClient. A sendRequest call logs through sLog, which the
 * constructor leaves unset, so it must be assigned before the first request. A 200 reply's body is
 * returned as bytes. A single 302 redirect is followed before giving up. Every failure, whether a
 * bad status, a missing body or a thrown exception, reaches the caller as an AccountException
 * carrying an ErrorTranslator code.
 */
package com.motorola.blur.accounts.api;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class GenericWSRequest {
        
    static final String TAG = "Mama";
    /**
     * Used in the URL when a secure host gives no port.
     */
    private static final int SECURE_PORT = 443;
    /**
     * A scheme name equal to this, ignoring case, selects plain http; any other scheme, including
     * "http", is treated as secure.
     */
    private static final String CLEAR_OVERRIDE = "clear";
    private static final String CLEAR_PREFIX = "http://";
    private static final String SECURE_PREFIX = "https://";
    /**
     * Left out of plain URLs because it is the http default.
     */
    private static final int CLEAR_PORT = 80;

    /**
     * The count is bumped before it is checked, so with 2 the first 302 is followed (count 1) and
     * a second 302 (count 2) throws.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * The version of protocol supported
     */
    private static final int VERSION = 2;
    static final String ACCOUNT_SERVICES_URL = "/account-service-1.0/ws/";
    static final String ASSOCIATION_SERVICES_URL = "/association-service-1.0/ws/";
    static final String GET_METHOD = "GET";
    static final String POST_METHOD = "POST";
    
    protected MotoAccount.AppInfo mAppInfo;
    protected boolean mIsSecure;
    protected String mHostname;
    protected int mPort;

    /**
     * Not set by the constructor; sendRequest logs through it, so it must be assigned first.
     */
    protected CustomLogger sLog; 
    
    private DefaultHttpClient mHttpClient;

    GenericWSRequest(MotoAccount.AppInfo appData, HttpHost httpHost, DefaultHttpClient client ) {
        this.mAppInfo = appData;
        this.mHostname = httpHost.getHostName();
        this.mPort = httpHost.getPort();
        // For example, a host with scheme "CLEAR" gives mIsSecure false, and one with "https" or
        // "http" gives true.
        this.mIsSecure = !(httpHost.getSchemeName().equalsIgnoreCase(CLEAR_OVERRIDE));
        this.mHttpClient = client;
    }
    
    /**
     * Throws on the first null among the values; an empty argument list passes.
     */
    void validateInputs(Object ... values)
    throws AccountException {
        for (Object val : values) {
            if (val == null) {
                throw new AccountException(
                        ErrorTranslator.ErrorCodes.InvalidParamsError,
                        "Invalid or Null Arguments");
            }
        }
    }
    
    /**
     * Each call stamps the current time and a new random UUID, so no two messages share an id.
     */
    static MotoAccount.MessageInfo getMessageInfo() {
        final MotoAccount.MessageInfo messageInfo =
            MotoAccount.MessageInfo.newBuilder()
                .setTimeStamp(System.currentTimeMillis())
                .setMessageId(UUID.randomUUID().toString())
                .setVersion(VERSION)
                .build();
        return messageInfo;
    }

    String getAccountServiceUrl(String url) {
        StringBuilder urlHeader = getUrlHeader();
        urlHeader.append(ACCOUNT_SERVICES_URL);
        urlHeader.append(url);
        return urlHeader.toString();
    }
    
    String getAssociationServiceUrl(String url) {
        StringBuilder urlHeader = getUrlHeader();
        urlHeader.append(ASSOCIATION_SERVICES_URL);
        urlHeader.append(url);
        return urlHeader.toString();
    }
        
    StringBuilder getUrlHeader() {
        StringBuilder urlheader = new StringBuilder();
        if (mIsSecure) {
            urlheader.append(SECURE_PREFIX);
        } else {
            urlheader.append(CLEAR_PREFIX);
        }
        urlheader.append(mHostname);

        // HttpHost reports -1 when no port was given.
        boolean skipPort = mPort == -1;

        if (mIsSecure) {
            urlheader.append(":");
            urlheader.append(skipPort ? SECURE_PORT : mPort);
        } else {
            if (!skipPort && mPort != CLEAR_PORT) {
                urlheader.append(":");
                urlheader.append(mPort);
            }
        }
        return urlheader;
    }
    
    /*
     * sendRequest: creates, sends and reads response for a request,
     * following redirects up to MAX_RETRY_COUNT.
     */
    byte[] sendRequest(String method, String urlString, byte[] body, String mid) throws AccountException {
        
        HttpRequestBase httpRequest = null;
        String url = urlString;
        int retryCount = 0;
        byte[] response = null;
        HttpResponse hresp = null;
        boolean retried = false;
        
        // The method is compared by identity, so only the POST_METHOD constant itself selects
        // POST; any other string sends a GET.
        if (body == null && method == POST_METHOD) {
            throw new AccountException(ErrorTranslator.ErrorCodes.InvalidParamsError,
                    "Invalid POST http-request with null payload");
        }

        do {
            // Reset on every pass so the loop ends unless this pass took the redirect branch.
            retried = false;
            if (method == POST_METHOD) {
                HttpPost httpPost = new HttpPost(url);
                // The same body is resent on each redirected pass.
                ByteArrayEntity entity = new ByteArrayEntity(body);
                httpPost.setEntity(entity);
                httpRequest = httpPost;
            } else {
                HttpGet httpGet = new HttpGet(url);
                httpRequest = httpGet;

            }
            // Asks the server to close the connection after this exchange instead of keeping it
            // alive.
            httpRequest.addHeader("Connection", "close");
            HttpEntity entity = null;
            try {
                sLog.i(TAG, mid, method + " " + url);
                final long start = System.currentTimeMillis();
                hresp = mHttpClient.execute(httpRequest);
                entity = hresp.getEntity();
                int status = hresp.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    if (entity != null) {
                        response = EntityUtils.toByteArray(entity);
                        sLog.i(
                              TAG,
                              mid,
                              url.replaceAll(".*/ws/", "")
                                      + " resp length: " + response.length + " time: "
                                      + (System.currentTimeMillis() - start));
                    } else {
                        String err = "Null http response from server";
                        ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.NoServerResponseError;
                        sLog.e(TAG, mid, err);
                        throw new AccountException(errCode, err);
                    }
                } else if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
                    if ((++retryCount) == MAX_RETRY_COUNT) {
                        String err = "Exceeded maximum number of redirects" +
                        " for " + method + " " + url;
                        ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.InternalServerError;
                        sLog.e(TAG, mid, err);
                        throw new AccountException(errCode, err);
                    }
                    Header locationHeader = hresp.getFirstHeader("location");
                    if (locationHeader == null) {
                        String err = "No location header in redirect response: "
                            + hresp.getStatusLine();
                        ErrorTranslator.ErrorCodes errCode = ErrorTranslator.ErrorCodes.InternalServerError;
                        sLog.e(TAG, mid, err);
                        throw new AccountException(errCode, err);
                    }
                    String location = locationHeader.getValue();
                    sLog.d(TAG, mid, "Redirect requested to location '" +
                        location + "'");
                    // An absolute Location replaces url whole. Otherwise only the host name part
                    // of url is swapped for the Location value, and the rest of the path is kept.
                    if (location.regionMatches(true, 0, CLEAR_PREFIX, 0, CLEAR_PREFIX.length())
                            || location.regionMatches(true, 0, SECURE_PREFIX, 0, SECURE_PREFIX.length())) {
                        url = location;
                    } else {
                        url = url.replace(mHostname, location);
                    }
                    retried = true;
                } else {
                    String err = "failed with http status " + status;
                    ErrorTranslator.ErrorCodes errCode = ErrorTranslator.toErrorCode(status);
                    sLog.e(TAG, mid, err);
                    throw new AccountException(errCode, err);
                }
            } catch (AccountException ae) {
                throw ae;
            } catch (Exception ioe) {
                String err = "failed with exception " + ioe;
                ErrorTranslator.ErrorCodes errCode = ErrorTranslator.toErrorCode(ioe);
                sLog.e(TAG, mid, err);
                throw new AccountException(errCode, err);
            } finally {
                // Runs on every pass, including redirect passes, so each response entity is
                // released before the next request or return. On a 200 the bytes have already been
                // read.
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (Exception e) {
                        sLog.w(TAG, mid,
                            "failed to close the http response inputstream." +
                                " Exception: " + e.getMessage());
                    }
                }
            }
        } while (retried);
        // The loop only ends normally on a 200 with a body, so the returned array is never null.
        return response;
    }
    
    /**
     * Prefixes each line with the tag and the message id so log lines from one request can be
     * matched.
     */
    class CustomLogger {
        private Log log = null;
        
        CustomLogger(Log log) {
            this.log = log;
        }
        
        void d(String tag, String msgId, String msg) {
            // The check avoids building the string when debug output is off.
            if (log.isDebugEnabled())
                log.debug(tag + "(" + msgId + "): " + msg);
        }
        
        void e(String tag, String msgId, String msg) {
            log.error(tag + "(" + msgId + "): " + msg);
        }
        
        void i(String tag, String msgId, String msg) {
            log.info(tag + "(" + msgId + "): " + msg);
        }
        
        void w(String tag, String msgId, String msg) {
            log.warn(tag + "(" + msgId + "): " + msg);
        }
    }
}
