/*
 * Coded rows with a parent and an int group; GROUP is quoted for raw SQL because it is a keyword.
 */
package com.obnoria.erp.data;

public interface HierarchyTable extends CodeTable {

    String PARENT = "parent";
    String GROUP = "group";
    String GROUP_FOR_WHERE_RAW = "\"" + GROUP + "\"";
    String GROUP_FOR_INDEX = GROUP;

    int getGroup();

    String getParent();
}
