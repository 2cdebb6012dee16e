/*
 * Collects open readers for the admin home page configuration files of the installation. An index
 * file, admin-settings-conf.json under conf/RMM/admin-settings in the installation directory,
 * lists file names in its adminHomePageFiles array. Each listed file is opened in array order. The
 * string constants hold JSON key names such as sectionPages, pageURL and roles.
 */
package com.me.rmm.server.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AdminUtil {

	private static Logger logger = Logger.getLogger("RMMLogger");
	public static final String ADMIN_HOME_PAGE_FILES = "adminHomePageFiles";
	public static final String SECTION_DETAILS = "sectionDetails";
	public static final String SECTION_PAGES = "sectionPages";
	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String PAGE_ICON = "pageIcon";
	public static final String PAGE_URL = "pageURL";
	public static final String SECTION_ICON = "sectionIcon";
	public static final String ROLES = "roles";
	public static final String MULTI_ROLE_CHECK = "multiRoleCheck";
	public static final String PRODUCT_TYPE = "productType";
	public static final String IS_PRODUCT_TYPE_NEGATION = "isProductTypeNegation";
	public static final String PRODUCT_CODE = "productCode";
	public static final String IS_PRODUCT_CODE_NEGATION = "isProductCodeNegation";
	public static final String LICENSE_TYPE = "licenseType";
	public static final String IS_LICENSE_TYPE_NEGATION = "isLicenseTypeNegation";
	public static final String LICENSE_VERSION = "licenseVersion";
	public static final String IS_LICENSE_VERSION_NEGATION = "isLicenseVersionNegation";
	public static final String CUSTOM_CHECK_CLASS = "customCheckClass";
	public static final String CUSTOM_CHECK_METHOD = "customCheckMethod";
	public static final String ICON = "icon";
	public static final String PAGES = "pages";
	public static final String URL = "url";
	public static final String ROUTE = "route";
	public static final String ENABLED = "enabled";
	public static final String IS_NEW = "isNew";

	/**
	 * Returns one open FileReader per listed file, and the caller owns them and must close each
	 * one. Failures give a partial or empty list instead of an exception. A missing index file or
	 * bad JSON is logged and ends the scan. A missing listed file is logged and skipped, so the
	 * remaining files still open.
	 */
	public List<FileReader> getModuleFiles() {

		List<FileReader> moduleFiles = new ArrayList<FileReader>();
		try {
			String productFolder = "conf/RMM/admin-settings/";
			String adminSettingsDir = SyMUtil.getInstallationDir() + File.separator + productFolder;

			JSONParser jsonParser = new JSONParser();
			JSONObject modulesJSON;
			// The index reader is needed only for parsing, so try-with-resources closes it before
			// any listed file is opened.
			try (FileReader indexFile = new FileReader(adminSettingsDir + File.separator + "admin-settings-conf.json")) {
				modulesJSON = (JSONObject) jsonParser.parse(indexFile);
			}
			if (modulesJSON != null && modulesJSON.containsKey(ADMIN_HOME_PAGE_FILES)) {
				// The value is turned back into text and parsed again. A value stored as a JSON
				// array and a string holding one both end up as a JSONArray. Anything else fails
				// the cast and lands in the outer catch.
				JSONArray moduleFileNames = (JSONArray) jsonParser.parse(modulesJSON.get(ADMIN_HOME_PAGE_FILES).toString());
				for (Object file : moduleFileNames) {
					try {
						// Each entry is resolved against the same admin-settings folder as the
						// index. For example, an entry x.json opens x.json inside
						// conf/RMM/admin-settings of the installation.
						moduleFiles.add(new FileReader(adminSettingsDir + File.separator + file.toString()));
					} catch (FileNotFoundException ex) {
						logger.log(Level.SEVERE, "Module conf file not found - admin-settings-conf.json", ex);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting module files", e);
		}
		return moduleFiles;
	}
}
