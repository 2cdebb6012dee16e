// Stand-in for the host framework's static data access: the same work as Persistence, called statically.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {
    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return Persistence.getInstance().get(table, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return Persistence.getInstance().get(query);
    }

    public static DataObject add(DataObject dobj) throws DataAccessException { return Persistence.getInstance().add(dobj); }

    public static DataObject update(DataObject dobj) throws DataAccessException { return Persistence.getInstance().update(dobj); }

    public static int update(UpdateQuery query) throws DataAccessException { return Persistence.getInstance().update(query); }

    public static void delete(Criteria criteria) throws DataAccessException { Persistence.getInstance().delete(criteria); }
}
