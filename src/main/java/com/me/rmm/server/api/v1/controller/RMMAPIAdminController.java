/*
 * Serves the admin settings REST endpoints. Two reads hand the signed-in RMMUser to the admin
 * settings service, and one write saves security settings for the customer named in the X-Customer
 * header. The service is looked up from the factory by key when the controller is built. Both
 * reads take the principal from the injected SecurityContext and cast it, so they rely on the
 * security layer having put an RMMUser there.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMAdminSettingsService;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("")
public class RMMAPIAdminController {
    
    /**
     * Resolved once for each controller instance. The cast fails at construction if the key maps
     * to an object of another type.
     */
    RMMAdminSettingsService adminSettingsService = (RMMAdminSettingsService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("ADMIN_SETTINGS_SERVICE_IMPL");
    
    @Context
    SecurityContext securityContext;
    
    @GET
    @Path("settingsHomePage")
    @Produces({"application/settingsPageStatus.v1+json"})
    @CustomerSegmented
    public List getGeneralSettingsList(@Context HttpServletRequest request) {
        RMMUser user = (RMMUser) securityContext.getUserPrincipal();
        return adminSettingsService.getGeneralSettingsList(user);
    }
    
    @GET
    @Path("rmmAdminTabComponents")
    @Produces({"application/adminComponentsStatus.v1+json"})
    @CustomerSegmented
    public List rmmAdminTabComponents(@Context HttpServletRequest request) throws RMMException{
        RMMUser rmmUser = (RMMUser) securityContext.getUserPrincipal();
        // Passes the request scheme, for example "https", to the service along with the user.
        return adminSettingsService.getRmmAdminTabComponents(rmmUser, request.getScheme());
    }
    
    @PUT
    @Path("rmmSecuritySettings")
    @RolesAllowed({"Settings_Write"})
    @Produces({"application/securitySettingsStatus.v1+json"})
    @Consumes({"application/securitySettingsDetails.v1+json"})
    @CustomerSegmented
    public Map rmmSecuritySettings(@Context HttpServletRequest request, Map saveSecuritySettingsDetails) throws RMMException{
        String customerID = request.getHeader("X-Customer");
        // The raw header value is checked before it is used, so a malformed one reaches the
        // service as null.
        return adminSettingsService.saveSecuritySettings(getCustomerId(customerID), saveSecuritySettingsDetails);
    }
    
    /**
     * Returns "all" in any letter case, or any value that parses as a long, unchanged; anything
     * else gives null. A null header makes equalsIgnoreCase throw, which the catch turns into
     * null. For example "ALL" and "42" pass through, while "4x2" and a value too large for a long
     * become null.
     */
    private String getCustomerId(String customerId) {
        try{
            if (!customerId.equalsIgnoreCase("all")) {
                // Parsed only to validate the value; the parsed number is discarded and the
                // original string is returned.
                Long.parseLong(customerId);
            }
            return customerId;
        } catch (Exception e) {
            return null;
        }
    }
    
}
