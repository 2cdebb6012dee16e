/*
 * Declares the operations RMMEndpointsController delegates to: refreshing endpoint counts, paged
 * listing of managed and add-on endpoints, and deleting either kind. Results are raw Map and List
 * types, and paging takes boxed Integers.
 */
package com.me.rmm.license.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;

import java.util.List;
import java.util.Map;

public interface RMMEndpointsService
{
	public Map updateEndpointsCountDetails() throws RMMException;
	public List getOPMManagedEndpointsDetails(Integer pageNo, Integer pageSize, String endpointTypeID, String customerID, String endpointDisplayName, String sortOrder) throws RMMException;
	public List getAddonManagedEndpointsDetails(String addonName, Integer pageNo,Integer pageSize, String templateName, String sortOrder, String modelName, String deviceName) throws RMMException;
	/**
	 * From the controller, deleteMap already holds isDeleteAll, deleteMgmtEndpoints and
	 * deleteMonitoringEndpoints.
	 */
	public Map deleteManagedEndpointsDetails(Boolean inverseDelete, Map deleteMap) throws RMMException;
	public Map deleteAddonManagedEndpoints(String addonName,Boolean inverseDelete, Map deleteMap) throws RMMException;
}
