// Stand-in for the host framework's licence listeners: no host listener is registered here; the change is logged.
package com.me.devicemanagement.framework.server.license;

import java.util.logging.Logger;

public class LicenseListenerHandler {
    private static final LicenseListenerHandler INSTANCE = new LicenseListenerHandler();

    public static LicenseListenerHandler getInstance() {
        return INSTANCE;
    }

    public void invokeLicenseChangedListeners(LicenseEvent event) {
        Logger.getLogger("LicenseLogger").info("Licence changed; type now " + LicenseProvider.getInstance().getLicenseType());
    }
}
