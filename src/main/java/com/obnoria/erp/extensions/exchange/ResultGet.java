/*
 * Follows one requested resource through an exchange. It is built from an XmlGet and receives the
 * downloaded bytes through initData or setData; the bytes may be zlib compressed. saveToFile
 * writes them to the database folder (content type 1) or to an internal or external files folder.
 * It first checks that the canonical target path stays inside the chosen base folder. installTable
 * and deleteFile use the savedFilePath that saveToFile sets, so saveToFile must run first.
 */
package com.obnoria.erp.extensions.exchange;

import android.content.Context;
import android.database.SQLException;

import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.helpers.ZLibHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultGet {

    private final String name;
    private final int contentType;
    private final String destinationFolder;
    private final StorageType storage;
    private int responseCode;
    private InstallActionType action;
    private boolean deleteOnServer;
    /**
     * The name used on disk. It falls back to name when the XmlGet has no files value.
     */
    private String file;
    private String serverFolder;
    private String savedFilePath;
    private boolean isCompressed;
    private byte[] data;
    private long creationTime;
    /**
     * Set to true by installTable only after DbInstall returns without throwing.
     */
    private boolean installedSuccessfully = false;
    private List<Action> actions;

    private static final Logger logger = LoggerFactory.getLogger(ResultGet.class);

    public ResultGet(XmlGet resource) {
        this.name = resource.getName();
        this.contentType = resource.getContentType();
        this.action = resource.getAction();
        this.deleteOnServer = resource.isDeleteOnServer();
        String filesName = resource.getFiles();
        if (filesName == null) {
            this.file = name;
        } else {
            this.file = filesName;
        }
        this.destinationFolder = resource.getDestinationFolder();
        this.storage = resource.getStorage();
        this.actions = resource.getActions();
    }

    public int getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public void setCompressed(boolean compressed) {
        isCompressed = compressed;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Allocates a buffer of exactly contentLength bytes. isGot reports true from here on, even
     * before any bytes are filled in.
     */
    public void initData(int contentLength) {
        data = new byte[contentLength];
    }

    /**
     * True after initData, or after setData with a non-null array; disposeData makes it false
     * again.
     */
    public boolean isGot() {
        return data != null;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Compressed data is inflated into a new array in memory. Uncompressed data comes back as the
     * same array held in data.
     */
    public byte[] getUncompressedData() throws DataFormatException, IOException {
        if (isCompressed) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ZLibHelper.decode(getData(), os);
            byte[] result = os.toByteArray();
            os.close();
            return result;
        } else {
            return this.data;
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Drops the buffer so it can be garbage collected; isGot returns false afterwards.
     */
    public void disposeData() {
        data = null;
    }

    public InstallActionType getAction() {
        return action;
    }

    public void setAction(InstallActionType action) {
        this.action = action;
    }

    public void saveToFile(Context context) throws DataFormatException, IOException {
        // content type 1 is a database file, stored in the app's database folder
        if (this.contentType == 1) {
            // The base folder is the parent of the database path for the bare file name. A name
            // with "../" parts therefore fails the check when it resolves outside that folder.
            savedFilePath = context.getDatabasePath(file).getAbsolutePath();
            File databaseDirectory = context.getDatabasePath(new File(file).getName()).getParentFile();
            checkInsideFolder(databaseDirectory, new File(savedFilePath));
        } else {
            // A null destination folder puts the file straight into the base directory.
            String fileDirectory = destinationFolder != null ? destinationFolder : "";
            File baseDirectory;
            File directory;
            if (storage == StorageType.INTERNAL) {
               baseDirectory = context.getFilesDir();
               directory = new File(baseDirectory.getAbsolutePath() + File.separator + fileDirectory);
            } else {
                File dir = context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is not available.
                if (dir == null) throw new IOException("Failed access to external storage");
                baseDirectory = dir;
                directory = new File(dir + File.separator + fileDirectory);
            }

            // For example, destinationFolder "docs" and file "a.txt" give <filesDir>/docs/a.txt.
            savedFilePath = directory.getAbsolutePath() + File.separator + file;
            // The check runs before mkdirs, so no folders are created for a rejected path.
            checkInsideFolder(baseDirectory, new File(savedFilePath));

            if (!directory.exists()) {
                // A failed mkdirs is only logged; opening the FileOutputStream below then throws
                // if the folder is still missing.
                if (!directory.mkdirs()) {
                    logger.error("Failed to create folders: {}", directory.getAbsolutePath());
                }
            }
        }

        File receivedFile = new File(savedFilePath);
        if (receivedFile.exists()) {
            logger.info("File {} exists. Will be deleted", savedFilePath);
            // A failed delete is only logged; FileOutputStream truncates an existing file in any
            // case.
            if (!receivedFile.delete()) {
                logger.error("Failed to delete file {}", savedFilePath);
            }
        }

        // try-with-resources closes the stream even when decode throws, which leaves a partly
        // written file.
        try (FileOutputStream output = new FileOutputStream(receivedFile)) {
            if (isCompressed()) {
                ZLibHelper.decode(getData(), output);
            } else {
                output.write(getData());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so files/../x resolves to x and fails. The
     * trailing separator stops a sibling folder such as "files2" from matching the base "files".
     */
    private static void checkInsideFolder(File base, File target) throws IOException {
        if (base == null) throw new IOException("Storage folder is not available");
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("File path is outside of storage folder: " + target.getPath());
        }
    }

    /**
     * replace removes every ".db", not just the suffix: "orders.db" becomes "orders", and
     * "a.db.db" becomes "a".
     */
    public void installTable() throws SQLException, ValidateException {
        DbInstall dbi = new DbInstall();
        String name = this.name.replace(".db", "");
        String file = this.file.replace(".db", "");
        dbi.installTable(getSavedFilePath(), name, file, this.action);
        this.installedSuccessfully = true;
    }

    public String getSavedFilePath() {
        return savedFilePath;
    }

    /**
     * A failed delete is only logged as a warning; the caller is not told.
     */
    public void deleteFile() {
        File fileToDelete = new File(getSavedFilePath());
        if (!fileToDelete.delete()) {
            logger.warn("File {} isn't deleted", getSavedFilePath());
        }
    }

    public void setDeleteOnServer(boolean deleteOnServer) {
        this.deleteOnServer = deleteOnServer;
    }

    public boolean isDeleteOnServer() {
        return deleteOnServer;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setServerFolder(String serverFolder) {
        this.serverFolder = serverFolder;
    }

    public String getServerFolder() {
        return serverFolder;
    }

    public boolean isInstalledSuccessfully() {
        return installedSuccessfully;
    }

    public void setInstalledSuccessfully(boolean installedSuccessfully) {
        this.installedSuccessfully = installedSuccessfully;
    }

    public StorageType getStorage() {
        return storage;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * A null list is replaced by an empty one, so callers can iterate without a null check. The
     * same list object is returned, not a copy.
     */
    public List<Action> getActions() {
        if (this.actions == null) this.actions = new ArrayList<>(0);
        return actions;
    }
}
