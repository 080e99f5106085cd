/*
 * Gives callers static access to one encryptor and one encoder, each built once when the class
 * loads.
 */
package com.teltenor.framework.auth.security.esapi;

import com.teltenor.framework.idmclient.esapi.IEOPEncoder;
import com.teltenor.framework.idmclient.esapi.IEOPEncryptor;

public class PLMCESAPI {
    private static final IEOPEncryptor encryptUtils = new IEOPEncryptor();

    private static final IEOPEncoder encoderUtils = new IEOPEncoder();


    /**
     * Every call returns that same instance, never a new one.
     */
    public static IEOPEncryptor encryptor() {
        return encryptUtils;
    }

    public static IEOPEncoder encoder() {
        return encoderUtils;
    }

}
