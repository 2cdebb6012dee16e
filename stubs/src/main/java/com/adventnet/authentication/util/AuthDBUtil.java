// Stand-in for the host framework's account lookup: the AaaLogin and AaaAccount rows of a login name in a domain ("-" = local).
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

public class AuthDBUtil {
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL)));
        return Persistence.getInstance().get(query);
    }
}
