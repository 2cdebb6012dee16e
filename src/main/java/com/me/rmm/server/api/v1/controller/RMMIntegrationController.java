/*
 * Maps helpdesk integration settings onto REST calls under rmmIntegrations/application/helpdesk:
 * saving application settings, reading and saving supported features, and resetting settings
 * through DELETE. Each handler passes its JSON body, if it has one, straight to the integration
 * service looked up from the factory by key, and returns the service's result.
 */
package com.me.rmm.server.api.v1.controller;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMIntegrationService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("rmmIntegrations/application")
public class RMMIntegrationController {
    
    private RMMIntegrationService rmmIntegrationService = (RMMIntegrationService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("RMM_INTEGRATION_SERVICE_IMPL");
    
    @POST
    @Path("helpdesk/settings")
    @Produces({ "application/applicationSettings.v1+json" })
    @Consumes({ "application/applicationDetails.v1+json" })
    public Map<String, Object> updateApplicationSettings(Map postData) throws RMMException{
        return rmmIntegrationService.updateApplicationSettings(postData);
    }

    @GET 
    @Path("helpdesk/supportedFeatures")
    @Produces({ "application/supportedFeatureDetails.v1+json" })
    public Map getFeatureSettings() throws RMMException{
        // The service returns an object that is converted with toMap before it is serialized as
        // the response.
        return rmmIntegrationService.getAppFeatureSettings().toMap();
    }
    @POST
    @Path("helpdesk/supportedFeatures")
    @Consumes({ "application/supportedFeaturesDetails.v1+json" })
    public String updateAppFeatureSettings(Map postData) throws RMMException{
        return rmmIntegrationService.updateAppFeatureSettings(postData);
    }
    @DELETE
    @Path("helpdesk")
    public String disableIntegration(Map postData) throws RMMException{
    	// This DELETE carries a request body, and that body is what goes to resetAppSettings.
    	return rmmIntegrationService.resetAppSettings(postData);
    }
    
}
