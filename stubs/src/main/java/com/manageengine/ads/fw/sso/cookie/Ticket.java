// Stand-in for the host framework's single sign-on ticket: who signs in to which service, and whether the ticket is valid.
package com.manageengine.ads.fw.sso.cookie;

public class Ticket {
    public String loginName;
    public String serviceName;
    public boolean isValidTicket;
}
