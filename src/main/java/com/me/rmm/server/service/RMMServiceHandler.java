/*
 * Service hook for the RMM module: initialize registers RMM listeners with the import-certificate
 * and server-certificate handlers, and synchronousInitiate runs handleSystem, which updates the
 * message handler row through RMMMsgUpdater. The asynchronous and destroy hooks do nothing. A
 * static helper separately maps the installer language recorded in systemlog.txt to a Locale from
 * the locales properties, throwing when no choice can be resolved.
 */
package com.me.rmm.server.service;

import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.ServerSSLCertificateHandler;
import com.me.ems.onpremise.security.certificate.api.core.handlers.ImportSSLCertificateHandler;
import com.me.rmm.listener.RMMImportSSLCertificateListener;
import com.me.rmm.listener.RMMServerSSLCertificateListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.Properties;

public class RMMServiceHandler implements ServiceHandlerAPI {
    
    @Override
    public void initialize() {
        registerRMMImportSSLCertificateListener();
        registerRMMServerSSLCertificateListener();
    }
    
    @Override
    public void synchronousInitiate() {
        handleSystem();
    }
    
    public void asynchronousInitiate() {
        
    }
    
    public void destroy() {
       
    }
    
    public void handleSystem() {
        RMMMsgUpdater.updateXMLMsgs();
    }
    
    /**
     * Both register methods are static synchronized, so the two registrations never run at the
     * same time.
     */
    private static synchronized void registerRMMImportSSLCertificateListener() {
        ImportSSLCertificateHandler.getInstance().addImportSSLCertificateListener(new RMMImportSSLCertificateListener());
    }
    
    private static synchronized void registerRMMServerSSLCertificateListener() {
        ServerSSLCertificateHandler.getInstance().addServerSSLCertificateListener(new RMMServerSSLCertificateListener());
    }
    
    /**
     * Reads the language selected in the InstallShield setup from systemlog.txt and maps it to a locale
     * from the locales properties. A "standard" selection maps to the locale whose name is exactly the language.
     * @return locale
     */
    public static Locale getLocaleFromInstallShieldSetup() throws Exception {
    	String installerSelectedLang = null;
    	File file = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "systemlog.txt");
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null) {
                if(line.trim().length() > 0) {
                	if(line.trim().startsWith("InstallerSelectedLang")) {
                    	// If several lines carry the setting, the last one read wins; the value is
                    	// lower-cased before matching.
                    	installerSelectedLang = line.substring(line.indexOf("=") + 1).toLowerCase();
                    }
                }
            }
            reader.close();
        }
        // A missing file, no matching line, an empty value or Undefined all lead to the exception
        // below.
        if(installerSelectedLang != null && !installerSelectedLang.equalsIgnoreCase("") && !installerSelectedLang.equalsIgnoreCase("Undefined")) {
        	// Split on spaces, e.g. "chinese simplified" gives two words and "english" gives one.
        	String[] installerLangParts = installerSelectedLang.split(" ");
        	Properties localeProp = SyMUtil.getLocalesProperties();
        	for(String localeKey : localeProp.stringPropertyNames()) {
                String localePropsValue = localeProp.getProperty(localeKey);
                // Each locale value must contain a bracketed name, otherwise substring throws and
                // ends the method with that exception.
                String localePropsRequiredValue = localePropsValue.substring(localePropsValue.indexOf("[") + 1, localePropsValue.indexOf("]")).toLowerCase(); //Extract the required value from en.properties.[English]
                if(localePropsRequiredValue.contains(installerLangParts[0])) {
                	if(installerLangParts.length == 2){
                		// Both words inside the bracketed name, e.g. "chinese simplified" in
                		// "chinese simplified", select this key.
                		if(localePropsRequiredValue.contains(installerLangParts[1])) {
                			String[] localeKeyParts = localeKey.split("_");
                			// Keys must have a "_" part, e.g. zh_CN gives Locale("zh","CN").
                			return new Locale(localeKeyParts[0], localeKeyParts[1]);
                		} else if((installerLangParts[1].equalsIgnoreCase("Standard")) && (localePropsRequiredValue.length() == installerLangParts[0].length())) {
                			String[] localeKeyParts = localeKey.split("_");
                			return new Locale(localeKeyParts[0], localeKeyParts[1]);
                		} else if((localePropsRequiredValue.equalsIgnoreCase("French")) && (installerLangParts[1].equalsIgnoreCase("Canadian"))) {
                			String[] localeKeyParts = localeKey.split("_");
                			return new Locale(localeKeyParts[0], localeKeyParts[1]);
                		} else if((localePropsRequiredValue.equalsIgnoreCase("Norwegian")) && (installerLangParts[1].equalsIgnoreCase("Bokmal"))) {
                			String[] localeKeyParts = localeKey.split("_");
                			return new Locale(localeKeyParts[0], localeKeyParts[1]);
                		} else {
                			continue;
                		}
                	} else {
                		// Any value not of exactly two words returns the first key whose name
                		// contains its first word.
                		String[] localeKeyParts = localeKey.split("_");
            			return new Locale(localeKeyParts[0], localeKeyParts[1]);
                	}
                }
        	}
        } else {
        	throw new Exception("InstallShield selected language undefined.");
        }
        
        // Reached when a usable value exists but no key matched it.
        throw new Exception("Unable to determine user locale choice from InstallShield setup.");
    }
    
}
