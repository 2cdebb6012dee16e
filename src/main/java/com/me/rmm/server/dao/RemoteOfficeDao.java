/*
 * Maintains the RmmRemoteOfficeProductMapping table, whose rows pair a REMOTE_OFFICE_ID with a
 * PRODUCT_ID. Add-or-update writes one pair after looking it up by both columns, and the
 * all-products variant repeats that for each product in RMMFwUtil's list. Reads and deletes filter
 * the same table by product, by office, or by both.
 */
package com.me.rmm.server.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.RMMFwUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteOfficeDao {

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Each product is persisted separately, so an exception partway through leaves the mappings of
     * earlier products in place.
     */
    public void addOrUpdateRemoteOfficeForAllProducts(Long remoteOfficeId) throws DataAccessException {
        JSONArray productList = RMMFwUtil.getProductList();
        for(int i=0;i<productList.length();i++){
            JSONObject productDetails = productList.getJSONObject(i);
            Long productId = productDetails.getLong("PRODUCT_ID");
            addOrUpdateRemoteOfficeForProduct(productId,remoteOfficeId);
        }
    }

    public static Row addOrUpdateRemoteOfficeForProduct(Long productID, Long remoteOfficeId) throws DataAccessException {

        DataObject productRemoteOfficesDO = getRemoteOfficeDOForProduct(productID, remoteOfficeId);
        Row row = new Row("RmmRemoteOfficeProductMapping");
        row.set("REMOTE_OFFICE_ID", remoteOfficeId);
        row.set("PRODUCT_ID", productID);
        Persistence persistence = SyMUtil.getPersistence();

        // An empty lookup means the pair is new, so it is inserted; otherwise the existing match
        // is updated with a row carrying the same two values.
        if(productRemoteOfficesDO.isEmpty()){
            productRemoteOfficesDO.addRow(row);
            persistence.add(productRemoteOfficesDO);
        }else{
            productRemoteOfficesDO.updateRow(row);
            persistence.update(productRemoteOfficesDO);
        }

        // Returns the row built here, not one read back from the database.
        return row;
    }

    /**
     * Both lookups below resolve a product id from a fixed tag name and return that product's
     * mapping rows, which may be an empty DataObject.
     */
    public DataObject getAllRemoteOffices() throws DataAccessException {
        Long dcProductID = AdsCommonUtilExtn.getProductIdByTagName("DC");
        return getRemoteOfficeDOForProduct(dcProductID);
    }

    public DataObject getRemoteOfficesWithProbe() throws DataAccessException {
        Long opmProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
        return getRemoteOfficeDOForProduct(opmProductID);
    }

    public DataObject getRemoteOfficeDOForProduct(Long productID) throws DataAccessException {
        Criteria productCriteria = new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","PRODUCT_ID"),productID,QueryConstants.EQUAL);
        return DataAccess.get("RmmRemoteOfficeProductMapping",productCriteria);
    }

    /**
     * Removes the office's mappings for every product at once, with no product filter.
     */
    public void deleteRemoteOfficeForAllProducts(Long remoteOfficeID) throws DataAccessException {
        Criteria roCriteria =  new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","REMOTE_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL);
        SyMUtil.getPersistence().delete(roCriteria);
    }

    public static void deleteRemoteOfficeForProduct(Long productID,Long remoteOfficeID) throws DataAccessException {
        Criteria productCriteria = new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","PRODUCT_ID"),productID,QueryConstants.EQUAL);
        Criteria roCriteria =  new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","REMOTE_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL);
        // Combining both criteria with and deletes only the office-product pair given.
        SyMUtil.getPersistence().delete(productCriteria.and(roCriteria));
    }

    /**
     * Matches on product and office together, so the result holds only mappings for that pair;
     * add-or-update uses its emptiness to choose between insert and update.
     */
    public static DataObject getRemoteOfficeDOForProduct(Long productID,Long remoteOfficeID) throws DataAccessException {
        Criteria productCriteria = new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","PRODUCT_ID"),productID,QueryConstants.EQUAL);
        Criteria roCriteria =  new Criteria(Column.getColumn("RmmRemoteOfficeProductMapping","REMOTE_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL);
        return DataAccess.get("RmmRemoteOfficeProductMapping",productCriteria.and(roCriteria));
    }

}
