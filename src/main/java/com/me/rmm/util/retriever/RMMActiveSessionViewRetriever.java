/*
 * Restricts the session view to one login's account sessions, grouped per session and sorted by
 * the latest audit start time. The login is the caller's own unless a numeric loginID parameter
 * names another and the caller is in the admin role. The parent's setCriteria runs after the try
 * block, so it is reached even when no account is found or an exception is logged.
 */
package com.me.rmm.util.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;

public class RMMActiveSessionViewRetriever extends DMViewRetrieverAction {
	  private String className=RMMActiveSessionViewRetriever.class.getName();
	  private Logger logger = Logger.getLogger("RMMLogger");

	  @Override
	  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	  {
	  try {
		   HttpServletRequest request = viewCtx.getRequest();
		   Long requestedLoginId = DMUserHandler.getLoginId();
		   Long currUserLoginId = requestedLoginId;
		   Object loginIdParam = request.getParameter("loginID");
		   // Example: current login 7 with loginID "42" asks for 42, with "abc" falls back to 7,
		   // and with no parameter stays 7.
		   if (loginIdParam == null) {
			   requestedLoginId = currUserLoginId;
		   }
		   else {
			   // A non-numeric loginID counts as the current user's own.
			   requestedLoginId = NumberUtils.toLong(loginIdParam.toString(), currUserLoginId);
		   }
		   //checking if the logged in user is an admin
		   if(!requestedLoginId.equals(currUserLoginId)) {
			   boolean isCurrUserAdmin = DMUserHandler.isUserInAdminRole(currUserLoginId);
			   if(!isCurrUserAdmin) {
				   logger.log(Level.SEVERE,"{0}:getVariableValue:: logged in user \"{1}\" is not an admin. Hence, can't view recent sessions of other users",
						new Object[]{className, DMUserHandler.getUserName(currUserLoginId)});
				   // non-admins only see their own sessions
				   requestedLoginId = currUserLoginId;
			   }
		   }
		   Long accountId = DMOnPremiseUserUtil.getAccountIdForLoginId(requestedLoginId);
		   // Without an account id, no criteria, grouping or sort is set, and the parent receives
		   // the query as it came.
		   if(accountId != null) {
			   Criteria AccountIdCriteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
			   Criteria statusCriteria = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "CLOSED", QueryConstants.EQUAL);
			   Criteria sessionIdCriteria = new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"),"null",QueryConstants.NOT_EQUAL);
			   // Rows must match the account and either be closed or have an SSO_ID not equal to
			   // the text "null".
			   Criteria criteria = AccountIdCriteria.and(statusCriteria.or(sessionIdCriteria));
			   selectQuery.setCriteria(criteria);
			   logger.log(Level.FINE,className+"Criteria  ---- "+criteria);

			   List columnList = new ArrayList();
			   columnList.add(Column.getColumn("AaaAccSession","SESSION_ID"));
			   columnList.add(Column.getColumn("AaaAccSession","USER_HOST"));
			   columnList.add(Column.getColumn("AaaAccSession","OPENTIME"));
			   columnList.add(Column.getColumn("AaaAccSession","CLOSETIME"));
			   // Grouping on the session columns lets the sort use the maximum
			   // OperationAuditRecord start time per session.
			   GroupByClause groupBy = new GroupByClause(columnList);
			   selectQuery.setGroupByClause(groupBy);

			   Column sortColumn = Column.getColumn("OperationAuditRecord","STARTTIME").maximum();
			   sortColumn.setType(Types.BIGINT);
			   // The false flag sorts descending, so the session with the most recent activity
			   // comes first.
			   selectQuery.addSortColumn(new SortColumn(sortColumn,false));
		   }
	  } catch(Exception e) {
		  logger.log(Level.SEVERE,className+":setCritetia:: Exception while setting Active Session Criteria.",e);
	  	}
	  super.setCriteria(selectQuery,viewCtx);
	  }
}
