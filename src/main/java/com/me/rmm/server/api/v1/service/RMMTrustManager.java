package com.me.rmm.server.api.v1.service;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Keeps the chain a server presents, then lets the wrapped trust manager decide.
 */
public class RMMTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;
    private X509Certificate[] certificateChain;

    public RMMTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.certificateChain = chain;
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
