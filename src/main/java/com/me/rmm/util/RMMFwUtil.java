package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The RmmParams table and small helpers shared by the services.
 */
public class RMMFwUtil {
    private static Logger logger = Logger.getLogger("RMMLogger");

    private static Criteria paramCriteria(String paramName) {
        return new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    /** PARAM_VALUE of the parameter, or null when it is absent. */
    public static String getValueFromRmmParam(String paramName) {
        try {
            Object value = SyMUtil.getPersistence().get("RmmParams", paramCriteria(paramName)).getFirstValue("RmmParams", "PARAM_VALUE");
            return value == null ? null : value.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read RmmParams " + paramName, e);
            return null;
        }
    }

    public static void saveOrUpdateRmmParam(String paramName, Object value) {
        saveOrUpdateRmmParam(paramName, value, true);
    }

    /** Adds or updates the parameter with the value as text; ACTIVE is "Y", or "D" when not active. Errors are logged. */
    public static void saveOrUpdateRmmParam(String paramName, Object value, boolean isActive) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("RmmParams", paramCriteria(paramName));
            Row row = dataObject.getFirstRow("RmmParams");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("RmmParams");
                row.set("PARAM_NAME", paramName);
            }
            row.set("PARAM_VALUE", String.valueOf(value));
            row.set("ACTIVE", isActive ? "Y" : "D");
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to save RmmParams " + paramName, e);
        }
    }

    /** The products of ADSProducts with their details (PRODUCT_ID, PRODUCT_NAME, COMPONENT_NAME, ...), by priority. */
    public static JSONArray getProductList() {
        return AdsCommonUtilExtn.getProductRows();
    }

    /** The name the monitoring product knows a remote office's probe by. */
    public static String getProbeUniqueName(String remoteOfficeName, String customerName) {
        return customerName + "_" + remoteOfficeName;
    }

    /** A copy of the properties with every value URL-encoded (UTF-8), as the product expects form fields. */
    public static Properties encodeProperties(Properties properties) {
        Properties encoded = new Properties();
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            encoded.put(e.getKey(), URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return encoded;
    }

    /** Deletes the files of the map; a null map deletes nothing. */
    public static void deleteFiles(Map<String, File> files) {
        if (files != null) {
            for (File file : files.values()) {
                if (file != null && file.exists() && !file.delete()) {
                    logger.log(Level.WARNING, "Unable to delete {0}", file);
                }
            }
        }
    }

    public static String getDefaultLocale() {
        return I18NUtil.getDefaultLocale().toString();
    }
}
