/*
 * Base for add-on licenses. Subclasses override the count hooks (purchased, managed and
 * free-edition), and the base class turns those counts into the enabled flag, the limit flags and
 * the maps returned to callers. A purchased count of -1 means unlimited: it never trips a limit
 * and is shown as "Unlimited". The default hooks return 0, so an add-on that overrides nothing is
 * disabled and counts as having reached its limit, though not as having exceeded it.
 */
package com.me.rmm.license.addons.core;

import com.adventnet.i18n.I18N;
import com.adventnet.tools.prevalent.Details;
import com.me.rmm.common.api.exception.RMMException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public abstract class RMMAddonImpl {
	String className = RMMAddonImpl.class.getName();
	/**
	 * Sentinel for an unlimited purchase, produced by parseCountToInt from "unlimited".
	 */
	protected final int unlimitedCode = -1;
	protected Logger licenseLogger = Logger.getLogger("LicenseLogger");
	protected Logger logger = Logger.getLogger("RMMLogger");
	/*
	 * All Addons which have a count/licensed computers for usage sum should have
	 * isCountBased true
	 */

	public Boolean isCountBased() {
		// Count-based by default. Returning false drops the count keys from getUsageDetails and
		// getLicenseDetails.
		return true;

	}

	public Map<String, Object> getUsageDetails() {
		// If a step throws after putAll, the map is returned with only the keys added so far.
		Map<String, Object> usageDetailsMap = new HashMap<String, Object>();
		try {
			if (isCountBased()) {
				usageDetailsMap.putAll(getCountDetails());
				usageDetailsMap.put("isEndpointLimitReached", isEndpointsLicenseReached());
				usageDetailsMap.put("isEndpointLimitExceeded", isEndpointsLicenseExceeded());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting addon license usage details", e);
		}
		return usageDetailsMap;
	}

	public Map<String, Object> getCountDetails() throws Exception {
		Map<String, Object> addonCountMap = new HashMap<String, Object>();

		int purchasedEndpoints = getPurchasedEndpointsCount();
		int managedEndpoints = getManagedEndpointsCount();

		addonCountMap.put("managed", managedEndpoints);
		// For example, 50 purchased and 12 managed gives {managed=12, purchased=50}, and -1
		// purchased gives purchased="Unlimited".
		addonCountMap.put("purchased", purchasedEndpoints == unlimitedCode ? "Unlimited" : purchasedEndpoints);

		return addonCountMap;
	}

	/**
	 * Same shape, but the purchased count comes from the supplied license file details. Errors are
	 * logged to the license log and rethrown.
	 */
	public Map<String, Object> getCountDetails(Map<String, Details> componentLicenseFileDetails) throws Exception {
		Map<String, Object> addonCountMap = new HashMap<String, Object>();

		try {
			int purchasedEndpoints = getPurchasedEndpointsCount(componentLicenseFileDetails);
			int managedEndpoints = getManagedEndpointsCount();

			addonCountMap.put("managed", managedEndpoints);
			addonCountMap.put("purchased", purchasedEndpoints == unlimitedCode ? "Unlimited" : purchasedEndpoints);
		} catch (Exception e) {
			licenseLogger.log(Level.SEVERE, "Error in getting addon count details", e);
			throw e;
		}

		return addonCountMap;
	}

	public Map<String, Object> getFreeEditionCountDetails() {
		Map<String, Object> addonCountMap = new HashMap<String, Object>();

		int purchasedEndpoints = getFreeEditionEndpointsCount();
		int managedEndpoints = getManagedEndpointsCount();

		addonCountMap.put("managed", managedEndpoints);
		// The free-edition count is put in as it is, with no mapping for unlimited.
		addonCountMap.put("purchased", purchasedEndpoints);

		return addonCountMap;
	}

	public Map<String, Object> getLicenseDetails() {
		Map<String, Object> addonDetailsMap = new HashMap<String, Object>();

		try {
			if (isCountBased()) {
				addonDetailsMap.putAll(getCountDetails());
			}
			addonDetailsMap.put("isEnabled", isEnabled());

		} catch (Exception e) {
			logger.log(Level.SEVERE, "RMMLicense : Error fetching Addon Details - {0}", e);
			// On failure the map carries a localized errorMsg, and isEnabled may be missing.
			addonDetailsMap.put("errorMsg", I18N.getMsg("rmm.license.addon.error", new Object[0]));
		}

		return addonDetailsMap;
	}

	/**
	 * Case-insensitive "unlimited" becomes -1, and "25" becomes 25. Null, "abc" or an out-of-range
	 * number all become a BAD_REQUEST RMMException. The text "-1" also parses to the unlimited
	 * sentinel.
	 */
	protected int parseCountToInt(String countStr) throws RMMException {
		try {
			if (countStr.equalsIgnoreCase("unlimited")) {
				return unlimitedCode;
			} else {
				return Integer.valueOf(countStr);
			}
		} catch (Exception e) {
			throw new RMMException(Response.Status.BAD_REQUEST, "1116003", "Count (" + countStr + ") not valid");
		}
	}

	public int getPurchasedEndpointsCount(Map<String, Details> componentLicenseFileDetails) throws Exception {
		// Default hooks return 0; subclasses supply the real counts.
		return 0;
	}

	public int getPurchasedEndpointsCount() throws Exception {
		return 0;
	}

	public int getManagedEndpointsCount() {
		return 0;

	}

	public int getFreeEditionEndpointsCount() {
		return 0;
	}

	public Boolean isEnabled() throws Exception {
		int purchasedCount = getPurchasedEndpointsCount();
		// Enabled only for an unlimited or positive purchase.
		return (purchasedCount == -1 || purchasedCount > 0);

	}

	public Boolean isEndpointsLicenseExceeded() throws Exception {
		int purchasedCount = getPurchasedEndpointsCount();
		if (purchasedCount != unlimitedCode) {
			int managedCount = getManagedEndpointsCount();
			// The check is strict: 10 managed against 10 purchased is not exceeded.
			return (managedCount > purchasedCount);
		}
		return false;
	}

	public Boolean isEndpointsLicenseReached() throws Exception {
		int purchasedCount = getPurchasedEndpointsCount();
		if (purchasedCount != unlimitedCode) {
			int managedCount = getManagedEndpointsCount();
			// 10 managed against 10 purchased counts as reached, and 0 against 0 also counts as
			// reached.
			return (managedCount >= purchasedCount);
		}
		return false;
	}

	public List getManagedEndpointsDetails(Map params) throws Exception {
		// Defaults return null. Callers get data only from subclasses that override these.
		return null;

	}

	public Map deleteManagedEndpoints(Boolean inverseDelete, List<Map> deleteList) throws Exception {
		return null;

	}

	/**
	 * No-op hooks around a license upgrade, for subclasses to override.
	 */
	public void preLicenseUpgradeActions() {

	}

	public void postLicenseUpgradeActions() {

	}
}
