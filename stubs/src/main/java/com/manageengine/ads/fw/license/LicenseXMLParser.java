// Stand-in for the host framework's licence XML parser: it accepts no licence, so no component is ever present.
package com.manageengine.ads.fw.license;

public class LicenseXMLParser {

    public boolean isComponentPresent(String componentName) {
        return false;
    }

    public String getComponentLicense(String componentName) {
        return null;
    }
}
