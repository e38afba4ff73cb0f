package com.motorola.blur.service.optimized.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a reply made of items, each a 4-byte big-endian length followed by that many bytes; the
 * stream's end ends the list.
 */
public class ItemListInputStream extends FilterInputStream {

    /** An item length below 0 or above the reader's limit. */
    public static class IllegalLengthException extends IOException {
        public IllegalLengthException(String msg) {
            super(msg);
        }
    }

    protected final DataInputStream mIn;
    private final int mMaxItemLength;

    public ItemListInputStream(InputStream in, int maxItemLength) {
        super(in);
        mIn = new DataInputStream(in);
        mMaxItemLength = maxItemLength;
    }

    /** The next item, or null at the end of the list. */
    public byte[] readItem() throws IOException {
        int len;
        try {
            len = mIn.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (len < 0 || len > mMaxItemLength) {
            throw new IllegalLengthException("item length " + len + " not in 0.." + mMaxItemLength);
        }
        byte[] item = new byte[len];
        mIn.readFully(item);
        return item;
    }
}
