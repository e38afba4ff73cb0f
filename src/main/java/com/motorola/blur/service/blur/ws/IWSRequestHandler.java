package com.motorola.blur.service.blur.ws;

import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

public interface IWSRequestHandler
{
    /* direct request, response handling */
    /**
     * Deliver a request to a server.
     * @param request the WSRequest to send to a server.
     * @param notifier an optional handler to react to the response.
     * @return the response
     */
    public WSResponse doRequest(WSRequest request, WSRequestNotifyType notifier);

    /**
     * Callback type passed as the optional notifier to doRequest. It receives a WSResponse and
     * returns a boolean.
     */
    public interface WSRequestNotifyType {
        boolean notifyOfResponse(WSResponse r);
    }
}
