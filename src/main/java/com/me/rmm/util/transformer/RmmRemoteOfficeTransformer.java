/*
 * Renders remote office table cells by combining the row's associated values with the remote
 * office details map from RMMRemoteOfficeHandler, which is keyed by the office ID as a string.
 * Each call runs the default rendering first, and then specific columns overwrite VALUE or add a
 * JSON PAYLOAD. These columns are replication policy, distribution server name and status, action
 * and icon flags, and probe name and status. The probe columns depend on the row's
 * APPLICABLE_PRODUCTS containing OpManager and share getProbeStatusTooltipMessage for tooltips.
 * Payloads are attached only when isExport is absent or "false", and exceptions inside the try
 * block are logged without being rethrown.
 */
package com.me.rmm.util.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.rmm.remoteoffice.RMMRemoteOfficeHandler;
import com.me.rmm.util.ECUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RmmRemoteOfficeTransformer extends DefaultTransformer {

	private static Logger logger = Logger.getLogger("RMMLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnAlias = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        Long remoteOfficeID = (Long) tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID");
        String remoteOfficeName = (String) tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_NAME");
		String customerName = (String) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_NAME");
		Long customerID = (Long) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID");
        // Looked up once per cell. The details map is keyed by the office ID as a string, e.g. ID
        // 301 becomes "301", and holds nested maps such as replicationPolicy and dsDetails.
        HashMap roDetail = (HashMap) (RMMRemoteOfficeHandler.getInstance().getRemoteOfficeDetails()).get(String.valueOf(remoteOfficeID));

        try {
            // Default rendering comes first for every column, so the branches below only replace
            // VALUE or add PAYLOAD on top of it.
            super.renderCell(tableContext);
            if (columnAlias.equalsIgnoreCase("POLICY_NAME")){
            	columnProperties.put("VALUE", ((HashMap) roDetail.get("replicationPolicy")).get("policyName"));
            }
            else if(columnAlias.equalsIgnoreCase("DS_NAME")){
                // hasDS defaults to false when the key is missing, which yields "--". The
                // dsDetails map is read only when the flag is true.
                if((boolean) roDetail.getOrDefault("hasDS", false)){
 	                   Map dsDetails = (HashMap) roDetail.get("dsDetails");
 	                   columnProperties.put("VALUE", dsDetails.get("dsName"));
                }
                else{
                 	columnProperties.put("VALUE","--");
                }                    
            }
            else if(columnAlias.equalsIgnoreCase("DS_STATUS")){
                if((boolean) roDetail.getOrDefault("hasDS", false)){
 	                   Map dsDetails = (HashMap) roDetail.get("dsDetails");
 	                   columnProperties.put("VALUE", dsDetails.get("dsStatus"));
                }
                else{
                 	columnProperties.put("VALUE","--");
                }                    
            }
            else if (columnAlias.equalsIgnoreCase("ACTION")) {
            	if(isExport == null || isExport.equalsIgnoreCase("false")) {
	                JSONObject payload     = new JSONObject();
	                // For actions, the DS flag comes from the row's HAS_MASTERAGENT column rather
	                // than the cached details. A null value counts as false, and the flag is
	                // forced to false whenever CustomerInfoUtil.isSAS() is true.
	                Boolean hasDS     = ((Boolean) tableContext.getAssociatedPropertyValue("BranchOfficeDetails.HAS_MASTERAGENT"));
	                hasDS	= hasDS != null && hasDS == true && !CustomerInfoUtil.isSAS();
	                Map ro = RMMRemoteOfficeHandler.getInstance().getRemoteOfficeDetails();
	                HashMap roMap = (HashMap) ro.get(remoteOfficeID.toString());
	                boolean isDefault = (Boolean) roMap.getOrDefault("isDefault", false);
	                payload.put("isDefault",isDefault);
	                payload.put("hasDS", hasDS.booleanValue());
                    payload.put("enableLinks",true);

                    // DIRECT_RO_COUNT may be null, which leaves 0. isDCROAvail is true only above
                    // one, e.g. 2 gives true and 1 gives false.
                    int dcRoTotal = 0;
                    Object roTotal = tableContext.getAssociatedPropertyValue("DefaultRemoteOffices.DIRECT_RO_COUNT");
                    if(roTotal != null){
                        dcRoTotal = Integer.parseInt(roTotal.toString());
                    }
                    payload.put("isDCROAvail",dcRoTotal > 1);

                    boolean isMacEnabled = ApiFactoryProvider.getComponentPPMApi().isComponentPPMSyncDone();
                    payload.put("isMacEnabled", isMacEnabled);

                    // agentDetails groups the office name, the ID as a string, the DS flag and
                    // ECUtil's plist readiness for this customer and office.
                    Map regenerationResponse = new HashMap();
                    regenerationResponse.put("remoteOfficeName", remoteOfficeName);
                    regenerationResponse.put("remoteOfficeID", remoteOfficeID.toString());
                    regenerationResponse.put("hasDS", hasDS);
                    regenerationResponse.put("isPListReady", ECUtil.isPListReady(customerID, remoteOfficeID));
                    payload.put("agentDetails", regenerationResponse);
	                columnProperties.put("PAYLOAD", payload);

            	}
            }
            else if (columnAlias.equalsIgnoreCase("icons_column")) {
            	if(isExport == null || isExport.equalsIgnoreCase("false")) {
                    JSONObject payload     = new JSONObject();
                    // Unlike the ACTION branch, isDefault is read with get and cast straight to
                    // Boolean, so the details map must contain it.
                    boolean isDefault = (Boolean) roDetail.get("isDefault");
                    payload.put("isDefault",isDefault);
                    columnProperties.put("PAYLOAD", payload);
            	}
            }
            else if(columnAlias.equalsIgnoreCase("PROBE_COMPUTER_NAME")){
                Boolean isProbeEnabled = isApplicableForProduct(tableContext, "OpManager");
                String probeComputerName = "--";
                JSONObject payload = new JSONObject();
                String tooltipMsg ;
                // With probes enabled, severity "5" or "1" shows the probe's natName with a
                // success or error icon. Any other severity keeps "--" with an empty imgLocation,
                // and an empty details map adds no image key at all.
                if(isProbeEnabled){
                    Map probeDetails = RMMRemoteOfficeHandler.getInstance().getProbeDetails(remoteOfficeName, customerName);
                    String imgLocation = "";
                    if(!probeDetails.isEmpty()){
                        String probeSeverity = (String) probeDetails.get("severity");
                        switch (probeSeverity) {
                            case "5":
                                probeComputerName = (String) probeDetails.get("natName");
                                imgLocation = "images/common/success-big-icon.png";
                                break;
                            case "1":
                                probeComputerName = (String) probeDetails.get("natName");
                                imgLocation = "images/common/error-big-icon.png";
                                break;
                        }
                        payload.put("imgLocation",imgLocation);
                    }
                    else
                    {
                        probeComputerName = "--";
                    }
                    tooltipMsg = getProbeStatusTooltipMessage(probeDetails);
                }
                else{
                    // "NA" marks rows where OpManager is not an applicable product, distinct from
                    // "--" for an enabled probe with nothing to show.
                    probeComputerName = "NA";
                    tooltipMsg = I18N.getMsg("rmm.admin.remoteoffice.probe_disabled");
                }
                // getProbeStatusTooltipMessage returns null for severity "7", which leaves
                // toolTipMessage out of the payload.
                if(tooltipMsg != null){
                    payload.put("toolTipMessage", tooltipMsg);
                }
                if(isExport == null || isExport.equalsIgnoreCase("false")) {
                    columnProperties.put("PAYLOAD", payload);
                }
                // VALUE is set for exports too; only the payload is withheld from them.
                columnProperties.put("VALUE",probeComputerName);
            }
            else if(columnAlias.equalsIgnoreCase("PROBE_STATUS")){
                Boolean isProbeEnabled = isApplicableForProduct(tableContext, "OpManager");
                String probeStatusText = "--";
                String tooltipMsg = "";
                JSONObject payload = new JSONObject();
                if(isProbeEnabled){
                    Map probeDetails = RMMRemoteOfficeHandler.getInstance().getProbeDetails(remoteOfficeName, customerName);
                    if(!probeDetails.isEmpty()){
                        String probeSeverity = (String) probeDetails.get("severity");
                        // Severity "7" shows the localized yet-to-install text and every other
                        // severity shows the probe's serverStatus. The raw severity also goes into
                        // the payload.
                        switch (probeSeverity) {
                            case "7":
                                probeStatusText = I18N.getMsg("dc.db.som.status.yet_to_install");
                                break;
                            default:
                                probeStatusText = (String) probeDetails.get("serverStatus");
                                break;
                        }
                        payload.put("probeSeverity",probeSeverity);
                    }
                    tooltipMsg = getProbeStatusTooltipMessage(probeDetails);
                }
                else{
                    tooltipMsg = I18N.getMsg("rmm.admin.remoteoffice.probe_disabled");
                }
                if(tooltipMsg != null){
                    payload.put("toolTipMessage", tooltipMsg);
                }
                if(isExport == null || isExport.equalsIgnoreCase("false")) {
                    columnProperties.put("PAYLOAD", payload);
                }
                columnProperties.put("VALUE",probeStatusText);
            }
        }
        catch(Exception e){
        	logger.log(Level.SEVERE,"Error in transforming remote office info",e);
        }
    }

    /**
     * Maps severity to a tooltip: "5" gives running, "1" gives communication lost, "7" gives null,
     * and any other value gives the raw serverStatus. An empty map gives the probe error message.
     * A non-empty map must hold a severity, since switching on a null string throws
     * NullPointerException.
     */
    private String getProbeStatusTooltipMessage(Map probeDetails){
        String tooltipMsg;
        if(!probeDetails.isEmpty()) {
            String probeSeverity = (String) probeDetails.get("severity");
            switch (probeSeverity) {
                case "5":
                    tooltipMsg = I18N.getMsg("rmm.admin.remoteoffice.probe_running");
                    break;
                case "1":
                    tooltipMsg = I18N.getMsg("rmm.admin.remoteoffice.probe_comm_lost");
                    break;
                case "7":
                    tooltipMsg = null;
                    break;
                default:
                    tooltipMsg = (String) probeDetails.get("serverStatus");
                    break;
            }
        }
        else{
            tooltipMsg = I18N.getMsg("rmm.admin.remoteoffice.probe_error");
        }
        return tooltipMsg;
    }

    private Boolean isApplicableForProduct(TransformerContext tableContext, String productTag){
        return getApplicableProducts(tableContext).contains(productTag);
    }

    /**
     * The column must be non-null. It is split on commas without trimming, e.g. "OpManager,MDM"
     * gives {OpManager, MDM}, and duplicates collapse in the set.
     */
    private HashSet getApplicableProducts(TransformerContext tableContext){
        String productsStr = (String) tableContext.getAssociatedPropertyValue("APPLICABLE_PRODUCTS");
        return new HashSet<>(Arrays.asList(productsStr.split(",")));
    }
}
