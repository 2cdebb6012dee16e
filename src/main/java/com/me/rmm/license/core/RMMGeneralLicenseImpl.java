/*
 * Answers RMM license questions by combining the license type and module properties from
 * RMMLicenseProvider and LicenseProvider with live endpoint totals from RMMManagedEndpoints and
 * limits from FreeEditionHandler. The untagged reached and exceeded checks compare the total
 * managed count with the EndpointManagement license figure. The product-tagged checks use
 * per-product free-edition limits when the license is free and otherwise fall back to the untagged
 * checks. The license type codes "F", "T" and "R" are matched for free, evaluation and registered
 * licenses. Other methods set a cache flag for an unconfigured free edition and decide on the
 * language pack, FOS, FWS and expiry messages.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.license.LicenseImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RMMGeneralLicenseImpl extends LicenseImpl implements RMMLicenseAPI {

    private Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public int getManagedEndpointsCount() {
        int endpointsCount = RMMManagedEndpoints.getTotalEndpoints().intValue();
        return endpointsCount;
    }

    @Override
    public int getManagedEndpointsCount(String productTag) {
        // null, OpManager, DC or mdmDevices
        if (productTag == null) {
            return getManagedEndpointsCount();
        } else if (productTag.equalsIgnoreCase("OpManager")) {
            return RMMManagedEndpoints.getTotalOpmEndpoints().intValue();
        } else if (productTag.equalsIgnoreCase("DC")) {
            return RMMManagedEndpoints.getTotalDcEndpoints().intValue() + RMMManagedEndpoints.getTotalMdmEndpoints().intValue();
        } else if (productTag.equalsIgnoreCase("mdmDevices")) {
            return RMMManagedEndpoints.getTotalMdmEndpoints().intValue();
        } else {
            return 0;
        }
    }

    @Override
    public String getNoOfWorkstationEndpointLicense() {
        String propertyKey = "NumberOfEndpoint";
        Properties endPointManagementProps = null;
        endPointManagementProps = RMMLicenseProvider.getInstance().getModuleProperties("EndpointManagement");
        // Without EndpointManagement properties, an evaluation license (type T) reports
        // "unlimited" and a free license (type F) reports the free-edition endpoint limit as a
        // string.
        if (endPointManagementProps == null) {
            String licenseType = RMMLicenseProvider.getInstance().getLicenseType();
            if (licenseType != null && licenseType.equalsIgnoreCase("T")) {
                return "unlimited";
            } else if (licenseType != null && licenseType.equalsIgnoreCase("F")) {
                int freeEditionEndpoints = FreeEditionHandler.getInstance().getFreeEditionEndpoints();
                return String.valueOf(freeEditionEndpoints);
            }
        }
        // The figure comes from the NumberOfEndpoint property and is null if that key is missing.
        String numberOfEndpoint = endPointManagementProps.getProperty(propertyKey);
        return numberOfEndpoint;
    }


    @Override
    public boolean isEndpointsLicenseReached() {
        boolean isEndpointsLicenseReached = false;
        // The figure is read through the provider's own RMMLicenseAPI instance rather than through
        // this object.
        String licenseEndpoints = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
        // A null, empty or "unlimited" figure means no cap, so the method returns false; otherwise
        // reaching means managed is at least the allowed count, e.g. 50 of 50 returns true, and a
        // non-numeric figure makes parseInt throw NumberFormatException.
        if (licenseEndpoints != null && !licenseEndpoints.equalsIgnoreCase("unlimited") && !licenseEndpoints.isEmpty()) {
            int endpointsAllowed = Integer.parseInt(licenseEndpoints);
            int managedEndpoints = getManagedEndpointsCount();
            if (managedEndpoints >= endpointsAllowed) {
                isEndpointsLicenseReached = true;
            }
        }
        return isEndpointsLicenseReached;
    }

    @Override
    public boolean isEndpointsLicenseExceeded() {
        boolean isEndpointsLicenseReached = false;

        String licenseEndpoints = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
        if (licenseEndpoints != null && !licenseEndpoints.equalsIgnoreCase("unlimited") && !licenseEndpoints.isEmpty()) {
            int endpointsAllowed = Integer.parseInt(licenseEndpoints);
            int managedEndpoints = getManagedEndpointsCount();
            // Strictly greater than, unlike isEndpointsLicenseReached: 50 of 50 is reached but not
            // exceeded, and 51 of 50 is both.
            if (managedEndpoints > endpointsAllowed) {
                isEndpointsLicenseReached = true;
            }
        }
        return isEndpointsLicenseReached;
    }

    @Override
    public boolean isEndpointsLicenseReached(String productTag) {
        boolean isEndpointsLicenseReached = false;
        if (RMMLicenseProvider.getInstance().isFreeLicense()) {
            // For a free license, DC is checked against the free computer limit using DC plus MDM
            // counts; any other tag is checked against the monitoring limit using the OpManager
            // count. productTag must be non-null on this path.
            int licenseEndpoints = productTag.equalsIgnoreCase("DC") ? FreeEditionHandler.getInstance().getFreeEditionComputers() : FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints();
            int managedEndpoints = productTag.equalsIgnoreCase("DC") ? getManagedEndpointsCount("DC") : getManagedEndpointsCount("OpManager");
            if (managedEndpoints >= licenseEndpoints) {
                isEndpointsLicenseReached = true;
            }
        } else {
            // A non-free license ignores productTag and uses the overall total check.
            isEndpointsLicenseReached = isEndpointsLicenseReached();
        }
        return isEndpointsLicenseReached;
    }

    @Override
    public boolean isEndpointsLicenseExceeded(String productTag) {
        boolean isEndpointsLicenseReached = false;
        if (RMMLicenseProvider.getInstance().isFreeLicense()) {
            int licenseEndpoints = productTag.equalsIgnoreCase("DC") ? FreeEditionHandler.getInstance().getFreeEditionComputers() : FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints();
            int managedEndpoints = productTag.equalsIgnoreCase("DC") ? getManagedEndpointsCount("DC") : getManagedEndpointsCount("OpManager");
            if (managedEndpoints > licenseEndpoints) {
                isEndpointsLicenseReached = true;
            }
        } else {
            isEndpointsLicenseReached = isEndpointsLicenseExceeded();
        }
        return isEndpointsLicenseReached;
    }

    @Override
    public Boolean isEndpointServiceEnabled() {
        Boolean isEndpointEnabled = Boolean.FALSE;
        // Enabled only means the EndpointManagement properties exist; their contents are not read.
        Properties endpointProp = RMMLicenseProvider.getInstance().getModuleProperties("EndpointManagement");
        if (endpointProp != null) {
            isEndpointEnabled = true;
        }
        return isEndpointEnabled;
    }

    @Override
    public boolean isFreeLicense() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F");
    }

    @Override
    public boolean isEvaluationLicense() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T");
    }

    @Override
    public boolean isRegisteredLicense() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
    }

    @Override
    public void setFreeEditionConfiguredStatus() {
        try {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            // The flag is reset to false first and set true only for a free license that has at
            // least one managed endpoint while free_edition_computer_defined is missing or
            // "false".
            ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", false);
            if (licenseType.equals("F")) {
                logger.log(Level.INFO, "Fetching Computer/Mobile Device count in Free Edition");
                int managedEndpointsCount = getManagedEndpointsCount();
                String isFreeEditionDefined = SyMUtil.getSyMParameter("free_edition_computer_defined");
                if ((isFreeEditionDefined == null || isFreeEditionDefined.equalsIgnoreCase("false")) && managedEndpointsCount > 0) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", true);
                }

            }
        } catch (Exception e) {
            // Exceptions are logged at INFO and swallowed, leaving the flag as last written.
            logger.log(Level.INFO, "Exception in setFreeEditionConfiguredStatus ", e);
        }
    }

    public boolean isClearedDetailsForFreeEdition(HttpServletRequest request) {
        return true;
    }

    @Override
    public boolean isFreeEditionForwardRequired() {
        // Forwarding is needed until free_edition_computer_defined exists and differs from
        // "false"; this comparison is case-sensitive.
        if (SyMUtil.getSyMParameter("free_edition_computer_defined") == null || SyMUtil.getSyMParameter("free_edition_computer_defined").equals("false")) {
            logger.log(Level.INFO, "Free edition migration isn't yet done... ");
            return true;
        }
        return false;
    }

    @Override
    public Boolean isLanguagePackEnabled() {
        String licenseType = RMMLicenseProvider.getInstance().getLicenseType();
        // Evaluation and free licenses always get the language pack; other types rely on the
        // Multi-lang-Pack entry of AddOnModules, and a missing entry parses as false.
        if (licenseType.equalsIgnoreCase("T") || licenseType.equalsIgnoreCase("F")) {
            return Boolean.TRUE;
        }
        String propertyKey = "Multi-lang-Pack";
        Boolean isMultiPackEnabled;
        Properties addOnsProperties = getModuleProperties("AddOnModules");
        if (addOnsProperties == null) {
            return Boolean.FALSE;
        } else {
            isMultiPackEnabled = Boolean.parseBoolean(addOnsProperties.getProperty(propertyKey));
        }
        return isMultiPackEnabled;
    }

    @Override
    public Boolean isFosEnabled() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isFwsEnabled() {
        return super.isFwsEnabled();
    }
    
    public boolean isLicenseExpiryMsgRequired() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        int defaultFreeMobileDevicecount = FreeEditionHandler.getInstance().getFreeEditionMobileDevices();
        int defaultFreeComputercount = FreeEditionHandler.getInstance().getFreeEditionComputers();
        int defaultFreeServerCount =  FreeEditionHandler.getInstance().getFreeEditionServers();

        // An evaluation license always needs the message; otherwise it is needed when any licensed
        // figure is above its free default, e.g. 100 computers against a free limit of 25 returns
        // true.
        if (licenseType != null && licenseType.equals("T")) {
            return true;
        }
        boolean mobileDeviceResult = false;
        int numberOfMobileDevices;
        String noOfdevices = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
        // mobileDeviceResult is true only when the licensed mobile count is within the free
        // default; "unlimited" leaves it false, which forces a true result below.
        if (noOfdevices.equalsIgnoreCase("unlimited")) {
            mobileDeviceResult = false;
        } else {
            numberOfMobileDevices = Integer.parseInt(noOfdevices);
            if (numberOfMobileDevices <= defaultFreeMobileDevicecount) {
                mobileDeviceResult = true;
            }
        }
        int noOfComputer = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
        // Server counts are compared only when a server property is present; the other branch is
        // the same test without servers, since !(a <= b && m) equals a > b || !m.
        if (new LicenseProvider().isServerPropertyPresent()) {
            int noOfServers = Integer.parseInt(LicenseProvider.getInstance().getNoOfServersLicense());
            return (noOfComputer > defaultFreeComputercount || noOfServers > defaultFreeServerCount || !mobileDeviceResult);
        } else {
            return !(noOfComputer <= defaultFreeComputercount && mobileDeviceResult);
        }
    }
}
