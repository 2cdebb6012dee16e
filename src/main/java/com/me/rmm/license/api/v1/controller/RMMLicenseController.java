/*
 * Serves license REST operations under "rmm": reading license, usage, add-on and evaluation
 * details, upgrading the license and migrating to the free edition. Every handler delegates to one
 * RMMLicenseService looked up by key when the controller is built. Upgrade and migration take the
 * caller from the security context principal, cast to RMMUser, and upgrade also reads the customer
 * scope from the X-Customer request property. Only upgrade chooses its HTTP status; the other
 * handlers return the service map directly.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.ems.framework.common.api.annotations.AllowEntityFilter;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.api.v1.factory.RMMLicenseService;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("rmm")
public class RMMLicenseController
{
	/**
	 * The cast assumes the key "RMM_LICENSE_SERVICE_IMPL" yields an RMMLicenseService.
	 */
	private RMMLicenseService rmmLicenseService = (RMMLicenseService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("RMM_LICENSE_SERVICE_IMPL");
	
	@Context
    private SecurityContext securityContext;
	
	@Context
	ContainerRequestContext requestContext;
	
	/**
	 * Reads the customer ID from the X-Customer request property. If it is empty or "all", returns null.
	 * @return the customer ID, or null
	 */
	private Long getCustomerID()
	{
		// Reads the injected requestContext field, not the licenseUpgrade parameter; if the
		// property is absent, customerIDStr is null and the next line throws NullPointerException.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// Examples: "42" gives 42L; "ALL" gives null, since the match ignores case; a non-numeric
		// value such as "x" throws NumberFormatException.
		Long customerID = !customerIDStr.equalsIgnoreCase("") && !customerIDStr.equalsIgnoreCase("all") ?  Long.valueOf(Long.parseLong(customerIDStr)) : null;
		return customerID;
	}
	
	@GET
	@AllowEntityFilter
	@Path("license") 
	@RolesAllowed("Common_Write")
	@Produces("application/licenseDetails.v1+json")
	public Map getLicenseDetails() throws RMMException
	{
		return rmmLicenseService.getLicenseDetails();
	}
	
	@POST
	@Path("license/upgrade")
	@RolesAllowed("Common_Write")
	@Consumes("application/licenseUpgradeDetails.v1+json")
	@Produces("application/licenseUpgradeStatus.v1+json")
	public Response licenseUpgrade(Map<String, Object> licenseUpgradeDetailsMap, @Context ContainerRequestContext requestContext) throws RMMException
	{
		RMMUser rmmUser = (RMMUser) securityContext.getUserPrincipal();
		Map responseMap = rmmLicenseService.upgradeLicense(licenseUpgradeDetailsMap, getCustomerID(), rmmUser.getName());
		// Example: a map holding "errorCode" returns 400 with that map as the body; a null or
		// empty map, or one without the key, returns 200.
		if(responseMap!=null && !responseMap.isEmpty() && responseMap.containsKey("errorCode"))
		{
			return Response.status(Response.Status.BAD_REQUEST).entity(responseMap).build();
		}
		else
		{
			return Response.status(Response.Status.OK).entity(responseMap).build();
		}
	}
	
	@POST
	@Path("license/freeEditionMigration")
	@RolesAllowed("Settings_Write")
	@Produces("application/freeEditionMigrationStatus.v1+json")
	public Map migrateToFreeEdition() throws RMMException
	{
		RMMUser rmmUser = (RMMUser) securityContext.getUserPrincipal();
		// Migration identifies the user by the numeric login ID, where upgrade uses the name.
		return rmmLicenseService.migrateToFreeEdition(rmmUser.getLoginID());
	}
	
	@GET
	@Path("license/usageStatus")
	@Produces("application/licenseUsageStatus.v1+json") 
	public Map getLicenseUsageDetails() throws RMMException
	{
		return rmmLicenseService.getLicenseUsageDetails();
	}
	
	@GET
	@Path("license/addOnDetails")
	@Produces("application/licenseAddOnDetails.v1+json")
	public Map getAddOnsDetails()
	{
		// No RMMException is declared, matching getFeatureAddonsStatus in the service interface.
		return rmmLicenseService.getFeatureAddonsStatus();
	}
	
	@GET
	@Path("license/evaluationDetails")
	@Produces("application/evaluationDetails.v1+json")
	public Map getEvaluationDetails() throws RMMException
	{
		return rmmLicenseService.getEvaluationDetails();
	}
}
