// Stand-in for the host framework's single sign-on authenticator contract that a product implements.
package com.manageengine.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator {
    void init(Properties ntlmProperties);

    void init(Ticket ticket);

    boolean ntlmAuthenticate() throws LoginException;

    boolean isValidAccount() throws LoginException;

    boolean authenticate() throws LoginException;

    DataObject getDataObject();

    void setSessionAttributes(HttpServletRequest request) throws LoginException;
}
