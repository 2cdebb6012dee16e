/*
 * Reads rows of the RmmRole table through RoleManagementDao and reshapes them into plain maps for
 * the API layer. Both methods catch DataAccessException, log it at SEVERE and fall back to an
 * empty list or a false flag. A database error therefore gives callers the same result as finding
 * no matching rows.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.server.api.v1.factory.RMMRoleManagementService;
import com.me.rmm.server.dao.RoleManagementDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMRoleManagementServiceImpl implements RMMRoleManagementService {

	private static Logger logger = Logger.getLogger("RMMLogger");
	private RoleManagementDao roleManagementDao = new RoleManagementDao();

	@Override
	public List<Map> getRmmRoles() {
		List<Map> roleList = new ArrayList<>();
		DataObject dataObject;
		try {
			// Only the roles that getVisibleRoles returns are listed. A null or empty result
			// leaves the list empty.
			dataObject = roleManagementDao.getVisibleRoles();
			if(dataObject != null && dataObject.size("RmmRole")>0){
				Iterator rmmRole = dataObject.getRows("RmmRole");
				while(rmmRole.hasNext()){
					Row rmmRoleRow = (Row) rmmRole.next();
					// TreeMap sorts keys by natural string order, so each entry comes out as
					// isDefaultAdministratorRole, isEditable, rmmRoleID, roleName, umRoleID.
					TreeMap map = new TreeMap();
					map.put("umRoleID",rmmRoleRow.get("UM_ROLE_ID"));
					map.put("rmmRoleID",rmmRoleRow.get("RMM_ROLE_ID"));        
					map.put("isEditable",rmmRoleRow.get("IS_EDITABLE"));
					map.put("isDefaultAdministratorRole",rmmRoleRow.get("IS_DEFAULT_ADMINISTRATOR"));
					map.put("roleName",rmmRoleRow.get("RMM_ROLE_NAME"));
					roleList.add(map);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"DataAcess Error in getting RMM roles", e);
		}
		
		return roleList;
	}

	@Override
	public Map<String, Boolean> isDefaultAdministratorRole(Long umRoleID) {
		boolean isDefaultAdministratorRole = false;
		DataObject rmmRoleDO;
		try {
			rmmRoleDO = roleManagementDao.getRmmRoleByUMRoleId(umRoleID);
			// Only the first RmmRole row's flag is read. With no row, the result is
			// {isDefaultAdministratorRole=false}.
			if(rmmRoleDO != null && DBUtil.getDOSize(rmmRoleDO,"RmmRole") > 0){
				isDefaultAdministratorRole = (Boolean)rmmRoleDO.getRow("RmmRole").get("IS_DEFAULT_ADMINISTRATOR");
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"DataAcess Error in getting default admin role", e);
		}
		Map<String, Boolean> result = new HashMap<>();
		result.put("isDefaultAdministratorRole", isDefaultAdministratorRole);
		return result;
	}

}
