/*
 * Extends the customer list query by left-joining a grouped subquery keyed on customer id. For
 * client calls it also replaces the query's criteria with a filter on the caller's customers
 * before handing off to the parent. The thread-local skip flag is set before the client check, so
 * it stays set on both paths. Remote office details are refreshed at the end of each run that
 * completes, and any exception is logged, leaving the query with whatever joins were already
 * added.
 */
package com.me.rmm.util.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.rmm.remoteoffice.RMMRemoteOfficeHandler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds a comma-separated list of the login names assigned to each customer through a derived table;
 * administrators, who have every customer, are left out.
 * On client calls it also restricts the rows to the current customers.
 */
public class CustomerListViewRetrieverAction extends DMViewRetrieverAction {

  private String className = CustomerListViewRetrieverAction.class.getName();
  private Logger logger = Logger.getLogger("RMMLogger");
  
  @Override
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
  {
    try {
      // The subquery joins the mapping table to CustomerInfo, AaaLogin, UsersRoleMapping and
      // UMRole, all as inner joins, so a mapping row counts only when each of those rows exists.
      SelectQuery subQuery = new SelectQueryImpl(new Table("LoginUserCustomerMapping"));

      Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"),
          Column.getColumn("LoginUserCustomerMapping","CUSTOMER_ID"), QueryConstants.EQUAL);
      subQuery.addJoin(new Join(new Table("LoginUserCustomerMapping"), new Table("CustomerInfo"),
          customerIdCriteria, Join.INNER_JOIN));

      Criteria userIdCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Column.getColumn("LoginUserCustomerMapping","DC_USER_ID"), QueryConstants.EQUAL);
      subQuery.addJoin(new Join(new Table("LoginUserCustomerMapping"), new Table("AaaLogin") , userIdCriteria, Join.INNER_JOIN) );  
      
      Criteria loginIdCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Column.getColumn("UsersRoleMapping","LOGIN_ID"), QueryConstants.EQUAL);
      subQuery.addJoin(new Join(new Table("LoginUserCustomerMapping"), new Table("UsersRoleMapping"), loginIdCriteria, Join.INNER_JOIN) );
  
      Criteria roleIdCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_ID"), Column.getColumn("UsersRoleMapping","UM_ROLE_ID"), QueryConstants.EQUAL);
      subQuery.addJoin(new Join(new Table("LoginUserCustomerMapping"), new Table("UMRole") , roleIdCriteria, Join.INNER_JOIN) );  
     
      // string_agg joins the login names of each customer group with ", ", giving for example
      // "userA, userB" for two mapped users.
      Column assignedUsersColumn = Column.createFunction("string_agg", new Object[] {
          Column.getColumn("AaaLogin", "NAME"), ", " });
      assignedUsersColumn.setType(Types.VARCHAR);
      assignedUsersColumn.setColumnAlias("CustomerInfo.ASSIGNED_USERS");
      subQuery.addSelectColumn(assignedUsersColumn);

      subQuery.addSelectColumn(Column.getColumn("CustomerInfo","CUSTOMER_ID")); 
      
      Criteria roleNameCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"),"Administrator", QueryConstants.NOT_EQUAL) ;
      subQuery.setCriteria(roleNameCriteria);

      GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("CustomerInfo","CUSTOMER_ID"), false);
      List<GroupByColumn> groupByColumns = new ArrayList<>();
      groupByColumns.add(groupByColumn);
      GroupByClause groupByClause = new GroupByClause(groupByColumns);
      subQuery.setGroupByClause(groupByClause);

      DerivedTable derivedTable = new DerivedTable("CustomerUserRel", subQuery);

      Criteria criteria = new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"),
          Column.getColumn("CustomerUserRel","CUSTOMER_ID"), QueryConstants.EQUAL);
      // A left join keeps customers that have no non-administrator mappings; their aggregated
      // value is null.
      Join join = new Join(new Table("CustomerInfo"), derivedTable, criteria, Join.LEFT_JOIN);

      selectQuery.addJoin(join);
      
      CustomerInfoThreadLocal.setSkipCustomerFilter("true");
      String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
      // When the call is not a client call, only the join is added and the parent's setCriteria is
      // not invoked here.
      if (isClientCall != null)
      {
        Criteria CustomerIdCriteria = new Criteria();
        Long customers[] = CustomerInfoUtil.getInstance().getCustomers();
        // No customers, or the single value -1, gives an empty Criteria, which replaces any
        // existing criteria on the query.
        if(customers==null || customers.length<=0 || (customers.length==1 && customers[0]==-1))
        {
          CustomerIdCriteria=new Criteria();
        }
        else if(customers.length==1)
        {
          // One customer gives an equality test with the id in quotes, e.g. 5 becomes
          // (CustomerInfo.CUSTOMER_ID = '5').
          CustomerIdCriteria=new Criteria("(CustomerInfo.CUSTOMER_ID = '"+customers[0]+"')",false);
        }
        else
        {
          // Two or more customers become an IN list, e.g. {3, 7, 9} gives
          // (CustomerInfo.CUSTOMER_ID IN (3,7,9)).
          String customerIDs = customerIDsInString(customers);
          CustomerIdCriteria=new Criteria("(CustomerInfo.CUSTOMER_ID IN ("+customerIDs+"))",false);
        }
        selectQuery.setCriteria(CustomerIdCriteria);
        super.setCriteria(selectQuery,viewCtx);
      }
      RMMRemoteOfficeHandler.getInstance().updateRODetailsToMap();
    }catch(Exception e){
      logger.log(Level.SEVERE,className+":setCritetia:: Exception while setting CustomerId Criteria.",e);
    }
  }
  /**
   * Joins the ids with commas and no spaces; it reads customers[0] unconditionally, so it needs a
   * non-empty array, which holds here because it is only reached with two or more ids.
   */
  private String customerIDsInString(Long[] customers) {
      String customerIDs = String.valueOf(customers[0]);
      for (int iCustomerIDIndex = 1; iCustomerIDIndex < customers.length; iCustomerIDIndex++) {
          customerIDs += (","+String.valueOf(customers[iCustomerIDIndex]));
      }
      return customerIDs;
  }
}
