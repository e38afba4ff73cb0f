package com.motorola.blur.service.blur.sync.ws;

import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

/**
 * Wrapper for the version 2 update call, which downloads server changes made since the client's
 * last anchor.
 */
public class UpdateWS {

    /**
     * isSecure is not overridden, so this request uses whatever WSRequest defines.
     */
    public static class Request extends WSRequest {

        private int m_syncAppId;
        private long m_lastClientAnchor;
        private Integer m_pageSize;
        private static final String ID = "sync/2/update";
        private static final String MY_URL = "/ws/sync/2/update";
        private String m_format;

        /**
         * Create a web service request to download sync updates from the server.
         * 
         * @param syncAppId
         * @param lastClientAnchor
         * @param pageSize Number of records to grab at a time. Leave null to omit it from the
         * request.
         * @param appData Sync app specific information to pass through the server.
         * @param format The format of the data passing into the update.
         */
        public Request(int syncAppId, long lastClientAnchor, Integer pageSize,
                SyncWsProtocol.WSUpdateRequest appData, String format) {
            m_syncAppId = syncAppId;
            m_lastClientAnchor = lastClientAnchor;
            m_pageSize = pageSize;
            m_format = format;

            // appData must not be null. A null here throws NullPointerException, whereas CommitWS
            // only logs a null body.
            mData = appData.toByteArray();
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

            // For example, app 10 at anchor 1234 adds "&sync_app_id=10&sync_anchor=1234". Like the
            // base URL, these assume an existing query string.
            url.append("&sync_app_id=").append(m_syncAppId)
                    .append("&sync_anchor=").append(m_lastClientAnchor);

            // A null page size omits the parameter. A page size of 50 adds "&pagesize=50".
            if (null != m_pageSize) {
                url.append("&pagesize=").append(m_pageSize.toString());
            }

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
