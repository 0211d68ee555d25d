/*
 * Holds the packed output of a post as an ordered list of packages, each carrying the bytes to
 * send, a target URL and the response code recorded after sending. Subclasses fill the list in
 * prepareData after calling this base version, which replaces any earlier list. The index-based
 * accessors work only after prepareData has run, and indexes follow the order in which packages
 * were added. File packages also keep their source path, and document packages keep the ids of the
 * rows they contain.
 */
package com.obnoria.erp.extensions.exchange.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResultPost {
    public static class Package {
        public byte[] data;
        public int responseCode;
        public String url;
    }

    protected Post post;
    protected List<Package> packages;

    /**
     * Set by ResultPostFile once a file has been zlib-compressed.
     */
    private boolean isCompressed;

    public ResultPost(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }

    public void prepareData(Context context, int packageSize) throws IOException, PostException {
        packages = new ArrayList<>();
    }

    public int getPackageCount() {
        return packages.size();
    }

    public Package getPackage(int packageIndex) {
        return packages.get(packageIndex);
    }

    public int getPackageResponseCode(int packageIndex) {
        return packages.get(packageIndex).responseCode;
    }

    protected void addDocumentPackage(DocumentPackage p) {
        packages.add(p);
    }

    protected void addFilePackage(String url, byte[] data, String filePath) {
        FilePackage p = new FilePackage();
        p.data = data;
        p.absFilePath = filePath;
        p.url = url;
        packages.add(p);
    }

    /**
     * Stored per package, so each package's send outcome can be read back through
     * getPackageResponseCode.
     */
    public void setResponseCode(int packageIndex, int responseCode) {
        packages.get(packageIndex).responseCode = responseCode;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public void setCompressed(boolean isCompressed) {
        this.isCompressed = isCompressed;
    }

    static class FilePackage extends Package {
        String absFilePath;
    }

    static class DocumentPackage extends Package {
        /**
         * Row _id values of the main-table documents packed into this package, used by
         * updateSyncFields to mark them as synchronized.
         */
        List<Integer> docIds;

        DocumentPackage(String url, byte[] data, List<Integer> docIds) {
            this.url = url;
            this.data = data;
            this.docIds = docIds;
        }
    }
}
