/*
 * Reads the RMM error-code catalogue, an XML file under the server home's conf/RMM folder, into
 * three maps keyed by error code: HTTP status, short description and knowledge-base URL.
 * getInstance builds the shared instance on first call under a lock, and the constructor does the
 * parsing, so the maps are filled before the instance is handed out. If the file cannot be read or
 * parsed, the error is logged and the maps keep whatever entries were added before the failure.
 */
package com.me.rmm.common.api.exception;

import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RMMExceptionUtil {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Public and mutable; a later parseAndAddErrorsFromXML call adds codes from another file or
     * overwrites existing ones.
     */
    public HashMap<String, Integer> httpStatusMap = new HashMap<String, Integer>();
    public HashMap<String, String> httpErrorMsgMap = new HashMap<String, String>();
    public HashMap<String, String> referenceURIMap = new HashMap<String, String>();


    private static RMMExceptionUtil rmmExceptionUtil = null;

    private RMMExceptionUtil() {
        File errorCodesXMLFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "RMM" + File.separator + "error-codes-rmm.xml");
        parseAndAddErrorsFromXML(errorCodesXMLFile);
    }

    public static synchronized RMMExceptionUtil getInstance() {
        if (rmmExceptionUtil == null) {
            rmmExceptionUtil = new RMMExceptionUtil();
        }
        return rmmExceptionUtil;
    }

    public void parseAndAddErrorsFromXML(File errorCodesXMLFile) {
        try {
            DocumentBuilder docBuilder = XMLUtils.getDocumentBuilderInstance();
            Document doc = docBuilder.parse(errorCodesXMLFile);
            Element root = doc.getDocumentElement();
            NodeList errorCodeNodes = root.getElementsByTagName("ErrorCode");
            for (int i = 0; i < errorCodeNodes.getLength(); i++) {
                Element element = (Element) errorCodeNodes.item(i);
                // A missing or non-numeric http_status_code throws here, before this element's
                // entries are stored, and ends the loop, so later codes are not loaded.
                this.httpStatusMap.put(element.getAttribute("error_code"), Integer.parseInt(element.getAttribute("http_status_code")));
                this.httpErrorMsgMap.put(element.getAttribute("error_code"), element.getAttribute("short_desc"));
                // A missing attribute is stored as an empty string, not null.
                this.referenceURIMap.put(element.getAttribute("error_code"), element.getAttribute("KB_URL"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing the Error Codes File - {0}. Error - {1}", new Object[]{errorCodesXMLFile, e.getLocalizedMessage()});
        }
    }
}
