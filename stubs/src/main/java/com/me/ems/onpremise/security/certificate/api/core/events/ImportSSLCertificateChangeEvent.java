// Stand-in for the host framework's imported-certificate change event: announces a certificate import to the listeners.
package com.me.ems.onpremise.security.certificate.api.core.events;

public class ImportSSLCertificateChangeEvent {
}
