package com.me.rmm.common.api.filters;

import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.rmm.server.api.v1.model.RMMUser;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Makes the framework's logged-in user the request's principal, as an RMMUser; a request without a login is
 * answered 401.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class RMMRestAuthenticationFilter implements ContainerRequestFilter {
    private static Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public void filter(ContainerRequestContext requestContext) {
        User user = null;
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginId != null) {
                user = DCCoreUserService.getInstance().getLoginDataForUser(loginId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read the logged-in user", e);
        }
        if (user == null) {
            requestContext.abortWith(RMMRestAuthorizationFilter.error(Response.Status.UNAUTHORIZED, "1111002", "Login required"));
            return;
        }
        RMMUser rmmUser = new RMMUser(user);
        boolean secure = requestContext.getSecurityContext().isSecure();
        requestContext.setSecurityContext(new SecurityContext() {
            public Principal getUserPrincipal() {
                return rmmUser;
            }
            public boolean isUserInRole(String role) {
                return rmmUser.isUserInRole(role);
            }
            public boolean isSecure() {
                return secure;
            }
            public String getAuthenticationScheme() {
                return SecurityContext.BASIC_AUTH;
            }
        });
    }
}
