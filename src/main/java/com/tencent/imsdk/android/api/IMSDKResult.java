package com.tencent.imsdk.android.api;

/**
 * Answer of an IMSDK call: retCode 1 is success; thirdCode is the code of the third party (Play
 * Games) behind it; retExtraJson carries the call's data.
 */
public class IMSDKResult {
    public int retCode;
    public int thirdCode;
    public String retMsg;
    public String retExtraJson;

    public IMSDKResult(int retCode) {
        this(retCode, retCode, "");
    }

    public IMSDKResult(int retCode, int thirdCode, String retMsg) {
        this.retCode = retCode;
        this.thirdCode = thirdCode;
        this.retMsg = retMsg;
    }
}
