/*
 * Holds the settings of a file post: which file or wildcard pattern to send, the destination
 * folder used to build its URL, and which app storage area relative paths are resolved against.
 * ResultPostFile reads these when packing.
 */
package com.obnoria.erp.extensions.exchange.data;

import com.obnoria.erp.extensions.exchange.StorageType;

/**
 * This class implements FILE request.
 */
public class PostFile extends Post{
    private String fileType;
    private boolean deleteAfterSend;
    /**
     * A single path or a pattern with * and ? wildcards; when null, ResultPostFile uses the post
     * name as the file path.
     */
    private String files;
    private String destinationFolder;
    /**
     * Selects getFilesDir or getExternalFilesDir as the base for relative paths in ResultPostFile.
     */
    private StorageType storage = StorageType.INTERNAL;

    public PostFile(String name, String from) {
        super(name, from);
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * Case-sensitive: only the exact value gps yields true, and a null type yields false.
     */
    @Deprecated
    public boolean isGPSType() {
        return "gps".equals(fileType);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isDeleteAfterSend() {
        return deleteAfterSend;
    }

    public void setDeleteAfterSend(boolean deleteAfterSend) {
        this.deleteAfterSend = deleteAfterSend;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getDestinationFolder() {
        // Never returns null, so URL building can call string methods on the result directly.
        return destinationFolder != null ? destinationFolder : "";
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public StorageType getStorage() {
        return storage;
    }

    public void setStorage(StorageType storage) {
        this.storage = storage;
    }
}
