// Stand-in for the host framework's help-desk SSL helper: a socket factory trusting the certificates of a keystore file.
package com.me.devicemanagement.onpremise.server.sdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SDPSSLSocketFactoryUtil {
    private static final SDPSSLSocketFactoryUtil INSTANCE = new SDPSSLSocketFactoryUtil();

    public static SDPSSLSocketFactoryUtil getInstance() {
        return INSTANCE;
    }

    public SSLSocketFactory getSSLSocketFactory(String keystorePath, char[] password) {
        if (keystorePath == null || !new File(keystorePath).exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            Logger.getLogger("RMMLogger").log(Level.WARNING, "Cannot load the keystore " + keystorePath, e);
            return null;
        }
    }
}
