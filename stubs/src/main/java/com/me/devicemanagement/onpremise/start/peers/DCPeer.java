// Stand-in for the parent product (DC): a small HTTP server answering its REST APIs from the shared database and its own in-memory state.
package com.me.devicemanagement.onpremise.start.peers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.tools.prevalent.InputFileParser;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.peers.PeerHttp.Fail;
import com.me.devicemanagement.onpremise.start.peers.PeerHttp.Req;
import com.me.ems.framework.common.api.utils.FileAccess;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCPeer {

    private static final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private static final Map<Long, JSONObject> policies = new ConcurrentHashMap<>(), roExtras = new ConcurrentHashMap<>(), idps = new ConcurrentHashMap<>();
    private static final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    private static final AtomicLong ids = new AtomicLong(1);
    private static final String[] MOBILE_TYPES = {"others", "mobile", "tablet", "laptop", "desktop", "tv"};
    private static KeyPair spKeys;

    public static void start() throws Exception {
        JSONObject me = self();
        spKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        policies.put(1L, new JSONObject().put("replicationPolicyID", 1L).put("policyName", "Default Replication Policy").put("dataTransferRate", 256)
                .put("replicationInterval", "2").put("daysOfWeek", "1,2,3,4,5,6,7").put("windowStartTime", "00:00").put("windowEndTime", "23:59").put("isDefaultPolicy", true));
        settings.put("passwordPolicy", new JSONObject().put("minimumLength", 5).put("preventReuseFor", 0).put("loginRestrictionEnabled", false).put("loginNameUsageRestricted", false));
        settings.put("accountPolicy", new JSONObject().put("lockoutDuration", 30).put("invalidAttemptsCount", 5));
        Map<String, PeerHttp.Handler> r = new LinkedHashMap<>();
        String a = "/api/1.4";
        // customers and remote offices (CustomerInfo, BranchOfficeDetails)
        r.put("POST " + a + "/customers", DCPeer::addCustomer);
        r.put("PUT " + a + "/customers", DCPeer::updateCustomer);
        r.put("DELETE " + a + "/customers", DCPeer::deleteCustomer);
        r.put("GET " + a + "/customers/idname", q -> q("SELECT customer_id AS \"customerID\", customer_name AS \"customerName\" FROM CustomerInfo ORDER BY customer_id"));
        r.put("GET " + a + "/som/remoteoffices", q -> ros(xc(q, false), null));
        r.put("GET " + a + "/som/remoteoffices/{remoteOfficeID}", DCPeer::ro);
        r.put("POST " + a + "/som/remoteoffices", DCPeer::addRo);
        r.put("PUT " + a + "/som/remoteoffices/{remoteOfficeID}", DCPeer::updateRo);
        r.put("DELETE " + a + "/som/remoteoffices/{remoteOfficeID}", DCPeer::deleteRo);
        r.put("GET " + a + "/som/linuxsettings", q -> {
            Long c = xc(q, true);
            return new JSONObject().put("customerID", c).put("isLinuxSettingsConfigured", devs(c, "computer").anyMatch(d -> d.optString("os").toLowerCase().contains("linux")));
        });
        r.put("GET " + a + "/som/metrackdetails", q -> metrack());
        // users (framework user tables)
        r.put("POST " + a + "/uac/users", DCPeer::addUser);
        r.put("PUT " + a + "/uac/users/{loginID}", DCPeer::modifyUser);
        r.put("DELETE " + a + "/uac/users/{loginID}", DCPeer::deleteUser);
        r.put("PUT " + a + "/uac/users/{loginID}/contact", q -> {
            long login = user(q.p("loginID")).getLong("loginID");
            contact(null, login, q);
            return user(String.valueOf(login));
        });
        r.put("GET " + a + "/uac/passwordpolicy", q -> settings.get("passwordPolicy"));
        r.put("POST " + a + "/uac/passwordpolicy", q -> savePolicy(q, "passwordPolicy", "minimumLength", "preventReuseFor"));
        r.put("GET " + a + "/uac/useraccountpolicy", q -> settings.get("accountPolicy"));
        r.put("POST " + a + "/uac/useraccountpolicy", q -> savePolicy(q, "accountPolicy", "lockoutDuration", "invalidAttemptsCount"));
        r.put("GET " + a + "/uac/emailvalidation", q -> new JSONObject().put("isDuplicateEmailPresent",
                one("SELECT lower(emailid) FROM AaaContactInfo WHERE emailid <> '' GROUP BY lower(emailid) HAVING count(*) > 1") != null));
        // admin settings
        r.put("POST " + a + "/admin/rebrand", q -> "");
        r.put("DELETE " + a + "/admin/rebrand", q -> "");
        r.put("POST " + a + "/admin/securitysettings", q -> merge("security", q.obj()));
        r.put("GET " + a + "/admin/supporttab", q -> supportTab());
        r.put("GET " + a + "/admin/natsettings", q -> new JSONObject(settings.getOrDefault("nat", new JSONObject()).toMap()));
        r.put("POST " + a + "/admin/natsettings", q -> {
            q.need("natAddress");
            q.num("natHttpsPort", null);
            return merge("nat", q.obj().put("isNATConfigured", true));
        });
        r.put("GET " + a + "/admin/securegateway", q -> new JSONObject().put("isFwsEnabled", LicenseProvider.getInstance().isFwsEnabled())
                .put("serverProperties", new JSONObject().put("serverName", InetAddress.getLocalHost().getHostName()).put("httpPort", me.get("port"))
                        .put("httpsPort", me.get("port")).put("natAddress", settings.getOrDefault("nat", new JSONObject()).opt("natAddress"))));
        // replication policies
        r.put("POST " + a + "/som/replicationpolicies", DCPeer::addPolicy);
        r.put("GET " + a + "/som/replicationpolicies/{policyID}", q -> policy(q));
        r.put("PUT " + a + "/som/replicationpolicies/{policyID}", q -> {
            JSONObject p = policy(q);
            for (String k : q.obj().keySet()) if (!k.equals("replicationPolicyID") && !k.equals("customerID")) p.put(k, q.obj().get(k));
            return p;
        });
        // product facts
        r.put("GET " + a + "/product/meta", q -> product().put("isMSP", true).put("customerCount", count("CustomerInfo"))
                .put("remoteOfficeCount", count("BranchOfficeDetails")).put("userCount", count("AaaLogin")));
        r.put("GET " + a + "/product/properties", q -> new JSONObject().put("productProperties", product())
                .put("serverProperties", new JSONObject().put("serverName", InetAddress.getLocalHost().getHostName()).put("httpPort", me.get("port")))
                .put("helpUrls", new JSONObject().put("helpDocUrl", base(q) + "/help/index.html").put("kbUrl", base(q) + "/help/kb.html")));
        r.put("GET " + a + "/product/buildversion", q -> new JSONObject().put("buildNumber", SyMUtil.getProductProperty("buildnumber"))
                .put("productName", product().opt("displayName")));
        r.put("GET " + a + "/product/livechat", q -> new JSONObject().put("buildNumber", SyMUtil.getProductProperty("buildnumber"))
                .put("licenseType", LicenseProvider.getInstance().getLicenseType()).put("customerCount", count("CustomerInfo"))
                .put("managedComputers", devs(null, "computer").count()).put("managedMobileDevices", devs(null, "mobile").count()));
        r.put("GET " + a + "/product/webserverport", q -> new JSONObject().put("httpPort", me.get("port")).put("httpsPort", me.get("port")));
        r.put("GET " + a + "/product/managedendpointscount", q -> managedCounts());
        // help desk integration
        r.put("POST " + a + "/integrations/sdp/validate", q -> {
            q.need("serverURL");
            return merge("sdp", q.obj().put("isValidated", true).put("validatedTime", System.currentTimeMillis()));
        });
        r.put("GET " + a + "/integrations/sdp/features", q -> new JSONObject(settings.getOrDefault("sdpFeatures", new JSONObject()).toMap())
                .put("isConfigured", settings.containsKey("sdp")));
        r.put("POST " + a + "/integrations/sdp/features", q -> merge("sdpFeatures", q.obj()));
        r.put("POST " + a + "/integrations/sdp/reset", q -> {
            settings.remove("sdp");
            settings.remove("sdpFeatures");
            return new JSONObject().put("isConfigured", false);
        });
        // SAML
        r.put("GET " + a + "/saml/serviceprovider", q -> sp(q));
        r.put("GET " + a + "/saml/serviceprovider/certificate", q -> new JSONObject().put("certificate", pem()));
        r.put("GET " + a + "/saml/serviceprovider/metadata", q -> new JSONObject().put("metadata", "<EntityDescriptor entityID=\"" + sp(q).get("entityID")
                + "\"><SPSSODescriptor><KeyDescriptor>" + Base64.getEncoder().encodeToString(spKeys.getPublic().getEncoded())
                + "</KeyDescriptor><AssertionConsumerService Location=\"" + sp(q).get("acsURL") + "\"/></SPSSODescriptor></EntityDescriptor>"));
        r.put("POST " + a + "/saml/serviceprovider/closefqdnmsg", q -> {
            merge("saml", new JSONObject().put("fqdnMsgClosed", true));
            return "";
        });
        r.put("GET " + a + "/saml/idp", q -> new JSONObject().put("isConfigured", !idps.isEmpty()).put("identityProviders", new JSONArray(idps.values())));
        r.put("POST " + a + "/saml/idp", q -> {
            JSONObject in = q.obj();
            if (in.isEmpty()) throw new Fail(400, "INVALID_INPUT", "SAML settings are required");
            JSONObject idp = in.has("ID") ? idp(in.get("ID").toString()) : new JSONObject().put("ID", ids.incrementAndGet()).put("enabled", true);
            for (String k : in.keySet()) if (!k.equals("ID")) idp.put(k, in.get(k));
            idps.put(idp.getLong("ID"), idp);
            return idp;
        });
        r.put("PUT " + a + "/saml/idp/status", q -> idp(q.p("ID")).put("enabled", Boolean.parseBoolean(q.need("enable"))));
        r.put("DELETE " + a + "/saml/idp", q -> {
            idps.remove(idp(q.p("ID")).getLong("ID"));
            return "";
        });
        // devices, patches, licence
        r.put("GET " + a + "/mdm/devices/countbycategory", q -> {
            JSONObject o = new JSONObject();
            devs(xc(q, true), "mobile").forEach(d -> o.increment(category(d)));
            return o;
        });
        r.put("GET " + a + "/mdm/devices/details", q -> new JSONObject().put("devices", mdm(xc(q, true), true)));
        r.put("GET " + a + "/mdm/devices", q -> new JSONObject().put("devices", mdm(xc(q, true), false)));
        r.put("POST " + a + "/mdm/devices/delete", q -> deleteDevices(q, "mobile", "device_ids"));
        r.put("POST " + a + "/som/computers/delete", q -> deleteDevices(q, "computer", "computerIDs"));
        r.put("GET " + a + "/patch/summary", q -> {
            Long c = xc(q, true);
            return new JSONObject().put("customerID", c).put("installed", devs(c, "computer").mapToLong(d -> d.optLong("installedPatches")).sum())
                    .put("missing", devs(c, "computer").mapToLong(d -> d.optLong("missingPatches")).sum());
        });
        r.put("GET " + a + "/licensing/evaluation", q -> licence());
        r.put("GET " + a + "/licensing/details", q -> licence().put("managedComputers", devs(null, "computer").count())
                .put("managedMobileDevices", devs(null, "mobile").count()).put("secAddon", new JSONObject().put("isEnabled", false)));
        r.put("POST " + a + "/licensing/upgrade", DCPeer::upgradeLicence);
        // served by this module itself
        r.put("POST /ads/setManagedEndpointsCount", DCPeer::forward);
        r.put("POST /ads/updateManagedEndpointsCount", DCPeer::forward);
        // stand-in only: the devices this product manages
        r.put("POST /peer/devices", DCPeer::addDevice);
        PeerHttp.start(me.getString("host"), me.getInt("port"), r);
    }

    private static Object addCustomer(Req q) throws Exception {
        decode(q);
        String name = q.need("customerName");
        if (one("SELECT 1 FROM CustomerInfo WHERE lower(customer_name) = lower(?)", name) != null) throw new Fail(409, "DUPLICATE_CUSTOMER", "Customer " + name + " already exists");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            long now = System.currentTimeMillis();
            long id = x(c, "INSERT INTO CustomerInfo (customer_name, customer_email, timezone, added_time) VALUES (?, ?, ?, ?) RETURNING customer_id",
                    name, q.p("customerEmail"), q.p("timezone"), now);
            // the default office is the one added with its customer, at the same time
            long ro = x(c, "INSERT INTO BranchOfficeDetails (branch_office_name, customer_id, has_masteragent, added_time) VALUES (?, ?, false, ?) RETURNING branch_office_id",
                    "Local Office", id, now);
            c.commit();
            return customer(id).put("defaultROID", ro).putOpt("logoSize", logoSize(q));
        }
    }

    private static Object updateCustomer(Req q) throws Exception {
        decode(q);
        long id = q.p("customerID") != null ? customer(Long.valueOf(q.p("customerID"))).getLong("customerID") : xc(q, true);
        String name = q.p("customerName");
        if (name != null && one("SELECT 1 FROM CustomerInfo WHERE lower(customer_name) = lower(?) AND customer_id <> ?", name, id) != null)
            throw new Fail(409, "DUPLICATE_CUSTOMER", "Customer " + name + " already exists");
        DBUtil.execute("UPDATE CustomerInfo SET customer_name = coalesce(?, customer_name), customer_email = coalesce(?, customer_email), timezone = coalesce(?, timezone), updated_time = ? WHERE customer_id = ?",
                name, q.p("customerEmail"), q.p("timezone"), System.currentTimeMillis(), id);
        return customer(id).putOpt("logoSize", logoSize(q));
    }

    private static Integer logoSize(Req q) {
        return q.files.containsKey("customerLogo") ? q.files.get("customerLogo").length : null;
    }

    private static Object deleteCustomer(Req q) throws Exception {
        JSONObject cu = customer(Long.valueOf(q.need("customerID")));
        long id = cu.getLong("customerID");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            for (JSONObject ro : q("SELECT branch_office_id AS id FROM BranchOfficeDetails WHERE customer_id = ?", id)) roExtras.remove(ro.getLong("id"));
            x(c, "DELETE FROM LoginUserCustomerMapping WHERE customer_id = ?", id);
            x(c, "DELETE FROM BranchOfficeDetails WHERE customer_id = ?", id);
            x(c, "DELETE FROM CustomerInfo WHERE customer_id = ?", id);
            c.commit();
        }
        devices.removeIf(d -> d.getLong("customerID") == id);
        policies.values().removeIf(p -> p.optLong("customerID", -1) == id);
        return cu.put("status", "deleted");
    }

    private static JSONObject customer(Long id) throws Exception {
        JSONObject c = one("SELECT customer_id AS \"customerID\", customer_name AS \"customerName\", customer_email AS \"customerEmail\", timezone AS \"timezone\" FROM CustomerInfo WHERE customer_id = ?", id);
        if (c == null) throw new Fail(404, "CUSTOMER_NOT_FOUND", "No customer with id " + id);
        return c;
    }

    /** X-Customer header: a customer id (checked), or "all" / absent (null) unless one is required. */
    private static Long xc(Req q, boolean required) throws Exception {
        String c = q.header("X-Customer");
        if (c == null || c.isEmpty() || c.equalsIgnoreCase("all")) {
            if (required) throw new Fail(400, "CUSTOMER_REQUIRED", "X-Customer must name one customer");
            return null;
        }
        return customer(Long.valueOf(c)).getLong("customerID");
    }

    private static List<JSONObject> ros(Long customer, Long ro) throws Exception {
        List<Object> args = new ArrayList<>();
        String where = " WHERE 1 = 1";
        if (customer != null) { where += " AND b.customer_id = ?"; args.add(customer); }
        if (ro != null) { where += " AND b.branch_office_id = ?"; args.add(ro); }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : q("SELECT b.branch_office_id AS id, b.branch_office_name AS name, b.has_masteragent AS ds, b.added_time = c.added_time AS def, c.customer_id AS cid, c.customer_name AS cname "
                + "FROM BranchOfficeDetails b JOIN CustomerInfo c ON c.customer_id = b.customer_id" + where + " ORDER BY b.branch_office_id", args.toArray())) {
            long id = b.getLong("id");
            JSONObject o = new JSONObject(roExtras.getOrDefault(id, new JSONObject()).toMap());
            List<JSONObject> comps = devs(b.getLong("cid"), "computer").filter(d -> d.optLong("remoteOfficeID") == id).collect(Collectors.toList());
            o.put("remoteOfficeID", String.valueOf(id)).put("remoteOfficeName", b.getString("name")).put("hasDS", b.optBoolean("ds")).put("isDefault", b.optBoolean("def"))
                    .put("customerInfo", new JSONObject().put("customerID", String.valueOf(b.getLong("cid"))).put("customerName", b.getString("cname")))
                    .put("replicationPolicy", policies.getOrDefault(o.optLong("replicationPolicyID", 1L), policies.get(1L))).put("managedComputerCount", comps.size());
            devices.stream().filter(d -> d.optBoolean("isDS") && d.optLong("remoteOfficeID") == id).findFirst().ifPresent(d -> o.put("dsDetails",
                    new JSONObject().put("dsID", d.get("resourceID")).put("dsName", d.get("name")).put("dsStatus", d.optBoolean("managed", true) ? "Running" : "Down")));
            out.add(o);
        }
        return out;
    }

    private static JSONObject ro(Req q) throws Exception {
        List<JSONObject> l = ros(xc(q, false), Long.valueOf(q.p("remoteOfficeID")));
        if (l.isEmpty()) throw new Fail(404, "REMOTE_OFFICE_NOT_FOUND", "No remote office with id " + q.p("remoteOfficeID"));
        return l.get(0);
    }

    private static Object addRo(Req q) throws Exception {
        long c = xc(q, true);
        String name = q.need("remoteOfficeName");
        if (one("SELECT 1 FROM BranchOfficeDetails WHERE customer_id = ? AND lower(branch_office_name) = lower(?)", c, name) != null)
            throw new Fail(409, "DUPLICATE_REMOTE_OFFICE", "Remote office " + name + " already exists");
        if (q.p("replicationPolicyID") != null) policy(q);
        long id = ((Number) DBUtil.getFirstValue("INSERT INTO BranchOfficeDetails (branch_office_name, customer_id, has_masteragent, description, added_time) VALUES (?, ?, false, ?, ?) RETURNING branch_office_id",
                name, c, q.p("description"), System.currentTimeMillis())).longValue();
        roExtras.put(id, q.obj());
        q.path.put("remoteOfficeID", String.valueOf(id));
        return ro(q);
    }

    private static Object updateRo(Req q) throws Exception {
        JSONObject ro = ro(q);
        long id = Long.parseLong(ro.getString("remoteOfficeID"));
        if (q.p("replicationPolicyID") != null) policy(q);
        String name = q.p("remoteOfficeName");
        if (name != null && one("SELECT 1 FROM BranchOfficeDetails WHERE customer_id = ? AND lower(branch_office_name) = lower(?) AND branch_office_id <> ?",
                Long.valueOf(ro.getJSONObject("customerInfo").getString("customerID")), name, id) != null)
            throw new Fail(409, "DUPLICATE_REMOTE_OFFICE", "Remote office " + name + " already exists");
        DBUtil.execute("UPDATE BranchOfficeDetails SET branch_office_name = coalesce(?, branch_office_name), description = coalesce(?, description) WHERE branch_office_id = ?",
                name, q.p("description"), id);
        JSONObject extra = roExtras.computeIfAbsent(id, k -> new JSONObject());
        q.obj().toMap().forEach(extra::put);
        return ro(q);
    }

    private static Object deleteRo(Req q) throws Exception {
        JSONObject ro = ro(q);
        if (ro.getInt("managedComputerCount") > 0) throw new Fail(409, "REMOTE_OFFICE_IN_USE", "Remote office " + ro.get("remoteOfficeName") + " still has managed computers");
        long id = Long.parseLong(ro.getString("remoteOfficeID"));
        DBUtil.execute("DELETE FROM BranchOfficeDetails WHERE branch_office_id = ?", id);
        roExtras.remove(id);
        return new JSONObject().put("remoteOfficeID", ro.get("remoteOfficeID")).put("remoteOfficeName", ro.get("remoteOfficeName")).put("status", "deleted");
    }

    private static JSONObject metrack() throws Exception {
        JSONArray withDs = new JSONArray();
        JSONObject counts = new JSONObject();
        for (JSONObject ro : ros(null, null)) {
            String cid = ro.getJSONObject("customerInfo").getString("customerID");
            counts.append(cid, Integer.valueOf(ro.getString("remoteOfficeID")));
            if (ro.has("dsDetails")) withDs.put(new JSONObject().put("CUSTOMER_NAME", ro.getJSONObject("customerInfo").get("customerName")).put("NAME", ro.getJSONObject("dsDetails").get("dsName")));
        }
        return new JSONObject().put("RemoteOfficeWithDSList", withDs).put("remoteOfficeCountMap", counts);
    }

    private static Object addPolicy(Req q) throws Exception {
        long c = xc(q, true);
        String name = q.need("policyName");
        if (policies.values().stream().anyMatch(p -> name.equalsIgnoreCase(p.optString("policyName")) && p.optLong("customerID", c) == c))
            throw new Fail(409, "DUPLICATE_POLICY", "Replication policy " + name + " already exists");
        JSONObject p = q.obj().put("replicationPolicyID", ids.incrementAndGet()).put("customerID", c);
        policies.put(p.getLong("replicationPolicyID"), p);
        return p;
    }

    private static JSONObject policy(Req q) throws Exception {
        Long c = xc(q, false);
        String id = q.p("policyID", q.p("replicationPolicyID"));
        JSONObject p = policies.get(Long.valueOf(id));
        if (p == null || (c != null && p.optLong("customerID", c) != c)) throw new Fail(404, "POLICY_NOT_FOUND", "No replication policy with id " + id);
        return p;
    }

    private static Object addUser(Req q) throws Exception {
        String name = q.need("userName");
        String domain = q.p("domainName", "-");
        if (one("SELECT 1 FROM AaaLogin WHERE lower(name) = lower(?) AND domainname = ?", name, domain) != null)
            throw new Fail(409, "USER_EXISTS", "User " + name + " already exists");
        long role = role(q, null);
        checkPassword(name, q.p("password"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            long now = System.currentTimeMillis();
            long user = x(c, "INSERT INTO AaaUser (first_name, display_name, createdtime) VALUES (?, ?, ?) RETURNING user_id", name, name, now);
            long login = x(c, "INSERT INTO AaaLogin (user_id, name, domainname) VALUES (?, ?, ?) RETURNING login_id", user, name, domain);
            long account = x(c, "INSERT INTO AaaAccount (login_id, service_id, createdtime) VALUES (?, 1, ?) RETURNING account_id", login, now);
            x(c, "INSERT INTO AaaContactInfo (user_id, emailid, landline) VALUES (?, ?, ?)", user, q.p("email"), q.p("phoneNumber"));
            x(c, "INSERT INTO AaaUserProfile (user_id, timezone, language_code, country_code) VALUES (?, ?, ?, ?)",
                    user, q.p("timeZone", "UTC"), q.p("languageCode", "en"), q.p("countryCode", "US"));
            x(c, "INSERT INTO AaaUserStatus (user_id, status, updatedtime) VALUES (?, 'ACTIVE', ?)", user, now);
            x(c, "INSERT INTO AaaAccountStatusExtn (account_id, status) VALUES (?, 0)", account);
            x(c, "INSERT INTO UsersRoleMapping (login_id, um_role_id) VALUES (?, ?)", login, role);
            if (q.p("password") != null) x(c, "INSERT INTO AaaPassword (account_id, password, createdtime) VALUES (?, ?, ?)", account, DMOnPremiseUserUtil.hashPassword(q.p("password")), now);
            mapCustomers(c, user, q);
            c.commit();
            return user(String.valueOf(login));
        }
    }

    private static Object modifyUser(Req q) throws Exception {
        JSONObject u = user(q.p("loginID"));
        long login = u.getLong("loginID"), user = u.getLong("userID");
        long role = role(q, u.getLong("roleID"));
        checkPassword(u.getString("userName"), q.p("password"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            x(c, "UPDATE UsersRoleMapping SET um_role_id = ? WHERE login_id = ?", role, login);
            contact(c, login, q);
            if (q.p("password") != null) x(c, "INSERT INTO AaaPassword (account_id, password, createdtime) SELECT account_id, ?, ? FROM AaaAccount WHERE login_id = ? "
                    + "ON CONFLICT (account_id) DO UPDATE SET password = excluded.password", DMOnPremiseUserUtil.hashPassword(q.p("password")), System.currentTimeMillis(), login);
            mapCustomers(c, user, q);
            c.commit();
        }
        return user(String.valueOf(login));
    }

    private static Object deleteUser(Req q) throws Exception {
        JSONObject u = user(q.p("loginID"));
        long login = u.getLong("loginID"), user = u.getLong("userID");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            String accounts = "(SELECT account_id FROM AaaAccount WHERE login_id = ?)";
            x(c, "DELETE FROM AaaPassword WHERE account_id IN " + accounts, login);
            x(c, "DELETE FROM AaaAccountStatusExtn WHERE account_id IN " + accounts, login);
            x(c, "DELETE FROM AaaAccount WHERE login_id = ?", login);
            x(c, "DELETE FROM UsersRoleMapping WHERE login_id = ?", login);
            for (String t : new String[] {"LoginUserCustomerMapping WHERE dc_user_id", "AaaContactInfo WHERE user_id", "AaaUserProfile WHERE user_id",
                    "AaaUserStatus WHERE user_id", "UserParams WHERE user_id", "AaaLogin WHERE user_id", "AaaUser WHERE user_id"})
                x(c, "DELETE FROM " + t + " = ?", user);
            c.commit();
        }
        return u.put("status", "deleted");
    }

    private static JSONObject user(String loginId) throws Exception {
        JSONObject u = one("SELECT l.login_id AS \"loginID\", l.user_id AS \"userID\", l.name AS \"userName\", l.domainname AS \"domainName\", ci.emailid AS \"email\", "
                + "ci.landline AS \"phoneNumber\", r.um_role_id AS \"roleID\", r.um_role_name AS \"roleName\" FROM AaaLogin l "
                + "LEFT JOIN AaaContactInfo ci ON ci.user_id = l.user_id LEFT JOIN UsersRoleMapping m ON m.login_id = l.login_id "
                + "LEFT JOIN UMRole r ON r.um_role_id = m.um_role_id WHERE l.login_id = ?", Long.valueOf(loginId));
        if (u == null) throw new Fail(404, "USER_NOT_FOUND", "No user with login id " + loginId);
        u.put("customerIDs", new JSONArray(q("SELECT customer_id AS id FROM LoginUserCustomerMapping WHERE dc_user_id = ? ORDER BY customer_id", u.getLong("userID"))
                .stream().map(o -> o.get("id")).collect(Collectors.toList())));
        return u;
    }

    /** The saved password policy: minimum length, and no login name inside the password when that is restricted. */
    private static void checkPassword(String name, String password) {
        JSONObject p = settings.get("passwordPolicy");
        if (password == null) return;
        if (password.length() < p.optInt("minimumLength", 0)) throw new Fail(400, "PASSWORD_POLICY", "The password needs at least " + p.get("minimumLength") + " characters");
        if (p.optBoolean("loginNameUsageRestricted") && password.toLowerCase().contains(name.toLowerCase())) throw new Fail(400, "PASSWORD_POLICY", "The password must not contain the login name");
    }

    private static long role(Req q, Long current) throws Exception {
        String r = q.p("roleID");
        if (r == null && current != null) return current;
        JSONObject row = r == null ? null : one("SELECT um_role_id AS id FROM UMRole WHERE cast(um_role_id AS text) = ? OR lower(um_role_name) = lower(?)", r, r);
        if (row == null) throw new Fail(400, "INVALID_ROLE", "Unknown role " + r);
        return row.getLong("id");
    }

    private static void contact(Connection c, long login, Req q) throws Exception {
        String email = q.p("email"), phone = q.p("phoneNumber");
        String sql = "UPDATE AaaContactInfo SET emailid = coalesce(?, emailid), landline = coalesce(?, landline) WHERE user_id = (SELECT user_id FROM AaaLogin WHERE login_id = ?)";
        if (c == null) DBUtil.execute(sql, email, phone, login); else x(c, sql, email, phone, login);
    }

    private static void mapCustomers(Connection c, long user, Req q) throws Exception {
        String list = q.p("customerIDs");
        if (list == null) return;
        x(c, "DELETE FROM LoginUserCustomerMapping WHERE dc_user_id = ?", user);
        for (String id : list.split("[\\[\\]\",\\s]+"))
            if (!id.isEmpty()) x(c, "INSERT INTO LoginUserCustomerMapping (dc_user_id, customer_id) VALUES (?, ?)", user, customer(Long.valueOf(id)).getLong("customerID"));
    }

    private static Object addDevice(Req q) throws Exception {
        JSONObject d = q.obj();
        long c = customer(Long.valueOf(q.need("customerID"))).getLong("customerID");
        String kind = q.p("kind", "computer");
        if (!kind.equals("computer") && !kind.equals("mobile")) throw new Fail(400, "INVALID_INPUT", "kind is computer or mobile");
        d.put("customerID", c).put("kind", kind).put("resourceID", ids.incrementAndGet()).put("managed", d.optBoolean("managed", true));
        d.put("name", d.optString("name", kind + "-" + d.get("resourceID")));
        if (kind.equals("computer")) {
            JSONObject ro = one("SELECT branch_office_id AS id FROM BranchOfficeDetails WHERE customer_id = ? AND (branch_office_id = ? OR ? = -1) ORDER BY branch_office_id",
                    c, d.optLong("remoteOfficeID", -1), d.optLong("remoteOfficeID", -1));
            if (ro == null) throw new Fail(404, "REMOTE_OFFICE_NOT_FOUND", "No remote office for the device");
            d.put("remoteOfficeID", ro.getLong("id"));
            if (d.optBoolean("isDS")) DBUtil.execute("UPDATE BranchOfficeDetails SET has_masteragent = true WHERE branch_office_id = ?", ro.getLong("id"));
        } else {
            d.put("device_type", d.optString("device_type", "1")).put("last_contact_time", d.optLong("last_contact_time", System.currentTimeMillis()));
        }
        devices.add(d);
        return d;
    }

    /** The managed devices ("computer" or "mobile") of a customer, or of all customers for null: the parent product's inventory. */
    public static List<JSONObject> managedDevices(Long customer, String kind) {
        return devs(customer, kind).collect(Collectors.toList());
    }

    private static Stream<JSONObject> devs(Long customer, String kind) {
        return devices.stream().filter(d -> kind.equals(d.get("kind")) && d.optBoolean("managed", true) && (customer == null || d.getLong("customerID") == customer));
    }

    /** Managed (only=true) or all mobile devices of a customer, with the string values the callers read. */
    private static List<JSONObject> mdm(Long customer, boolean only) {
        return devices.stream().filter(d -> "mobile".equals(d.get("kind")) && d.getLong("customerID") == customer && (!only || d.optBoolean("managed", true)))
                .map(d -> new JSONObject().put("device_id", d.get("resourceID").toString()).put("device_name", d.getString("name"))
                        .put("managed_status", d.optBoolean("managed", true) ? "2" : "4").put("device_type", d.get("device_type").toString())
                        .put("platform_type", d.optString("platform_type", "")).put("is_removed", String.valueOf(!d.optBoolean("managed", true)))
                        .put("last_contact_time", d.get("last_contact_time").toString()).put("customer_id", String.valueOf(customer)))
                .collect(Collectors.toList());
    }

    private static String category(JSONObject d) {
        int t = d.optInt("device_type", 0);
        return MOBILE_TYPES[t > 0 && t < MOBILE_TYPES.length ? t : 0];
    }

    private static Object deleteDevices(Req q, String kind, String key) throws Exception {
        Set<String> wanted = new HashSet<>();
        for (String id : q.p(key, "").split("[\\[\\]\",\\s]+")) if (!id.isEmpty()) wanted.add(id);
        boolean inverse = Boolean.parseBoolean(q.p("inverse")), all = Boolean.parseBoolean(q.p("deleteAll"));
        List<String> done = new ArrayList<>();
        for (JSONObject d : devices) {
            String id = d.get("resourceID").toString();
            if (kind.equals(d.get("kind")) && (all || wanted.contains(id) != inverse)) {
                devices.remove(d);
                done.add(id);
                if (d.optBoolean("isDS")) DBUtil.execute("UPDATE BranchOfficeDetails SET has_masteragent = false WHERE branch_office_id = ?", d.getLong("remoteOfficeID"));
            }
        }
        List<String> failed = inverse ? List.of() : wanted.stream().filter(id -> !done.contains(id)).collect(Collectors.toList());
        return new JSONObject().put("status", String.valueOf(failed.isEmpty())).put("successlist", done).put("failurelist", failed);
    }

    private static JSONObject managedCounts() throws Exception {
        JSONArray comps = new JSONArray(), mobiles = new JSONArray();
        for (JSONObject c : q("SELECT customer_id AS id, customer_name AS name FROM CustomerInfo ORDER BY customer_id")) {
            comps.put(new JSONObject().put("customerName", c.get("name")).put("endpointsCount", devs(c.getLong("id"), "computer").count()).put("addons", new JSONArray()));
            mobiles.put(new JSONObject().put("customerName", c.get("name")).put("endpointsCount", devs(c.getLong("id"), "mobile").count()).put("addons", new JSONArray()));
        }
        return new JSONObject().put("managedComputerCount", comps).put("managedDeviceCount", mobiles);
    }

    private static JSONObject licence() throws Exception {
        LicenseProvider lp = LicenseProvider.getInstance();
        JSONObject it = one("SELECT param_value AS v FROM InstallationProperties WHERE param_name = 'it'");
        return new JSONObject().put("licenseType", lp.getLicenseType()).put("isEvaluation", "T".equals(lp.getLicenseType()))
                .put("evaluationDays", String.valueOf(lp.getEvaluationDays())).put("productName", lp.getProductName()).put("installationTime", it == null ? null : it.get("v"));
    }

    /** Hands an uploaded licence file to the licence-file parser, which refuses every file here. */
    private static Object upgradeLicence(Req q) throws Exception {
        String fileId = q.need("fileID");
        String path = new FileAccess().getFilePath(Long.valueOf(fileId), null, "License");
        if (path == null) throw new Fail(404, "LICENSE_FILE_NOT_FOUND", "No uploaded licence file with id " + fileId);
        try {
            return new InputFileParser(path).getDataClass();
        } catch (Exception e) {
            throw new Fail(400, "INVALID_LICENSE_FILE", "The licence file is not valid: " + e.getMessage());
        }
    }

    private static Object savePolicy(Req q, String name, String... numbers) throws Exception {
        for (String n : numbers) if (q.p(n) != null) q.num(n, null);
        merge(name, q.obj());
        return "";
    }

    private static JSONObject merge(String name, JSONObject in) {
        JSONObject s = settings.computeIfAbsent(name, k -> new JSONObject());
        for (String k : in.keySet()) s.put(k, in.get(k));
        return new JSONObject(s.toMap());
    }

    private static JSONObject idp(String id) {
        JSONObject idp = id == null ? null : idps.get(Long.valueOf(id));
        if (idp == null) throw new Fail(404, "IDP_NOT_FOUND", "No identity provider with id " + id);
        return idp;
    }

    private static JSONObject sp(Req q) {
        JSONObject nat = settings.getOrDefault("nat", new JSONObject());
        String base = nat.has("natAddress") ? "https://" + nat.get("natAddress") + ":" + nat.opt("natHttpsPort") : base(q);
        return new JSONObject().put("entityID", base + "/samlLogin").put("acsURL", base + "/samlLogin").put("logoutURL", base + "/samlLogout")
                .put("showFQDNChangeMsg", !settings.getOrDefault("saml", new JSONObject()).optBoolean("fqdnMsgClosed"));
    }

    private static String pem() {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(spKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
    }

    private static String base(Req q) {
        return "http://" + q.header("Host");
    }

    private static JSONObject product() throws Exception {
        return one("SELECT product_name AS \"productName\", display_name AS \"displayName\" FROM ADSProducts WHERE product_id = ?", 1L)
                .put("buildNumber", SyMUtil.getProductProperty("buildnumber"));
    }

    private static JSONObject supportTab() throws Exception {
        Properties db = RelationalAPI.getDBProps();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            String host = InetAddress.getLocalHost().getHostName();
            return new JSONObject().put("isDemoMode", Boolean.parseBoolean(conf("system_properties.conf").getProperty("demo.mode"))).put("serverName", host)
                    .put("systemInfo", new JSONObject().put("hostName", host).put("osName", System.getProperty("os.name")).put("osArch", System.getProperty("os.arch"))
                            .put("processors", Runtime.getRuntime().availableProcessors()).put("totalMemoryMB", Runtime.getRuntime().maxMemory() >> 20))
                    .put("serverInfo", new JSONObject().put("workingDirectory", new File(System.getProperty("server.home")).getAbsolutePath()).put("javaVersion", System.getProperty("java.version")))
                    .put("databaseInfo", new JSONObject().put("url", db.getProperty("url")).put("dbName", c.getMetaData().getDatabaseProductName())
                            .put("dbVersion", c.getMetaData().getDatabaseProductVersion()))
                    .put("productInfo", product());
        }
    }

    /** Relays a request to this module's own server (http.port of rmm-server.conf) and its reply back. */
    private static Object forward(Req q) throws Exception {
        URL url = new URL("http", self().getString("host"), Integer.parseInt(conf("rmm-server.conf").getProperty("http.port")), q.ex.getRequestURI().toString());
        HttpURLConnection h = (HttpURLConnection) url.openConnection();
        h.setRequestMethod(q.method());
        for (String k : new String[] {"Content-Type", "Authorization", "X-Customer", "Accept"}) if (q.header(k) != null) h.setRequestProperty(k, q.header(k));
        if (q.body.length > 0) {
            h.setDoOutput(true);
            h.getOutputStream().write(q.body);
        }
        int status = h.getResponseCode();
        try (InputStream in = status < 400 ? h.getInputStream() : h.getErrorStream()) {
            return new PeerHttp.Raw(status, h.getContentType(), in == null ? new byte[0] : in.readAllBytes());
        }
    }

    private static JSONObject self() throws Exception {
        return one("SELECT host, port FROM ADSProductDetails WHERE product_id = ?", 1L);
    }

    /** Multipart fields arrive URL-encoded (the caller encodes them before sending). */
    private static void decode(Req q) {
        if (!q.files.isEmpty() || String.valueOf(q.header("Content-Type")).contains("multipart")) q.params.replaceAll((k, v) -> PeerHttp.decode(v));
    }

    private static long count(String table) throws Exception {
        return one("SELECT count(*) AS n FROM " + table).getLong("n");
    }

    private static Properties conf(String name) throws Exception {
        return StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + name);
    }

    private static List<JSONObject> q(String sql, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = Persistence.prepare(c, sql, Arrays.asList(args)); ResultSet rs = ps.executeQuery()) {
            List<JSONObject> out = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject o = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) o.putOpt(md.getColumnLabel(i), rs.getObject(i));
                out.add(o);
            }
            return out;
        }
    }

    private static JSONObject one(String sql, Object... args) throws Exception {
        List<JSONObject> l = q(sql, args);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Runs an update; with RETURNING it gives the returned id, else the row count. */
    private static long x(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = Persistence.prepare(c, sql, Arrays.asList(args))) {
            if (!sql.contains("RETURNING")) return ps.executeUpdate();
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
