// Stand-in for the parent product's (DC) user model: the framework user with its local-sign-in flag.
package com.me.dc.uac.api.v1.model;

import com.me.ems.framework.uac.api.v1.model.User;

public class DCUser extends User {
    public boolean isLocalAuth() {
        return getDomainName() == null || "-".equals(getDomainName());
    }
}
