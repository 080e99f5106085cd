package com.teltenor.framework.idmclient.esapi;

/**
 * Gives access to shared instances of the encryptor and encoder.
 */
public class IEOPESAPI {

    /** The shared encryptor. */
    private static final IEOPEncryptor encryptUtils = new IEOPEncryptor();

    /** The shared encoder. */
    private static final IEOPEncoder encoderUtils = new IEOPEncoder();

    /**
     * Gets an instance of the encryptor.
     *
     * @return the instance
     */
    public static IEOPEncryptor encryptor() {
        // Both instances are built once when the class loads and are shared by every caller;
        // neither is ever replaced.
        return encryptUtils;
    }

    /**
     * Gets an instance of the encoder.
     *
     * @return the instance
     */
    public static IEOPEncoder encoder() {
        return encoderUtils;
    }

}
