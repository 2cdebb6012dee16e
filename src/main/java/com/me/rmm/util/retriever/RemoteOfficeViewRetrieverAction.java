/*
 * Adds two derived tables to the remote office view: a per-customer count of offices whose
 * HAS_MASTERAGENT is false, and a per-office product tag list. It then refreshes remote office
 * details in memory and hands the query to the parent. No exception is caught here, so any failure
 * reaches the caller before the parent's setCriteria runs.
 */
package com.me.rmm.util.retriever;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.rmm.remoteoffice.RMMRemoteOfficeHandler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class RemoteOfficeViewRetrieverAction extends DCViewRetrieverAction {

	
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		SelectQuery directROQry = new SelectQueryImpl(Table.getTable("BranchOfficeDetails")); 
		Column customerIDCol = Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID");
		
		directROQry.addSelectColumn(customerIDCol);
		Column RoCount = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID").count();
		RoCount.setColumnAlias("DIRECT_RO_COUNT");
		directROQry.addSelectColumn(RoCount);
		// Only offices with HAS_MASTERAGENT false are counted, grouped by customer, so a customer
		// with three such offices gets DIRECT_RO_COUNT 3 on each of its office rows.
		directROQry.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"),false, QueryConstants.EQUAL));
		
		List<Column> columnList = new ArrayList<>();
		columnList.add(customerIDCol);
		GroupByClause groupByClause = new GroupByClause(columnList);
		directROQry.setGroupByClause(groupByClause);
		
		DerivedTable directRODerived = new DerivedTable("DefaultRemoteOffices", directROQry);
		// A left join keeps offices whose customer has no counted offices; their DIRECT_RO_COUNT
		// is null, not 0.
		Join directROJoin = new Join(Table.getTable("BranchOfficeDetails"), directRODerived, new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(directROJoin);
		
		Column DCROTotalCol = Column.getColumn("DefaultRemoteOffices", "DIRECT_RO_COUNT","DefaultRemoteOffices.DIRECT_RO_COUNT");
		selectQuery.addSelectColumn(DCROTotalCol);
		
		Column productTag = Column.getColumn("ADSProducts", "TAG_NAME");
		productTag.setType(Types.CHAR);
		// The tag column and a comma separator are passed to the ARRAY_STRING_ARRAY_ARG function,
		// grouped per remote office below, so each office gets one APPLICABLE_PRODUCTS value.
		Column applicableProductsConcat = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[]  
				{productTag, ","});
		applicableProductsConcat.setColumnAlias("APPLICABLE_PRODUCTS");
		applicableProductsConcat.setType(Types.CHAR);
		SelectQuery productMappingQuery = new SelectQueryImpl(Table.getTable("RmmRemoteOfficeProductMapping"));
	    Column remoteOfficeID = Column.getColumn("RmmRemoteOfficeProductMapping", "REMOTE_OFFICE_ID");
		productMappingQuery.addSelectColumn(remoteOfficeID);
		productMappingQuery.addSelectColumn(applicableProductsConcat);
		productMappingQuery.addJoin(new Join(Table.getTable("RmmRemoteOfficeProductMapping"),Table.getTable("ADSProducts"), new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, Join.INNER_JOIN));
		List<Column> groupColumnList = new ArrayList<>();
		groupColumnList.add(remoteOfficeID);
		GroupByClause groupByID = new GroupByClause(groupColumnList);
		productMappingQuery.setGroupByClause(groupByID);
		// The derived table reuses the name RmmRemoteOfficeProductMapping, and the outer column
		// below is looked up by that name.
		DerivedTable derivedMappingTable = new DerivedTable("RmmRemoteOfficeProductMapping", productMappingQuery);
		// This is an inner join, so offices with no product mapping row drop out of the view.
		Join joinDerivedProduct = new Join(Table.getTable("BranchOfficeDetails"), derivedMappingTable, new String[] {"BRANCH_OFFICE_ID"}, new String[] {"REMOTE_OFFICE_ID"}, Join.INNER_JOIN);
		selectQuery.addJoin(joinDerivedProduct);
		Column applicableProducts = new Column(derivedMappingTable.getTableName(),"APPLICABLE_PRODUCTS");
		selectQuery.addSelectColumn(applicableProducts);
		RMMRemoteOfficeHandler.getInstance().updateRODetailsInMemory();
		super.setCriteria(selectQuery, viewCtx); 
	}
}
