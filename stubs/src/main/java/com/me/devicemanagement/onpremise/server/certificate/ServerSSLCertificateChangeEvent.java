// Stand-in for the host framework's server-certificate change event: announces a certificate upload to the listeners.
package com.me.devicemanagement.onpremise.server.certificate;

public class ServerSSLCertificateChangeEvent {
}
