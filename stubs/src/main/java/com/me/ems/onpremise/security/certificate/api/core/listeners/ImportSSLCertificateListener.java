// Stand-in for the host framework's imported-certificate listener contract.
package com.me.ems.onpremise.security.certificate.api.core.listeners;

import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;

import org.json.JSONObject;

public interface ImportSSLCertificateListener {
    void certificateChanged();

    JSONObject canUploadCertificate(ImportSSLCertificateChangeEvent event);
}
