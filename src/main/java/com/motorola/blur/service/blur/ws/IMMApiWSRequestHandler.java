/*
 * Contract for sending one MMAPI request and getting its response, optionally telling a notifier
 * about the responses.
 */
package com.motorola.blur.service.blur.ws;

/** The MMAPI counterpart of IWSRequestHandler. */
public interface IMMApiWSRequestHandler {

    /**
     * Deliver a request to a server.
     * @param request the MMApiWSRequest to send to a server.
     * @param notifier an optional handler to react to the response.
     * @return the response
     */
    public MMApiWSResponse doRequest(MMApiWSRequest request, WSRequestNotifyType notifier);

    /** Callback type passed as the optional notifier to doRequest. */
    public interface WSRequestNotifyType {
        boolean notifyOfResponse(MMApiWSResponse r);
    }
}
