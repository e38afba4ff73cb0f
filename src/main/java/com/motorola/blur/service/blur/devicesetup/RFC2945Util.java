/*
 * Computes the client values of an SRP exchange. clientGeneratePrivateA picks the secret a, and
 * clientGeneratePublicA gives A = g^a mod N. clientGeneratePrivateK combines the server's salt and
 * B with the password to get the session key K. clientGeneratePublicM proves K to the server, and
 * clientGenerateTestM gives the value the server's proof must equal. Every value is passed in, so
 * the calls can run in any order once their inputs exist; only sRandom is shared.
 */
package com.motorola.blur.service.blur.devicesetup;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import com.motorola.blur.service.blur.SRPUtil;

/**
 * Client side of the SRP login (RFC 2945, SHA-1): the 1024-bit safe prime N with g = 2. The salt s
 * travels as hex and B as base64 (like A); x = SHA(s | SHA(U | ":" | p)), u = the first 32 bits of
 * SHA(B), S = (B - g^x) ^ (a + u * x) % N, K = SHA_Interleave(S),
 * M = SHA(SHA(N) XOR SHA(g) | SHA(U) | s | A | B | K), and the server proves K with SHA(A | M | K).
 */
class RFC2945Util {
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D338"
            + "3B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B29"
            + "7BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger g = BigInteger.valueOf(2);
    /**
     * One generator shared by all calls; SecureRandom handles concurrent use.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    static BigInteger clientGeneratePrivateA() {
        // A uniformly random value from 0 to 2^256 - 1.
        return new BigInteger(256, sRandom);
    }

    static byte[] clientGeneratePublicA(BigInteger a) {
        return bytes(g.modPow(a, N));
    }

    static byte[] clientGeneratePrivateK(String user, String password, String salt, String B, BigInteger a) {
        BigInteger b = new BigInteger(1, Base64.getDecoder().decode(B));
        BigInteger x = new BigInteger(1, sha(SRPUtil.fromhex(salt), sha(utf8(user + ":" + password))));
        // u is the first 4 bytes of SHA-1 over B in minimal unsigned form, read as a positive
        // number.
        BigInteger u = new BigInteger(1, Arrays.copyOf(sha(bytes(b)), 4));
        // B - g^x may be negative, so mod(N) brings it into 0..N-1 before the power; the exponent
        // a + u*x is used unreduced.
        BigInteger S = b.subtract(g.modPow(x, N)).mod(N).modPow(a.add(u.multiply(x)), N);
        return interleave(bytes(S));
    }

    static byte[] clientGeneratePublicM(String user, String password, String salt, String B, byte[] A, byte[] K) {
        byte[] hN = sha(bytes(N));
        byte[] hg = sha(bytes(g));
        for (int i = 0; i < hN.length; i++) {
            hN[i] ^= hg[i];
        }
        // B is re-encoded through bytes(), so leading zero bytes from the decoded base64 are
        // dropped, as they are for u.
        return sha(hN, sha(utf8(user)), SRPUtil.fromhex(salt), A,
                bytes(new BigInteger(1, Base64.getDecoder().decode(B))), K);
    }

    static byte[] clientGenerateTestM(byte[] A, byte[] M, byte[] K) {
        return sha(A, M, K);
    }

    /** SHA_Interleave: drop leading zero bytes (and one more if odd), hash the even and the odd bytes apart, interleave. */
    private static byte[] interleave(byte[] t) {
        int off = 0;
        while (off < t.length && t[off] == 0) {
            off++;
        }
        // Example: t = {0, 0, 1, 2, 3} gives off = 2, which leaves three bytes (odd), so off = 3
        // and half = 1, with e = {2} and f = {3}; K is then 40 bytes made of two interleaved SHA-1
        // digests.
        if (((t.length - off) & 1) != 0) {
            off++;
        }
        int half = (t.length - off) / 2;
        byte[] e = new byte[half];
        byte[] f = new byte[half];
        for (int i = 0; i < half; i++) {
            e[i] = t[off + 2 * i];
            f[i] = t[off + 2 * i + 1];
        }
        byte[] ge = sha(e);
        byte[] hf = sha(f);
        byte[] k = new byte[ge.length * 2];
        for (int i = 0; i < ge.length; i++) {
            k[2 * i] = ge[i];
            k[2 * i + 1] = hf[i];
        }
        return k;
    }

    /** The unsigned big-endian bytes of n, without a sign byte. */
    private static byte[] bytes(BigInteger n) {
        byte[] b = n.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, so 255 gives {0, 0xFF}, which
        // is cut here to {0xFF}; zero stays {0}.
        return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so a missing algorithm is reported as an
            // unchecked error rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
