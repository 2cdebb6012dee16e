// Stand-in for the parent product's (DC) API exception: a failed DC API call.
package com.me.dc.common.api.utils;

public class DCAPIException extends Exception {
    public DCAPIException(String message) {
        super(message);
    }
}
