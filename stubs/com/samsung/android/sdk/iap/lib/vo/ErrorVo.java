package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's in-app purchase library: a store answer's error; code 0 is none. */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString;
    }
}
