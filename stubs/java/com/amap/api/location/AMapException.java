// Stand-in for the AMap (Gaode) location SDK: error holder, error code 0 means success.
package com.amap.api.location;

public class AMapException extends Exception {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAILURE_LOCATION = 33;

    private final int errorCode;

    public AMapException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
