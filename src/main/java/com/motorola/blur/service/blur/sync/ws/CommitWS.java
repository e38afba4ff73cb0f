/*
 * Builds the commit web-service request that carries one sync app's client changes, together with
 * its plain response type. The constructor stores the app id, anchor, format and SSL flag and
 * serializes the commit protobuf into `mData`; any exception raised there is kept in `mException`
 * rather than thrown. `getUrl` extends the base URL with the app id and anchor, plus the data
 * format when one is given, and `createResponse` wraps the returned bytes in a
 * `CommitWS.Response`.
 */
package com.motorola.blur.service.blur.sync.ws;

import android.util.Log;

import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

public class CommitWS {
    private static final String TAG = CommitWS.class.getSimpleName();

    public static class Request extends WSRequest {

        private int m_syncAppId;
        private long m_lastClientAnchor;
        private String m_format;
        private boolean m_useSSL;
        private static final String ID = "sync/2/commit";
        private static final String MY_URL = "/ws/sync/2/commit";

        public Request(int syncAppId, long lastClientAnchor, SyncWsProtocol.WSCommitRequest appData,
                String format, boolean useSSL) {
            try {
                m_syncAppId = syncAppId;
                m_lastClientAnchor = lastClientAnchor;

                // A null `appData` is only logged; `mData` is then never assigned here, and the
                // constructor still finishes normally.
                if (appData == null) {
                    Log.e(TAG, "Request: the client changes are null.");
                } else {
                    mData = appData.toByteArray();
                }

                m_format = format;
                m_useSSL = useSSL;
            } catch (Exception e) {
                mException = e;
            }
        }

        @Override
        public boolean isSecure() {
            return m_useSSL;
        }

        @Override
        public String getAction() {
            return "com.motorola.blur.service.ws.request";
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverBaseUrl, String userId, String userSessionId,
                String loadBalancingValue) {
            StringBuilder url = new StringBuilder(super.getUrl(serverBaseUrl, userId,
                    userSessionId, loadBalancingValue));

            // The parameters are joined with `&`, so they follow whatever query `super.getUrl`
            // already built; for example, app id 10 and anchor 42 add
            // `&sync_app_id=10&sync_anchor=42`.
            url.append("&sync_app_id=").append(m_syncAppId)
                    .append("&sync_anchor=").append(m_lastClientAnchor);

            // A null format leaves out `sync_data_format` entirely instead of sending an empty
            // value.
            if (m_format != null) {
                url.append("&sync_data_format=").append(m_format);
            }

            return url.toString();
        }

        @Override
        public WSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }
    }

    public static class Response extends WSResponse {

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
        }

        public byte[] getData() {
            return mData;
        }

        @Override
        public String getAction() {
            return null;
        }
    }
}
