/*
 * Turns an RMMException into a JAX-RS response whose status is the exception's HTTP status and
 * whose JSON body holds the error code and message, plus the reference URI when one is set. The
 * message passes through an I18N lookup before it goes into the body, and if that lookup throws,
 * the text given is used unchanged.
 */
package com.me.rmm.common.api.exception;

import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ApiExceptionResponseConstruction {
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMsg";
    private static final String REFERENCE_URI = "referenceURI";

    private static Logger logger = Logger.getLogger("RMMLogger");

    public static Response errorResponse(RMMException rmmException) {
        String referenceURI = rmmException.getReferenceURI();
        // A null or empty reference URI leaves the referenceURI field out of the body altogether.
        if (referenceURI == null || referenceURI.isEmpty())
            return errorResponse(rmmException.getHttpStatus(), rmmException.getErrorCode(), rmmException.getErrorMsg());
        else
            return errorResponseWithReferenceURI(rmmException.getHttpStatus(), rmmException.getErrorCode(), rmmException.getErrorMsg(), referenceURI);

    }

    private static Response errorResponse(Response.Status httpStatus, String productErrorCode, String productErrorMsg) {
        Map<String, Object> errorResponse = errorResponseConstruction(productErrorCode, productErrorMsg);
        return Response.status(httpStatus).entity(errorResponse).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static Response errorResponseWithReferenceURI(Response.Status httpStatus, String productErrorCode, String productErrorMsg, String referenceURI, String... errorMsgArgs) {
        Map<String, Object> errorResponse = errorResponseConstruction(productErrorCode, productErrorMsg, errorMsgArgs);
        errorResponse.put(REFERENCE_URI, referenceURI);
        return Response.status(httpStatus).entity(errorResponse).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static Map<String, Object> errorResponseConstruction(String productErrorCode, String productErrorMsg, String... errorMsgArgs) {

        Map<String, Object> errorResponse = new HashMap();

        errorResponse.put(ERROR_CODE, productErrorCode);
        try {
            // The message is used as an I18N key, with errorMsgArgs filling its placeholders; with
            // no args passed, the array is empty.
            productErrorMsg = I18N.getMsg(productErrorMsg, errorMsgArgs);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while translating the Key: " + productErrorMsg + " with args: " + errorMsgArgs, ex);
        }
        // Reached whether or not translation succeeded, so the body always carries an errorMsg
        // entry.
        errorResponse.put(ERROR_MSG, productErrorMsg);

        return errorResponse;
    }
}
