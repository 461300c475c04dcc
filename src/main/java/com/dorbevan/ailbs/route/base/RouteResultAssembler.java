/*
 * Merges several route query results into one RouteResult, taking the first route of each, in list
 * order.
 */
package com.dorbevan.ailbs.route.base;

import com.dorbevan.ailbs.base.AbstractQuery;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.route.result.RouteResult;

import java.util.List;

public abstract class RouteResultAssembler extends AbstractQuery {

	protected RouteResult assemble(List<QueryResult> results) {
		final RouteResult routeResult = new RouteResult();
		for (QueryResult result : results) {
			// Each element must really be a RouteResult with at least one route; otherwise the
			// cast or get(0) throws.
			routeResult.addRoute(((RouteResult) result).getRoutes().get(0));
		}
		return routeResult;
	}
}
