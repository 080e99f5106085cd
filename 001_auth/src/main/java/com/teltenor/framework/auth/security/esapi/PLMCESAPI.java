package com.teltenor.framework.auth.security.esapi;

/**
 * Holds one shared encryptor and one shared encoder; every caller of these accessors gets the same
 * instances.
 */
public class PLMCESAPI {
    private static final PLMCEncryptor encryptUtils = new PLMCEncryptor();

    private static final PLMCEncoder encoderUtils = new PLMCEncoder();


    public static PLMCEncryptor encryptor() {
        return encryptUtils;
    }

    public static PLMCEncoder encoder() {
        return encoderUtils;
    }

}
