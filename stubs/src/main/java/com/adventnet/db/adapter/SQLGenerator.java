// Stand-in for the host framework's SQL generator: names as PostgreSQL takes them; stored passwords are plain text here.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;

public class SQLGenerator {
    public String getDBSpecificTableName(String tableName) { return tableName; }

    public String getDBSpecificColumnName(String columnName) { return columnName; }

    /** The stand-in keeps DBCredentialsAudit.PASSWORD unencrypted, so the column itself is its clear text. */
    public String getDBSpecificDecryptionString(Column column, String columnSql) { return columnSql; }
}
