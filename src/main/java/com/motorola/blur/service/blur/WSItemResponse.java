/*
 * Base for the per-item responses of an ITEM-level reply. It exposes the raw item bytes and an
 * offset that the code handling the reply sets after construction.
 */
package com.motorola.blur.service.blur;

/**
 * One item of an ITEM-level reply (WSRequest.ResponseLevel.ITEM): the item's bytes and where it
 * starts in the reply, counted from the request's offset. The last response of such a reply has
 * no data and the error ResponseFinishedError.
 */
public abstract class WSItemResponse extends WSResponse {
    /**
     * Stays 0 until setOffset is called, because the constructor never sets it.
     */
    private int mOffset;

    public WSItemResponse(int status, byte[] data) {
        super(status, data);
    }

    /** Items are handed to the callback, never broadcast. */
    @Override
    public String getAction() {
        return null;
    }

    public byte[] getData() {
        return mData;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }
}
