/*
 * Describes one product in the integrated-products list and builds it from a product JSON row. The
 * main constructor copies fields from the JSON and takes connection details either from the JSON
 * or, for custom apps, from the parent product's ADSProductDetails row. It may then switch an http
 * product to https by asking the product for its web server port. Finally it derives domainUrl and
 * url from the resulting protocol, host and port. Beyond that, the class only holds values through
 * plain getters and setters.
 */
package com.me.rmm.server.api.v1.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.dc.common.api.utils.I18N;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.DBUtil;
import com.me.rmm.util.RMMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegratedProductsDto {

    /**
     * Shared RMMLogger, written to only when fetching the https port fails.
     */
    private static Logger logger = Logger.getLogger("RMMLogger");

    private String productName;
    private Long productId;
    /**
     * Neither constructor sets this; only its setter fills it.
     */
    private Long customProductId;
    private String productDisplayName;
    private String componentName;
    private String tagName;
    /**
     * These Boolean flags are never null after the JSON constructor, because optBoolean yields
     * false for a missing or unparsable key.
     */
    private Boolean isRemotelyHosted;
    private Boolean isCustomApp;
    private Boolean isIntegrated;
    private Boolean isEnabled;
    private Boolean isVisible;
    private Boolean isPrimaryProduct;
    private String iconDisplayName;
    private String iconStyle;
    private Integer port;
    private String host;
    private String protocol;
    private String url;
    private String domainUrl;
    private Long priority;
    /**
     * Like customProductId, this is filled only through its setter, and the JSON constructor
     * leaves it null.
     */
    private String onClickOptionForCustomProduct;
    private String pathUrl;
    private String context;

    /**
     * Leaves every field null; values come only from the setters.
     */
    public IntegratedProductsDto() {
    }

    /**
     * scheme is the request scheme and must not be null, since it is compared with equals. Missing
     * JSON keys fall back to an empty string from optString, zero from optLong and optInt, and
     * false from optBoolean.
     */
    public IntegratedProductsDto(JSONObject productDetails,String scheme) throws Exception {
        super();
        this.productName = productDetails.optString("PRODUCT_NAME");
        this.productId = productDetails.optLong("PRODUCT_ID");
        this.productDisplayName = productDetails.optString("DISPLAY_NAME");
        this.componentName = productDetails.optString("COMPONENT_NAME");
        this.tagName = productDetails.optString("TAG_NAME");
        this.isRemotelyHosted = productDetails.optBoolean("IS_REMOTELY_HOSTED");
        this.isCustomApp = productDetails.optBoolean("IS_CUSTOM_APP");
        this.isIntegrated = productDetails.optBoolean("IS_INTEGRATED");
        this.isEnabled = productDetails.optBoolean("IS_ENABLED");
        this.isVisible = productDetails.optBoolean("IS_VISIBLE");
        this.isPrimaryProduct = productDetails.optBoolean("IS_PRIMARY_PRODUCT");
        String iconDisplayNameKey = productDetails.optString("ICON_DISPLAY_NAME");
        // Stores the localized text for the key, not the key itself.
        this.iconDisplayName= I18N.getMsg(iconDisplayNameKey);
        this.iconStyle = productDetails.optString("ICON_STYLE");
        // A custom app takes its port, host and protocol from the ADSProductDetails row of the
        // parent product rather than from its own JSON, so it points at the parent's web server.
        if(isCustomApp) {
            Criteria criteria = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), AdsCommonUtilExtn.getParentProductId(), QueryConstants.EQUAL);
            this.port = (Integer) DBUtil.getColumnValue("ADSProductDetails","PORT",criteria);
            this.host = (String) DBUtil.getColumnValue("ADSProductDetails","HOST",criteria);
            this.protocol = (String) DBUtil.getColumnValue("ADSProductDetails","PROTOCOL",criteria);
        } else {
            // A missing PORT becomes 0, and a missing HOST or PROTOCOL becomes an empty string; an
            // empty protocol never matches "http", so it skips the https step below.
            this.port = productDetails.optInt("PORT");
            this.host = productDetails.optString("HOST");
            this.protocol = productDetails.optString("PROTOCOL");
        }
        // Runs only when the page is served over https but the product is plain http. Example:
        // scheme https, protocol http, port 8020; if the product answers with httpsPort 8383, the
        // product ends up as https on port 8383.
        if(scheme.equals("https") && protocol.equals("http")) { // Get the product's HTTPS port through its REST API
            RestAPI restAPI = new RestAPI();

            // This local productId shadows the field: custom apps query the parent product's API,
            // and other products query their own product ID.
            Long productId = isCustomApp ? CommonUtil.getParentProductId() : this.productId;
            Long apiID = RestAPIUtil.getAPIId(productId,"GET_WEB_SERVER_PORT");

            try {
                restAPI.execute(apiID,new Properties());
                JSONObject resp = (JSONObject) restAPI.getResponseObject();
                protocol = "https";
                // If the httpsPort key is missing (JSONObject.get throws) or its value is not
                // numeric, control passes to the catch below.
                port = Integer.valueOf(resp.get("httpsPort").toString());
            } catch (Exception e) {
                // The failure is only logged, so construction still succeeds and port keeps the
                // value read earlier.
                logger.log(Level.WARNING, "Error getting web server port from product :: " + productName, e);
            }
        }

        // A missing PRIORITY_ID yields 0.
        this.priority = productDetails.optLong("PRIORITY_ID");
        this.context = productDetails.optString("CONTEXT");
        // Uses the productId field, so a custom app's path comes from its own ID even though its
        // connection details came from the parent.
        this.pathUrl = RMMUtil.getHomeURI(this.productId);
        // Both URLs are built after the https check, so they use the final protocol and port;
        // domainUrl holds only protocol, host and port, while url also adds context and pathUrl.
        this.domainUrl = AdsCommonUtilExtn.constructURL(this.protocol, this.host, this.port);
        this.url = AdsCommonUtilExtn.constructURL(this.protocol, this.host, this.port, this.context, pathUrl);
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getCustomProductId() {
        return customProductId;
    }

    public void setCustomProductId(Long customProductId) {
        this.customProductId = customProductId;
    }

    public String getProductDisplayName() {
        return productDisplayName;
    }

    public void setProductDisplayName(String productDisplayName) {
        this.productDisplayName = productDisplayName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Under JavaBeans naming this getter exposes the property remotelyHosted, not
     * isRemotelyHosted; the same holds for the other Boolean getters below.
     */
    public Boolean getRemotelyHosted() {
        return isRemotelyHosted;
    }

    public void setRemotelyHosted(Boolean remotelyHosted) {
        isRemotelyHosted = remotelyHosted;
    }

    public Boolean getCustomApp() {
        return isCustomApp;
    }

    public void setCustomApp(Boolean customApp) {
        isCustomApp = customApp;
    }

    public Boolean getIntegrated() {
        return isIntegrated;
    }

    public void setIntegrated(Boolean integrated) {
        isIntegrated = integrated;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getVisible() {
        return isVisible;
    }

    public void setVisible(Boolean visible) {
        isVisible = visible;
    }

    public Boolean getPrimaryProduct() {
        return isPrimaryProduct;
    }

    public void setPrimaryProduct(Boolean primaryProduct) {
        isPrimaryProduct = primaryProduct;
    }

    public String getIconDisplayName() {
        return iconDisplayName;
    }

    public void setIconDisplayName(String iconDisplayName) {
        this.iconDisplayName = iconDisplayName;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getOnClickOptionForCustomProduct() {
        return onClickOptionForCustomProduct;
    }

    public void setOnClickOptionForCustomProduct(String onClickOptionForCustomProduct) {
        this.onClickOptionForCustomProduct = onClickOptionForCustomProduct;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
