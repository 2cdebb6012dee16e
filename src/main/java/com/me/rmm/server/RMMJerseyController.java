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
     * RMMAPI is the only provider constant.
     */
    public enum RmmProviders implements JerseyControllerLoader.Provider {
        RMMAPI,
    }
    
    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * The license controller is loaded by name, so this set builds even when that class is absent.
     * In that case the failure is logged and only the device controller is returned.
     */
    public static Set<Class<?>> getRmmDcJerseyControllers(){
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(RMMDeviceController.class);
        try {
            // ClassNotFoundException is caught below, but an error thrown while initialising the
            // class is not.
            hashSet.add(Class.forName("com.me.dcrmm.license.api.v1.controller.DCRMMLicenseController"));
        } catch(Exception e) {
        	logger.log(Level.SEVERE,"Unable to add com.me.rmm.license.api.v1.controller.LicenseController class to JerseyControllers ");
        }
        return hashSet;
    }

    public static Set<Class<?>> getRmmJerseyControllers() {
        // The set mixes providers (mapper, filters, exception mapper) with controllers. A HashSet
        // has no order and drops duplicates, so nothing may rely on registration order.
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(ObjectMapperProvider.class);
        hashSet.add(RMMRestAuthenticationFilter.class);
        hashSet.add(RMMRestAuthorizationFilter.class);
        hashSet.add(RMMRestExceptionMapper.class);
        hashSet.add(RMMRestResponseFilter.class);

        hashSet.add(RMMUserAccountController.class);
        hashSet.add(RMMAPIAdminController.class);
        hashSet.add(RMMCommonController.class);
        hashSet.add(RMMNatSettingsController.class);
        hashSet.add(RMMPasswordPolicyController.class);
        hashSet.add(RMMRoleManagementController.class);
        hashSet.add(RMMUserController.class);
        hashSet.add(RMMCustomerController.class);
        hashSet.add(RMMRemoteOfficeController.class);
        hashSet.add(RMMRebrandController.class);
        hashSet.add(RMMReplicationController.class);
        hashSet.add(RMMSamlController.class);
        hashSet.add(RMMIntegrationController.class);

        hashSet.add(RMMEndpointsController.class);
        hashSet.add(RMMLicenseController.class);
        hashSet.add(RMMAPIController.class);
        hashSet.add(RMMSupportController.class);
        hashSet.add(RMMDashboardController.class);

        return hashSet;
    }
}
