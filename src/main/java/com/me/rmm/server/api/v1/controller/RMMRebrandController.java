/*
 * Saves or resets console rebranding under rebrand/rmmWebConsole. PUT collects the multipart
 * form's text fields into Properties, fetches the logo file from its dcLogo field, and hands both
 * to the rebrand service. DELETE asks the service to restore the defaults.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.rmm.server.api.v1.factory.RMMRebrandService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("rebrand/rmmWebConsole")
public class RMMRebrandController {

	private RMMRebrandService rmmRebrandService = (RMMRebrandService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("REBRAND_SERVICE_IMPL");

	@PUT
	@Consumes({ "multipart/form-data" })
	public Response saveRebrandDetails(@Context HttpServletRequest request) throws Exception	{

		Enumeration<String> parameterNames = request.getParameterNames();
		Properties properties = new Properties();
		// Name of the multipart field that carries the logo file.
		String logoField = "dcLogo";

		while (parameterNames.hasMoreElements()) 
		{
			String key = parameterNames.nextElement();
			// Keeps only the first value of a repeated parameter, since getParameter returns one
			// value.
			properties.put(key, request.getParameter(key));
		} 
		// The file is looked up only under the dcLogo field name, so a file sent under any other
		// field name is not passed to the service.
		File uploadedFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, logoField);
		return rmmRebrandService.saveRebrandDetails(uploadedFile,properties);
	}


	@DELETE
	public Response resetRebrand() throws Exception{
		return rmmRebrandService.resetDefault();
	}

}
