/*
 * Offers one lazily created provider that forwards RMM license queries to an RMMLicenseAPI
 * implementation. The implementation is built on first use by reflectively instantiating
 * RMMGeneralLicenseImpl and is cached in an instance field. Every delegate method goes through
 * getRMMLicenseAPI, so the first query triggers that creation.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMLicenseProvider extends LicenseProvider{

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RMMLicenseProvider rmmLicenseHandler = null;

    private RMMLicenseAPI rmmlicenseapi = null;

    public static RMMLicenseProvider getInstance() {
        if(rmmLicenseHandler == null) {
            rmmLicenseHandler = new RMMLicenseProvider();
        }
        return rmmLicenseHandler;
    }

    public RMMLicenseAPI getRMMLicenseAPI() {
        if (rmmlicenseapi == null) {
            try {
                // If instantiation fails, the error is logged and the field stays null, so the
                // next call tries again and delegates meanwhile throw NullPointerException.
                rmmlicenseapi = (RMMLicenseAPI) Class.forName("com.me.rmm.license.core.RMMGeneralLicenseImpl").newInstance();
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "Exception During Instantiation  for MDMLicenseAPI...", ex);
            }
        }
        return rmmlicenseapi;
    }

    /**
     * The delegates below add no logic; each returns the API object's result unchanged.
     */
    public int getManagedEndpointsCount() {
        return getRMMLicenseAPI().getManagedEndpointsCount();
    }

    public int getManagedEndpointsCount(String productTag) {
        return getRMMLicenseAPI().getManagedEndpointsCount(productTag);
    }

    public String getNoOfWorkstationEndpointLicense() {
        return getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
    }

    public boolean isEndpointsLicenseReached() {
        return getRMMLicenseAPI().isEndpointsLicenseReached();
    }

    public boolean isEndpointsLicenseExceeded() {
        return getRMMLicenseAPI().isEndpointsLicenseExceeded();
    }
    
    public boolean isEndpointServiceEnabled()
    {
        return getRMMLicenseAPI().isEndpointServiceEnabled();
    }

    public boolean isRegisteredLicense() {
        return getRMMLicenseAPI().isRegisteredLicense();
    }
    
    public boolean isEvaluationLicense() {
            return getRMMLicenseAPI().isEvaluationLicense();
    }

    public boolean isFreeLicense() {
        return getRMMLicenseAPI().isFreeLicense();
    }

    public void setFreeEditionConfiguredStatus() {
        getRMMLicenseAPI().setFreeEditionConfiguredStatus();
    }

    public boolean isFreeEditionForwardRequired() {
        return getRMMLicenseAPI().isFreeEditionForwardRequired();   
    }  

}
