// Stand-in for the host framework's API exception: an HTTP status with an {errorCode, errorMsg} JSON reply.
package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class APIException extends WebApplicationException {
    private final String errorCode;
    private final String errorMsg;

    public APIException(Response.Status httpStatus, String errorCode, String errorMsg) {
        super(I18N.getMsg(errorMsg, new Object[0]), Response.status(httpStatus).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new JSONObject().put("errorCode", errorCode).put("errorMsg", I18N.getMsg(errorMsg, new Object[0])).toString()).build());
        this.errorCode = errorCode;
        this.errorMsg = getMessage();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public JSONObject toJSONObject() {
        return new JSONObject().put("errorCode", errorCode).put("errorMsg", errorMsg);
    }
}
