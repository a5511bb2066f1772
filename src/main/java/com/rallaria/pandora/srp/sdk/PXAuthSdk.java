package com.rallaria.pandora.srp.sdk;

/**
 * The recorder SDK's licence check. Its key can only be verified by the SDK's maker, which this
 * build cannot reach, so the check always refuses: verifyAuth is false and no key is accepted.
 */
public class PXAuthSdk {
    /** setSecretKey's answer: the key was not accepted. */
    public static final int ERROR_VERIFY_FAIL = -1;

    private static final PXAuthSdk sInstance = new PXAuthSdk();

    private PXAuthSdk() {
    }

    public static PXAuthSdk getInstance() {
        return sInstance;
    }

    public boolean verifyAuth() {
        return false;
    }

    public int setSecretKey(String secretKey) {
        return ERROR_VERIFY_FAIL;
    }

    public void verifyDestroy() {
    }

    public String getSDKVersion() {
        return "7.0.2";
    }
}
