// Stand-in for the host framework's security helper: an XML parser with external entities off.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.utils.XMLUtils;
import javax.xml.parsers.DocumentBuilder;

public class DMSecurityUtil {
    public static DocumentBuilder getDocumentBuilder() throws Exception {
        return XMLUtils.getDocumentBuilderInstance();
    }
}
