/*
 * Builds an Apache HttpClient through chained setters that each return the builder itself.
 * Timeout, buffer and per-route settings go into one shared params object, and schemes go into a
 * registry. The retry handler and user agent sit in fields that only build() reads, so they must
 * be set before it is called. build() gives the params and registry to a thread-safe connection
 * manager, then wraps that manager in a DefaultHttpClient.
 */
package com.motorola.blur.service.blur.upgrade.download;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientBuilder {
    /**
     * Every setter writes into this one object, and build() hands it to both the connection
     * manager and the client.
     */
    private BasicHttpParams params = new BasicHttpParams();
    private SchemeRegistry schemeRegistry = new SchemeRegistry();
    /**
     * Stays null unless set, and build() passes it to the client as it is.
     */
    private HttpRequestRetryHandler retryHandler;
    private String userAgent;

    public HttpClientBuilder setConnectionTimeout(int timeout) {
        // set the timeout in milliseconds until a connection is established
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        return this;
    }

    public HttpClientBuilder setSocketTimeout(int timeout) {
        // set the default socket timeout (SO_TIMEOUT) in milliseconds
        HttpConnectionParams.setSoTimeout(params, timeout);
        return this;
    }

    public HttpClientBuilder setSocketBufferSize(int bufferSize) {
        // set the socket buffer size
        HttpConnectionParams.setSocketBufferSize(params, bufferSize);
        return this;
    }

    public HttpClientBuilder setMaxConnectionsPerRoute(int maxConn) {
        // One limit becomes the default for every route, so a value of 4 allows four concurrent
        // connections to each host.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConn));
        return this;
    }

    public HttpClientBuilder registerScheme(Scheme scheme) {
        schemeRegistry.register(scheme);
        return this;
    }

    public HttpClientBuilder setHttpRetryHandler(HttpRequestRetryHandler retryHandler) {
        this.retryHandler = retryHandler;
        return this;
    }

    public HttpClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpClient build() {
        // The connection manager looks up URL schemes in the registry filled by registerScheme, so
        // schemes should be registered before this call.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        client.setHttpRequestRetryHandler(retryHandler);
        // When no user agent was given, build() sets no user-agent parameter.
        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        return client;
    }
}
