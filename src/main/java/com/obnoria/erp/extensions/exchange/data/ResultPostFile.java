/*
 * Turns a file post into one package per file. It resolves the configured path, or the post name
 * when none is set, against internal or external app storage unless the path is absolute, expands
 * * and ? wildcards in the last path segment, and zlib-compresses each file's bytes. Each
 * package's URL is the destination folder joined with a file name, and its absolute path is kept
 * so getFilePath can return it after sending.
 */
package com.obnoria.erp.extensions.exchange.data;

import android.content.Context;

import com.obnoria.erp.extensions.exchange.StorageType;
import com.obnoria.erp.helpers.ZLibHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResultPostFile extends ResultPost {
    public ResultPostFile(Post post) {
        super(post);
    }

    @Override
    public PostFile getPost() {
        return (PostFile) super.getPost();
    }

    @Override
    public void prepareData(Context context, int packageSize) throws IOException, PostException {
        super.prepareData(context, packageSize);
        PostFile post = getPost();
        String postFiles = post.getFiles();
        
        if (postFiles != null) {
            // The pattern matches any path containing at least one * or ?; only the part after the
            // last separator is then treated as a mask.
            if (postFiles.matches(".*(\\*+|\\?+).*")) {
                // File name contains masks
                int dirDelimIndex = postFiles.lastIndexOf(File.separator);
                String dirName;
                String fileNameMask;
                if (dirDelimIndex < 0) {
                    // There is no directory path, we will search in storage directory
                    dirName = "";
                    fileNameMask = postFiles;
                } else {
                    // There is directory path, we will search in the same directory
                    fileNameMask = postFiles.substring(dirDelimIndex + 1);
                    dirName = postFiles.substring(0, dirDelimIndex);
                }
                // Convert the mask to regular expression
                String fileNamePattern = fileNameMask.replace(".", "\\.").replace("*", ".*").replace("?", ".");
                // The mask conversion escapes dots before turning * into .* and ? into ., so the
                // dots it inserts stay wildcards; for example the mask *.txt becomes .*\.txt,
                // matching report.txt but not reportAtxt.
                File dir = getFile(context, dirName);
                File[] files = dir.listFiles();
                // listFiles returns null when the directory is missing or cannot be read, which
                // yields no packages rather than an error.
                if (files != null) {
                    for (File f : files) {
                        // Matched names can include subdirectories, which prepareFile rejects with
                        // FileNotFoundException; the URL uses only the matched name, without the
                        // directory part.
                        if (f.getName().matches(fileNamePattern)) {
                            addFilePackage(getAbsUrl(f.getName()), prepareFile(f), f.getAbsolutePath());
                        }
                    }
                }
            } else {
                File f = getFile(context, postFiles);
                // Here the URL keeps the whole configured string, directory part included, after
                // the destination folder.
                addFilePackage(getAbsUrl(postFiles), prepareFile(f), f.getAbsolutePath());
            }
        } else {
            File f = getFile(context, getPost().getName());
            addFilePackage(getAbsUrl(getPost().getName()), prepareFile(f), f.getAbsolutePath());
        }
    }

    private File getFile(Context context, String filePath) throws IOException {
        // Only a leading slash counts as absolute; an empty path resolves to the storage directory
        // itself.
        if (filePath.startsWith("/")) {
            // Path is absolute it doesn't need additional processing
            return new File(filePath);
        } else {
            // Path is relative, we will search in storage directory
            return new File(getStorageDirectory(context), filePath);
        }
    }

    private byte[] prepareFile(File file) throws IOException, PostException {

        // Missing paths and directories both raise FileNotFoundException before anything is read.
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " isn't found");
        }

        final byte[] data;
        try (FileInputStream in = new FileInputStream(file)) {
            try {
                // Compression failures become PostException, while failures opening or closing the
                // stream stay IOException.
                data = ZLibHelper.encode(in);
                // The flag belongs to the whole result, so it is set as soon as any file is
                // compressed.
                setCompressed(true);
            } catch (IOException e) {
                throw new PostException("Error while compressing file", e);
            }
        }

        return data;
    }

    private String getAbsUrl(String fileName) {
        PostFile post = getPost();
        String dstFolder = post.getDestinationFolder();
        // Avoids a doubled slash: destination out or out/ with a.txt both give out/a.txt, and an
        // empty destination gives /a.txt.
        if (dstFolder.endsWith("/")) {
            return dstFolder + fileName;
        } else {
            return dstFolder + "/" + fileName;
        }
    }

    public String getFilePath(int packageIndex) {
        // The cast holds because this class adds only file packages.
        FilePackage p = (FilePackage) getPackage(packageIndex);
        return p.absFilePath;
    }

    private File getStorageDirectory(Context c) throws IOException {
        if (getPost().getStorage() == StorageType.INTERNAL) {
            return c.getFilesDir();
        } else {
            // Null means external storage is unavailable, which is reported as IOException.
            File file = c.getExternalFilesDir(null);
            if (file == null) {
                throw new IOException("Failed access to external storage");
            } else {
                return file;
            }
        }
    }
}
