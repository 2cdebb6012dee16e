/*
 * Loads the admin tab entries to display, together with their product data, through the framework
 * persistence layer.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Logger;

public class AdminSettingsDao {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Selects every column of visible RmmAdminTab rows, left-joined on PRODUCT_ID with ADSProducts
     * and ADSProductDetails so that tabs with no matching product still appear, ordered by
     * DISPLAY_ORDER ascending. The returned DataObject is empty when no tab is visible.
     */
    public DataObject getRmmAdminTabComponents(final Long loginID) throws DataAccessException {
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("RmmAdminTab"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Join adsproductsJoin = new Join("RmmAdminTab","ADSProducts",new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},Join.LEFT_JOIN);
        Join adsproductDetailsJoin = new Join("RmmAdminTab","ADSProductDetails",new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(adsproductsJoin);
        selectQuery.addJoin(adsproductDetailsJoin);
        // Only rows whose IS_VISIBLE equals true are returned, so hidden tabs are filtered in the
        // query rather than by callers.
        Criteria rmmAdminTabCriteria = new Criteria(new Column("RmmAdminTab", "IS_VISIBLE"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(rmmAdminTabCriteria);
        selectQuery.addSortColumn(new SortColumn("RmmAdminTab","DISPLAY_ORDER",true));

        Persistence persistence = SyMUtil.getPersistence();
        return persistence.get(selectQuery);
    }
}
