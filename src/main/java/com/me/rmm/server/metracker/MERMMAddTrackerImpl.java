/*
 * Extends the inherited tracker map with one entry that maps the MERMMDataHandler class name to
 * "inputgeneralsettings", and serves the inherited installation details through the RMM tracker
 * interface.
 */
package com.me.rmm.server.metracker;

import com.me.dc.server.metracker.MEDCTrackerImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class MERMMAddTrackerImpl extends MEDCTrackerImpl implements MERMMTrackerFactoryProvider {
	private static Logger logger = Logger.getLogger("METrackLog");
	
	@Override
	public HashMap addTrackers() {
		HashMap<String, String> trackerHash = new HashMap<String, String>();
		trackerHash= super.addTrackers();
		trackerHash.put("com.me.rmm.server.metracker.MERMMDataHandler", "inputgeneralsettings");
		return trackerHash;
	}

	@Override
	public Properties getInstallationDetail() {
		// Bridges the interface's getInstallationDetail to the inherited getInstallationDetails.
		return super.getInstallationDetails();
	}
}
