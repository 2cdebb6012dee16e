/*
 * Contract for the pluggable tracker that supplies the tracker map and installation details.
 */
package com.me.rmm.server.metracker;

import java.util.HashMap;
import java.util.Properties;

public interface MERMMTrackerFactoryProvider {
    HashMap addTrackers();

    Properties getInstallationDetail();
}
