// Stand-in for the host framework's static data access: the same work as Persistence, called statically.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {
    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return Persistence.getInstance().get(table, criteria);
    }

    public static int update(UpdateQuery query) throws DataAccessException { return Persistence.getInstance().update(query); }
}
