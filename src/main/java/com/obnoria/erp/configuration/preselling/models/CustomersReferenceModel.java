/*
 * Reference model for the "customers" metadata that can mark which customers are on the route
 * matching the current date.
 */
package com.obnoria.erp.configuration.preselling.models;

import com.obnoria.erp.configuration.preselling.activities.RoutesActivity;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.ReferenceModel;

import java.util.Calendar;

public class CustomersReferenceModel extends ReferenceModel
{
	public CustomersReferenceModel()
	{
		super(MetadataHelper.getReference("customers"));
	}

	public CustomersReferenceModel(Reference reference)
	{
		super(reference);
	}

	/**
	 * When rootSelected is true, the query joins each customer to a subquery over routes filtered
	 * by RoutesActivity.getRouteSqlWhere for now. GROUP BY keeps one row per customer, so the join
	 * adds no duplicates. Customers not on the route get a null in_route, others get 1. The single
	 * ? binds the parent.
	 */
	public String getSqlTemplateForTable(boolean rootSelected)
	{
		if(rootSelected)
		{
			return "SELECT ref_customers.*,r.in_route FROM ref_customers LEFT JOIN " +
					" (SElECT customer_code,1 as in_route FROM routes"+ RoutesActivity.getRouteSqlWhere(Calendar.getInstance(),null)+
					" GROUP BY customer_code) " +
					"AS r ON ref_customers.code=r.customer_code WHERE parent=?";
		}
		else
			return super.getSqlTemplateForTable();
	}
}
