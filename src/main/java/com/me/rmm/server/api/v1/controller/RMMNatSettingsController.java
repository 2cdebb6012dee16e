/*
 * Reads and saves NAT settings, and reads secure gateway server settings, through the NAT settings
 * service looked up from the factory by key. Reading NAT settings requires the CA_Write role.
 * Saving NAT settings and reading gateway settings require Settings_Write.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMNatSettingsService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("")
public class RMMNatSettingsController {

    RMMNatSettingsService rmmNatSettingsService = (RMMNatSettingsService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("NAT_SETTINGS_SERVICE_IMPL");

    @GET
    @Path("rmmNatSettings")
    @Produces({"application/natSettingsStatus.v1+json"})
    @RolesAllowed({"CA_Write"})
    @CustomerSegmented
    public Map<Object, Object> rmmNatSettings(@Context HttpServletRequest request) {
        return rmmNatSettingsService.getRMMNatSettings();
    }

    @POST
    @Path("rmmSaveNatSettings")
    @Consumes({"application/natSettingsParameters.v1+json"})
    @Produces({"application/natSettingsSaveStatus.v1+json"})
    @RolesAllowed({"Settings_Write"})
    public Map<String, Object> rmmSaveNatSettings(@Context HttpServletRequest request, Map natDetails) throws RMMException {
        // Unlike the read handlers, this one passes the raw request to the service along with the
        // posted map.
        return rmmNatSettingsService.rmmSaveNatSettings(request, natDetails);
    }
    
    @GET
    @Path("rmmSecureGatewayServerSettings")
    @Produces({"application/sgsSettings.v1+json"})
    @RolesAllowed({"Settings_Write"})
    @CustomerSegmented
    public Map showSecureGatewayServerSettings() throws RMMException {
    	// Although it only reads, this handler is gated by Settings_Write rather than CA_Write.
    	return rmmNatSettingsService.getSecureGatewaySettings();
    }

}
