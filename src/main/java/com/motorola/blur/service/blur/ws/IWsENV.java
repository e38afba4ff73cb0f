/*
 * Host-side hooks for the MMAPI web-service layer; only Services declares a method, and Database
 * and Utilities have no members.
 */
package com.motorola.blur.service.blur.ws;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * What the MMAPI web-service layer needs from its host: the host tunes the shared HttpClient
 * (proxy and the like) before requests go out.
 */
public interface IWsENV {

    Services getServices();

    Utilities getUtilities();

    public interface Services {
        void doAnyHttpClientConfig(DefaultHttpClient httpClient);
    }

    public interface Database {
    }

    public interface Utilities {
    }
}
