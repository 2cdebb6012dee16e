package com.me.rmm.dc;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.api.exception.RMMExceptionUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Turns the error reply of the parent product ({errorCode, errorMsg}) into the exception the callers pass on.
 * A reply without an errorCode throws nothing; the caller then handles it as an unknown failure.
 */
public class DcApiErrorHandling {

    public static void throwRMMException(Object response) throws RMMException {
        JSONObject error = errorOf(response);
        if (error != null) {
            throw new RMMException(status(error), error.get("errorCode").toString(), error.optString("errorMsg"));
        }
    }

    public static void throwAPIException(Object response) throws APIException {
        JSONObject error = errorOf(response);
        if (error != null) {
            throw new APIException(status(error), error.get("errorCode").toString(), error.optString("errorMsg"));
        }
    }

    private static JSONObject errorOf(Object response) {
        return response instanceof JSONObject && ((JSONObject) response).has("errorCode") ? (JSONObject) response : null;
    }

    /** The status listed for the code in error-codes-rmm.xml, else 400: the peer refused the request. */
    private static Response.Status status(JSONObject error) {
        Integer code = RMMExceptionUtil.getInstance().httpStatusMap.get(error.get("errorCode").toString());
        return code == null ? Response.Status.BAD_REQUEST : Response.Status.fromStatusCode(code);
    }
}
