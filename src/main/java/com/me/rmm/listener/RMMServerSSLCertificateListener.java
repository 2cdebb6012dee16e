/*
 * Handles server SSL certificate events for RMM. A change only sets the RMM parameter
 * CERT_SYNC_REQUIRED to true through RMMFwUtil instead of distributing the certificate here.
 * Upload checks always answer status true, so no upload is refused.
 */
package com.me.rmm.listener;

import com.me.devicemanagement.onpremise.server.certificate.ServerSSLCertificateChangeEvent;
import com.me.devicemanagement.onpremise.server.certificate.ServerSSLCertificateListener;
import com.me.rmm.util.RMMFwUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMMServerSSLCertificateListener implements ServerSSLCertificateListener {

    private static Logger logger = Logger.getLogger("RMMLogger");
    
    @Override
    public void certificateChanged() {
        logger.log(Level.INFO, "Inside RMMServerSSLCertificateListener :: certificateChanged()");
        RMMFwUtil.saveOrUpdateRmmParam("CERT_SYNC_REQUIRED", Boolean.TRUE);
    }

    @Override
    public JSONObject canUploadCertificate(ServerSSLCertificateChangeEvent serverSSLCertificateChangeEvent) {
        JSONObject remarkJSON =new JSONObject();
        remarkJSON.put("status", true);
        return remarkJSON;
    }
}
