// Stand-in for the host framework's API responses: the 400 reply naming the missing parameters.
package com.me.ems.framework.common.api.response;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.Response;

public class APIResponse {
    public static Response missingParamErrorResponse(String missingParams) {
        return new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "Missing parameter(s): " + missingParams).getResponse();
    }
}
