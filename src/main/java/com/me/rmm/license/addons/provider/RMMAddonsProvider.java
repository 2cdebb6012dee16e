/*
 * Fans license operations out to each registered RMM add-on, creating its implementation by
 * reflection from the add-on name on every call. The static list fixes which add-ons take part and
 * the order they are visited in. Count, license, usage and upgrade methods each loop over that
 * list and delegate to a per-name variant. Count checks skip add-ons whose isCountBased is false,
 * and usage maps gain a shortfall when managed endpoints exceed purchased ones.
 */
package com.me.rmm.license.addons.provider;

import com.adventnet.tools.prevalent.Details;
import com.me.rmm.license.addons.core.RMMAddonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMAddonsProvider {

    private static Logger licenseLogger = Logger.getLogger("LicenseLogger");
    private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * Filled once in the static block. getAddonsList hands out this same mutable instance, so
     * changes made through it affect every later loop.
     */
    private static List<String> rmmAddons = null;

    static {
        rmmAddons = new ArrayList<>();
        rmmAddons.add("ncmAddon");
        rmmAddons.add("secAddon");
    }

    public static List<String> getAddonsList() {
        return rmmAddons;
    }

    /**
     * A name outside the switch, or a failed instantiation, is logged and gives null.
     */
    public static RMMAddonImpl getAddonImpl(String addonName) {

        RMMAddonImpl rmmAddonImpl =  null;
        try {
            switch (addonName) {
                case "ncmAddon":
                    rmmAddonImpl = (RMMAddonImpl) Class.forName("com.me.rmm.license.addons.impl.RMMNcmAddonImpl").newInstance();
                    break;
                case "secAddon":
                    rmmAddonImpl =  (RMMAddonImpl) Class.forName("com.me.rmm.license.addons.impl.RMMSecAddonImpl").newInstance();
                    break;
                //Add more conditions if more addons are added
                default:
                    break;
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception During Class Instantiation for RmmAddonImpl...", ex);

        }
        return rmmAddonImpl;
    }

    public static void addAllAddonCountDetails(Map<String, Details> componentLicenseFileDetails, Map<String, Map<String, Object>> countDetailsMap) throws Exception {
        for (String addonName : rmmAddons) {
            addAddonCountDetails(addonName, componentLicenseFileDetails, countDetailsMap);
        }
    }

    public static void addAddonCountDetails(String addonName, Map<String, Details> componentLicenseFileDetails, Map<String, Map<String, Object>> countDetailsMap) throws Exception {
        RMMAddonImpl addonImpl = getAddonImpl(addonName);
        // Add-ons that are not count-based, such as secAddon, leave countDetailsMap untouched.
        if (addonImpl.isCountBased()) {
            Map addonCountDetails = addonImpl.getCountDetails(componentLicenseFileDetails);
            licenseLogger.log(Level.INFO, "RMMLicense : {0} Addon Count Details - {1}", new Object[]{addonName, addonCountDetails});
            countDetailsMap.put(addonName, addonCountDetails);
        }
    }
     public static void addAllAddonFreeEditionCountDetails(Map<String, Object> countDetailsMap) throws Exception {
        for (String addonName : rmmAddons) {
            addAddonFreeEditionCountDetails(addonName, countDetailsMap);
        }
    }

    public static void addAddonFreeEditionCountDetails(String addonName, Map<String, Object> countDetailsMap) throws Exception {
        RMMAddonImpl addonImpl = getAddonImpl(addonName);
        if (addonImpl.isCountBased()) {
            Map addonCountDetails = addonImpl.getFreeEditionCountDetails();
            licenseLogger.log(Level.INFO, "RMMLicense : {0} Addon Count Details - {1}", new Object[]{addonName, addonCountDetails});
            countDetailsMap.put(addonName, addonCountDetails);
        }
    }

    public static void addAllAddonProps(Map<String, Object> licenseDetails) {
        for (String addon : rmmAddons) {
            addAddonProps(addon, licenseDetails);
        }
    }

    public static void addAddonProps(String addonName, Map<String, Object> licenseDetails) {
        RMMAddonImpl addonImpl = getAddonImpl(addonName);
        // Non-count-based add-ons are included here too, so secAddon's details map is stored under
        // its name.
        Map addonDetails = addonImpl.getLicenseDetails();
        licenseDetails.put(addonName, addonDetails);
    }

    public static Boolean isEndpointsLicenseExceeded() {
        for (String addon : rmmAddons) {
            // Stops at the first add-on that reports an exceeded limit.
            if (isEndpointsLicenseExceeded(addon)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isEndpointsLicenseExceeded(String addonName) {
        RMMAddonImpl addonImpl = getAddonImpl(addonName);
        // An exception is logged and counted as not exceeded.
        try {
            if (addonImpl.isCountBased()) {
                return addonImpl.isEndpointsLicenseExceeded();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting license limit exceeded param", e);
        }
        return false;
    }

    public static List<Map<String, Object>> getAllAddonUsageDetails() {
        List<Map<String, Object>> addonDetails = new ArrayList<>();
        for (String addonName : rmmAddons) {
            // getAddonUsageDetails wraps the usage under the add-on name, so it is unwrapped here
            // and tagged with a type before being listed. Add-ons with no usage are left out.
            Map addonUsageMap = (Map) getAddonUsageDetails(addonName).get(addonName);
            if (addonUsageMap != null && !addonUsageMap.isEmpty()) {
                addonUsageMap.put("type", addonName);
                addonDetails.add(addonUsageMap);
            }
        }
        return addonDetails;
    }

    public static Map<String, Object> getAddonUsageDetails(String addonName) {
        Map addonUsageMap = new HashMap();
        Map addonUsageDetails = getAddonImpl(addonName).getUsageDetails();
        if (addonUsageDetails != null && !addonUsageDetails.isEmpty()) {
            addonUsageMap.put(addonName, addonUsageDetails);
            // The shortfall is written into the same usage map that is returned.
            addAddonShortfallDetails(addonUsageMap);
        }
        return addonUsageMap;
    }
    
    public static void addAddonShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {
        logger.log(Level.INFO, "Adding shortfall details to usage map ...");
        for (String key : countDetailsMap.keySet()) {
            Map<String, Object> countMap = countDetailsMap.get(key);
            // Unlimited purchases are skipped; otherwise purchased and managed must both be
            // Integers. With purchased 10 and managed 13, a shortfall of 3 is stored, while equal
            // or lower usage adds no key.
            if (countMap.containsKey("purchased") && !countMap.get("purchased").equals("Unlimited")) {
                int purchased = (Integer) countMap.get("purchased");
                int managed = (Integer) countMap.get("managed");
                if (purchased < managed) {
                    countMap.put("shortfall", (managed - purchased));
                } 
            }
        }
        logger.log(Level.INFO, "Addon usage details - {0}", countDetailsMap);
    }
    
    public static void preLicenseUpgradeActions() {
        // Runs each add-on's hook in list order, each on a freshly created instance.
        for (String addonName : rmmAddons) {
            preLicenseUpgradeActions(addonName);
        }
    }
    
    public static void preLicenseUpgradeActions(String addonName) {
        getAddonImpl(addonName).preLicenseUpgradeActions();
    }
    
    public static void postLicenseUpgradeActions() {
        for (String addonName : rmmAddons) {
            postLicenseUpgradeActions(addonName);
        }
    }
    
    public static void postLicenseUpgradeActions(String addonName) {
        getAddonImpl(addonName).postLicenseUpgradeActions();
    }

    
}
