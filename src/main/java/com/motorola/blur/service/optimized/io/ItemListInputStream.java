/*
 * Reads items one at a time. readItem takes the kind byte, then the big-endian length, then the
 * body; it returns item bodies and returns null at the end. A SIGNATURE body is kept in mSignature
 * rather than returned. A length outside 0..maxItemLength throws IllegalLengthException before any
 * buffer is allocated.
 */
package com.motorola.blur.service.optimized.io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a reply made of records, each a 5-byte header (its kind, 1 byte, and its length, 4 bytes
 * big-endian) followed by that many bytes. ITEM records are the list's items; a SIGNATURE record,
 * or the stream's end after a whole record, ends the list. An offset into the list counts the
 * header and item bytes before it.
 */
public class ItemListInputStream extends FilterInputStream {

    /** An item length below 0 or above the reader's limit. */
    public static class IllegalLengthException extends IOException {
        public IllegalLengthException(String msg) {
            super(msg);
        }
    }

    public static final int HEADER_LENGTH = 5;
    public static final int ITEM = 0;
    public static final int SIGNATURE = 1;

    protected final DataInputStream mIn;
    private final int mMaxItemLength;
    /** The bytes of the SIGNATURE record that ended the list, or null. */
    protected byte[] mSignature;

    public ItemListInputStream(InputStream in, int maxItemLength) {
        super(in);
        // Wraps the same stream that super holds; all reads go through mIn for readInt and
        // readFully.
        mIn = new DataInputStream(in);
        mMaxItemLength = maxItemLength;
    }

    /** The next item, or null at the end of the list. */
    public byte[] readItem() throws IOException {
        // read gives -1 only when the stream ends exactly at a record boundary. If it ends partway
        // through a header or a body, readInt or readFully throws EOFException.
        int kind = mIn.read();
        if (kind < 0) {
            return null;
        }
        int len = mIn.readInt();
        // Checked before the allocation below. For example, with a limit of 1024, a header length
        // of 5000 throws here instead of allocating 5000 bytes.
        if (len < 0 || len > mMaxItemLength) {
            throw new IllegalLengthException("item length " + len + " not in 0.." + mMaxItemLength);
        }
        byte[] item = new byte[len];
        mIn.readFully(item);
        // Any kind other than SIGNATURE is returned as an item, not only ITEM. For example, header
        // 00 00000003 and then three bytes returns a 3-byte array, and the next record starts 8
        // bytes later.
        if (SIGNATURE == kind) {
            mSignature = item;
            return null;
        }
        return item;
    }
}
