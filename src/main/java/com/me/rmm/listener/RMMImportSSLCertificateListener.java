/*
 * Reacts to an imported SSL certificate for RMM by calling CertificateUtil.distributeCertificate()
 * as soon as the change is reported, and answers every upload check with status true, so this
 * listener never blocks an import.
 */
package com.me.rmm.listener;

import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;
import com.me.ems.onpremise.security.certificate.api.core.listeners.ImportSSLCertificateListener;
import com.me.rmm.util.CertificateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMMImportSSLCertificateListener implements ImportSSLCertificateListener {

    private static Logger logger = Logger.getLogger("RMMLogger");
    
    @Override
    public void certificateChanged() {
        logger.log(Level.INFO, "Inside RMMImportSSLCertificateListener :: certificateChanged()");
        CertificateUtil.distributeCertificate();
    }

    @Override
    public JSONObject canUploadCertificate(ImportSSLCertificateChangeEvent importSSLCertificateChangeEvent) {
        // A new object is built on each call, and status is its only key.
        JSONObject remarkJSON =new JSONObject();
        remarkJSON.put("status", true);
        return remarkJSON;
    }
    
}
