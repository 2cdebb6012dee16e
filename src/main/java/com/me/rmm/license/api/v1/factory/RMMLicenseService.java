/*
 * Declares the license operations RMMLicenseController delegates to.
 */
package com.me.rmm.license.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.Map;

public interface RMMLicenseService
{
	public Map getLicenseDetails() throws RMMException;
	/**
	 * The controller sends a 400 when the returned map holds "errorCode"; customerId may be null.
	 */
	public Map<String, Object> upgradeLicense(Map<String, Object> licenseUpgradeDetailsMap, Long customerId, String username) throws RMMException;
	public Map migrateToFreeEdition(long userId) throws RMMException;
	public Map getLicenseUsageDetails() throws RMMException;
	public Map<String,Boolean> getFeatureAddonsStatus();
	public Map getEvaluationDetails() throws RMMException;
}
