// Stand-in for the host framework's column definition: name and data type, which the SQL built here does not need.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    public void setColumnName(String columnName) { }

    public void setDataType(String dataType) { }
}
