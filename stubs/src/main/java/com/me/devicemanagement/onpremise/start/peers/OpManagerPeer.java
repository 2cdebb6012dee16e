// Stand-in for the monitoring product (OpManager): a small HTTP server answering its REST APIs from the shared CustomerInfo table and its own customers, probes, devices and settings.
package com.me.devicemanagement.onpremise.start.peers;

import com.adventnet.tools.prevalent.InputFileParser;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.peers.PeerHttp.Fail;
import com.me.devicemanagement.onpremise.start.peers.PeerHttp.Req;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpManagerPeer {

    private static final String[] SEVERITIES = {null, "Critical", "Trouble", "Attention", "Service Down", "Clear"};
    private static final long CONTACT_TIMEOUT = 15 * 60 * 1000L;

    private static final Map<Long, String> customers = new ConcurrentHashMap<>();
    private static final Set<Long> deleted = ConcurrentHashMap.newKeySet();
    private static final Map<String, JSONObject> probes = new ConcurrentHashMap<>();
    private static final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> ncm = new CopyOnWriteArrayList<>();
    private static final JSONObject nat = new JSONObject();
    private static final AtomicLong ids = new AtomicLong();
    private static final String creatorId = UUID.randomUUID().toString();
    private static volatile boolean freeEdition;
    private static HttpServer server;
    private static String host;

    public static void start() throws Exception {
        Object[] row = DBUtil.query("select d.HOST, d.PORT from ADSProductDetails d join ADSProducts p on p.PRODUCT_ID = d.PRODUCT_ID where p.TAG_NAME = ?", "OpManager").get(0);
        host = (String) row[0];
        server = PeerHttp.start(host, ((Number) row[1]).intValue(), routes());
    }

    /** Writes the monitoring product's rmm-fw.conf with the framework build number this module's rmm-product.conf names. */
    public static void layOutMonitoringConf(String serverHome) throws Exception {
        Properties product = StartupUtil.getProperties(new File(serverHome, "conf/rmm-product.conf").getPath());
        String build = product.getProperty("rmm_fw_buildnumber", product.getProperty("rmm_buildnumber"));
        if (build == null) return;
        File conf = new File(serverHome, "../MonitoringCentral/conf/RMM/rmm-fw.conf");
        conf.getParentFile().mkdirs();
        Files.writeString(conf.toPath(), "rmm_fw_buildnumber=" + build.trim() + "\n");
    }

    private static Map<String, PeerHttp.Handler> routes() {
        Map<String, PeerHttp.Handler> m = new LinkedHashMap<>();
        m.put("GET /api/json/rmm/buildVersion", r -> {
            String build = StartupUtil.getProperties(new File(home(), "../MonitoringCentral/conf/RMM/rmm-fw.conf").getPath()).getProperty("rmm_fw_buildnumber");
            return build == null ? new JSONObject() : new JSONObject().put("buildNumber", build);
        });
        m.put("GET /api/json/rmm/customerIdName", r -> customers().entrySet().stream()
                .map(e -> new JSONObject().put("customerID", String.valueOf(e.getKey())).put("customerName", e.getValue())).collect(Collectors.toList()));
        m.put("GET /api/json/customer/listCustomers", r -> customers().entrySet().stream()
                .map(e -> new JSONObject().put("CustomerID", String.valueOf(e.getKey())).put("CustomerName", e.getValue())).collect(Collectors.toList()));
        m.put("DELETE /api/json/customer/deleteCustomer", r -> {
            long id = customer(r);
            deleted.add(id);
            devices.removeIf(d -> d.getLong("customerID") == id);
            ncm.removeIf(d -> d.getLong("customerID") == id);
            probes.values().removeIf(p -> p.getLong("customerID") == id);
            return new JSONObject().put("result", "success").put("CustomerID", String.valueOf(id)).put("CustomerName", customers.get(id));
        });
        m.put("GET /api/json/rmm/liveChatCustomerInfo", r -> new JSONObject().put("customerCount", customers().size())
                .put("deviceCount", managed(d -> true).size()).put("probeCount", probes.values().stream().filter(p -> p.getBoolean("installed")).count())
                .put("licenseType", licenseType()));
        m.put("GET /api/json/rmm/natSettings", r -> {
            synchronized (nat) {
                for (Object[] row : DBUtil.query("select NAT_ADDRESS, MONITORING_PORT from RmmNATServerInfoExt")) {
                    if (row[0] != null) nat.put("natAddress", row[0]);
                    if (row[1] != null) nat.put("natport", Integer.parseInt(row[1].toString()));
                }
                int port = server.getAddress().getPort();
                return new JSONObject().put("natAddress", nat.optString("natAddress", host))
                        .put("natport", nat.optInt("natport", port)).put("monitoringPort", String.valueOf(port));
            }
        });
        m.put("GET /api/json/rmm/webServerPort", r -> new JSONObject().put("httpPort", server.getAddress().getPort()).put("httpsPort", server.getAddress().getPort()));
        m.put("GET /api/json/rmm/managedEndpointsCount", r -> {
            JSONArray counts = new JSONArray();
            customers().forEach((id, name) -> counts.put(new JSONObject().put("customerName", name).put("endpointsCount", managed(d -> d.getLong("customerID") == id).size())
                    .put("addons", new JSONArray().put(new JSONObject().put("addonName", "ncmAddon")
                            .put("endpointsCount", ncm.stream().filter(n -> n.getLong("customerID") == id && n.getBoolean("MANAGED")).count())))));
            return new JSONObject().put("countDetails", counts);
        });
        m.put("GET /api/json/rmm/licenseDetails", r -> new JSONObject().put("licenseType", licenseType())
                .put("NCMLicensedDeviceCount", freeEdition ? "0" : "unlimited").put("managedDeviceCount", managed(d -> true).size())
                .put("NCMManagedDeviceCount", ncm.stream().filter(n -> n.getBoolean("MANAGED")).count()));
        m.put("POST /api/json/rmm/upgradeBundledLicense", r -> {
            byte[] file = r.files.get("licenseFile");
            if (file == null || file.length == 0) throw new Fail(400, "LICENSE_FILE_MISSING", "No licence file received");
            Path tmp = Files.createTempFile("opm-license", ".xml");
            try {
                Files.write(tmp, file);
                return new InputFileParser(tmp.toString()).getDataClass();
            } catch (Exception e) {
                throw new Fail(400, "INVALID_LICENSE_FILE", "The licence file is not valid: " + e.getMessage());
            } finally {
                Files.deleteIfExists(tmp);
            }
        });
        m.put("POST /api/json/rmm/moveToFreeEdition", r -> {
            freeEdition = true;
            return new JSONObject().put("result", "success").put("licenseType", licenseType());
        });
        m.put("GET /api/json/rmm/creatorProps", r -> new JSONObject().put("ID", creatorId));
        m.put("POST /api/json/admin/importSSLByCertKey", r -> {
            boolean imported = r.files.getOrDefault("serverCert", new byte[0]).length > 0 && r.files.getOrDefault("certKeyFile", new byte[0]).length > 0;
            return new JSONObject().put("isCertImported", imported).put("restartRequired", imported && Boolean.parseBoolean(r.p("restartOnSuccess")));
        });

        m.put("GET /api/json/probe/getRemoteOffice", r -> {
            long id = customer(r);
            String name = PeerHttp.decode(r.need("probeName"));
            return new JSONObject().put("PRIMARY", probeView(probe(name, id)));
        });
        m.put("GET /api/json/probe/listRemoteOffices", r -> {
            long id = customer(r);
            return probes.values().stream().filter(p -> p.getLong("customerID") == id).map(p -> new JSONObject().put("PRIMARY", probeView(p))).collect(Collectors.toList());
        });
        m.put("GET /api/json/probe/listAllRemoteOffices", r -> {
            Set<Long> live = customers().keySet();
            return probes.values().stream().filter(p -> live.contains(p.getLong("customerID"))).map(p -> new JSONObject().put("PRIMARY", probeView(p))).collect(Collectors.toList());
        });
        m.put("GET /api/json/probe/probeDetails", r -> probes.values().stream().filter(p -> p.getBoolean("installed"))
                .map(p -> new JSONObject().put("serverName", p.getString("natName")).put("customerName", customers.get(p.getLong("customerID"))).put("probeName", p.getString("probeName")))
                .collect(Collectors.toList()));
        m.put("GET /api/json/probe/syncProbeUrl", r -> {
            String base = "http://" + r.header("Host") + "/api/json/probe/installer?os=";
            return new JSONObject().put("probeDownloadUrlLinux", base + "linux").put("probeDownloadUrlWindows", base + "windows");
        });
        m.put("GET /api/json/probe/downloadProbeZip", r -> {
            long id = customer(r);
            JSONObject probe = probe(r.need("probeName"), id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("conf/probe.conf"));
                zip.write(("probeName=" + probe.getString("probeName") + "\ncustomerID=" + id + "\ncentralServer=" + r.header("Host")
                        + "\nprobeKey=" + probe.getString("key") + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return new PeerHttp.Raw(200, "application/zip", out.toByteArray());
        });

        m.put("GET /api/json/device/deviceDetails", r -> {
            long id = customer(r);
            return page(managed(d -> d.getLong("customerID") == id), r.num("page", 1), r.num("rows", 10));
        });
        m.put("GET /api/json/device/monitoringDevices", r -> {
            long id = customer(r);
            String probeName = PeerHttp.decode(r.p("probeName"));
            String[] keys = r.p("searchKey", "").split(","), values = r.p("searchValue", "").split(",");
            List<JSONObject> list = managed(d -> d.getLong("customerID") == id && (probeName == null || probeName.equals(d.optString("probeName"))));
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].isEmpty() || i >= values.length) continue;
                String key = keys[i], value = values[i].toLowerCase();
                list.removeIf(d -> !d.optString(key).toLowerCase().contains(value));
            }
            sort(list, r.p("sortColumn", "displayName"), r.p("sortOrder", "asc"));
            return page(list, r.num("pageNo", 1), r.num("pageSize", 10));
        });
        m.put("GET /api/json/alarm/activeAlarmCountBySeverity", r -> {
            long id = customer(r);
            JSONObject counts = new JSONObject();
            for (int s = 1; s < 5; s++) {
                int sev = s;
                counts.put(SEVERITIES[s], managed(d -> d.getLong("customerID") == id && d.getInt("severity") == sev).size());
            }
            return counts;
        });
        m.put("GET /api/json/rmm/managedEndpointsDetails", r -> {
            Long id = r.p("customerID", "").isEmpty() ? null : customer(r);
            String type = r.p("endpointTypeId", ""), name = r.p("endpointDisplayName", "").toLowerCase();
            List<JSONObject> list = managed(d -> (id == null || d.getLong("customerID") == id) && (type.isEmpty() || type.equals(d.getString("endpointTypeId")))
                    && d.getString("displayName").toLowerCase().contains(name));
            list.replaceAll(d -> new JSONObject().put("endpoint", d.getString("name")).put("endpointDisplayName", d.getString("displayName"))
                    .put("endpointTypeId", d.getString("endpointTypeId")).put("customerId", d.getLong("customerID")).put("customerName", d.getString("customerName")));
            sort(list, r.p("sortColumn", "endpointDisplayName"), r.p("sortOrder", "asc"));
            return page(list, r.num("pageNo", 1), r.num("pageSize", list.size())).getJSONArray("rows");
        });
        m.put("POST /api/json/rmm/deleteEndpoints", r -> {
            JSONArray endpoints = r.obj().optJSONArray("endpoints");
            if (endpoints == null) throw new Fail(400, "ENDPOINTS_MISSING", "endpoints is required");
            List<JSONObject> gone = new ArrayList<>();
            for (Object o : endpoints) {
                JSONObject e = (JSONObject) o;
                JSONObject d = devices.stream().filter(x -> x.getString("name").equals(e.optString("endpointName"))
                        && String.valueOf(x.getLong("customerID")).equals(e.optString("customerID"))
                        && (!e.has("endpointTypeID") || x.getString("endpointTypeId").equals(e.optString("endpointTypeID")))).findFirst()
                        .orElseThrow(() -> new Fail(404, "ENDPOINT_NOT_FOUND", "No endpoint " + e.optString("endpointName") + " for customer " + e.optString("customerID")));
                gone.add(d);
            }
            devices.removeAll(gone);
            return new JSONObject().put("result", "success").put("deletedCount", gone.size());
        });
        m.put("GET /api/json/ncm/devices", r -> {
            JSONObject advanced = new JSONObject(PeerHttp.decode(r.p("advancedFilters", "{}"))), filters = new JSONObject(PeerHttp.decode(r.p("filters", "{}")));
            Set<Long> live = customers().keySet();
            List<JSONObject> list = ncm.stream().filter(n -> live.contains(n.getLong("customerID"))).map(n -> new JSONObject(n.toMap()).put("CUSTOMER_NAME", customers.get(n.getLong("customerID")))).collect(Collectors.toList());
            for (String key : advanced.keySet()) {
                JSONArray wanted = advanced.getJSONArray(key);
                list.removeIf(n -> wanted.toList().stream().noneMatch(w -> String.valueOf(w).equalsIgnoreCase(String.valueOf(n.opt(field(key))))));
            }
            List<JSONObject> rules = new ArrayList<>();
            for (Object rule : filters.optJSONArray("rules") == null ? new JSONArray() : filters.getJSONArray("rules")) rules.add((JSONObject) rule);
            boolean any = "OR".equalsIgnoreCase(filters.optString("groupOp"));
            list.removeIf(n -> !rules.isEmpty() && !(any ? rules.stream().anyMatch(rule -> matches(n, rule)) : rules.stream().allMatch(rule -> matches(n, rule))));
            sort(list, field(r.p("sidx", "RESOURCENAME")), r.p("sord", "asc"));
            return page(list, r.num("page", 1), r.num("rows", list.size()));
        });
        m.put("POST /api/json/ncm/deleteDevices", r -> {
            List<JSONObject> gone = new ArrayList<>();
            for (Object o : new JSONArray(r.p("DEVICE_IDS", "[]"))) {
                gone.add(ncm.stream().filter(n -> String.valueOf(n.getLong("id")).equals(String.valueOf(o))).findFirst()
                        .orElseThrow(() -> new Fail(404, "NCM_DEVICE_NOT_FOUND", "No NCM device " + o)));
            }
            ncm.removeAll(gone);
            return new JSONObject().put("isSuccess", true).put("deletedCount", gone.size());
        });

        // Stand-in only: what the monitoring product learns from the machines it watches.
        m.put("POST /peer/probes", r -> {
            long id = customer(r);
            JSONObject probe = probe(r.need("probeName"), id);
            probe.put("installed", true).put("natName", r.p("natName", probe.getString("natName"))).put("lastContactTimeInMillis", System.currentTimeMillis());
            return probeView(probe);
        });
        m.put("POST /peer/devices", r -> {
            long id = customer(r);
            String name = r.need("name");
            int severity = r.num("severity", 5);
            if (severity < 1 || severity > 5) throw new Fail(400, "INVALID_SEVERITY", "severity must be 1 to 5");
            JSONObject device = new JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("displayName", r.p("displayName", name))
                    .put("customerID", id).put("probeName", r.p("probeName", "")).put("category", r.p("category", "Server"))
                    .put("ipAddress", r.p("ipAddress", name)).put("severity", severity).put("managed", Boolean.parseBoolean(r.p("managed", "true")))
                    .put("endpointTypeId", r.p("endpointTypeId", "301"));
            devices.add(device);
            return deviceView(device);
        });
        m.put("POST /peer/ncm", r -> {
            long id = customer(r);
            String name = r.need("name");
            String probeName = r.p("probeName", "");
            JSONObject device = new JSONObject().put("id", ids.incrementAndGet()).put("RESOURCENAME", name).put("MODEL", r.p("model", ""))
                    .put("DISPLAYNAME", r.p("template", "")).put("MANAGED", Boolean.parseBoolean(r.p("managed", "true"))).put("customerID", id)
                    .put("PROBE_NAME", probes.containsKey(probeName) ? probes.get(probeName).getString("probeDisplayName") : probeName);
            ncm.add(device);
            return new JSONObject(device.toMap()).put("CUSTOMER_NAME", customers.get(id));
        });
        return m;
    }

    private static Map<Long, String> customers() throws Exception {
        for (Object[] row : DBUtil.query("select CUSTOMER_ID, CUSTOMER_NAME from CustomerInfo")) customers.put(((Number) row[0]).longValue(), (String) row[1]);
        Map<Long, String> live = new TreeMap<>(customers);
        live.keySet().removeAll(deleted);
        return live;
    }

    private static long customer(Req r) throws Exception {
        String id = r.p("selCustomerID", r.p("CustomerID", r.p("customerID", "")));
        if (id.matches("\\d+") && customers().containsKey(Long.parseLong(id))) return Long.parseLong(id);
        throw new Fail(404, "CUSTOMER_NOT_FOUND", "No customer with id " + id);
    }

    private static JSONObject probe(String name, long customerId) throws Exception {
        if (!probes.containsKey(name)) {
            String display = null;
            for (Object[] row : DBUtil.query("select BRANCH_OFFICE_NAME from BranchOfficeDetails where CUSTOMER_ID = ?", customerId)) {
                String office = (String) row[0];
                if (name.contains(office) && (display == null || office.length() > display.length())) display = office;
            }
            probes.putIfAbsent(name, new JSONObject().put("probeName", name).put("probeDisplayName", display == null ? name : display)
                    .put("customerID", customerId).put("natName", "").put("installed", false).put("key", UUID.randomUUID().toString()));
        }
        return probes.get(name);
    }

    private static JSONObject probeView(JSONObject probe) {
        long last = probe.optLong("lastContactTimeInMillis");
        String severity = !probe.getBoolean("installed") ? "7" : System.currentTimeMillis() - last < CONTACT_TIMEOUT ? "5" : "1";
        JSONObject view = new JSONObject(probe.toMap());
        view.remove("key");
        return view.put("severity", severity).put("customerName", customers.get(probe.getLong("customerID")))
                .put("serverStatus", severity.equals("7") ? "Yet to install" : severity.equals("5") ? "Running" : "Communication lost")
                .put("endpointsCount", managed(d -> d.getString("probeName").equals(probe.getString("probeName"))).size());
    }

    private static List<JSONObject> managed(Predicate<JSONObject> filter) {
        return devices.stream().filter(d -> d.getBoolean("managed") && !deleted.contains(d.getLong("customerID")) && filter.test(d))
                .map(OpManagerPeer::deviceView).collect(Collectors.toList());
    }

    private static JSONObject deviceView(JSONObject device) {
        return new JSONObject(device.toMap()).put("statusStr", SEVERITIES[device.getInt("severity")]).put("customerName", customers.get(device.getLong("customerID")));
    }

    private static void sort(List<JSONObject> list, String column, String order) {
        Comparator<JSONObject> by = Comparator.comparing(d -> String.valueOf(d.opt(column)).toLowerCase());
        list.sort("desc".equalsIgnoreCase(order) ? by.reversed() : by);
    }

    private static JSONObject page(List<JSONObject> list, int page, int size) {
        int from = Math.min(list.size(), Math.max(0, (page - 1) * size)), to = Math.min(list.size(), from + Math.max(0, size));
        return new JSONObject().put("page", page).put("total", size <= 0 ? 0 : (list.size() + size - 1) / size)
                .put("records", list.size()).put("rows", new JSONArray(list.subList(from, to)));
    }

    private static boolean matches(JSONObject row, JSONObject rule) {
        String have = String.valueOf(row.opt(field(rule.getString("field")))).toLowerCase(), want = rule.optString("data").toLowerCase();
        return "eq".equals(rule.optString("op")) ? have.equals(want) : have.contains(want);
    }

    private static String field(String column) {
        return column.contains("__") ? column.substring(column.indexOf("__") + 2) : column;
    }

    private static String licenseType() {
        return freeEdition ? "F" : "T";
    }

    private static String home() {
        return System.getProperty("server.home");
    }
}
