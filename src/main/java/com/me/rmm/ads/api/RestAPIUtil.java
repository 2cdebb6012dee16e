package com.me.rmm.ads.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The API registry of the integrated products (ADSProductAPIs, ADSProductDetails) and the plain HTTP exchange.
 */
public class RestAPIUtil {
    private static Logger logger = Logger.getLogger("RMMLogger");
    private static final String TIMED_OUT = "ConnectionTimedOut";
    static final int CONNECT_TIMEOUT = 10000;
    static final int READ_TIMEOUT = 60000;

    static Row getAPIRow(Long apiId) throws Exception {
        if (apiId == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
        return AdsCommonUtilExtn.getPersistence().get("ADSProductAPIs", criteria).getFirstRow("ADSProductAPIs");
    }

    public static boolean checkApiExists(Long productId, String apiName) {
        return getAPIId(productId, apiName) != null;
    }

    /** The id of the product's API of that name, or null when the product has none. */
    public static Long getAPIId(Long productId, String apiName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL));
            Row row = AdsCommonUtilExtn.getPersistence().get("ADSProductAPIs", criteria).getFirstRow("ADSProductAPIs");
            return row == null ? null : ((Number) row.get("API_ID")).longValue();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read API " + apiName + " of product " + productId, e);
            return null;
        }
    }

    /** The API's default headers as a new Properties the caller may change (empty when there are none). */
    public static Properties getAPIHeaders(Long apiId) {
        Properties headers = new Properties();
        try {
            Row row = getAPIRow(apiId);
            String text = row == null ? null : row.getString("API_HEADERS");
            if (text != null && !text.trim().isEmpty()) {
                JSONObject json = new JSONObject(text);
                for (String key : json.keySet()) {
                    headers.setProperty(key, String.valueOf(json.get(key)));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read headers of API " + apiId, e);
        }
        return headers;
    }

    /** API_ID, PRODUCT_ID, API_NAME, API_URL, API_METHOD and API_HEADERS of the API, or null when it is unknown. */
    public static JSONObject getAPIDetails(Long apiId) throws Exception {
        Row row = getAPIRow(apiId);
        if (row == null) {
            return null;
        }
        JSONObject details = new JSONObject();
        for (String column : new String[]{"API_ID", "PRODUCT_ID", "API_NAME", "API_URL", "API_METHOD", "API_HEADERS"}) {
            details.put(column, row.get(column));
        }
        return details;
    }

    /** The full URL of the API: its product's protocol, host and port, then the API path (placeholders left in). */
    public static String getAPIURL(Long apiId) throws Exception {
        Row row = getAPIRow(apiId);
        if (row == null) {
            throw new IllegalArgumentException("No API with id " + apiId);
        }
        return AdsCommonUtilExtn.getProductURL(((Number) row.get("PRODUCT_ID")).longValue()) + row.getString("API_URL");
    }

    public static String getAPIRequestMethod(JSONObject apiDetails) {
        String method = apiDetails == null ? null : apiDetails.optString("API_METHOD", null);
        return method == null || method.isEmpty() ? "GET" : method.toUpperCase();
    }

    /** Replaces each {name} of the URL with the URL-encoded value of that parameter. */
    static String fillPathParams(String url, Properties pathParams) {
        if (pathParams != null) {
            for (Map.Entry<Object, Object> e : pathParams.entrySet()) {
                url = url.replace("{" + e.getKey() + "}", URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return url;
    }

    /** name=value pairs joined by "&", URL-encoded; "" for no parameters. */
    public static String paramsToStr(Properties params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<Object, Object> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8)).append('=')
                  .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /**
     * Sends the request and returns the reply body as text (error bodies too). GET and DELETE carry the parameter
     * string in the URL, other methods as a form body. A timeout gives "ConnectionTimedOut".
     */
    public static String getConnectionResult(String url, String params, Properties headers, String method) throws Exception {
        boolean inUrl = "GET".equals(method) || "DELETE".equals(method);
        if (params != null && !params.isEmpty() && inUrl) {
            url += (url.contains("?") ? "&" : "?") + params;
        }
        byte[] body = inUrl || params == null ? null : params.getBytes(StandardCharsets.UTF_8);
        Properties allHeaders = new Properties();
        if (body != null) {
            allHeaders.setProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        return send(url, method, allHeaders, body);
    }

    static String send(String url, String method, Properties headers, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<Object, Object> e : headers.entrySet()) {
                    conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = in) { stream.transferTo(bytes); }
            logger.log(Level.FINE, "{0} {1} answered {2}", new Object[]{method, url, status});
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            logger.log(Level.WARNING, "{0} {1} timed out", new Object[]{method, url});
            return TIMED_OUT;
        } finally {
            conn.disconnect();
        }
    }

    /** A JSONObject or JSONArray for a JSON reply, else the text itself ("" for an empty body, null for null). */
    public static Object getResponseObject(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                Object value = new JSONTokener(trimmed).nextValue();
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    return value;
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Reply is not JSON", e);
            }
        }
        return trimmed.isEmpty() ? "" : text;
    }
}
