// Stand-in for the host framework's IAM security helper: an XML parser with DOCTYPEs and external entities refused.
package com.adventnet.iam.security;

import com.me.devicemanagement.framework.utils.XMLUtils;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {
    public static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        return XMLUtils.getDocumentBuilderInstance();
    }
}
