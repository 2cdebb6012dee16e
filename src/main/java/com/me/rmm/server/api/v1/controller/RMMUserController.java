/*
 * Returns metadata for the logged-in user at rmmUserMeta by handing the request's SecurityContext
 * to the user service, which works out the caller from it.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;
import com.me.rmm.server.api.v1.factory.RMMUserService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("")
public class RMMUserController {

    private RMMUserService rmmUserService = (RMMUserService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("USER_SERVICE_IMPL");
  
	@GET
	@Path("rmmUserMeta")
	@Produces("application/rmmUserMeta.v1+json")
	public User getLoggedInUserMeta(@Context SecurityContext securityContext) {
		// The SecurityContext is injected as a method parameter, so each call passes the context
		// of its own request.
		return rmmUserService.getLoggedInUserMeta(securityContext);
	}
}
