/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, producing and accepting
 * Base64 text. Each call derives the key from the MD5 digest of the password bytes, which gives a
 * 16-byte AES-128 key. Both directions use the same fixed initialization vector, so the same
 * message and password always produce the same ciphertext.
 */
package com.dalvolor.mfp;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptHelper {

    private static final String CRYPER_ALGORITHM_MD5 = "MD5";
    private static final String CRYPER_ALGORITHM_AES = "AES/CBC/PKCS5Padding";
    private static final byte[] INITIAL_VECTOR = {(byte) 0x00, (byte) 0x10, (byte) 0x4A, (byte) 0x47, (byte) 0xB0,
            (byte) 0x20, (byte) 0x65, (byte) 0xD1, (byte) 0x48, (byte) 0x75,
            (byte) 0xF2, (byte) 0x00, (byte) 0xE3, (byte) 0x46, (byte) 0x41,
            (byte) 0xF4};

    static public String encryptString(String message, String key) throws Exception {

        // getBytes uses the platform default charset, and decryptString rebuilds the text with the
        // same default, so both sides must share it.
        return encryptString(message.getBytes(), key);
    }

    private static String encryptString(byte[] message, String key) throws Exception {

        SecretKeySpec secretKeySpec = generateKey(key);
        byte[] bytes = null;
        if (secretKeySpec != null) {
            bytes = encrypt(message, secretKeySpec);
        }

        String encodeStr = null;
        if (bytes != null) {
            // Base64.DEFAULT wraps the output with newlines, which Base64.decode in decryptString
            // accepts.
            encodeStr = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        return encodeStr;
    }

    static public String decryptString(String message, String key) throws Exception {

        return decryptString(Base64.decode(message, Base64.DEFAULT), key);

    }

    private static String decryptString(byte[] message, String key) throws Exception {

        SecretKeySpec secretKeySpec = generateKey(key);

        byte[] bytes = null;
        if (secretKeySpec != null) {
            bytes = decrypt(message, secretKeySpec);
        }

        String decodeStr = null;
        if (bytes != null) {
            decodeStr = new String(bytes);
        }

        return decodeStr;
    }

    private static byte[] encrypt(byte[] source, SecretKeySpec key) throws Exception {

        Cipher cipher = Cipher.getInstance(CRYPER_ALGORITHM_AES);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(INITIAL_VECTOR));
        return cipher.doFinal(source);
    }

    private static byte[] decrypt(byte[] source, SecretKeySpec key) throws Exception {

        Cipher cipher = Cipher.getInstance(CRYPER_ALGORITHM_AES);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(INITIAL_VECTOR));
        // A wrong password or altered input usually makes doFinal throw a padding exception, which
        // propagates to the caller.
        return cipher.doFinal(source);
    }

    private static SecretKeySpec generateKey(String password) {

        byte[] bytes = createDigest(password.getBytes(), CRYPER_ALGORITHM_MD5);
        SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
        return secretKeySpec;
    }

    private static byte[] createDigest(byte[] source, String algorithm) {

        // Null or empty input is returned unchanged; an empty array then makes the SecretKeySpec
        // constructor throw IllegalArgumentException.
        if (source == null || source.length == 0) {
            return source;
        }

        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without MD5 the raw password bytes become the key, so AES accepts it only if they
            // are 16, 24 or 32 bytes long.
            return source;
        }
        instance.update(source);

        byte[] digest = instance.digest();
        return digest;
    }
}
