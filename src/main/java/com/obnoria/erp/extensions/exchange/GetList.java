/*
 * Holds a server file mask and the matching file names, which setFiles fills in later. The server
 * folder is taken from the mask.
 */
package com.obnoria.erp.extensions.exchange;

import java.io.File;

public class GetList {
    private final String mask;
    private final String serverFolder;
    private String[] files;

    public GetList(String mask) {
        this.mask = mask;
        int pos = mask.lastIndexOf(File.separator);
        if (pos > 0) {
            this.serverFolder = mask.substring(0, pos);
        } else {
            this.serverFolder = null;
        }
    }

    public String getMask() {
        return mask;
    }

    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }

    public String getServerFolder() {
        return serverFolder;
    }
}
