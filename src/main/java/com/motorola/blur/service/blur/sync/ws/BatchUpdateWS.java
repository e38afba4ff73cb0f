/*
 * Wraps a batch of serialized update requests as a web-service request and pairs it with an
 * item-level response type. The request serializes the batch once in its constructor, and
 * `createResponse` lets the request machinery build the matching `Response` from the status code
 * and body bytes. Unlike the other sync requests, the URL gets no extra query parameters.
 */
package com.motorola.blur.service.blur.sync.ws;

import com.motorola.blur.service.blur.WSItemResponse;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

public class BatchUpdateWS {

    public static class Request extends WSRequest {

        private boolean m_isSecure;
        private static final String ID = "sync/1/updates";
        private static final String MY_URL = "/ws/sync/1/updates";

        /**
         * `bulkUploadWSRequests` must be non-null, since `toByteArray` is called on it with no
         * check and a null would throw from the constructor.
         */
        public Request(SyncWsProtocol.WSBatchedUpdateRequests bulkUploadWSRequests, boolean isSecure) {
            mData = bulkUploadWSRequests.toByteArray();
            // Item-level responses are requested, which matches `Response` extending
            // `WSItemResponse`.
            mResponseLevel = WSRequest.ResponseLevel.ITEM;
            m_isSecure = isSecure;
        }

        public byte[] getData() {
            return mData;
        }

        @Override
        public boolean isSecure() {
            return m_isSecure;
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
            // Nothing is appended to the builder, so the returned URL is exactly what
            // `super.getUrl` produced.
            StringBuilder url = new StringBuilder(super.getUrl(serverBaseUrl, userId,
                    userSessionId, loadBalancingValue));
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

    public static class Response extends WSItemResponse {

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getAction() {
            return null;
        }
    }
}
