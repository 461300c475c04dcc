package com.quavador.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of messages as lower-case hex strings (used to name cache files after their key).
 */
public class MessageEncrypt {

    /**
     * @param message   text to digest (UTF-8)
     * @param algorithm MessageDigest algorithm name; empty or null means MD5
     * @return the hex digest, or null for an unknown algorithm
     */
    public static String Encrypt(String message, String algorithm) {
        String name = (algorithm == null || algorithm.length() == 0) ? "MD5" : algorithm;
        try {
            MessageDigest digest = MessageDigest.getInstance(name);
            byte[] hash = digest.digest(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("MessageEncrypt", "unknown digest " + name);
            return null;
        }
    }
}
