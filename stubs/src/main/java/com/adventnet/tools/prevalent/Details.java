// Stand-in for the host framework's licence details; never built, since the parser refuses every file.
package com.adventnet.tools.prevalent;

import java.util.List;
import java.util.Properties;

public class Details {
    private Details() { }

    public Properties getComponentProperties(String component) { return null; }
    public String getProductName() { return null; }
    public String getProductCategory() { return null; }
    public String getProductLicenseType() { return null; }
    public String getProductVersion() { return null; }
    public List<Component> getComponents() { return List.of(); }
}
