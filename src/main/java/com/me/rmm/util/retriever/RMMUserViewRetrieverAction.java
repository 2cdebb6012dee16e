/*
 * Adds optional filters to the user list view from two request parameters, and stores last-logon
 * details on the request as UserLastLogon before the parent's setCriteria runs. New filters are
 * ANDed onto any criteria the query already has. The parent call sits outside the try block, so it
 * runs even when a step fails.
 */
package com.me.rmm.util.retriever;

import com.adventnet.client.components.table.web.DCViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RMMUserViewRetrieverAction extends DCViewRetrieverAction
{
    Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewContext)
    {
        final HttpServletRequest httpServletRequest = viewContext.getRequest();
        try {
            httpServletRequest.setAttribute("UserLastLogon", ApiFactoryProvider.getDCUserHandler().userLastLogonDetails());
            final String invalidEmail = DMIAMEncoder.encodeSQLForNonPatternContext(httpServletRequest.getParameter("invalidEmail"));
            // A missing status gives -1, which skips the status filter; a non-numeric value
            // throws, the exception is logged, and no filter is applied.
            final Integer status =  httpServletRequest.getParameter("status") != null ? Integer.parseInt(httpServletRequest.getParameter("status")) : -1;

            Criteria criteria = selectQuery.getCriteria();

            // With invalidEmail=true, users whose email is null, empty or one of the duplicate
            // emails are kept.
            if (invalidEmail!=null && invalidEmail.equalsIgnoreCase(Boolean.TRUE.toString())) {
                final List<String> duplicateEmails =new UserManagementUtil().getDuplicateUserEmails();
                Criteria invalidMailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.EQUAL);
                invalidMailCriteria = invalidMailCriteria.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.EQUAL));
                invalidMailCriteria =invalidMailCriteria.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), duplicateEmails.toArray(), QueryConstants.IN));
                criteria = criteria != null ? criteria.and(invalidMailCriteria) : invalidMailCriteria;
            }

            // A status of 0 or above filters AaaAccountStatusExtn.STATUS exactly, e.g. status=2
            // keeps only rows with 2.
            if(status >= 0) {
                Criteria statusCriteria = new Criteria(Column.getColumn("AaaAccountStatusExtn", "STATUS"), status, QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(statusCriteria) : statusCriteria;
            }

            // setCriteria is only called when there is something to set, so a query with no
            // criteria and no filters keeps its null criteria.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Error when adding session details to RMmUserView :: {0}",e.getLocalizedMessage());
        }
        super.setCriteria(selectQuery, viewContext);
    }
}
