// Stand-in for the host framework's product registry: the integrated products from ADSProducts and ADSProductDetails.
package com.manageengine.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

    public static Persistence getPersistence(boolean... unused) {
        return Persistence.getInstance();
    }

    public static Long getProductIdByTagName(String tagName) {
        Row row = product("TAG_NAME", tagName);
        return row == null ? null : ((Number) row.get("PRODUCT_ID")).longValue();
    }

    public static String getProductTagName(Long productId) {
        Row row = product("PRODUCT_ID", productId);
        return row == null ? null : row.getString("TAG_NAME");
    }

    public static Long getParentProductId() {
        Row row = product("IS_PRIMARY", true);
        return row == null ? null : ((Number) row.get("PRODUCT_ID")).longValue();
    }

    /** Every product: its ADSProducts and ADSProductDetails columns (upper-case names), by PRIORITY_ID. */
    public static JSONArray getProductRows() {
        JSONArray products = new JSONArray();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM ADSProducts p JOIN ADSProductDetails d USING (PRODUCT_ID) ORDER BY d.PRIORITY_ID")) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject product = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    product.put(md.getColumnName(i).toUpperCase(), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
                }
                products.put(product);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the products", e);
        }
        return products;
    }

    private static Row product(String column, Object value) {
        try {
            return Persistence.getInstance().get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", column), value, 0)).getFirstRow("ADSProducts");
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the products", e);
        }
    }
}
