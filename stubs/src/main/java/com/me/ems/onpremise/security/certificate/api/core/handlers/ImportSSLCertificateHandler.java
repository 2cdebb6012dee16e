// Stand-in for the host framework's imported-certificate handler: keeps the listeners and tells them of an import and a change.
package com.me.ems.onpremise.security.certificate.api.core.handlers;

import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;
import com.me.ems.onpremise.security.certificate.api.core.listeners.ImportSSLCertificateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportSSLCertificateHandler {
    private static final ImportSSLCertificateHandler INSTANCE = new ImportSSLCertificateHandler();
    private final List<ImportSSLCertificateListener> listeners = new CopyOnWriteArrayList<>();

    public static ImportSSLCertificateHandler getInstance() {
        return INSTANCE;
    }

    public void addImportSSLCertificateListener(ImportSSLCertificateListener listener) {
        listeners.add(listener);
    }

    public boolean canUploadCertificate(ImportSSLCertificateChangeEvent event) {
        return listeners.stream().allMatch(l -> l.canUploadCertificate(event).optBoolean("status"));
    }

    public void certificateChanged() {
        listeners.forEach(ImportSSLCertificateListener::certificateChanged);
    }
}
