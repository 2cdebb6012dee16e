/*
 * Adds RMM build numbers to the tracker JSON through addTrackingProperties. The installed build is
 * the smallest BUILD_NUMBER in RmmServerBuildHistory, or "0" when that gives null, and the current
 * build comes from the product loader's rmm_buildnumber. Any failure is logged and rethrown as a
 * RuntimeException, so tracking stops instead of posting partial values.
 */
package com.me.rmm.server.metracker;

import com.adventnet.sym.server.util.DBUtil;
import com.me.rmm.common.RmmProductLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MERMMTrackerVersionDetailsImpl
{

	private static Logger logger = Logger.getLogger("METrackLog");
	
	void addTrackingProperties(JSONObject rmmTrackerProperties) {
		MERMMTrackerVersionDetailsImpl.logger.log(Level.INFO,"RMM Version Tracking Impl Starts ...");
		addRMMBuildDetails(rmmTrackerProperties);
	}
	
	private void addRMMBuildDetails(JSONObject rmmTrackerProperties) {
		Object installBuildNum = null;
		try {
			installBuildNum = DBUtil.getMinOfValue("RmmServerBuildHistory", "BUILD_NUMBER", null);
			installBuildNum = ((installBuildNum == null) ? "0" : installBuildNum);
			String currentBuildNum = RmmProductLoader.getInstance().getValue("rmm_buildnumber").toString();
	        rmmTrackerProperties.put("RMMInstalledBuildNumber", installBuildNum.toString());
	        rmmTrackerProperties.put("RMMCurrentBuildNumber", currentBuildNum);
		}
		catch (Exception e) 
		{
	        final String errorMsg = "Unable to fetch Build details for METrack Posting";
	        MERMMTrackerVersionDetailsImpl.logger.log(Level.SEVERE, errorMsg);
	        throw new RuntimeException(errorMsg, e);
		}
	}
}
