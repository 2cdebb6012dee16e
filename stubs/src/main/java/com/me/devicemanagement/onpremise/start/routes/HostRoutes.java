// Stand-in for the host framework's own routes: each hands the request to the product class the host would load for it.
package com.me.devicemanagement.onpremise.start.routes;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.api.v1.service.RMMUserAccountServiceImpl;
import com.me.ems.onpremise.uac.validators.RMMUserAccountValidatorImpl;
import com.me.rmm.personalization.core.RMMPersonalizationAPIImpl;
import com.me.rmm.security.breachnotification.core.RMMBreachNotificationImpl;
import com.me.rmm.securitysettings.api.core.RMMFWSecuritySettingsImpl;
import com.me.rmm.server.api.v1.service.RMMUacServiceImpl;
import com.me.rmm.server.metracker.MERMMTrackerImpl;
import com.me.rmm.util.chart.RMMChartDataProducerImpl;
import com.me.rmm.util.chart.RMMChartGenerator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("host")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HostRoutes {
    @Context
    private HttpServletRequest request;
    @Context
    private SecurityContext security;

    private User user() {
        return (User) security.getUserPrincipal();
    }

    @GET
    @Path("graphs/{graphName}")
    public String graph(@PathParam("graphName") String graphName, @Context UriInfo uri) {
        HashMap<String, String> params = new HashMap<>();
        uri.getQueryParameters().forEach((k, v) -> params.put(k, v.get(0)));
        CustomerInfoThreadLocal.setCustomerId(request.getHeader("X-Customer"));
        try {
            RMMChartGenerator generator = new RMMChartGenerator();
            generator.init(graphName, graphName, new RMMChartDataProducerImpl(), params);
            return generator.constructChartData().toJSONString();
        } finally {
            CustomerInfoThreadLocal.clear();
        }
    }

    @GET
    @Path("views/{viewName}")
    public String view(@PathParam("viewName") String viewName) throws Exception {
        JSONObject def;
        try (InputStream in = HostRoutes.class.getResourceAsStream("/views/rmm-views.json")) {
            def = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(viewName);
        }
        if (def == null) {
            throw new APIException(Response.Status.NOT_FOUND, "VIEW001", "No view " + viewName);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(def.getString("baseTable")));
        for (Object o : def.getJSONArray("joins")) {
            JSONObject join = (JSONObject) o;
            String[] from = join.getString("from").split("\\."), to = join.getString("to").split("\\.");
            query.addJoin(new Join(from[0], to[0], new String[] {from[1]}, new String[] {to[1]}, "LEFT".equals(join.getString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        JSONArray columns = def.getJSONArray("columns");
        for (Object o : columns) {
            JSONObject column = (JSONObject) o;
            String[] name = column.getString("column").split("\\.");
            query.addSelectColumn(Column.getColumn(name[0], name[1], column.optString("alias", column.getString("column"))));
        }
        ViewContext viewContext = new ViewContext(request);
        DefaultTransformer transformer = (DefaultTransformer) Class.forName(def.getString("transformer")).getDeclaredConstructor().newInstance();
        CustomerInfoThreadLocal.setCustomerId(request.getHeader("X-Customer"));
        CustomerInfoThreadLocal.setIsClientCall("true");
        JSONArray rows = new JSONArray();
        try {
            ((DMViewRetrieverAction) Class.forName(def.getString("retriever")).getDeclaredConstructor().newInstance()).setCriteria(query, viewContext);
            try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet data = RelationalAPI.getInstance().executeQuery(query, connection)) {
                while (data.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= data.getColumnCount(); i++) {
                        values.put(data.getColumnName(i), data.getValue(i));
                    }
                    JSONObject row = new JSONObject();
                    for (Object o : columns) {
                        JSONObject column = (JSONObject) o;
                        String alias = column.optString("alias", column.getString("column"));
                        TransformerContext cell = new TransformerContext(alias, values.get(alias), values, viewContext);
                        transformer.renderCell(cell);
                        cell.getRenderedAttributes().putIfAbsent("VALUE", values.get(alias));
                        row.put(alias, new JSONObject(cell.getRenderedAttributes()));
                    }
                    rows.put(row);
                }
            }
        } finally {
            CustomerInfoThreadLocal.clear();
        }
        return new JSONObject().put("viewName", viewName).put("rows", rows).toString();
    }

    /** The host's file upload: keeps the uploaded file under server.home/uploads/<fileID>/, where FileAccess finds it. */
    @POST
    @Path("files")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Map<String, Object> upload(@Context HttpServletRequest request) throws Exception {
        Part part = request.getPart("file");
        long fileID = System.currentTimeMillis();
        java.nio.file.Path dir = java.nio.file.Path.of(System.getProperty("server.home"), "uploads", String.valueOf(fileID));
        java.nio.file.Files.createDirectories(dir);
        try (InputStream in = part.getInputStream()) {
            java.nio.file.Files.copy(in, dir.resolve(java.nio.file.Path.of(part.getSubmittedFileName()).getFileName()));
        }
        return Map.of("fileID", fileID);
    }

    @GET
    @Path("tracking")
    public Map<String, Object> tracking() {
        MERMMTrackerImpl tracker = new MERMMTrackerImpl();
        return Map.of("forms", tracker.uploadData().getForms(), "installation", tracker.getInstallationDetails());
    }

    /** The SSO id of the signed-in session, which the host hands to the integrated products. */
    @GET
    @Path("sso/ticket")
    public Map<String, Object> ssoTicket() {
        return Map.of("loginName", security.getUserPrincipal().getName(), "ticket", request.getSession().getId());
    }

    @POST
    @Path("users")
    public Response addUser(UserDetails userDetails, @Context ContainerRequestContext context) throws Exception {
        new RMMUserAccountValidatorImpl().validateAddition(userDetails);
        return new RMMUacServiceImpl().addUser(userDetails, context, request);
    }

    @PUT
    @Path("users/password")
    public Map<String, Object> addOrUpdatePassword(Map<String, Object> tokenDetails) throws Exception {
        return new RMMUserAccountServiceImpl().addOrUpdatePassword(tokenDetails, request);
    }

    @POST
    @Path("users/delete")
    public Response bulkDeleteUsers(List<Map<String, Object>> users) throws Exception {
        return new RMMUserAccountServiceImpl().bulkDeleteUsers(users, user(), request);
    }

    @PUT
    @Path("personalize")
    public Map<String, Object> personalize(Map<String, Object> details) throws Exception {
        return new RMMPersonalizationAPIImpl().updatePersonalizeSettings(details, user(), request);
    }

    @PUT
    @Path("personalize/timeZoneAndLanguage")
    public Map<String, Object> timeZoneAndLanguage(Map<String, Object> details) throws Exception {
        return new RMMPersonalizationAPIImpl().updateTimeZoneAndLanguage(details, user());
    }

    @GET
    @Path("securitySettings")
    public Object securitySettings() throws Exception {
        return new RMMFWSecuritySettingsImpl().getSecuritySettings();
    }

    @GET
    @Path("breachNotification")
    public Map<String, Object> breachNotification() {
        RMMBreachNotificationImpl breach = new RMMBreachNotificationImpl();
        return Map.of("buildVersion", breach.getBuildVersion(), "productCode", breach.getProductCode());
    }
}
