// Stand-in for the host framework's update query: sets columns of the rows a criteria selects.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();
    void setUpdateColumn(String column, Object value);
    Map<String, Object> getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
}
