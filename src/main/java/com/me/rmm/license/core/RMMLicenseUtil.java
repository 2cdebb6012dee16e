/*
 * Collects managed-endpoint counts from each integrated product over REST, checks the JSON reply
 * and stores the lists through RMMManagedEndpoints. During a license upgrade, it fills a shared
 * "countDetailsMap" inside licenseUpgradeDetails with per-type maps ("endpoints", "users",
 * add-ons) of managed and purchased counts, marks shortfalls, and then flattens that map into a
 * "countDetails" list. The caller must put that map in place before any add*CountDetails call,
 * because those methods put into it without checking for null. addShortfallDetails must run before
 * generateCountsResponse, which removes the map. The class also converts the install to free
 * edition and keeps the per-user license-limit-exceeded parameter in sync.
 */
package com.me.rmm.license.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Details;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.rmm.ads.api.RestAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMLicenseUtil {
  private static Logger logger = Logger.getLogger("RMMLogger");
  /**
   * Count syncing logs to RMMLogger; license upgrade and free-edition steps log here.
   */
  private static Logger licenseLogger = Logger.getLogger("LicenseLogger");
  /**
   * -1 is the value parseCountToInt returns for "unlimited"; the count builders turn it back into
   * the text "Unlimited".
   */
  private static final int UNLIMITED_CODE = -1;

  /**
   * Handles products one at a time. The first product that fails is logged and rethrown, so the
   * remaining products are skipped, while products handled before it keep their stored counts.
   */
  public static void updateManagedEndpointsCount() throws Exception {
    Map countMap = new HashMap();
    Map productIdTagNames = new HashMap();
    productIdTagNames = com.me.rmm.ads.util.AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
    Set<Long> productIds = productIdTagNames.keySet();

    for(Long productId : productIds) {
      try {
        String productTag = productIdTagNames.get(productId).toString();
        RestAPI restAPI = new RestAPI();
        restAPI.execute(productId, "GET_MANAGED_ENDPOINTS_COUNT");
        String response = restAPI.getResponseText();
        logger.log(Level.FINE, new String("updateManagedEndpointsCount response : ").concat(response));
        Object responseJSON = restAPI.getResponseJSON();
        // The map is rebuilt for each product rather than merged, so each store call sees only
        // that product's lists.
        countMap = getManagedEndpointsCount(productTag, responseJSON);
        setManagedEndpointsCount(countMap, productTag);
      } catch (Exception e) {
        logger.log(Level.SEVERE, new String("Error in getting managed count for product :: ").concat(productId.toString()), e);
        throw e;
      }
    }

  }

  /**
   * Writes counts only for the tags "DC" and "OpManager"; any other tag writes nothing but still
   * logs the total. If a key is absent because the reply value was not an array, countMap.get
   * returns null and toString throws, which is logged and rethrown.
   */
  public static void setManagedEndpointsCount(Map countMap, String productTag) throws Exception {
    try {
      if (productTag.equalsIgnoreCase("DC")) {
        ObjectMapper mapper = new ObjectMapper();
        // The org.json array is turned back into text and read by Jackson into a raw ArrayList, so
        // its elements are whatever Jackson builds for untyped JSON.
        ArrayList endpointsList = mapper.readValue(countMap.get("computerCountDetails").toString(), ArrayList.class);
        logger.log(Level.FINE, new String("computerCountDetails : ").concat(endpointsList.toString()));
        // DC computers and DC devices are stored as two separate calls that differ only in the
        // last argument, 101 versus 201.
        RMMManagedEndpoints.setEndpointsCount(1, productTag, endpointsList, new Long("101"));
        endpointsList = mapper.readValue(countMap.get("deviceCountDetails").toString(), ArrayList.class);
        logger.log(Level.FINE, new String("deviceCountDetails : ").concat(endpointsList.toString()));
        RMMManagedEndpoints.setEndpointsCount(1, productTag, endpointsList, new Long("201"));
      }

      if (productTag.equalsIgnoreCase("OpManager")) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayList endpointsList = mapper.readValue(countMap.get("countDetails").toString(), ArrayList.class);
        logger.log(Level.FINE, new String("countDetails : ").concat(endpointsList.toString()));
        RMMManagedEndpoints.setEndpointsCount(1, productTag, endpointsList, null);
        // Only the OpManager path removes unmanaged entries after storing the new list.
        RMMManagedEndpoints.removeUnManagedEndpointsCount(productTag, endpointsList, null);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, new String("Error in setting managed count for product :: ").concat(productTag), e);
      throw e;
    }

    // The logged total is read back from the license API after the writes above, so it reflects
    // the values just stored.
    logger.log(Level.INFO, new String("Managed endpoint count after updating :: ").concat(String.valueOf(RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount())));
  }

  /**
   * Checks the reply shape for each product tag and returns the raw arrays under the keys that
   * setManagedEndpointsCount reads. A tag other than DC or OpManager yields an empty map. A
   * required key that is missing throws, but a key whose value is not a JSONArray is silently left
   * out of the map.
   */
  public static Map getManagedEndpointsCount(String productTagName, Object responseJSON) throws Exception {
    Map countMap = new HashMap();
    int managedEndpointCount = 0;

    try {
      if (responseJSON != null) {
        logger.log(Level.FINE, (new String("Get managed count api response:: for product")).concat(productTagName).concat(" is").concat(responseJSON.toString()));
      }

      if (productTagName.equalsIgnoreCase("DC")) {
        // A null reply, an empty reply, or a reply that is not a JSON object (for example an
        // array) is rejected before the cast below.
        if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
          throw new Exception("Unable to get dc manged device count");
        }

        JSONObject jsonObject = (JSONObject)responseJSON;
        if (jsonObject.length() == 0 || !jsonObject.has("managedComputerCount")) {
          throw new Exception("Unable to get DC computer manged device count");
        }

        if (jsonObject.get("managedComputerCount") instanceof JSONArray) {
          countMap.put("computerCountDetails", (JSONArray)jsonObject.get("managedComputerCount"));
        }

        // DC needs both the computer key and the device key; a reply carrying only computers fails
        // here after the first entry was already added to the local map, which is then discarded.
        if (jsonObject.length() == 0 || !jsonObject.has("managedDeviceCount")) {
          throw new Exception("Unable to get  DC mobile manged device count");
        }

        if (jsonObject.get("managedDeviceCount") instanceof JSONArray) {
          countMap.put("deviceCountDetails", (JSONArray)jsonObject.get("managedDeviceCount"));
        }
      } else if (productTagName.equalsIgnoreCase("OpManager")) {
        if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
          throw new Exception("Unable to get DC manged device count");
        }

        JSONObject jsonObject = (JSONObject)responseJSON;
        if (jsonObject.length() == 0 || !jsonObject.has("countDetails")) {
          throw new Exception("Unable to get DC computer manged device count");
        }

        if (jsonObject.get("countDetails") instanceof JSONArray) {
          countMap.put("countDetails", (JSONArray)jsonObject.get("countDetails"));
        }
      }

      return countMap;
    } catch (Exception e) {
      logger.log(Level.SEVERE, new String("Error in getting managed count details :: ").concat(productTagName), e);
      throw e;
    }
  }

  public static void addMachinesCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws RMMException {
    addEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
  }

  /**
   * With no count map, or an empty one, there is nothing to compare, so the method only logs.
   */
  public static void addShortfallDetails(Map<String, Object> licenseUpgradeDetails) {
    HashMap<String, Map<String, Object>> countDetailsMap = (HashMap)licenseUpgradeDetails.get("countDetailsMap");
    if (countDetailsMap == null || countDetailsMap.isEmpty()) {
      licenseLogger.log(Level.INFO, "RMMLicense : Shortfall map is empty ... ");
      return;
    }

    addGeneralShortfallDetails(countDetailsMap);
  }

  /**
   * Returns true as soon as any entry carries a "shortfall" key, which addGeneralShortfallDetails
   * adds; an empty map returns false. A null map or a value that is not a Map throws inside the
   * try and surfaces as a 500 RMMException.
   */
  public static boolean isShortfallPresent(Map<String, Map<String, Object>> countDetailsMap) throws RMMException {
    licenseLogger.log(Level.INFO, "RMMLicense : Checking for shortfall in countmap ... ");

    try {
      Iterator iterator = countDetailsMap.keySet().iterator();

      String key;
      do {
        if (!iterator.hasNext()) {
          licenseLogger.log(Level.INFO, "RMMLicense : No shortfall ... ");
          return false;
        }

        key = (String)iterator.next();
      } while(!((Map)countDetailsMap.get(key)).containsKey("shortfall"));

      licenseLogger.log(Level.INFO, "RMMLicense : Shortfall present ... ");
      return true;
    } catch (Exception e) {
      licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in checking for shortfall in countmap ... ");
      throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116000", "Internal server error");
    }
  }

  /**
   * Each inner map is changed in place to gain a "type" entry holding its key (for example
   * "users"), and then added to the list. The order follows HashMap iteration, not insertion. A
   * missing countDetailsMap throws a NullPointerException that is not caught here.
   */
  public static void generateCountsResponse(Map<String, Object> licenseUpgradeDetails) {
    HashMap<String, Map<String, Object>> countDetailsMap = (HashMap)licenseUpgradeDetails.get("countDetailsMap");
    List<Map<String, Object>> countDetails = new ArrayList();
    Iterator iterator = countDetailsMap.keySet().iterator();

    while(iterator.hasNext()) {
      String key = (String)iterator.next();
      Map<String, Object> countMap = (Map)countDetailsMap.get(key);
      countMap.put("type", key);
      countDetails.add(countMap);
    }

    // The original map is replaced by the list, so any later call that reads "countDetailsMap"
    // finds null.
    licenseUpgradeDetails.remove("countDetailsMap");
    licenseUpgradeDetails.put("countDetails", countDetails);
  }

  /**
   * Entries with no "purchased" value, or with purchased "Unlimited", are skipped. For the rest,
   * both counts must be Integers. For example, purchased 50 and managed 62 give shortfall 12,
   * while managed 50 or fewer adds nothing. An entry that has "purchased" but lacks "managed"
   * fails on unboxing.
   */
  public static void addGeneralShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {
    licenseLogger.log(Level.INFO, "RMMLicense : Adding Shortfall details ...");
    Iterator iterator = countDetailsMap.keySet().iterator();

    while(true) {
      Map countMap;
      do {
        if (!iterator.hasNext()) {
          licenseLogger.log(Level.INFO, "RMMLicense : Shortfall details - {0}", countDetailsMap);
          return;
        }

        String key = (String)iterator.next();
        countMap = (Map)countDetailsMap.get(key);
      } while(!countMap.containsKey("purchased") || countMap.get("purchased").equals("Unlimited"));

      int purchased = (Integer)countMap.get("purchased");
      int managed = (Integer)countMap.get("managed");
      if (purchased < managed) {
        countMap.put("shortfall", managed - purchased);
      }
    }
  }

  /**
   * Purchased users default to the free-edition user count and are replaced by
   * "NumberOfTechnicians" from the "Technicians" component when the new license has it. Managed
   * users are the users who have a login.
   */
  public static void addUsersCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws RMMException {
    Hashtable licenseUsersProps = newLicenseFileDetails.getComponentProperties("Technicians");
    int purchasedUsers = FreeEditionHandler.getInstance().getFreeEditionUsers();
    if (licenseUsersProps != null && licenseUsersProps.containsKey("NumberOfTechnicians")) {
      purchasedUsers = parseCountToInt((String)licenseUsersProps.get("NumberOfTechnicians"));
    }

    int managedUsers = DMUserHandler.getUsersCountWithLogin();
    Map<String, Object> usersCountMap = new HashMap();
    usersCountMap.put("managed", managedUsers);
    // -1, whether it comes from "unlimited" or a literal "-1", is stored as "Unlimited" so that
    // addGeneralShortfallDetails skips it.
    usersCountMap.put("purchased", purchasedUsers == -1 ? "Unlimited" : purchasedUsers);
    HashMap<String, Map<String, Object>> countDetailsMap = (HashMap)licenseUpgradeDetails.get("countDetailsMap");
    licenseLogger.log(Level.INFO, "RMMLicense : User Count Details - {0}", usersCountMap);
    countDetailsMap.put("users", usersCountMap);
  }

  /**
   * True whenever the license has an "EndpointManagement" component at all, whatever its
   * properties say.
   */
  public Boolean isEndpointServiceEnabled(Details newLicenseFileDetails) {
    Boolean isEndpointEnabled = false;
    Properties endpointProp = newLicenseFileDetails.getComponentProperties("EndpointManagement");
    if (endpointProp != null) {
      isEndpointEnabled = true;
    }

    return isEndpointEnabled;
  }

  /**
   * Without an "EndpointManagement" component the free-edition endpoint count is used. Otherwise
   * "NumberOfEndpoint" is parsed, and text that does not parse makes parseCountToInt throw.
   */
  private static void addEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws RMMException {
    String propertyKey = "NumberOfEndpoint";
    Properties endPointManagementProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");
    int numberOfEndpoints;
    if (endPointManagementProps == null) {
      numberOfEndpoints = FreeEditionHandler.getInstance().getFreeEditionEndpoints();
    } else {
      numberOfEndpoints = parseCountToInt(endPointManagementProps.getProperty(propertyKey));
    }

    Map<String, Object> endpointsCountMap = new HashMap();
    // The managed figure is the stored total kept up to date by updateManagedEndpointsCount, not a
    // live query to the products.
    endpointsCountMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());
    endpointsCountMap.put("purchased", numberOfEndpoints == -1 ? "Unlimited" : numberOfEndpoints);
    licenseLogger.log(Level.INFO, "RMMLicense : Endpoints Count Details - {0}", endpointsCountMap);
    HashMap<String, Map<String, Object>> countDetailsMap = (HashMap)licenseUpgradeDetails.get("countDetailsMap");
    countDetailsMap.put("endpoints", endpointsCountMap);
  }

  /**
   * Steps run in this order: remove every user except the caller, notify license listeners, mark
   * the free edition as configured, check the default admin, then log event 121 under the caller's
   * name. A failure at any step ends in a 500 RMMException, and steps already done are not undone.
   */
  public static void convertToFreeEdition(long loginId) throws RMMException {
    licenseLogger.log(Level.INFO, "RMMLicense : Migrating Management component to Free Edition ... ");
    LicenseEvent licenseEvent = new LicenseEvent();

    try {
      DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(loginId);
      LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
      SyMUtil.updateSyMParameter("free_edition_computer_defined", "true");
      RMMLicenseProvider.getInstance().getRMMLicenseAPI().setFreeEditionConfiguredStatus();
      passChangeReqStsForDefaultAdmin();
      String eventRemarks = "dc.admin.license.event.change";
      String remarksArg = I18N.getMsg("dc.license.edtion.free_edition", new Object[0]);
      DCEventLogUtil.getInstance().addEvent(121, DMUserHandler.getUserName(loginId), null, eventRemarks, remarksArg, true, null);
    } catch (Exception e) {
      licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in Management component convertToFreeEdition ", e);
      throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116000", "Internal error");
    }
  }

  // "unlimited" maps to -1
  private static int parseCountToInt(String countStr) throws RMMException {
    try {
      // The match ignores case, so "Unlimited" and "UNLIMITED" both give -1. Otherwise "250" gives
      // 250, and "abc" raises NumberFormatException, which becomes a BAD_REQUEST RMMException.
      if (countStr.equalsIgnoreCase("unlimited")) {
        return -1;
      } else {
        return Integer.valueOf(countStr);
      }
    } catch (Exception e) {
      throw new RMMException(Response.Status.BAD_REQUEST, "1116000", new String("Count (".concat(countStr).concat(") not valid")));
    }
  }

  /**
   * The install property "it" is parsed as a long and formatted by Utils.getDate. A missing value,
   * an empty value or any exception (such as non-numeric text) gives "--".
   */
  public static String getInstallationDate() {
    try {
      String installationDate = SyMUtil.getInstallationProperty("it");
      return installationDate == null || installationDate.equals("") ? "--" : Utils.getDate(Long.parseLong(installationDate));
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while processing installation date", e);
      return "--";
    }
  }

  /**
   * Every character of token counts as a delimiter. Only input with exactly three parts is
   * reformatted, read in the order year, month, day. Any other input is returned unchanged.
   */
  public static String formatDate(String date, String token) {
    Calendar cal = Calendar.getInstance();
    StringTokenizer stt = new StringTokenizer(date, token);
    if (stt.countTokens() == 3) {
      // The parsing runs outside the try, so a non-numeric part throws NumberFormatException to
      // the caller instead of returning the input.
      int yyyy = Integer.parseInt(stt.nextToken());
      int mm = Integer.parseInt(stt.nextToken());
      int dd = Integer.parseInt(stt.nextToken());

      try {
        // Calendar months start at zero, hence mm - 1. The default Calendar is lenient, so an
        // out-of-range month or day rolls into the next month or year instead of failing.
        cal.set(yyyy, mm - 1, dd);
        // The output pattern, month abbreviation then day and year, uses the default locale for
        // the month name.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        date = sdf.format(cal.getTime());
      } catch (Exception ex) {
        logger.log(Level.SEVERE, new String("Exception while changing the product expiry date to simple date format; input was ").concat(date), ex);
      }
    }

    return date;
  }

  /**
   * Runs the OpManager free-edition move once: it is skipped when the flag parameter is already
   * "true", and acts only when the license type is "F". The flag is set only after a "Success"
   * reply, so a failed call is tried again the next time this method runs. All exceptions are
   * logged and swallowed.
   */
  public static void triggerOPMFreeEditionMigration() {
    licenseLogger.log(Level.INFO, "RMMLicense : Migrating Monitoring component to Free Edition ... ");

    try {
      String isTriggered = SyMUtil.getSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED");
      RMMLicenseProvider rmmLicenseProvider = RMMLicenseProvider.getInstance();
      String licenseType = rmmLicenseProvider.getLicenseType();
      licenseLogger.log(Level.INFO, (new String("RMMLicense : Monitoring component free edition migration is already triggered : ")).concat(String.valueOf(isTriggered)));
      if (isTriggered == null || !isTriggered.equalsIgnoreCase("true")) {
        if (licenseType != null && licenseType.equalsIgnoreCase("F")) {
          licenseLogger.log(Level.WARNING, "*****************************************************");
          licenseLogger.log(Level.WARNING, "RMM License Type in Free mode, Need to convert Monitoring component to Free Mode");
          licenseLogger.log(Level.WARNING, "*****************************************************");
          Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
          RestAPI restAPI = new RestAPI();
          restAPI.execute(productId, "MOVE_TO_FREE_EDITION");
          Object responseJSON = restAPI.getResponseJSON();
          // apiResponseCheck turns the raw reply into a status string; anything other than
          // "Success" is treated as failure.
          String response = RmmApiErrorHandling.apiResponseCheck(productId, responseJSON);
          if (!response.equalsIgnoreCase("Success")) {
            licenseLogger.log(Level.SEVERE, (new String("RMMLicense : Monitoring component Free edition migration API call failed with response :")).concat(responseJSON.toString()));
            return;
          }

          SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "true");
          licenseLogger.log(Level.INFO, (new String("RMMLicense : Monitoring component Free edition Migration triggered successfully")).concat(responseJSON.toString()));
        }

      }
    } catch (Exception e) {
      licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in Monitoring component free edition migration", e);
    }
  }

  /**
   * Records only whether the base endpoint license is exceeded, as the text "true" or "false" in
   * this user's parameter. Add-on limits are not checked here.
   */
  public void setLicenseLimitExceededParam(Long userID) {
    try {
      logger.log(Level.INFO, (new String("RMMLicense : In setLicenseLimitExceededParam . Logged in user : ")).concat(DMUserHandler.getUserNameFromUserID(userID)));
      Boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().isEndpointsLicenseExceeded();
      logger.log(Level.INFO, (new String("RMMLicense : LicenseLimitExceeded value is : ")).concat(isEndpointLimitExceeded.toString()));
      SyMUtil.updateUserParameter(userID, "RMM_LICENSE_LIMIT_EXCEEDED", isEndpointLimitExceeded.toString());
    } catch (Exception e) {
      logger.log(Level.SEVERE, "RMMLicense : Exception in setting LicenseLimitExceeded param for user", e);
    }

  }

  /**
   * Combines the base license and add-on limits. When either is exceeded nothing is written here.
   * When neither is, every user parameter still holding true is reset to false, so stale warnings
   * are cleared for all users at once.
   */
  public static void setLicenseLimitExceededParam() {
    try {
      boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().isEndpointsLicenseExceeded() || RMMAddonsProvider.isEndpointsLicenseExceeded();
      logger.log(Level.INFO, (new String("RMMLicense : LicenseLimitExceeded value is : ")).concat(Boolean.valueOf(isEndpointLimitExceeded).toString()));
      if (!isEndpointLimitExceeded) {
        Criteria criteria = new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), "RMM_LICENSE_LIMIT_EXCEEDED", 0);
        Criteria exceededCriteria = new Criteria(Column.getColumn("UserParams", "PARAM_VALUE"), true, 0);
        // Only rows whose parameter name matches and whose value is true are fetched, so users who
        // are already false are not rewritten.
        DataObject dataObject = SyMUtil.getPersistence().get("UserParams", criteria.and(exceededCriteria));
        if (!dataObject.isEmpty()) {
          Iterator iterator = dataObject.getRows("UserParams");

          while(iterator.hasNext()) {
            Row userParamRow = (Row)iterator.next();
            userParamRow.set("PARAM_VALUE", false);
            dataObject.updateRow(userParamRow);
          }

          // All changed rows go to the database in one update after the loop.
          SyMUtil.getPersistence().update(dataObject);
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "RMMLicense : Exception in setting LicenseLimitExceeded param", e);
    }

  }

  /**
   * Add-on entries are written into the same countDetailsMap, so they also take part in the
   * shortfall check and in the flattened response.
   */
  public static void addAllAddonCountDetails(Map<String, Details> componentLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws Exception {
    Map<String, Map<String, Object>> countDetailsMap = (HashMap)licenseUpgradeDetails.get("countDetailsMap");
    RMMAddonsProvider.addAllAddonCountDetails(componentLicenseFileDetails, countDetailsMap);
  }

  public static void addAllAddonFreeEditionCountDetails(Map<String, Object> countDetailsObject) throws Exception {
    RMMAddonsProvider.addAllAddonFreeEditionCountDetails(countDetailsObject);
  }

  /**
   * Returns true only when the default admin login is enabled and still uses the default password.
   * Otherwise it returns false, and on any exception it logs the message and returns false.
   */
  public static boolean passChangeReqStsForDefaultAdmin() {
    try {
      UserManagementUtil userManagementUtil = new UserManagementUtil();
      Long defaultAdminLoginID = DBUtil.getUVHValue("AaaLogin:login_id:0");
      if (!DMOnPremiseUserUtil.isDefaultAdminDisabled(defaultAdminLoginID) && userManagementUtil.isDefaultPasswordUsed(defaultAdminLoginID)) {
        return true;
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Unable to set Password Change Required status for Def admin after applying Password - {0}", e.getLocalizedMessage());
    }

    return false;
  }
}
