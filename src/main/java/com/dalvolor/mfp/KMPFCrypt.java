/*
 * Computes MD5 or SHA-1 digests of byte arrays with java.security.MessageDigest; both helpers
 * delegate to createDigest.
 */
package com.dalvolor.mfp;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KMPFCrypt {
    private static final String CLASSNAME = "KMPFCrypt";

    private static final String DIGEST_ALGORITHM_MD5  = "MD5";
    protected static final String DIGEST_ALGORITHM_SHA1 = "SHA-1";

    public byte[] createMD5(byte[] value) {
        return createDigest(value, DIGEST_ALGORITHM_MD5);
    }

    public byte[] createSHA1(byte[] value) {
        return createDigest(value, DIGEST_ALGORITHM_SHA1);
    }

    /**
     * Returns the input itself, not a digest, when it is null or empty or the algorithm is
     * unknown. Otherwise the result has the algorithm's digest length, for example 16 bytes for
     * MD5 and 20 bytes for SHA-1.
     */
    public byte[] createDigest(byte[] value, String algorithm) {
        if (value == null || value.length == 0) {
            Log.e(CLASSNAME, "value is empty.");
            return value;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return value;
        }
        md.update(value);
        return md.digest();
    }
}
