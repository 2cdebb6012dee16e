// Stand-in for the host framework's database adapter: hands out the PostgreSQL SQL generator.
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {
    private final Properties props = new Properties();
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    public void initialize(Properties props) { this.props.putAll(props); }

    public SQLGenerator getSQLGenerator() { return sqlGenerator; }
}
