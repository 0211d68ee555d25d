/*
 * Serializable snapshot of a table view's hierarchy position, sort, filter and full-text search
 * panel, so it can be saved and restored. getDefaultState builds a fresh state at the hierarchy
 * root with the search panel hidden.
 */
package com.obnoria.erp.widgets.tabletree;

import java.io.Serializable;
import java.util.List;

public class TableState implements Serializable {
	private static final long serialVersionUID = 1L;
	public String currentParent;
	public List<String> parentCodes;
	public boolean hierarchyOff; //flag that turns hierarchy off
	public String sortColumn;
	public boolean ascSortDirection;
    public boolean isFilterOn;
	public FilterData filterData;

	public FtsData fts = new FtsData();

	public static class FtsData implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean isPanelVisible;
		public String value, presentation;
	}
	
	
	public static TableState getDefaultState(FilterData defaultFilter) {
		TableState state = new TableState();
		
		/*hierarchy field*/
		state.parentCodes = null;
		state.currentParent = null;
		state.hierarchyOff = false;
		
		/*apply default filter*/
		state.filterData = defaultFilter;
		// Filtering is on only when a default filter is given.
		state.isFilterOn = defaultFilter != null;
        
        /*fts*/
		state.fts.isPanelVisible = false;
		state.fts.value = null;
		state.fts.presentation = null;
        
		
		return state;
	}
}
