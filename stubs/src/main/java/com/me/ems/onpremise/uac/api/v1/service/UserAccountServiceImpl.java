// Stand-in for the host framework's user account service: sets a login's password and deletes users in the user tables.
package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class UserAccountServiceImpl {
    protected static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /** tokenDetails: loginID, password. The current login may set its own password; an administrator any login's. */
    public Map<String, Object> addOrUpdatePassword(Map tokenDetails, HttpServletRequest httpServletRequest) throws APIException {
        Object loginValue = tokenDetails.get("loginID"), password = tokenDetails.get("password");
        if (loginValue == null || password == null || String.valueOf(password).isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "UAC020", "loginID and password are required");
        }
        Long loginId = Long.valueOf(String.valueOf(loginValue)), current = DMUserHandler.getLoginId();
        if (current == null || (!current.equals(loginId) && !"Administrator".equals(DCCoreUserService.getUMRoleName(current)))) {
            throw new APIException(Response.Status.FORBIDDEN, "UAC021", "Only an administrator may set another user's password");
        }
        if (DCCoreUserService.getInstance().getLoginDataForUser(loginId) == null) {
            throw new APIException(Response.Status.NOT_FOUND, "UAC022", "No user with login id " + loginId);
        }
        try {
            DMOnPremiseUserUtil.setPassword(loginId, String.valueOf(password));
        } catch (DataAccessException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "UAC023", "The password could not be stored");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("loginID", loginId);
        result.put("status", "success");
        return result;
    }

    /** Each entry names a loginID; an administrator deletes every other user, never the one signed in. 200 when any user was deleted. */
    public Response bulkDeleteUsers(List<Map<String, Object>> userDetailsList, User user, HttpServletRequest httpServletRequest) throws APIException {
        if (!user.isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "UAC024", "Only an administrator may delete users");
        }
        List<Long> deleted = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        for (Map<String, Object> details : userDetailsList) {
            Long loginId = Long.valueOf(String.valueOf(details.get("loginID")));
            String reason = loginId.equals(user.getLoginID()) ? "The signed-in user cannot be deleted"
                    : DCCoreUserService.getInstance().getLoginDataForUser(loginId) == null ? "No such user" : null;
            if (reason == null) {
                try {
                    DMOnPremiseUserHandler.deleteUser(loginId);
                    deleted.add(loginId);
                } catch (DataAccessException e) {
                    reason = "The user could not be deleted";
                }
            }
            if (reason != null) {
                Map<String, Object> failure = new HashMap<>();
                failure.put("loginID", loginId);
                failure.put("reason", reason);
                failed.add(failure);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("deletedUsers", deleted);
        result.put("failedUsers", failed);
        return Response.status(deleted.isEmpty() ? Response.Status.BAD_REQUEST : Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }
}
