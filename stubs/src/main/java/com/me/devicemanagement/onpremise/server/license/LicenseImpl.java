// Stand-in for the host framework's on-premise licence implementation: answers from the framework's licence provider; add-ons it does not grant stay off.
package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Properties;

public class LicenseImpl {

    public Properties getModuleProperties(String moduleName) {
        return LicenseProvider.getInstance().getModuleProperties(moduleName);
    }

    public Boolean isLanguagePackEnabled() {
        return Boolean.TRUE.equals(LicenseProvider.getInstance().isLanguagePackEnabled());
    }

    public Boolean isFwsEnabled() {
        return Boolean.TRUE.equals(LicenseProvider.getInstance().isFwsEnabled());
    }

    public Boolean isFosEnabled() {
        return Boolean.FALSE;
    }
}
