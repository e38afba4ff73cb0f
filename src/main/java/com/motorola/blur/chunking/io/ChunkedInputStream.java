package com.motorola.blur.chunking.io;

import com.motorola.blur.service.optimized.io.ItemListInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An item list whose items are signed chunks: after each item's bytes come the 20 bytes of its
 * HMAC-SHA1, keyed with the session's chunk token secret.
 */
public class ChunkedInputStream extends ItemListInputStream {

    /** A chunk whose signature does not match its bytes. */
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
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] readItem() throws IOException {
        byte[] chunk = super.readItem();
        if (null != chunk) {
            byte[] sig = new byte[mMac.getMacLength()];
            mIn.readFully(sig);
            if (!MessageDigest.isEqual(sig, mMac.doFinal(chunk))) {
                throw new BadSignatureException("bad signature on a chunk of " + chunk.length + " bytes");
            }
        }
        return chunk;
    }
}
