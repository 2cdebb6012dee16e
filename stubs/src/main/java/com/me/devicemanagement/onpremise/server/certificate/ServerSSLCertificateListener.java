// Stand-in for the host framework's server-certificate listener contract.
package com.me.devicemanagement.onpremise.server.certificate;

import org.json.JSONObject;

public interface ServerSSLCertificateListener {
    void certificateChanged();

    JSONObject canUploadCertificate(ServerSSLCertificateChangeEvent event);
}
