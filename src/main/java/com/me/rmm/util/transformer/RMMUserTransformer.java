/*
 * Fills the LastLogonTime cell of a user table from the request attribute UserLastLogon, which
 * maps a user's first name to a stored time string. A matching time is formatted with
 * Utils.getEventTime, and "--" is shown when there is none. Other columns are not touched here.
 */
package com.me.rmm.util.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.authentication.EmberUserAdministrationColumnTransformer;

import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class RMMUserTransformer extends EmberUserAdministrationColumnTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) {
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String displayColumn = tableContext.getPropertyName();
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();

		if (displayColumn.equalsIgnoreCase("LastLogonTime")) {
			// The attribute must be set on the request before rendering. Its keys are first names,
			// and each value is parsed with Long.valueOf before formatting.
			Hashtable<String, String> userLogonDetail = (Hashtable) request.getAttribute("UserLastLogon");
			String userName = (String) tableContext.getAssociatedPropertyValue("AaaUser.FIRST_NAME");
			String value = userLogonDetail.get(userName);
			columnProperties.put("VALUE", value == null ? "--" : Utils.getEventTime(Long.valueOf(value)));
		}
	}
}
