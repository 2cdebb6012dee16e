// Stand-in for the host framework's change-password route: hands the request to the product's change-password service.
package com.me.devicemanagement.onpremise.start.host;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.service.RMMChangePasswordServiceImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

@Path("uac/changePassword")
public class ChangePasswordResource {

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> changePassword(Map<String, String> passwordDetails, @Context SecurityContext securityContext,
                                              @Context HttpServletRequest request) throws APIException {
        return new RMMChangePasswordServiceImpl().changePasswordAndCloseSession((User) securityContext.getUserPrincipal(), request, passwordDetails);
    }
}
