// Stand-in for the host framework's database adapter: hands out the PostgreSQL SQL generator.
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    public void initialize(Properties props) { }

    public SQLGenerator getSQLGenerator() { return sqlGenerator; }
}
