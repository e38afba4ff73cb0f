/*
 * Sends web-service requests described by MMApiWSRequest objects to a master server built from
 * configuration. It can sign them with OAuth, and it wraps the status code and body in the
 * request's own response type. A single lazily created instance runs updateConfiguration from its
 * constructor; that builds the master URLs, reads the token, timeout, time skew and chunk size,
 * and creates a pooled HTTP client. executeRequest hands off to a private doRequest, which builds
 * the method and headers, retries once as a POST with a PUT override on 405, and reads the body.
 * Failures are recorded on the returned response instead of being thrown.
 */
package com.motorola.blur.service.blur.ws;

import com.motorola.blur.chunking.io.ChunkedInputStream;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.optimized.io.ItemListInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class MMApiWSBase implements IMMApiWSRequestHandler {
    public static final String BACKOFF_APPNAME = "MMApiWSBase";
    /**
     * Used in updateConfiguration when the configuration supplies no time skew, so the OAuth
     * timestamp is then the plain device clock.
     */
    private static final int DEFAULT_TIMESKEW = 0;
    private static final String INDIGO_SERVICE_VERSION = "v1";
    /**
     * Set once by getInstance and shared by every later caller.
     */
    private static MMApiWSBase instance_ = null;
    private static final String LOG_TAG = "MMApiWSBase";
    /**
     * Exclusive upper bound: a configured chunk size at or above this, or at or below zero, is
     * replaced by the configured default.
     */
    private static final int MAX_CHUNK_SIZE = 256000;
    private String mAccountId;
    /**
     * Sizes both the initial response buffer and the per-read byte array in doRequest.
     */
    private int mChunkSize;
    private String mChunkTokenSecret;
    private DefaultHttpClient mHttpClient;
    private IPlatform.Logger mLog;
    private Map<String, String> mSecureReqs;
    private String mLoadBalancerValue;
    private String mDeviceId;
    private String mOAuthToken;
    private String mOAuthTokenSecret;
    private int mSocketTimeout;
    private String mMasterServerUrlSSL;
    private String mMasterServerUrlClear;
    private String mServerUrlBaseSSL;
    private String mServerUrlBaseClear;
    private Object mConfigLock = new Object();
    private AtomicBoolean mShutdown;
    /**
     * Added to the OAuth timestamp, which is in seconds, so it shifts the signed time by that many
     * seconds.
     */
    private Long mTimeSkew;
    private boolean mOverrideSecure;
    private boolean mUseApnProxy;
    private long mWakeLockTime;
    private AtomicReference<IMMApiWSRequestHandler> mMMApiWSRequestHandler;

    private Set<String> mFreebieReqs;
    private Set<String> mFreebieReqsLTO;
    private boolean mFreebieReqsPossible;
    private long mFreebieTime;
    private Set<String> mGratisReqs;

    private String mGratisServerUrlBaseSSL;
    private String mGratisServerUrlBaseClear;
    private String mGratisMasterServerUrlSSL;
    private String mGratisMasterServerUrlClear;

    private static final String CLEAR_PORT = "80";
    private static final String CLEAR_PREFIX = "http://";
    private static final String SECURE_PORT = "443";
    private static final String SECURE_PREFIX = "https://";

    private IPlatform.Configurations mConfig;
    private IPlatform.Network mNetwork;
    private IWsENV mIWebServiceENV;

    /**
     * The provider's logger, network and configuration are taken before updateConfiguration runs,
     * because that call reads mConfig and mIWebServiceENV.
     */
    private MMApiWSBase(IPlatform provider, IWsENV env) {
        mLog = provider.getLogger();
        mLog.registerTag(LOG_TAG);
        mLog.d(LOG_TAG, "MMApiWSBase()");
        mNetwork = provider.getNetwork();
        mConfig = provider.getConfiguration();
        mIWebServiceENV = env;
        updateConfiguration();
    }

    /**
     * Double-checked creation: only the first call's provider and env are used, and later calls
     * ignore their arguments and return the same instance.
     */
    public static MMApiWSBase getInstance(IPlatform provider, IWsENV env) {
        if (instance_ == null) {
            synchronized (MMApiWSBase.class) {
                if (instance_ == null) {
                    instance_ = new MMApiWSBase(provider, env);
                }
            }
        }
        return instance_;
    }

    @Override
    public MMApiWSResponse doRequest(MMApiWSRequest req, WSRequestNotifyType rnt) {
        return null;
    }

    /**
     * Order matters: the socket timeout must be read before setupHttpClient builds its params, and
     * the environment hook runs last so it configures the newly created client. Each call replaces
     * mHttpClient with a new one.
     */
    public void updateConfiguration() {
        constructMasterUrl();

        mOAuthToken = mConfig.getOAuthToken();
        mOAuthTokenSecret = mConfig.getOAuthSecret();
        mSocketTimeout = mConfig.getSocketTimeout();
        // Example: a null configured skew gives 0, while a configured 30 gives 30.
        mTimeSkew = mConfig.getTimeSkew() != null ? mConfig.getTimeSkew().longValue() : DEFAULT_TIMESKEW;
        mChunkSize = mConfig.getChunkSize();
        // Example: a configured 300000 or 0 falls back to getChunkSizeDefault(), while 4096 is
        // kept.
        if( mChunkSize <= 0 || mChunkSize >= MAX_CHUNK_SIZE) {
            mChunkSize = mConfig.getChunkSizeDefault();
        }

        setupHttpClient();

        // Token values are masked so credentials never reach the log
        mLog.d(LOG_TAG,
                String.format("MMApiWSBase configured as " +
                        "mOAuthToken=%s, " +
                        "mOAuthTokenSecret=%s, " +
                        "mSocketTimeout=%s, " +
                        "mTimeSkew=%s, " +
                        "mChunkSize=%s",
                        mOAuthToken == null ? null : "<hidden>",
                        mOAuthTokenSecret == null ? null : "<hidden>",
                        mSocketTimeout,
                        mTimeSkew,
                        mChunkSize));

        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);
    }

    /**
     * The one socket timeout serves as both the connect and read timeout. If the SSL factory
     * cannot be built, only the http scheme is registered, so https requests then fail when
     * executed.
     */
    private void setupHttpClient() {
        mLog.i(LOG_TAG, "starting new http client ");
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, mSocketTimeout);
        HttpConnectionParams.setSoTimeout(params, mSocketTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            KeyStore keyStore = loadDefaultKeystore();
            SSLSocketFactory sslFactory = new SSLSocketFactory(keyStore);
            schemeRegistry.register(new Scheme("https", sslFactory, 443));
        }
        catch (Exception e) {
            mLog.e(LOG_TAG, "exception creating SSL socket factory ", e);
        }
        // The thread-safe pool lets concurrent doRequest calls share the one client.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);
        // Zero retries, so the only reissue of a request is the 405 path in doRequest.
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        mLog.i(LOG_TAG, "started new http client ");
    }

    /**
     * Loading with a null stream and password opens the platform CA store; each failure is logged
     * and leaves the result null.
     */
    private KeyStore loadDefaultKeystore(){
        String keyStoreName = "AndroidCAStore";
        mLog.i(LOG_TAG, "loading default keystore. keystorename="+keyStoreName);
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null, null);
        } catch (CertificateException e) {
            mLog.e(LOG_TAG, "CertificateException creating SSL socket factory. keyStoreName="+keyStoreName, e);
        } catch (NoSuchAlgorithmException e) {
            mLog.e(LOG_TAG, "NoSuchAlgorithmException creating SSL socket factory. keyStoreName="+keyStoreName, e);
        } catch (IOException e) {
            mLog.e(LOG_TAG, "IOException creating SSL socket factory. keyStoreName="+keyStoreName, e);
        } catch (KeyStoreException e) {
            mLog.e(LOG_TAG, "KeyStoreException creating SSL socket factory. keyStoreName="+keyStoreName, e);
        }
        return keyStore;
    }

    public MMApiWSResponse executeRequest(MMApiWSRequest req, String deviceId, String appId, String appSecret, String userId, String authToken) {
        return doRequest(req, deviceId, appId, appSecret, userId, authToken);
    }

    private MMApiWSResponse doRequest(MMApiWSRequest p_req, String deviceId, String appId, String appSecret, String userId, String authToken) {
        // The environment hook is reapplied before every request, not only when the client is
        // created.
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);

        HttpEntity entity = null;
        Exception httpEx = null;
        MMApiWSResponse resp = null;
        HttpUriRequest request = null;
        String url = null;
        ByteArrayBuffer respBuf = null;
        int respLen = 0;

        try {
            boolean secureFlag = p_req.isSecure();
            String urlBase = null;
            // Construct appropriate base URL
            if (secureFlag) {
                urlBase = mMasterServerUrlSSL;
            } else {
                urlBase = mMasterServerUrlClear;
            }
            url = p_req.getUrl(urlBase, appId, deviceId, null);

            MMApiWSRequest.HttpRequestType opType = p_req.getHttpRequestType();
            // With no explicit method type, the presence of a body decides between POST and GET.
            if (opType != MMApiWSRequest.HttpRequestType.NONE) {
                switch (opType) {
                    case GET:
                        request = new HttpGet(url);
                        break;
                    case PUT:
                        request = new HttpPut(url);
                        if (p_req.hasData()) {
                            ((HttpPut)request).setEntity(p_req.getEntity());
                        }
                        break;
                    case POST:
                        request = new HttpPost(url);
                        if (p_req.hasData()) {
                            ((HttpPost)request).setEntity(p_req.getEntity());
                        }
                        break;
                    // Any other enum value is logged and sent as a GET.
                    default:
                        mLog.e(LOG_TAG, "doRequest(): invalid http method specified: " + opType.toString());
                        request = new HttpGet(url);
                        mLog.i(LOG_TAG, "doRequest(): using HTTP GET as the default method type ");
                        break;
                }
            } else {
                if (p_req.hasData()) {
                    // Any HTTP request with a body uses the POST method
                    request = new HttpPost(url);
                    ((HttpPost)request).setEntity(p_req.getEntity());
                } else {
                    // Default method to GET for a request with no body
                    request = new HttpGet(url);
                }
            }
            // Asks the server to close the connection after this exchange.
            request.addHeader("Connection", "close");
            List<Header> headers = p_req.getHeaders();
            Iterator<Header> it = headers.iterator();
            while (it.hasNext()) {
                Header h = it.next();
                request.addHeader(h);
            }
            // The signature covers the method and the full URL, so it is computed only after both
            // are final.
            if (p_req.useOAuth()) {
                OAuthMessage oAuthRequest = computeOAuthRequest(request.getMethod(), url, appId, appSecret, authToken);
                request.addHeader("Authorization", oAuthRequest.getAuthorizationHeader(""));
            }

            mLog.i(LOG_TAG, "doRequest(): url: " + request.getURI());
            long startTime = System.currentTimeMillis();

            HttpResponse response = mHttpClient.execute(request);

            StatusLine status = response.getStatusLine();
            int responseCode = status.getStatusCode();
            // On a bad method error, retry as a POST carrying a PUT method override
            if (responseCode == 405) {
                mLog.i(LOG_TAG, "doRequest(): got http error code 405 - retrying this request as a POST");
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }

                // The override parameter is joined with '&', and the new URL is the one that gets
                // signed below.
                url = url + "&xhttpmethod=PUT";
                // A fresh request object is built, so the earlier Authorization header is not
                // carried over; the caller's headers are added again instead.
                request = new HttpPost(url);
                if (p_req.hasData()) {
                    ((HttpPost)request).setEntity(p_req.getEntity());
                }
                request.addHeader("Connection", "close");
                request.addHeader("X-HTTP-Method-Override", "PUT");

                it = headers.iterator();
                while (it.hasNext()) {
                    Header h = it.next();
                    request.addHeader(h);
                }
                if (p_req.useOAuth()) {
                    // Signed as POST because that is the method actually sent, even though the
                    // server is told PUT.
                    OAuthMessage oAuthRequest = computeOAuthRequest("POST", url, appId, appSecret, authToken);
                    request.addHeader("Authorization", oAuthRequest.getAuthorizationHeader(""));
                }

                mLog.i(LOG_TAG, "doRequest(): url: " + request.getURI());
                startTime = System.currentTimeMillis();

                // Whatever this second response is, no further retry follows.
                response = mHttpClient.execute(request);

                status = response.getStatusLine();
                responseCode = status.getStatusCode();
            }

            entity = response.getEntity();
            byte[] responseBytes = null;
            if (entity != null) {
                // 200 and 400 bodies are read in mChunkSize pieces into a growing buffer; other
                // codes are read whole and logged as errors. In both branches an empty body
                // becomes null.
                if (responseCode == 200 || responseCode == 400) {
                    InputStream is = entity.getContent();
                    // mChunkSize is only the starting capacity; the buffer grows as reads are
                    // appended.
                    respBuf = new ByteArrayBuffer(mChunkSize);
                    final byte[] chunkBuff = new byte[mChunkSize];
                    boolean done = false;
                    do {
                        int n = is.read(chunkBuff);
                        if (n != -1) {
                            respBuf.append(chunkBuff, 0, n);
                        }
                        else {
                            done = true;
                        }
                    } while (!done);

                    responseBytes = respBuf.toByteArray();
                    // respLen is used only for the length logged in the finally block.
                    respLen += responseBytes.length;
                    respBuf = null;
                    if (responseBytes.length == 0) {
                        responseBytes = null;
                    }
                } else {
                    mLog.i(LOG_TAG, "doRequest(): error in response: " + responseCode);
                    responseBytes = EntityUtils.toByteArray(entity);
                    respLen += responseBytes.length;
                    if (responseBytes.length == 0) {
                        responseBytes = null;
                    }
                }
            }
            // Construct the final response...
            resp = p_req.createResponse(responseCode, responseBytes);
            resp.setMessageFormat(p_req.getMessageFormat());
        } catch (ChunkedInputStream.BadSignatureException e) {
            httpEx = new BlurBadSignatureException(e.toString());
        } catch (ItemListInputStream.IllegalLengthException e) {
            httpEx = new BlurIllegalLengthException(e.toString());
        } catch (OAuthProblemException e) {
            httpEx = new BlurOAuthException(e.getMessage(), e.getCause());
        } catch (RuntimeException e) {
            httpEx = e;
            // A runtime failure aborts the request so its connection goes back to the pool.
            if (request != null) {
                request.abort();
            }
        } catch (Exception e) {
            httpEx = e;
        } finally {
            // The entity is always consumed; an exception here replaces any exception recorded
            // earlier.
            if (entity != null) {
                try {
                    entity.consumeContent();
                }
                catch (Exception consumeEx) {
                    httpEx = consumeEx;
                }
            }
            // If the request failed before a response was built, the caller still gets one, with
            // status 0 and no body.
            if (resp == null) {
                resp = p_req.createResponse(0, null);
            }
            // The request key is copied onto the response on every path, so callers can match it
            // to the request.
            resp.setReqKey(p_req.getReqKey());
            mLog.i(LOG_TAG, "doRequest(): " + p_req.id() + " resp length: " + respLen);
        }

        // Exceptions are attached to the response rather than thrown, so callers must check the
        // response for them.
        if (httpEx != null) {
            mLog.e(LOG_TAG, "doRequest(): got exception: " + httpEx);
            resp.setException(httpEx);
        }

        return resp;
    }

    /**
     * appId and appSecret act as consumer key and secret, and authToken is the access token with
     * no token secret. The skewed timestamp is added before addRequiredParameters, so the later
     * call keeps that value. Example: a clock of 5000900 ms with skew 30 signs timestamp 5030.
     */
    private OAuthMessage computeOAuthRequest(String method, String url, String consumerKey, String consumerSecret, String token)
    throws IOException, OAuthException, URISyntaxException {

        OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
        OAuthAccessor accessor = new OAuthAccessor(consumer);

        accessor.accessToken = token;
        accessor.requestToken = null;
        accessor.tokenSecret = null;

        OAuthMessage oAuthRequest = new OAuthMessage(method, url, null);
        oAuthRequest.addParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000 + mTimeSkew));
        oAuthRequest.addRequiredParameters(accessor);

        return oAuthRequest;
    }

    public boolean usingSSLOverride() {
        return mOverrideSecure;
    }

    private void constructMasterUrl() {
        String mmiBaseUrl = mConfig.getMmiApiBaseUrl();
        if (mmiBaseUrl.contains(":")) {
            mLog.i(LOG_TAG, "constructMasterUrl(): MMI URL already contains port, not adding default ssl/clear ports to url: " + mmiBaseUrl);
            mMasterServerUrlSSL = SECURE_PREFIX + mmiBaseUrl;
            mMasterServerUrlClear = CLEAR_PREFIX + mmiBaseUrl;
        } else {
            mMasterServerUrlSSL = SECURE_PREFIX + mmiBaseUrl + ":" + SECURE_PORT;
            mMasterServerUrlClear = CLEAR_PREFIX + mmiBaseUrl;
        }
    }
}
