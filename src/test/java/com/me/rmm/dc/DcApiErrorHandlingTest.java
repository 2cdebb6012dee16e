package com.me.rmm.dc;

import static org.junit.jupiter.api.Assertions.*;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.common.api.exception.RMMException;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DcApiErrorHandlingTest {
    private final JSONObject error = new JSONObject().put("errorCode", "DC1001").put("errorMsg", "Customer exists");

    @Test
    void errorReplyBecomesException() {
        RMMException rmm = assertThrows(RMMException.class, () -> DcApiErrorHandling.throwRMMException(error));
        assertEquals("DC1001", rmm.getErrorCode());
        assertEquals("Customer exists", rmm.getErrorMsg());
        assertEquals(Response.Status.BAD_REQUEST, rmm.getHttpStatus());
        APIException api = assertThrows(APIException.class, () -> DcApiErrorHandling.throwAPIException(error));
        assertEquals("Customer exists", api.getErrorMsg());
    }

    @Test
    void otherRepliesThrowNothing() throws Exception {
        for (Object reply : new Object[]{null, "", "ConnectionTimedOut", new JSONObject().put("status", "ok")}) {
            DcApiErrorHandling.throwRMMException(reply);
            DcApiErrorHandling.throwAPIException(reply);
        }
    }
}
