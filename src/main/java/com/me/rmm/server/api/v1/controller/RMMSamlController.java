/*
 * Provides SAML endpoints mounted at the root path. They cover service-provider details,
 * certificate and metadata, identity-provider details, saving and deleting identity-provider
 * settings, and status updates. Each method forwards to a SAML service implementation obtained
 * from RMMApiFactoryProvider. Methods that change settings hand over the servlet request itself,
 * so the service reads what it needs from that request.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMSamlService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class RMMSamlController {

	private RMMSamlService rmmSamlService = (RMMSamlService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("SAML_SERVICE_IMPL");

	@GET
	@Path("/saml/serviceProvider")
	@Produces("application/serviceProviderDetails.v1+json")
	public Response getServiceProviderInfo() throws RMMException {
		return rmmSamlService.getServiceProviderInfo();
	}
	@GET
	@Path("/saml/serviceProvider/certificate")
	public Response getSPCertificate() throws RMMException {
		// No @Produces is declared, so the content type of the certificate response is whatever
		// the service sets on the Response.
		return rmmSamlService.getSPCertificate();
	}

	@GET
	@Path("/saml/serviceProvider/metadata")
	public Response getMetadata() throws RMMException {
		// As with the certificate, the metadata response carries whatever content type the service
		// sets.
		return rmmSamlService.getMetadata();
	}

	@GET
	@Path("/saml/serviceProvider/emailValidation")
	@Produces("application/emailValidation.v1+json")
	public Hashtable isDuplicateEmailPresent() throws RMMException {
		return rmmSamlService.isDuplicateEmailPresent();
	}

	@GET
	@Path("/saml/idp")
	@Produces("application/idpDetails.v1+json")
	public Response getIdentityProviderInfo() throws RMMException {
		return rmmSamlService.getIdentityProviderInfo();
	}
	@POST
	@Path("/saml/serviceProvider/closeFQDNMsg")
	public Response fqdnChangeClose() throws RMMException {
		return rmmSamlService.fqdnChangeClose();
	}

	@POST
	@Path("/saml/idp/status")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces("application/samlStatusResponse.v1+json")
	public Response setStatus(@Context HttpServletRequest request) throws RMMException {
		// The multipart body is not parsed here; the whole HttpServletRequest goes to the
		// service's update method, which must read the parts itself.
		return rmmSamlService.update(request);
	}

	@POST
	@Path("rmmSaveSamlSettings")
	@Consumes("application/idpDetails.v1+json")
	@Produces("application/idpStatus.v1+json")
	public Map<String, Object> rmmSaveSamlSettings(@Context HttpServletRequest request,Map samlDetails) throws RMMException {
		// Both the request and the JSON body map are forwarded, and the map the service returns is
		// serialized as the response.
		return rmmSamlService.rmmSaveSamlSettings(request, samlDetails);
	}

	@DELETE
	@Path("/saml/idp")
	public Response delete(@Context HttpServletRequest request) throws RMMException {
		return rmmSamlService.delete(request);
	}

}
