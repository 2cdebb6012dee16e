package com.me.rmm.common.api.exception;

import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMException extends Exception {
    private Response.Status httpStatus;
    private String errorCode;
    private String errorMsg;
    private String referenceURI;
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMsg";
    private static final String REFERENCE_URI = "referenceURI";


    // Ex: throw new RMMException(Response.Status.NOT_FOUND, "1001", "In this time range only 20 independta records are allowed");

    // Even if status is null, code will be retrieved from error-codes-rmm.xml
    // errorCode cannot be null

    public RMMException(@NotNull Throwable cause) {
        super(cause);
        if (cause instanceof RMMException) {
            RMMException thrownException = (RMMException) cause;
            this.httpStatus = thrownException.httpStatus;
            this.errorCode = thrownException.errorCode;
            this.errorMsg = thrownException.errorMsg;
            this.referenceURI = thrownException.referenceURI;
        } else { // Any other error: an internal server error, without its details
            this.httpStatus = Response.Status.INTERNAL_SERVER_ERROR;
            this.errorCode = "GENERIC0005";
            this.errorMsg = RMMExceptionUtil.getInstance().httpErrorMsgMap.get(errorCode);
        }
    }

    public RMMException(Response.Status status, @NotNull String errorCode, String referenceURI, String errorMsg, String... errorMsgArgs) {

        if (status == null) { // Get Status from xml
            Integer statusCode = RMMExceptionUtil.getInstance().httpStatusMap.get(errorCode);
            status = statusCode == null ? Response.Status.INTERNAL_SERVER_ERROR : Response.Status.fromStatusCode(statusCode);
        }

        if (errorMsg == null || errorMsg.isEmpty())  // Get message key from xml if errorMsg is null or empty
            errorMsg = RMMExceptionUtil.getInstance().httpErrorMsgMap.get(errorCode);
        // If no errorMsg is found - "Unable to handle the Response"
        errorMsg = errorMsg == null ? "Unable to handle the Response" : I18N.getMsg(errorMsg, errorMsgArgs);


        if (referenceURI == null || referenceURI.isEmpty()) { // Get referenceURI from xml if referenceURI is null
            referenceURI = RMMExceptionUtil.getInstance().referenceURIMap.get(errorCode);
        }

        this.errorMsg = errorMsg;
        this.httpStatus = status;
        this.errorCode = errorCode;
        this.referenceURI = referenceURI;
    }

    public RMMException(Response.Status status, @NotNull String errorCode, String errorMsg, String... errorMsgArgs) {
        this(status, errorCode, null, errorMsg, errorMsgArgs);
    }

    public RMMException(@NotNull String errorCode) {
        this(errorCode, RMMExceptionUtil.getInstance().httpErrorMsgMap.get(errorCode), null); // Get Message Key from xml
    }

    public RMMException(@NotNull String errorCode, String errorMsg, String... errorMsgArgs) {
        this(null, errorCode, errorMsg, errorMsgArgs); // Get Status from xml if httpStatus is null
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    public JSONObject toJSONObject() {
        JSONObject errorJSON = new JSONObject();
        try {
            errorJSON.put(ERROR_CODE, this.errorCode);
            errorJSON.put(ERROR_MSG, this.errorMsg);
            if (this.referenceURI != null && !this.referenceURI.isEmpty())
                errorJSON.put(REFERENCE_URI, this.referenceURI);
        } catch (Exception e) {
            Logger.getLogger(RMMException.class.getName()).log(Level.SEVERE, "Error in APIError", e);
        }
        return errorJSON;
    }
}
