/*
 * Renders customer table cells. It computes endpoint counts per customer for managed, mobile and
 * monitoring devices, a remote office count, and a formatted time zone, and passes every other
 * column to the default transformer. Counts go into VALUE and, outside exports, into a JSON
 * PAYLOAD as well. The ACTION column is left out when the request carries isExport=true. Failures
 * during rendering are logged and rethrown.
 */
package com.me.rmm.util.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.util.ECUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RmmCustomerTransformer extends DefaultTransformer {

	private static Logger logger = Logger.getLogger("RMMLogger");

	/**
	 * Returning false keeps the ACTION column out of exports. The isExport match ignores case, so
	 * "TRUE" also suppresses it.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		String columnAlias = tableContext.getPropertyName();
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		if(columnAlias.equalsIgnoreCase("ACTION")&& isExport!=null && isExport.equalsIgnoreCase("true"))
		{
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		try {
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnAlias = tableContext.getPropertyName();
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			// The cell's own value is the customer key. The endpoint columns pass it on as a
			// string, while BranchOffice_Count needs it to parse as a long, e.g. "12" becomes 12L.
			Object value = tableContext.getPropertyValue();
			if (columnAlias.equals("MANAGED_DEVICES")) {
				Long endpoints = RMMManagedEndpoints.getTotalEndpoints(value.toString());
				columnProperties.put("VALUE", endpoints);
				// The payload is built only when isExport is absent. Unlike
				// checkIfColumnRendererable, any present value, even "false", skips it.
				if(isExport == null) {
					JSONObject payload = new JSONObject();
					payload.put("endpointCount", endpoints);
					columnProperties.put("PAYLOAD", payload);
				}
			}
			else if (columnAlias.equals("MOBILE_DEVICES")) {
				Long endpoints = RMMManagedEndpoints.getTotalMdmEndpoints(value.toString());
				columnProperties.put("VALUE", endpoints);
				if(isExport == null) {
					JSONObject payload = new JSONObject();
					payload.put("endpointCount", endpoints);
					columnProperties.put("PAYLOAD", payload);
				}
			}
			else if (columnAlias.equals("MONITORING_DEVICES")) {
				Long endpoints = RMMManagedEndpoints.getTotalOpmEndpoints(value.toString());
				columnProperties.put("VALUE", endpoints);
				if(isExport == null) {
					JSONObject payload = new JSONObject();
					payload.put("endpointCount", endpoints);
					columnProperties.put("PAYLOAD", payload);
				}
			}
			else if(columnAlias.equals("BranchOffice_Count")){
				Long remoteOfficeCount = ECUtil.roCountOfCustomer(Long.valueOf(value.toString()));
				columnProperties.put("VALUE",remoteOfficeCount);
				if(isExport == null) {
					JSONObject payload = new JSONObject();
					payload.put("remoteOfficeCount", remoteOfficeCount);
					columnProperties.put("PAYLOAD", payload);
				}
			}
			else if(columnAlias.equals("CustomerInfo.TIMEZONE")) 
			{
				// A null time zone renders as "--" rather than being formatted by SyMUtil.
				String timeZone = (String)tableContext.getPropertyValue();
				if(timeZone!=null)
				{
					columnProperties.put("VALUE", SyMUtil.getFormattedTimeZone(timeZone));
				}
				else
				{
					columnProperties.put("VALUE", "--");
				}
			}
			else{
				super.renderCell(tableContext);
			}
		}
		catch(Exception e){
			// Rethrowing after logging passes the failure back up to the table framework instead
			// of leaving a half-filled cell unnoticed.
			logger.log(Level.SEVERE,"Error in transforming managed device info",e);
			throw e;
		}
	}
}
