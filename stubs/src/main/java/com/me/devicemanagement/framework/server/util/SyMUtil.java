// Stand-in for the host framework's SyMUtil: installation folder (server.home), its conf files, and the parameter tables.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.util.Properties;
import java.util.TimeZone;

public class SyMUtil {
    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static String getInstallationDir() {
        return new File(System.getProperty("server.home", "server")).getAbsolutePath();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** e.g. "(GMT+05:30) Asia/Kolkata". */
    public static String getFormattedTimeZone(String timeZoneId) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        int minutes = Math.abs(tz.getRawOffset()) / 60000;
        return String.format("(GMT%s%02d:%02d) %s", tz.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60, tz.getID());
    }

    public static String getSyMParameter(String name) {
        return DBUtil.getParam("SyMParameter", name);
    }

    public static String getSyMParameterFromDB(String name) {
        return DBUtil.getParam("SyMParameter", name);
    }

    public static void updateSyMParameter(String name, String value) {
        DBUtil.setParam("SyMParameter", name, value);
    }

    public static String getInstallationProperty(String name) {
        return DBUtil.getParam("InstallationProperties", name);
    }

    public static String getUserParameter(Long userId, String name) {
        Object v = DBUtil.getFirstValue("SELECT PARAM_VALUE FROM UserParams WHERE USER_ID = ? AND PARAM_NAME = ?", userId, name);
        return v == null ? null : v.toString();
    }

    public static void updateUserParameter(Long userId, String name, String value) {
        DBUtil.execute("INSERT INTO UserParams (USER_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?) ON CONFLICT (USER_ID, PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE", userId, name, value);
    }

    /** Key of conf/product.conf. */
    public static String getProductProperty(String key) {
        return confFile("product.conf").getProperty(key);
    }

    /** conf/locales.conf: locale key (e.g. en_US) to "en.properties.[English]". */
    public static Properties getLocalesProperties() {
        return confFile("locales.conf");
    }

    static Properties confFile(String name) {
        String path = getInstallationDir() + File.separator + "conf" + File.separator + name;
        try {
            return new File(path).exists() ? FileAccessUtil.readProperties(path) : new Properties();
        } catch (Exception e) {
            return new Properties();
        }
    }
}
