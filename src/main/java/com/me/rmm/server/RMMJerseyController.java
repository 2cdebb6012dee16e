/*
 * Builds the sets of JAX-RS classes that make up the RMM REST API: one set for the device
 * controller plus an optional licence controller, and one for the RMM filters, exception mapper,
 * object-mapper provider and controllers. Each call returns a new `HashSet`, so iteration order is
 * not kept and duplicate adds collapse.
 */
package com.me.rmm.server;

import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.rmm.common.api.exception.RMMRestExceptionMapper;
import com.me.rmm.common.api.filters.ObjectMapperProvider;
import com.me.rmm.common.api.filters.RMMRestAuthenticationFilter;
import com.me.rmm.common.api.filters.RMMRestAuthorizationFilter;
import com.me.rmm.common.api.filters.RMMRestResponseFilter;
import com.me.rmm.license.api.v1.controller.RMMEndpointsController;
import com.me.rmm.license.api.v1.controller.RMMLicenseController;
import com.me.rmm.server.api.v1.controller.RMMAPIAdminController;
import com.me.rmm.server.api.v1.controller.RMMAPIController;
import com.me.rmm.server.api.v1.controller.RMMCommonController;
import com.me.rmm.server.api.v1.controller.RMMCustomerController;
import com.me.rmm.server.api.v1.controller.RMMDashboardController;
import com.me.rmm.server.api.v1.controller.RMMDeviceController;
import com.me.rmm.server.api.v1.controller.RMMIntegrationController;
import com.me.rmm.server.api.v1.controller.RMMNatSettingsController;
import com.me.rmm.server.api.v1.controller.RMMPasswordPolicyController;
import com.me.rmm.server.api.v1.controller.RMMRebrandController;
import com.me.rmm.server.api.v1.controller.RMMRemoteOfficeController;
import com.me.rmm.server.api.v1.controller.RMMReplicationController;
import com.me.rmm.server.api.v1.controller.RMMRoleManagementController;
import com.me.rmm.server.api.v1.controller.RMMSamlController;
import com.me.rmm.server.api.v1.controller.RMMSupportController;
import com.me.rmm.server.api.v1.controller.RMMUserAccountController;
import com.me.rmm.server.api.v1.controller.RMMUserController;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMJerseyController {

    /**
     * The single `RMMAPI` constant implements `JerseyControllerLoader.Provider`.
     */
    public enum RmmProviders implements JerseyControllerLoader.Provider {
        RMMAPI,
    }
    
    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Returns one or two classes, depending on whether the DCRMM licence controller can be loaded.
     */
    public static Set<Class<?>> getRmmDcJerseyControllers(){
        Set<Class<?>> jerseyClasses = new HashSet<>();
        jerseyClasses.add(RMMDeviceController.class);
        try {
            // The class is loaded by name, so this code compiles and runs without it. If the load
            // fails, the error is logged and the set keeps only the device controller.
            jerseyClasses.add(Class.forName("com.me.dcrmm.license.api.v1.controller.DCRMMLicenseController"));
        } catch(Exception e) {
        	logger.log(Level.SEVERE,"Unable to add com.me.rmm.license.api.v1.controller.LicenseController class to JerseyControllers ");
        }
        return jerseyClasses;
    }

    public static Set<Class<?>> getRmmJerseyControllers() {
        Set<Class<?>> jerseyClasses = new HashSet<>();
        // The providers and filters go into the same set as the controllers, so whoever registers
        // this set registers them together.
        jerseyClasses.add(ObjectMapperProvider.class);
        jerseyClasses.add(RMMRestAuthenticationFilter.class);
        jerseyClasses.add(RMMRestAuthorizationFilter.class);
        jerseyClasses.add(RMMRestExceptionMapper.class);
        jerseyClasses.add(RMMRestResponseFilter.class);

        jerseyClasses.add(RMMUserAccountController.class);
        jerseyClasses.add(RMMAPIAdminController.class);
        jerseyClasses.add(RMMCommonController.class);
        jerseyClasses.add(RMMNatSettingsController.class);
        jerseyClasses.add(RMMPasswordPolicyController.class);
        jerseyClasses.add(RMMRoleManagementController.class);
        jerseyClasses.add(RMMUserController.class);
        jerseyClasses.add(RMMCustomerController.class);
        jerseyClasses.add(RMMRemoteOfficeController.class);
        jerseyClasses.add(RMMRebrandController.class);
        jerseyClasses.add(RMMReplicationController.class);
        jerseyClasses.add(RMMSamlController.class);
        jerseyClasses.add(RMMIntegrationController.class);

        jerseyClasses.add(RMMEndpointsController.class);
        jerseyClasses.add(RMMLicenseController.class);
        jerseyClasses.add(RMMAPIController.class);
        jerseyClasses.add(RMMSupportController.class);
        jerseyClasses.add(RMMDashboardController.class);

        // A new set is built on each call, so a caller may change it without affecting other
        // callers.
        return jerseyClasses;
    }
}
