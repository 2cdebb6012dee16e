/*
 * Serves role queries from the root path. One method reports whether a given role id is the
 * default administrator role, and the other lists roles; both delegate directly to the
 * role-management service.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.rmm.server.api.v1.factory.RMMRoleManagementService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("")
public class RMMRoleManagementController {
	private RMMRoleManagementService rmmRoleManagementService = (RMMRoleManagementService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("ROLE_MANAGEMENT_SERVICE_IMPL");

	@GET
	@Path("roles/DefaultAdministratorRoleCheck/{roleID}")
	@Produces("application/DefaultAdministratorRoleCheckResult.v1+json")
	public Map<String, Boolean> isDefaultAdministratorRole(@PathParam("roleID") Long roleID) {
		// The map of names to booleans is built entirely by the service; this method only binds
		// the role id from the path.
		return rmmRoleManagementService.isDefaultAdministratorRole(roleID);
	}

	@GET
	@Path("getRmmRoles")
	@Produces("application/rmmRoles.v1+json")
	@CustomerSegmented(requireCustomerID=false)
	public List getRmmRoles() {
		// No customer or request input is passed, so the returned list does not depend on request
		// parameters.
		return rmmRoleManagementService.getRmmRoles();
	}
}
