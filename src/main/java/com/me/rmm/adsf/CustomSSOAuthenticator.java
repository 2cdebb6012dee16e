/*
 * Authenticates a single sign-on login from a framework ticket. init(Ticket) looks up the account
 * data object for the ticket's login and service names under the ADS authentication domain and
 * keeps both, and isValidAccount, authenticate and getDataObject then read that state, so
 * init(Ticket) must run first. NTLM login is always refused, and the Properties init and the
 * session-attribute hook do nothing.
 */
package com.me.rmm.adsf;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class CustomSSOAuthenticator implements com.manageengine.ads.fw.sso.CustomSSOAuthenticator {
	private static Logger out = Logger.getLogger(CustomSSOAuthenticator.class.getName());
    /**
     * Assigned only after the account lookup returns, so if the lookup throws, both this and
     * accountDO stay null.
     */
    private Ticket ticketObj = null;
    private DataObject accountDO = null;
    
    @Override
    public void init(Properties ntlmProperties) {
    }

    @Override
    public void init(Ticket ticketObj) {
    	try{
    		String domainName = ADSAuthenticator.ADS_AUTHENTICATION;
    		accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            this.ticketObj = ticketObj;
    	}catch(Exception ex) {
    		out.log(Level.INFO,"Exception in FAPCustomSSOAuthenticator init() :",ex);
    	}
	}

    @Override
    public boolean ntlmAuthenticate() throws LoginException {
		return false;
	}
    
       @Override
       public boolean isValidAccount() throws LoginException {
		try{
			if (accountDO != null) {
				// An account object without an AaaAccount table means no account is configured for
				// this login.
				if (!accountDO.containsTable("AaaAccount")) {
					throw new LoginException("No such account configured for the user [" + this.ticketObj.loginName + "]");
				}
			} else {
				throw new PAMException("Account DO fetched is null for the loginName ["+ this.ticketObj.loginName + "]");
			}
		} catch (Exception ex) {
			// Both failures above, and any other exception, are rethrown as a LoginException
			// carrying only the message.
			throw new LoginException(ex.getMessage());
		}
		return true;
	}
       
       @Override
       public boolean authenticate() throws LoginException {
		boolean authenticated = false;
           try {
        	 //Check the validity of the services ticket here 
        	 if (this.ticketObj.isValidTicket) {
        		 authenticated = true;
        	 } else {
        		 throw new LoginException("ads.login.authentication_error_invalid_ticket");
        	}
           } catch (Exception ex) {
        	   out.log(Level.INFO,"Exception in FAPCustomSSOAuthenticator authenticate() :",ex);
        	   throw new LoginException(ex.getMessage());
			}
           return authenticated;
	}
       
	@Override
	public DataObject getDataObject() {
		// Null until init(Ticket) has found the account.
		return accountDO;
	}
	
	@Override
	public void setSessionAttributes(HttpServletRequest request) throws LoginException {
	}
       
}
