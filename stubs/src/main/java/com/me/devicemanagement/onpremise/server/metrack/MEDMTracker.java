// Stand-in for the host framework's usage-tracker contract: a tracker gives its properties.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {
    Properties getTrackerProperties();
}
