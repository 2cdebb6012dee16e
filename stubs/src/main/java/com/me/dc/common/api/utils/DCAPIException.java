// Stand-in for the parent product's (DC) API exception: a failed DC API call with its error code.
package com.me.dc.common.api.utils;

public class DCAPIException extends Exception {
    private final String errorCode;

    public DCAPIException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
