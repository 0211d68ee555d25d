package com.obnoria.erp.metadata;

/**
 * Screen of a metadata entity: layout resource, title, options menu and row context menu
 * (a menu id of 0 means none).
 */
public class Layout {

    private int id;
    private String title;
    private int menuId;
    private int tableViewMenuId;

    public Layout() {
    }

    public Layout(int layoutId, String title) {
        this.id = layoutId;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public int getTableViewMenuId() {
        return tableViewMenuId;
    }

    public void setTableViewMenuId(int tableViewMenuId) {
        this.tableViewMenuId = tableViewMenuId;
    }
}
