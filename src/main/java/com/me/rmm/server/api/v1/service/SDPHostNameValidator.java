/*
 * Checks whether a server URL can be reached over HTTPS using a dedicated keystore, and rebuilds
 * that keystore from the server's own certificate when the trust path fails. validateSDPHostname
 * returns valid, invalid, an exception string, or Certificate Reloaded. SDPSSLValidation retries
 * once after a reload so the second attempt uses the newly stored certificate. handleKeystoreFile
 * recreates an empty keystore and performs a TLS handshake through a wrapping trust manager. It
 * then stores the leaf certificate under a fixed alias.
 */
package com.me.rmm.server.api.v1.service;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.sdp.SDPSSLSocketFactoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SDPHostNameValidator {

	
	private static Logger logger = Logger.getLogger("RMMLogger");
	/**
	 * Read once at class load; if server.home is unset, every derived path begins with the text
	 * null.
	 */
	public static final String DC_SERVER_HOME = System.getProperty("server.home");
	public static final String SDP_KEYSTORE_DIR = DC_SERVER_HOME + File.separator + "conf" + File.separator
			+ "sslcerts";
    public static final String SDP_KEYSTORE_PATH = SDP_KEYSTORE_DIR + File.separator
            + "servicedeskplus.keystore";
    public static final char[] SDP_KEYSTORE_PASSPHRASE = new String("<KEYSTORE_PASSPHRASE>").toCharArray();
    public static final String SDP_CERTIFICATE_ALIAS = "sdpCertificate";
	  
	public static String SDPSSLValidation(Map postData) throws Exception {
		String result = null;
		result = validateSDPHostname(postData);
		// Only a reload triggers a retry, and only once; a second reload result is returned as is.
		if(result.contains("Certificate Reloaded")) {
			result = validateSDPHostname(postData);
		}
		return result;
	}
	
	public static String validateSDPHostname(Map postData)throws Exception {
		// Stays invalid when serverURL is absent or the certificate does not match the hostname.
		String result = "invalid";
		if (postData.containsKey("serverURL")) {
			String serverUrl = (String) postData.get("serverURL");
			// A malformed URL throws out of this method because it is outside the try.
			URL url = new URL(serverUrl);
			String serverProtocol = url.getProtocol();
			String serverName = url.getHost();
			// getPort returns -1 when the URL has no port, so 443 is used; an explicit port such
			// as 8443 is kept.
			String serverPort = (url.getPort()>0) ? String.valueOf(url.getPort()) : "443"; 
			// Non-https URLs are reported valid without any connection.
			if(serverProtocol.equalsIgnoreCase("https")) {
				try {
					SSLSocketFactory sdpSSLSocketFactory = SDPSSLSocketFactoryUtil.getInstance().getSSLSocketFactory(SDP_KEYSTORE_PATH, SDP_KEYSTORE_PASSPHRASE);
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		            // When no factory is returned, the keystore is first built from the server's
		            // certificate, then the factory is fetched again.
		            if(sdpSSLSocketFactory != null) {
		            	connection.setSSLSocketFactory(sdpSSLSocketFactory);
		            }
		            else {
		            	handleKeystoreFile(serverName, Integer.valueOf(serverPort), SDP_KEYSTORE_PATH, SDP_KEYSTORE_PASSPHRASE, SDP_CERTIFICATE_ALIAS);
		            	sdpSSLSocketFactory = SDPSSLSocketFactoryUtil.getInstance().getSSLSocketFactory(SDP_KEYSTORE_PATH, SDP_KEYSTORE_PASSPHRASE);
		            	connection.setSSLSocketFactory(sdpSSLSocketFactory);
		            }
		            // connect performs the TLS handshake, so trust and hostname failures surface
		            // here as SSLHandshakeException.
		            connection.connect();
    	            result = "valid";
				}
				catch(SSLHandshakeException e) {
					// A hostname mismatch keeps invalid and is not retried, since a new
					// certificate would not change it.
					if(e.toString().contains("No subject alternative names matching")) {
						return result;
					}
					else if(e.toString().contains("PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target") || e.toString().contains("javax.net.ssl.SSLHandshakeException: PKIX path validation failed: java.security.cert.CertPathValidatorException: signature check failed")) {
		            	// An untrusted or badly signed chain rebuilds the keystore and tells the
		            	// caller to validate again.
		            	handleKeystoreFile(serverName, Integer.valueOf(serverPort), SDP_KEYSTORE_PATH, SDP_KEYSTORE_PASSPHRASE, SDP_CERTIFICATE_ALIAS);
		            	return "Certificate Reloaded";
		            }
					else {
						logger.log(Level.SEVERE, "Exception occurred while validating SDP hostname ",e);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while validating SDP hostname ",e);
					// Other failures return the exception text itself as the result.
					result=e.toString();
				}
			}
			else {
				result = "valid";
			}
		}
		return result;
	}
	
	  
	public static void handleKeystoreFile(String host, int port,String keyStoreFilePath,char[] keyStorePassPhrase, String certificateAlias) {
		try {
	        File file = new File(keyStoreFilePath);
	        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Both branches end with an empty file and an empty in-memory keystore, so any earlier
	        // certificate is replaced, not kept alongside.
	        if(file.exists() && file.length() != 0) {
	        	ApiFactoryProvider.getFileAccessAPI().deleteFile(keyStoreFilePath);
	        	ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
	            keyStore.load(null, keyStorePassPhrase);
	        }
	        else {
	        	ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
	             keyStore.load(null, keyStorePassPhrase); 
	        }
	        SSLContext context = SSLContext.getInstance("TLS");
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null keystore initializes the factory from the JVM default trust store; its first
	        // manager is the one wrapped below.
	        tmf.init((KeyStore) null);
	        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
	        // Wraps the default trust manager to capture the server's certificate chain
	        RMMTrustManager tm = new RMMTrustManager(defaultTrustManager);
	        context.init(null, new TrustManager[] {tm}, null);
	        SSLSocketFactory factory = context.getSocketFactory();
	        logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object []{host, port});
	        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
	        // Ten-second read timeout bounds the handshake so an unresponsive host cannot block
	        // indefinitely.
	        socket.setSoTimeout(10000);
	        try {
		        logger.log(Level.INFO, "Starting SSL handshake...");
		        // A failed handshake is only logged, since the chain is read from the trust
		        // manager afterwards either way.
		        socket.startHandshake();
	        	socket.close();
		        logger.log(Level.INFO, "No errors, certificate is already trusted");
	        }
	        catch(Exception ex) {
	        	logger.log(Level.WARNING, "Exception in Handshake {0}",ex);
	        }
	        X509Certificate[] chain = tm.getCertificateChain();
	        // Only the server's own leaf certificate is stored; a null or empty chain throws here
	        // and the catch logs it, leaving the empty file.
	        X509Certificate cert = chain[0];
	        keyStore.setCertificateEntry(certificateAlias, cert);
	        // Overwrites the empty file created above with the keystore holding the new entry.
	        OutputStream out = new FileOutputStream(keyStoreFilePath);
	        keyStore.store(out, keyStorePassPhrase);
	        out.close();
	        logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
	    } catch (Exception ex) {
	        logger.log(Level.WARNING, "Exception while creating keystore file {0}",ex);
	    }
	}

}
