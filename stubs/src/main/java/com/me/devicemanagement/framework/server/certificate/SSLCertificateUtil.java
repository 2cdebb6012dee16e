// Stand-in for the host framework's SSL certificate helper: the server's certificate files under server.home/conf/certs.
package com.me.devicemanagement.framework.server.certificate;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SSLCertificateUtil {
    private static final SSLCertificateUtil INSTANCE = new SSLCertificateUtil();

    public static SSLCertificateUtil getInstance() {
        return INSTANCE;
    }

    private static String path(String name) {
        return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "certs" + File.separator + name;
    }

    public String getServerCertificateFilePath() { return path("server.crt"); }
    public String getServerPrivateKeyFilePath() { return path("server.key"); }
    public String getIntermediateCertificateFilePath() { return path("intermediate.crt"); }
    public String getServerCACertificateFilePath() { return path("ca.crt"); }

    /** True when the server certificate is present and not self-signed. */
    public boolean isThirdPartySSLInstalled() {
        File file = new File(getServerCertificateFilePath());
        if (!file.isFile()) return false;
        try (InputStream in = new FileInputStream(file)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return !cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
        } catch (Exception e) {
            return false;
        }
    }
}
