package com.obnoria.erp.metadata;

/**
 * Main-menu tile of a metadata entity: caption and drawable; also used as the action-bar icon.
 */
public class Icon {

    private final String text;
    private final int imageId;
    private boolean showInMainMenu = true;

    public Icon(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isShowInMainMenu() {
        return showInMainMenu;
    }

    public void setShowInMainMenu(boolean showInMainMenu) {
        this.showInMainMenu = showInMainMenu;
    }
}
