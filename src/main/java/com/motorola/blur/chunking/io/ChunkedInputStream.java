/*
 * Wraps ItemListInputStream and runs an HMAC over every item as it is read, then checks the total
 * against the inherited signature once the list ends.
 */
package com.motorola.blur.chunking.io;

import com.motorola.blur.service.optimized.io.ItemListInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A signed item list: it ends with a SIGNATURE record, the HMAC-SHA1 (keyed with the session's
 * chunk token secret) of the item records before it, so the items stand where an offset reckoned
 * in header and item bytes puts them. Items are handed out as they are read; a list whose
 * signature is missing or wrong fails at its end.
 */
public class ChunkedInputStream extends ItemListInputStream {

    /** A list whose signature is missing or does not match its items. */
    public static class BadSignatureException extends IOException {
        public BadSignatureException(String msg) {
            super(msg);
        }
    }

    private final Mac mMac;

    public ChunkedInputStream(InputStream in, int maxChunkLength, String secret) {
        super(in, maxChunkLength);
        try {
            mMac = Mac.getInstance("HmacSHA1");
            mMac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            // A missing HMAC-SHA1 algorithm or a rejected key is reported as an unchecked
            // exception, so construction has no checked failure.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] readItem() throws IOException {
        byte[] item = super.readItem();
        if (null != item) {
            // Each item is fed as its type byte, then its length as four big-endian bytes, then
            // its bytes: a 3-byte item adds ITEM, 00 00 00 03 and the three bytes.
            mMac.update((byte) ITEM);
            mMac.update(ByteBuffer.allocate(4).putInt(item.length).array());
            mMac.update(item);
        } else if (null == mSignature || !MessageDigest.isEqual(mSignature, mMac.doFinal())) {
            throw new BadSignatureException("bad or missing signature on a list of items");
        }
        return item;
    }
}
