/*
 * Loads the RMM product settings file from the installation's conf folder into a key/value map and
 * serves lookups from it, plus a product-info bundle that combines build values with license
 * details. getInstance creates the shared loader lazily and the constructor does the reading, so
 * the file is read once per loader. If reading fails, the map stays null and every getValue call
 * returns its default.
 */
package com.me.rmm.common;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RmmProductLoader {
  private static Logger logger = Logger.getLogger("RMMLogger");

  protected static RmmProductLoader rmmProductLoader = null;
  private HashMap<String, Properties> rmmProperties;

  protected RmmProductLoader() {
    Properties properties = null;
    String fileName;

    try {
      fileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "rmm" + "-product.conf";
      properties = FileAccessUtil.readProperties(fileName);
      // Properties holds Object keys and values, hence the raw Map cast when copying it into the
      // String-keyed map.
      rmmProperties = new HashMap<>((Map) properties);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occured in init product properties", e);
    }
  }


  public static RmmProductLoader getInstance() {
    if (rmmProductLoader == null) {
      rmmProductLoader = new RmmProductLoader();
    }
    return rmmProductLoader;
  }

  public Properties getProductInfo() {
    Properties productProps = new Properties();
    try {
      // Keys missing from the file come back as an empty string, so these entries are never null.
      productProps.put("productVersion", this.getValue("rmm" + "_productversion"));
      productProps.put("productID", this.getValue("rmm" + "_productcode"));
      productProps.put("buildnumber", this.getValue("rmm" + "_buildnumber"));
      // The build number is stored under both spellings of the key.
      productProps.put("buildNumber", this.getValue("rmm" + "_buildnumber"));
      // If any license call throws, or returns null, which Properties rejects, the catch below
      // logs it and the entries put so far are returned.
      LicenseProvider licenseProvider = LicenseProvider.getInstance();
      String licenseType = licenseProvider.getLicenseType();
      productProps.put("licenseType", licenseType);
      String productType = licenseProvider.getProductCategoryString();
      productProps.put("productType", productType);
      String licensedTo = licenseProvider.getUserName();
      productProps.put("licensedTo", licensedTo);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occured while getting product properties", e);
    }
    return productProps;
  }
   public Object getValue(String key) {
        return getValue(key, "");
    }

   /**
    * Keys absent from the file, or every key when loading failed, yield defValue.
    */
   public Object getValue(String key, Object defValue) {
       if (rmmProperties != null && rmmProperties.containsKey(key)) {
           return rmmProperties.get(key);
       }
       return defValue;
   }
   public Properties getAllProductProperties() {
       Properties properties = new Properties();
       // Returns a fresh Properties, so a caller changing it leaves the loaded map untouched.
       if (rmmProperties != null && !rmmProperties.isEmpty()) properties.putAll(rmmProperties);
       return properties;
   }
    
}
