/*
 * Static helpers for the RMM module. A login is mapped to its user-management role and then to the
 * matching RmmRole row to get an RMM role id or name. rmm-fw.conf is read from the monitoring
 * installation, and JDBC resources are closed. Two counters kept in RmmParams are incremented
 * under the class lock. A startup check decides whether to send out certificates. A bean can be
 * turned into Properties. Remote-office links are kept in step for two tagged products.
 */
package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.dao.RemoteOfficeDao;
import com.me.rmm.server.dao.RoleManagementDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMUtil {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Returns null for a null login, when no RmmRole row matches the user's role, or when a
     * DataAccessException occurs, which is logged. Only the first matching row is used.
     */
    public static Long getRmmRoleId(Long loginId) {
        RoleManagementDao roleManagementDao = new RoleManagementDao();
        try {
        	if(loginId==null)
        	{
        		return null;
        	}
            Long umRoleId = DMUserHandler.getRoleIdForUser(loginId);
            DataObject dataObject = roleManagementDao.getRmmRoleByUMRoleId(umRoleId);

            if (dataObject != null && dataObject.size("RmmRole") > 0) {
                Row row = dataObject.getRow("RmmRole");
                return (Long) row.get("RMM_ROLE_ID");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccess Error in getting RMM role ID", e);
        }
        return null;
    }

    /**
     * Reads the role name for the id from getRmmRoleId. A missing row gives null, and any
     * exception is logged and also gives null.
     */
    public static String getRMMRoleName(Long loginId) {
        try {
            Long rmmRoleId = getRmmRoleId(loginId);
            Criteria criteria = new Criteria(new Column("RmmRole", "RMM_ROLE_ID"), rmmRoleId, QueryConstants.EQUAL);
            Row row = SyMUtil.getPersistence().get("RmmRole", criteria).getFirstRow("RmmRole");
            if (row == null) {
                return null;
            }
            return row.getString("RMM_ROLE_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DataAccess exception when trying to get RMM Role Name. Error - {0}", e.getLocalizedMessage());
        }
        return null;
    }

    public static String getHomeURI(Long productId) {
        return AdsCommonUtilExtn.getProductParamValue(productId, "HOME_URI_FOR_LEFT_PANE");
    }

    /**
     * Returns "" when the key is absent from the file or the file is missing, and null only if an
     * exception is caught here.
     */
    public static String getProductPropertyFromMonitoring(String key) {
        logger.log(Level.INFO, "Reading property:{0} from monitoring rmm-fw.conf", key);
        String value = null;
        try {
            Properties props = getRMMFWPropertiesFromMonitoring();
            value = props.getProperty(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting product property from monitoring: " + key, ex);
        }
        return value;
    }

    public static Properties getRMMFWPropertiesFromMonitoring() {
        // The folder is joined with "conf" and "RMM/rmm-fw.conf"; the last part keeps its forward
        // slash.
        String confFileName = RMMConstants.MONITORING_INSTALLATION_FOLDER + File.separator + "conf" + File.separator + "RMM/rmm-fw.conf";
        Properties props = new Properties();
        InputStream inputStream = null;
        try {
            // A missing file yields empty Properties rather than an error. A read failure is
            // logged, and whatever was loaded so far is returned.
            if (new File(confFileName).exists()) {
                inputStream = new FileInputStream(confFileName);
                props.load(inputStream);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while reading properties from file: " + confFileName, ex);
        } finally {
            // The stream is closed in finally, so it is released on both the success path and the
            // failure path.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while closing InputStream", ex);
            }
        }
        return props;
    }

    public static String getParamBoundary() {
       // For example, at 12345 ms this returns "--------12345".
       return "--------" + System.currentTimeMillis();
    }

    /**
     * Each close has its own try, so a failing dataset close still lets the connection close. Null
     * arguments are skipped.
     */
    public static void closeConnection(Connection connection, DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while closing dataset.... {0}", e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in closing connection.... {0}", e);
        }
    }

    /**
     * Synchronized on the class, so concurrent calls in this JVM do not lose an increment. A
     * missing param counts as 0: a stored "4" becomes "5", and nothing stored becomes "1". A
     * non-numeric value throws NumberFormatException.
     */
    public static synchronized void increaseLoginShortFallPageVisitCount() {
        int pageVisitCount = 0;
        String pageVisitCountStr = RMMFwUtil.getValueFromRmmParam("LoginShortfallPageVisitCount");
        if (pageVisitCountStr != null) {
            pageVisitCount = Integer.parseInt(pageVisitCountStr);
        }

        pageVisitCount++;
        RMMFwUtil.saveOrUpdateRmmParam("LoginShortfallPageVisitCount", Integer.toString(pageVisitCount));
        logger.log(Level.INFO, "License Shortfall Page visit count updated :: Count - {0}", pageVisitCount);
    }

    /**
     * Works like increaseLoginShortFallPageVisitCount, but on the ShortfallDeviceResolvedCount
     * param.
     */
    public static synchronized void increaseShortfallDeviceResolvedCount() {

        logger.log(Level.INFO, "Inside increaseShortfallDeviceResolvedCount()");
        int shortfallDeviceResolvedCount = 0;
        String shortfallDeviceResolvedCountStr = RMMFwUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount");
        if (shortfallDeviceResolvedCountStr != null) {
            shortfallDeviceResolvedCount = Integer.parseInt(shortfallDeviceResolvedCountStr);
        }

        shortfallDeviceResolvedCount++;
        RMMFwUtil.saveOrUpdateRmmParam("ShortfallDeviceResolvedCount", String.valueOf(shortfallDeviceResolvedCount));
        logger.log(Level.INFO, "Shortfall Device Resolved count updated :: Count - {0}", shortfallDeviceResolvedCount);
    }

    public static void checkAndDistributeCertificate(){
        String isFirstStartUp = RMMFwUtil.getValueFromRmmParam("RMM_FRESH_START");
        // On a fresh start, CERT_SYNC_REQUIRED is forced to false before being read, so no
        // certificates are sent out. Otherwise they go out only when the stored value parses as
        // true.
        if(Boolean.parseBoolean(isFirstStartUp)) {
            RMMFwUtil.saveOrUpdateRmmParam("CERT_SYNC_REQUIRED", Boolean.FALSE);
        }
        boolean isCertificateSyncRequired = Boolean.parseBoolean(RMMFwUtil.getValueFromRmmParam("CERT_SYNC_REQUIRED"));
        logger.log(Level.INFO, "Checking if certificate sync is required - {0} ::: {1} and IsFirstStartUp - {2}", new Object[]{"CERT_SYNC_REQUIRED", isCertificateSyncRequired, isFirstStartUp});
        if (isCertificateSyncRequired) {
            CertificateUtil.distributeCertificate(Boolean.TRUE);
        }
    }

    /**
     * Converts the object into a map with Jackson, then copies every entry except those with null
     * values and the adminApprovalNeeded key. Values are stored with their converted types, not as
     * strings.
     */
    public static Properties deserializeJavaObjectToProperties(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        HashMap<Object,Object> hashMap = objectMapper.convertValue(object, HashMap.class);
        Properties properties = new Properties();
        for (Map.Entry<Object, Object> entry : hashMap.entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equals("adminApprovalNeeded")) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    /**
     * The DC product always gets the office added or updated. The second product gets it added
     * when isProbeServerEnabled is true and removed otherwise. A null map or a missing key counts
     * as true; the value's text is parsed, so "TRUE" gives true and "no" gives false.
     */
    public static void addOrDeleteRemoteOfficesForProducts(Long remoteOfficeID, Map remoteOfficeDetails) throws Exception {
        Long dcProductID = AdsCommonUtilExtn.getProductIdByTagName("DC");
        RemoteOfficeDao.addOrUpdateRemoteOfficeForProduct(dcProductID, remoteOfficeID);
        Boolean isProbeServerEnabled = true;
        if (remoteOfficeDetails != null && remoteOfficeDetails.containsKey("isProbeServerEnabled")) {
            isProbeServerEnabled = Boolean.parseBoolean(remoteOfficeDetails.get("isProbeServerEnabled").toString());
        }
        logger.log(Level.INFO, ":::: Remote Office - {0}, isProbeServerEnabled - {1} ::::", new Object[]{remoteOfficeID, isProbeServerEnabled});
        Long opmProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
        if (isProbeServerEnabled) {
            RemoteOfficeDao.addOrUpdateRemoteOfficeForProduct(opmProductID, remoteOfficeID);
        } else {
            RemoteOfficeDao.deleteRemoteOfficeForProduct(opmProductID, remoteOfficeID);
        }

    }

    /**
     * True when the data object for this product and office holds any row.
     */
    public static Boolean isRemoteOfficeAvailableForProduct(String productTag, Long remoteOfficeID) throws Exception {
        Long productID = AdsCommonUtilExtn.getProductIdByTagName(productTag);
        return !RemoteOfficeDao.getRemoteOfficeDOForProduct(productID, remoteOfficeID).isEmpty();
    }

}
