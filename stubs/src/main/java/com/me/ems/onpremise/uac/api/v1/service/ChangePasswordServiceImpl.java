// Stand-in for the host framework's change-password service: checks the old password, stores the new one and closes the session.
package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

public class ChangePasswordServiceImpl {

    /** passwordDetails: oldPassword, newPassword. */
    public Map<String, Object> changePasswordAndCloseSession(User user, HttpServletRequest request, Map<String, String> passwordDetails) throws APIException {
        String oldPassword = passwordDetails.get("oldPassword"), newPassword = passwordDetails.get("newPassword");
        if (oldPassword == null || newPassword == null || newPassword.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "UAC010", "oldPassword and newPassword are required");
        }
        if (!DMOnPremiseUserUtil.hashPassword(oldPassword).equals(DMOnPremiseUserUtil.getPasswordHash(user.getLoginID()))) {
            throw new APIException(Response.Status.BAD_REQUEST, "UAC011", "The old password is wrong");
        }
        if (oldPassword.equals(newPassword)) {
            throw new APIException(Response.Status.BAD_REQUEST, "UAC012", "The new password must differ from the old password");
        }
        try {
            DMOnPremiseUserUtil.setPassword(user.getLoginID(), newPassword);
        } catch (DataAccessException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "UAC013", "The password could not be stored");
        }
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        return result;
    }
}
