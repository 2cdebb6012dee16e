// Stand-in for the host framework's server-certificate handler: keeps the listeners and tells them of an upload and a change.
package com.me.devicemanagement.onpremise.server.certificate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSSLCertificateHandler {
    private static final ServerSSLCertificateHandler INSTANCE = new ServerSSLCertificateHandler();
    private final List<ServerSSLCertificateListener> listeners = new CopyOnWriteArrayList<>();

    public static ServerSSLCertificateHandler getInstance() {
        return INSTANCE;
    }

    public void addServerSSLCertificateListener(ServerSSLCertificateListener listener) {
        listeners.add(listener);
    }

    public boolean canUploadCertificate(ServerSSLCertificateChangeEvent event) {
        return listeners.stream().allMatch(l -> l.canUploadCertificate(event).optBoolean("status"));
    }

    public void certificateChanged() {
        listeners.forEach(ServerSSLCertificateListener::certificateChanged);
    }
}
