/*
 * A concrete WSRequest whose id and root URL are chosen by the caller. It carries no body or
 * resource of its own, and its responses parse nothing and report an empty action string.
 */
package com.motorola.blur.service.blur;

/**
 * A request that stands for a need rather than a call (e.g. mother finding a new cloud after
 * push trouble): it names itself and, if ever sent, posts nothing to its root.
 */
public class WSGenericRequest extends WSRequest {
    private final String mId;
    private final String mRootUrl;

    public WSGenericRequest(String id, String rootUrl) {
        mId = id;
        mRootUrl = rootUrl;
    }

    @Override
    public WSResponse createResponse(int statusCode, byte[] data) {
        // An anonymous WSResponse that only overrides getAction; expand stays the base no-op, so
        // the body is never parsed.
        return new WSResponse(statusCode, data) {
            @Override
            public String getAction() {
                return "";
            }
        };
    }

    @Override
    public String id() {
        return mId;
    }

    @Override
    protected String getRootUrl() {
        return mRootUrl;
    }
}
