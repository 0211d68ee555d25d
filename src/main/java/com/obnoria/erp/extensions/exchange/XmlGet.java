/*
 * Describes one resource to get. The name and content type are fixed at construction and the other
 * options are set afterwards. Defaults are: not deleted on the server, the REPLACE action and
 * internal storage. ResultGet copies these values when it is constructed.
 */
package com.obnoria.erp.extensions.exchange;

import java.io.File;
import java.util.List;

public class XmlGet {
    private final String name;
    private final int contentType;
    private boolean deleteOnServer = false;
    /**
     * Name to use on disk; null makes ResultGet use name.
     */
    private String files;
    private InstallActionType action = InstallActionType.REPLACE;
    private String destinationFolder;
    private StorageType storage = StorageType.INTERNAL;
    /**
     * May stay null; ResultGet.getActions returns an empty list in that case.
     */
    private List<Action> actions;

    public XmlGet(String name, int contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public int getContentType() {
        return contentType;
    }

    public boolean isDeleteOnServer() {
        return deleteOnServer;
    }

    public String getFiles() {
        return files;
    }

    public void setDeleteOnServer(boolean deleteOnServer) {
        this.deleteOnServer = deleteOnServer;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public InstallActionType getAction() {
        return action;
    }

    public void setAction(InstallActionType action) {
        this.action = action;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * Backslashes become the platform separator, so "docs\\in" turns into "docs/in" on Android. A
     * null folder is ignored and the earlier value is kept.
     */
    public void setDestinationFolder(String folder) {
        if (folder != null) {
            this.destinationFolder = folder.replace('\\', File.separatorChar);
        }
    }

    public StorageType getStorage() {
        return storage;
    }

    public void setStorage(StorageType storage) {
        this.storage = storage;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }
}
