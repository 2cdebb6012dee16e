// Stand-in for the host framework's update query: sets columns of every row of a table.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();
    void setUpdateColumn(String column, Object value);
    Map<String, Object> getUpdateColumns();
}
