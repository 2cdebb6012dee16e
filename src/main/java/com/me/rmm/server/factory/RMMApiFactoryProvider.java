/*
 * Keeps a table from service keys to implementation class names, loaded once from property files
 * when the class is first used, and makes a new instance of the mapped class on each lookup.
 * Loading reads rmm-service-impl-order.properties from the installation's
 * conf/RMM/ServiceImplLoaderProperties directory. It asks PropertyUtils.loadPropertiesBasedOnKey
 * for the file names under the "rmm.service.impl." prefix and merges each listed file that exists
 * in that directory into the shared table. Lookups give null for an unknown key or a class that
 * cannot be created, so callers must handle null.
 */
package com.me.rmm.server.factory;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.PropertyUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMApiFactoryProvider {

    private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * Filled only by the static block; if loading throws partway, it keeps the entries merged
     * before the failure and is never reloaded.
     */
    private static Properties rmmServiceImplProps = new Properties();
    
    static {
        loadServiceImplProps(rmmServiceImplProps);
    }
    
    /**
     * This method is to load the service impl class instance for the respective key
     * @param key
     * @return Object
     */
    public static Object getRmmServiceImplClassInstance(String key) {
        try {
            if (rmmServiceImplProps.containsKey(key)) {
                // Calls the mapped class's no-argument constructor, so each call returns a
                // separate object; nothing is cached.
                return Class.forName(rmmServiceImplProps.getProperty(key)).newInstance();
            } else {
                logger.log(Level.SEVERE, "No Service Impl class is found for this key - {0}", key);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.log(Level.SEVERE, "Exception when creating RMM Service Impl Object for Key - {0}. Exception - {1}", new Object[]{key, e.getLocalizedMessage()});
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error during Service Impl Object Creation for Key - {0}. Error - {1}", new Object[]{key, e.getLocalizedMessage()});
        }
        return null;
    }

    private static void loadServiceImplProps(Properties properties) {
        try{ 
            Properties orderProp = fileOrder();
            // Only entries of the order file whose keys start with this prefix name service impl
            // files.
            addImplClassToProps("rmm.service.impl.", orderProp, properties);
        } catch(Exception e) {
          logger.log(Level.SEVERE, "Exception when loading RMM Service Impl classes from file -  {0}", e.getLocalizedMessage());
        }
    }

    private static Properties fileOrder() throws Exception {
        logger.log(Level.INFO, "Loading RMM Impl classes Order File");
        String fileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "RMM" + File.separator + "ServiceImplLoaderProperties" + File.separator + "rmm-service-impl-order.properties";
        return FileAccessUtil.readProperties(fileName);
    }

    private static void addImplClassToProps(String key, Properties allFileOrder, Properties serviceImplProps) throws Exception {
        List<String> serviceImplFileList = PropertyUtils.loadPropertiesBasedOnKey(allFileOrder, key);
        logger.log(Level.INFO, "Loading RMM Service Impl Files in List - {0}", serviceImplFileList);
        String fileName;
        //Directory holding the service impl property files
        String fileBaseLoc = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "RMM" + File.separator + "ServiceImplLoaderProperties" + File.separator;
        // Files merge in list order, so a key defined in two files takes the value from the later
        // one.
        for (String serviceImplFileName : serviceImplFileList) {
            fileName = fileBaseLoc + serviceImplFileName;
            File file = new File(fileName);
            // A listed file that does not exist is skipped without any log.
            if (file.exists()) {
                serviceImplProps.putAll(FileAccessUtil.readProperties(fileName));
            }
        }
    }
}
