package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.common.api.exception.RMMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportDao {
    private static Logger logger = Logger.getLogger("RMMLogger");

    /** The builds this server has run (RmmServerBuildHistory), latest detection first. */
    public List getBuildHistory() throws RMMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RmmServerBuildHistory"));
            query.addSelectColumn(Column.getColumn("RmmServerBuildHistory", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("RmmServerBuildHistory", "BUILD_DETECTED_AT"), false));
            Iterator<Row> rows = SyMUtil.getPersistence().get(query).getRows("RmmServerBuildHistory");
            List<Map<String, Object>> history = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                Map<String, Object> build = new HashMap<>();
                build.put("buildNumber", row.get("BUILD_NUMBER"));
                build.put("dcBuildNumber", row.get("DC_BUILD_NUMBER"));
                build.put("buildDetectedAt", row.get("BUILD_DETECTED_AT"));
                build.put("buildDetectedAtStr", row.get("BUILD_DETECTED_AT_STR"));
                build.put("buildType", row.get("BUILD_TYPE"));
                build.put("remarks", row.get("REMARKS"));
                history.add(build);
            }
            return history;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read the build history", e);
            throw new RMMException(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, "1111001", "Unable to read the build history");
        }
    }
}
