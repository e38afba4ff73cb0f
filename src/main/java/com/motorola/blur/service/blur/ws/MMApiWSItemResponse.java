/*
 * Base for single-item MMAPI responses: it passes the status and item bytes up to MMApiWSResponse
 * and gives no broadcast action.
 */
package com.motorola.blur.service.blur.ws;

/** One item of an MMAPI reply read piece by piece, like WSItemResponse. */
public abstract class MMApiWSItemResponse extends MMApiWSResponse {

    public MMApiWSItemResponse(int status, byte[] data) {
        super(status, data);
    }

    /** Items are handed to the callback, never broadcast. */
    @Override
    public String getAction() {
        return null;
    }
}
