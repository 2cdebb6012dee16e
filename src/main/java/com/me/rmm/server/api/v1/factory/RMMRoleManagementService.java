/*
 * Declares listing roles and checking whether a role ID is the default administrator role.
 */
package com.me.rmm.server.api.v1.factory;

import java.util.List;
import java.util.Map;

public interface RMMRoleManagementService {
    Map<String, Boolean> isDefaultAdministratorRole(Long roleId);
    List getRmmRoles();
}
