// Stand-in for the host framework's authenticator: the domain name under which local accounts are kept.
package com.manageengine.ads.fw.authentication;

public class ADSAuthenticator {
    public static final String ADS_AUTHENTICATION = "-";
}
