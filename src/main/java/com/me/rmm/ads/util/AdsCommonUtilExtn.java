package com.me.rmm.ads.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The integrated products of this installation (ADSProducts with ADSProductDetails, ADSProductParams). The product
 * this module runs inside is the primary product of ADSProducts, the parent.
 */
public class AdsCommonUtilExtn extends CommonUtil {
    private static Logger logger = Logger.getLogger("RMMLogger");

    /** The first product whose column holds the value, with its details; null when there is none. */
    private static JSONObject product(String column, Object value) {
        try {
            JSONArray products = getProductRows();
            for (int i = 0; i < products.length(); i++) {
                if (String.valueOf(value).equals(String.valueOf(products.getJSONObject(i).opt(column)))) {
                    return products.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read the products", e);
        }
        return null;
    }

    public static Long getProductId() {
        return getParentProductId();
    }

    public static String getProductTagName() {
        return getParentTagName();
    }

    public static String getParentTagName() {
        return getProductTagName(getParentProductId());
    }

    public static String getProductName(Long productId) {
        JSONObject product = product("PRODUCT_ID", productId);
        return product == null ? null : product.getString("PRODUCT_NAME");
    }

    /** protocol://host:port of the product. */
    public static String getProductURL(Long productId) {
        JSONObject product = product("PRODUCT_ID", productId);
        if (product == null) {
            throw new IllegalArgumentException("No details of product " + productId);
        }
        return constructURL(product.getString("PROTOCOL"), product.getString("HOST"), product.getInt("PORT"));
    }

    public static String constructURL(String protocol, String host, int port) {
        return protocol + "://" + host + ":" + port;
    }

    public static String constructURL(String protocol, String host, int port, String context, String path) {
        String url = constructURL(protocol, host, port);
        if (context != null && !context.isEmpty()) {
            url += (context.startsWith("/") ? "" : "/") + context;
        }
        return path == null ? url : url + (path.startsWith("/") || path.startsWith("#") ? "" : "/") + path;
    }

    /** Product id to tag name of every integrated product, in a new map. */
    public static Map<Long, Object> getAllIntegratedProductIdTagName() {
        Map<Long, Object> idTags = new HashMap<>();
        JSONArray products = getProductRows();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.optBoolean("IS_INTEGRATED")) {
                idTags.put(product.getLong("PRODUCT_ID"), product.getString("TAG_NAME"));
            }
        }
        return idTags;
    }

    /** The ADSProducts and ADSProductDetails columns of the product of that name, or null when there is none. */
    public static JSONObject getADSProductDetails(String productName) {
        return product("PRODUCT_NAME", productName);
    }

    public static boolean isProductIntegrated(String productName) {
        JSONObject product = product("PRODUCT_NAME", productName);
        return product != null && product.optBoolean("IS_INTEGRATED");
    }

    /** Component name to product name of every product. */
    public static JSONObject getLicenseComponents() {
        JSONObject components = new JSONObject();
        JSONArray products = getProductRows();
        for (int i = 0; i < products.length(); i++) {
            components.put(products.getJSONObject(i).getString("COMPONENT_NAME"), products.getJSONObject(i).getString("PRODUCT_NAME"));
        }
        return components;
    }

    /** The value of the product's parameter in ADSProductParams, or null. */
    public static String getProductParamValue(Long productId, String paramName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            Object value = getPersistence().get("ADSProductParams", criteria).getFirstValue("ADSProductParams", "PARAM_VALUE");
            return value == null ? null : value.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read " + paramName + " of product " + productId, e);
            return null;
        }
    }
}
