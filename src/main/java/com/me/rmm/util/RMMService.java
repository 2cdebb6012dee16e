/*
 * Runs the lifecycle of the RMM module inside the host server. synchronousCreate registers the RMM
 * Jersey controllers and loads the service handler by reflection. synchronousStart then runs a
 * fixed sequence of startup steps. These load per-customer endpoint counts from the database into
 * RMMManagedEndpoints, grant read-only database access after an upgrade, check that the management
 * and monitoring build numbers match, and resync the default admin status. synchronousStop writes
 * those in-memory counts back to the database. The handler field links create and start, so create
 * must run first, and the counts loaded at start are the ones saved at stop.
 */
package com.me.rmm.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.me.dc.common.core.DCProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.license.core.RMMEndpointEntity;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.task.RMMGlobalTask;
import com.me.rmm.server.RMMJerseyController;
import com.me.rmm.server.metracker.MERMMTrackerUtil;
import com.me.rmm.server.util.RMMServerBuildHistoryProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMMService extends AbstractServiceImpl
{

    /**
     * One logger shared by the static and instance methods; every failure in this class is logged
     * here rather than rethrown, except in synchronousCreate and rmmOpmCompatablityCheck.
     */
    private static Logger out = Logger.getLogger("RMMLogger");

    /**
     * Read once at class load; buildNumberInCompatibilityFound builds its conf and bin/server.lock
     * paths from it.
     */
    public static String serverHome = System.getProperty("server.home");
    public static String dbSettingsConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "dbSettings.conf";

    /**
     * Set only in synchronousCreate and used at the end of synchronousStart. If start runs without
     * create, the call on null throws and is only logged by start's catch.
     */
    private ServiceHandlerAPI handlerObj = null;
    /**
     * Loaded with Class.forName in synchronousCreate, so this class must have a public no-argument
     * constructor and implement ServiceHandlerAPI, or the cast fails.
     */
    private static String onPremiseHandler = "com.me.rmm.server.service.RMMServiceHandler";

    /**
     * Enforces secure HTTPS communication.
     */

    public static void rmmEnableHttps(boolean isAutoEnforce)
    {
        // Failures are logged and swallowed, so callers continue whether or not secure
        // communication was enforced.
        try
        {
            EnforceSecurePortUtil.enforceInsecureComm(isAutoEnforce);
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Error when enabling HTTPS in RMM", e);
        }
    }


    /**
     * Registers the RMM Jersey controllers and initializes the on-premise
     * service handler.
     *
     * @param existingData DataObject instance corresponding to this product.
     * @throws Exception thrown if any error occurs.
     */
    @Override
    public void synchronousCreate(DataObject existingData) throws Exception
    {
        out.log(Level.INFO, "Creating RMM Service...");
        out.log(Level.INFO, "Adding RMM controllers to Jersey Controllers");
        // Each provider key gets a method reference, so the controller class lists are produced by
        // RMMJerseyController when the loader asks for them.
        JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI, RMMJerseyController::getRmmDcJerseyControllers);
        JerseyControllerLoader.getInstance().addControllerClasses(RMMJerseyController.RmmProviders.RMMAPI, RMMJerseyController::getRmmJerseyControllers);
        // Not wrapped in try, so a missing or wrong handler class makes create fail, and
        // initialize is never reached.
        handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
        handlerObj.initialize();
    }


    /**
     * Runs the RMM startup tasks: first startup handling, endpoint count
     * loading, read-only user grants, OPM migration and compatibility check,
     * default admin status sync and certificate distribution.
     *
     * @throws Exception thrown if any error occurs.
     */
    @Override
    public void synchronousStart() throws Exception
    {
        out.log(Level.INFO, "Starting RMM Service...");

        // One try covers every step, so the first step that throws skips all later ones. That
        // includes resetting RMM_FRESH_START and handler initiation.
        try
        {
            GlobalTaskHandler.getInstance().addGlobalTaskListener(new RMMGlobalTask());

            String isFirstStartUp = RMMFwUtil.getValueFromRmmParam("RMM_FRESH_START");
            out.log(Level.INFO, "Is First Start : " + isFirstStartUp);
            // Only the string "true" in any case starts first-startup work; a missing param (null)
            // or any other value skips it.
            if ((isFirstStartUp != null) && (isFirstStartUp.equalsIgnoreCase("true")))
            {
                invokeFirstStartupMethods();
            }

            RMMServerBuildHistoryProvider.updateServerStartup();

            out.log(Level.INFO, "Getting the managed endpoints count details from DB");
            // Fills the in-memory list that synchronousStop later persists; if this load fails,
            // stop saves whatever list RMMManagedEndpoints already held.
            updateEndpointsCountInMemory();

            out.log(Level.INFO, "Add permission to readonly user");
            grantsReadOnlyUserTableAccess();

            RMMLicenseUtil.triggerOPMFreeEditionMigration();
            // A non-numeric build number throws NumberFormatException out of this call, which
            // skips every later startup step.
            rmmOpmCompatablityCheck();

            defaultAdminStatusforPPM();

            RMMUtil.checkAndDistributeCertificate();

            // Reached only when all earlier steps succeed; otherwise the flag stays "true" and
            // first-startup methods run again on the next start.
            RMMFwUtil.saveOrUpdateRmmParam("RMM_FRESH_START", false);

            handlerObj.synchronousInitiate();
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception occurred while Starting the RMM Service", e);
        }
    }

    @Override
    public void asynchronousStart() throws Exception
    {



    }


    @Override
    public void synchronousStop() throws Exception
    {

        out.log(Level.INFO, "Stopping RMMService...");

        try
        {
            out.log(Level.INFO, "Getting the count details from RMMManagedEndpoints Class");
            // Exceptions are already caught inside updateEndpointsCountInDB, so this catch only
            // guards the call itself.
            updateEndpointsCountInDB();
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception occurred while updating the endpoints count", e);
        }
    }

    
    @Override    
    public void synchronousDestroy() throws Exception
    {
    }

    /**
     * This method is used to fetch all the managed endpoints count details from
     * the DB and store the details in memory.
     * This will be called in the startup of RMM.
     */
    private void updateEndpointsCountInMemory()
    {
        // Builds one RMMEndpointEntity per RmmManagedEndpoints row and replaces the in-memory list
        // with them. The inner join with CustomerInfo drops rows whose CUSTOMER_ID has no customer
        // record.
        out.log(Level.INFO, "Inside updateEndpointsCountInMemory method..");
        try
        {
            List<RMMEndpointEntity> rmmEndpointEntities = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
            selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo",
                    new String[]
            {
                "CUSTOMER_ID"
            }, new String[]
            {
                "CUSTOMER_ID"
            }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
            // Only RmmManagedEndpoints rows are iterated; the joined CustomerInfo rows serve just
            // to filter.
            Iterator itr = detailsDO.getRows("RmmManagedEndpoints");
            int count = 0;
            while (itr.hasNext())
            {
                Row productRow = (Row) itr.next();
                // The casts assume Long and String column values; a mismatch throws, the whole
                // load is abandoned, and the previous in-memory list stays in place.
                Long customerID = (Long) productRow.get("CUSTOMER_ID");
                Long computersCount = (Long) productRow.get("MANAGED_COMPUTERS");
                Long mobileDevicesCount = (Long) productRow.get("MANAGED_MOBILE_DEVICES");
                Long opmDevicesCount = (Long) productRow.get("MANAGED_OPM_DEVICES");            
                String addonEndpointsJSONStr = (String) productRow.get("MANAGED_ADDON_DEVICES");
                                
                
                // Entities are keyed by customer name, not id; updateEndpointsCountInDB maps the
                // name back to an id with getCustomerId.
                String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
                //To get customerName from customerId and add into the rmmEndpointEntity object.
                RMMEndpointEntity rmmEndpointEntity = new RMMEndpointEntity(customerName);
                rmmEndpointEntity.setOpmEndpointsCount(opmDevicesCount);
                rmmEndpointEntity.setMdmEndpointsCount(mobileDevicesCount);
                rmmEndpointEntity.setDcEndpointsCount(computersCount);
                // A null add-on column leaves the map unset. A JSON text such as {"a":2} becomes a
                // map with key a and value 2.
                if (addonEndpointsJSONStr != null) {
                    Map<String, Object> addonEndpointsCountMap = new org.json.JSONObject(addonEndpointsJSONStr).toMap();
                    rmmEndpointEntity.setAddonEndpointsCountMap(addonEndpointsCountMap);
                }

                rmmEndpointEntities.add(rmmEndpointEntity);
            }
            out.log(Level.INFO, "RmmEndpointEntity.." + rmmEndpointEntities.toString());            
            // Set only after every row is converted, so the list is never published half-built.
            RMMManagedEndpoints.setRmmEndpointEntities(rmmEndpointEntities);
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
        }
    }

    /**
     * Writes each in-memory entity's counts into its customer's RmmManagedEndpoints row. It
     * updates existing rows and adds missing ones, then commits all changes in one persistence
     * update.
     */
    private void updateEndpointsCountInDB()
    {
        try
        {
            out.log(Level.INFO, "Inside updateEndpointsCountInDB method..");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
            selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo",
                    new String[]
            {
                "CUSTOMER_ID"
            }, new String[]
            {
                "CUSTOMER_ID"
            }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Fetched once before the loop so existing rows can be looked up by customer id
            // without further queries.
            DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
            List<RMMEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getRmmEndpointEntities();


            rmmEndpointEntities.stream().forEach(endpointEntity ->
            {
                String customerName = endpointEntity.getCustomerName();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                out.log(Level.SEVERE, "updating count details for customer" + customerName + "with endpoint entity ::", endpointEntity.toString());
                // A per-entity try lets one bad entity be logged and skipped while the rest are
                // still saved.
                try
                {
                    Criteria criteria = new Criteria(Column.getColumn("RmmManagedEndpoints", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    // A null result means the customer has no row yet, which selects the insert
                    // branch below.
                    Row productRow = detailsDO.getRow("RmmManagedEndpoints", criteria);
                    
                    // The add-on map is stored as a JSON object, the same form
                    // updateEndpointsCountInMemory parses back with toMap.
                    org.json.JSONObject addonEndpointsJSON = new org.json.JSONObject(endpointEntity.getAddonEndpointsCountMap());
                    
                    if (productRow == null)
                    {
                        productRow = new Row("RmmManagedEndpoints");
                        productRow.set("CUSTOMER_ID", customerID);
                        productRow.set("MANAGED_COMPUTERS", endpointEntity.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", endpointEntity.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", endpointEntity.getOpmEndpointsCount());
                        productRow.set("MANAGED_ADDON_DEVICES", addonEndpointsJSON);
                        // Timestamp in epoch milliseconds, set on both insert and update.
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.addRow(productRow);
                    }
                    else
                    {
                        productRow.set("MANAGED_COMPUTERS", endpointEntity.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", endpointEntity.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", endpointEntity.getOpmEndpointsCount());
                        productRow.set("MANAGED_ADDON_DEVICES", addonEndpointsJSON);
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.updateRow(productRow);
                    }
                }
                catch (Exception ex)
                {
                    out.log(Level.SEVERE, "DataAccess Exception in updating count details:" + ex.getMessage(), ex);
                }
            });
            // Single write for all customers; if it throws, none of the changes made in the loop
            // are saved.
            SyMUtil.getPersistence().update(detailsDO);
            out.log(Level.INFO, "Updated the count details in DB");
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
        }
    }

    //To check if compatible build of RMM and OPM is available
    private void rmmOpmCompatablityCheck() throws Exception
    {
        // Compares the RMM framework build numbers of the management product and the monitoring
        // product. If either is missing or empty, the check is skipped.
        out.log(Level.INFO, "RMM OPM compatibility");
        String dcRmmFwBuildNoStr = (String) RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber");
        String opmRmmFwBuildNoStr = RMMUtil.getProductPropertyFromMonitoring("rmm_fw_buildnumber");
        boolean isToProceed = true;
        if (dcRmmFwBuildNoStr == null || dcRmmFwBuildNoStr.isEmpty()) {
            out.log(Level.WARNING, "RMM FW build number for management is empty");
            isToProceed = false;
        }
        if (opmRmmFwBuildNoStr == null || opmRmmFwBuildNoStr.isEmpty()) {
            out.log(Level.WARNING, "RMM FW build number for monitoring is empty");
            isToProceed = false;
        }
        
        if (isToProceed) {
            out.log(Level.INFO, "RMM OPM compatibility : DC_RMM_FW - {0} & OPM_RMM_FW - {1}", new Object[]{dcRmmFwBuildNoStr, opmRmmFwBuildNoStr});
            int dcRmmFwBuildNo = Integer.parseInt(dcRmmFwBuildNoStr);
            int opmRmmFwBuildNo = Integer.parseInt(opmRmmFwBuildNoStr);
            // Example: management 120 and monitoring 125 selects dcrmm_build_number_incompatible;
            // 130 and 125 selects opmrmm_build_number_incompatible; equal numbers trigger nothing.
            if (dcRmmFwBuildNo < opmRmmFwBuildNo) {
                out.log(Level.WARNING, "DC build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo, opmRmmFwBuildNo});
                buildNumberInCompatibilityFound("dcrmm_build_number_incompatible");
            } else if (dcRmmFwBuildNo > opmRmmFwBuildNo) {
                out.log(Level.WARNING, "OPM build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo, opmRmmFwBuildNo});
                buildNumberInCompatibilityFound("opmrmm_build_number_incompatible");
            }
        }
    }

    //To show the root cause according to the version detection issues
    public void buildNumberInCompatibilityFound(String failureCase) {
        ServerTroubleshooterUtil.copyDebuggerLogs(serverHome + File.separator + "conf");
        String serverLockFileNameFull = serverHome + File.separator + "bin" + File.separator + "server.lock";
        File serverLockFile = new File(serverLockFileNameFull);
        if (serverLockFile.exists()) {
            ServerTroubleshooterUtil.copyFilesToLog(serverLockFileNameFull, "server.lock");
        }
        try {
            RMMTroubleShooterUtil.getInstance().getRootCauseSolutionForStartupFailure(failureCase);

        } catch (Exception e) {
            out.log(Level.SEVERE, "Error in getting root cause for a failure :: {0}", failureCase);
        }
    }

    /**
     * Runs only while FIRST_START_AFTER_UPGRADE is "true". It first reads the postgres superuser
     * password from DBCredentialsAudit using the configured credentials. It then reconnects as
     * postgres to set the read-only role's privileges.
     */
    public void grantsReadOnlyUserTableAccess() {

        out.log(Level.INFO, "Inside grantsReadOnlyUserTableAccess()");

        String firstStart = RMMFwUtil.getValueFromRmmParam("FIRST_START_AFTER_UPGRADE");

        out.log(Level.INFO, "Flag value : " + firstStart);

        if ((firstStart != null) && (firstStart.equalsIgnoreCase("true"))) {

            out.log(Level.INFO, "Inside the function");

            Properties dbProps = RemoteDBAccessUtil.getDBProps();
            // The column is given an SCHAR definition so the SQL generator emits the
            // database-specific decryption expression for PASSWORD.
            Column col = new Column("DBCredentialsAudit", "PASSWORD");

            ColumnDefinition colDef = new ColumnDefinition();
            colDef.setColumnName("PASSWORD");
            colDef.setDataType("SCHAR");
            col.setDefinition(colDef);

            String superUserPassword = null;

            out.log(Level.INFO, "Getting the superuser password from tables...");
            try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
                Properties clonedProps = new Properties();
                // Changes go into a copy so the adapter and SQL generator overrides do not alter
                // the properties used for the connections.
                clonedProps.putAll(dbProps);
                clonedProps.setProperty("dbadapter", "com.adventnet.db.adapter.postgres.DMPostgresDBAdapter");
                clonedProps.setProperty("sqlgenerator", "com.adventnet.db.adapter.postgres.DCPostgresSQLGenerator");
                DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(clonedProps);
                dbAdapter.initialize(clonedProps);

                try (Statement stmt = connection.createStatement()) {

                    String decryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(col, dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
                    String selectSQL = "SELECT  " + decryptColSQl + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";

                    try (ResultSet rs = stmt.executeQuery(selectSQL)) {
                        // Only the first matching row is read; with no row the password stays null
                        // and the superuser connection below is attempted with it.
                        if (rs.next()) {
                            superUserPassword = rs.getString(1);
                        }
                    }
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "Exception occurred while getting superuser password", e);
            }

            String readOnlyUser = "medc";
            String database = "rmmcentral";
            String defaultUser = "dcuser";

            // A failure here, including one caused by a null password, is logged, and execution
            // still reaches the flag reset below.
            try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", superUserPassword)) {

                out.log(Level.INFO, "Connection established...");
                try (Statement stmt = connection.createStatement()) {
                    out.log(Level.INFO, "Providing the access to readonly user to table permission..");
                    // Revoking first clears earlier schema privileges of the role and public
                    // before the grants below. Those grants give connect on the database, usage on
                    // the schema, and select on existing tables.
                    stmt.execute("REVOKE ALL ON SCHEMA public FROM \"" + readOnlyUser + "\", public");
                    stmt.execute("GRANT CONNECT ON DATABASE \"" + database + "\" TO \"" + readOnlyUser + "\", public");
                    stmt.execute("GRANT USAGE ON SCHEMA public TO \"" + readOnlyUser + "\", public");
                    stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \"" + readOnlyUser + "\", public");
                    // Makes tables that the dcuser role creates later readable too, which the
                    // grant on existing tables alone would not cover.
                    stmt.execute("ALTER DEFAULT PRIVILEGES FOR ROLE \"" + defaultUser + "\" IN SCHEMA public GRANT SELECT ON TABLES TO \"" + readOnlyUser + "\", public");
                    out.log(Level.INFO, "Access to readonly user has been completed...");
                }
                out.log(Level.INFO, "Access to readonly user has been completed...");

            } catch (Exception e) {
                out.log(Level.SEVERE, "Error in creating MEDC and setting appropriate access", e);
            }

            // Outside both try blocks, so the flag is cleared even when the password read or the
            // grants failed, and this work is not retried.
            RMMFwUtil.saveOrUpdateRmmParam("FIRST_START_AFTER_UPGRADE", "false");
        }
    }

    /**
     * When the sync param parses as true, looks up the default admin's user id. If that account is
     * disabled, touches its AaaUserStatus UPDATEDTIME and syncs with subscribers.
     * Boolean.parseBoolean turns a null param into false.
     */
    public static void defaultAdminStatusforPPM(){
        String isSyncRequired = RMMFwUtil.getValueFromRmmParam("IsDefaultAdminStatusSyncRequired");
        try {
            out.log(Level.INFO, "{0} param value from DB - {1}", new Object[]{"IsDefaultAdminStatusSyncRequired", isSyncRequired});
            if (Boolean.parseBoolean(isSyncRequired)) {
                long defAdminUserId = com.me.devicemanagement.framework.server.util.DBUtil.getUVHValue("AaaLogin:login_id:0");
                boolean isDefAdminDisabled = DMOnPremiseUserUtil.isDefaultAdminDisabled(defAdminUserId);
                out.log(Level.INFO, "isDefAdminDisabled - {0}", isDefAdminDisabled);
                 if (isDefAdminDisabled) {
                    Criteria criteria = new Criteria(new Column("AaaUserStatus","USER_ID"), defAdminUserId, QueryConstants.EQUAL);

                    Persistence persistence = SyMUtil.getPersistence();
                    DataObject dataObject = persistence.get("AaaUserStatus", criteria);
                    Row row = dataObject.getFirstRow("AaaUserStatus");
                    row.set("UPDATEDTIME", System.currentTimeMillis());
                    dataObject.updateRow(row);
                    persistence.update(dataObject);
                    RmmDbSyncUtil.dbSyncWithSubscribers();
                 }
                    // Reached only if nothing above throws, so a failed sync leaves the param
                    // "true" for the next start.
                    RMMFwUtil.saveOrUpdateRmmParam("IsDefaultAdminStatusSyncRequired", "false", false);
            }
        }
        catch(Exception e){
            out.log(Level.SEVERE, "Exception while syncing Default admin Status PPM case", e);
        }
    }
    
    /**
     * One-time first-start work: a delayed subscriber sync in the background, turning off product
     * update notifications, and recording the first startup time.
     */
    public static void invokeFirstStartupMethods(){
        dbSyncWithSubscribers();
        UpdatesParamUtil.updateUpdParams("PRODUCT_UPDATE_NOTIFICATION_ENABLED", "false");
        MERMMTrackerUtil.updateTimeStampToRMMStartupInfoFile("FirstStartupTime");
    }
    
    /**
     * Returns at once; the sync runs on a new thread after a 90000 ms (90 second) sleep. An
     * interrupt during the sleep lands in the catch and skips the sync.
     */
    public static void dbSyncWithSubscribers() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(90000);
                    out.log(Level.SEVERE, "Synchronizing with subscribers in thread: "+Thread.currentThread().getName());
                    RmmDbSyncUtil.dbSyncWithSubscribers();
                } catch (Exception e) {
                    out.log(Level.SEVERE, "Exception while executing dbSyncWithSubscribers() using new thread", e);
                } 
            }
        });
        out.log(Level.SEVERE, "invoke thread.start(): "+Thread.currentThread().getName());
        try{
            thread.start();
        }
        catch(Exception e){
            out.log(Level.SEVERE, "Exception while invoking dbSyncWithSubscribers() using new thread", e);
        }
    }
}
