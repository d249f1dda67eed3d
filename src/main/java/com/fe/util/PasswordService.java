package com.fe.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

/**
 * A class that provides password encryption.
 *
 */
public final class PasswordService {

    private PasswordService() {}

    // the single PasswordService instance
    private static PasswordService instance;

    /**
     * The encrypt service method.
     */
    public synchronized String encrypt(String plaintext) throws Exception {
        MessageDigest md = null;
        try {
            // use SHA to get the message digest
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        }

        try {
            md.update(plaintext.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw ex;
        }

        byte raw[] = md.digest(); // 20 byte byte array
        return Base64.getEncoder().encodeToString(raw); // length == 28 chars
    }

    /**
     * Returns the singleton password service
     * instance.
     */
    public static synchronized PasswordService getInstance() {
        if (instance == null) {
            instance = new PasswordService();
        }

        return instance;
    }
}
