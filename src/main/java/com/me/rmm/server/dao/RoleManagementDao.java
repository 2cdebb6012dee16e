/*
 * Reads rows from the RmmRole table by status, role name, role id or UM_ROLE_ID, each returning a
 * DataObject that is empty when nothing matches.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.logging.Logger;

public class RoleManagementDao {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Visible roles are those with STATUS equal to 1; any other status value is excluded.
     */
    public DataObject getVisibleRoles() throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RmmRole","STATUS"),1,QueryConstants.EQUAL);
        return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
    }

    /**
     * The two getRmmRole overloads are chosen by argument type: a String searches RMM_ROLE_NAME,
     * and a Long searches RMM_ROLE_ID.
     */
    public DataObject getRmmRole(final String rmmRoleName) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RmmRole","RMM_ROLE_NAME"),rmmRoleName,QueryConstants.EQUAL);
        return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
    }

    public DataObject getRmmRole(final Long rmmRoleId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RmmRole","RMM_ROLE_ID"),rmmRoleId,QueryConstants.EQUAL);
        return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
    }

    /**
     * Looks up the role by its UM_ROLE_ID column rather than by RMM_ROLE_ID.
     */
    public DataObject getRmmRoleByUMRoleId(final Long umRoleId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("RmmRole","UM_ROLE_ID"),umRoleId,QueryConstants.EQUAL);
        return AdsCommonUtilExtn.getPersistence().get("RmmRole", criteria);
    }
}
