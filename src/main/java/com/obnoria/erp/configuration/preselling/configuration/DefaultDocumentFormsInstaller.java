/*
 * Copies bundled raw-resource document forms into the app's private files and keeps them current
 * across app versions without overwriting files whose content has changed since they were
 * installed. installOrUpdate reads the stored version from SharedPreferences. It then either
 * force-installs every file or, for a tracked older version, replaces only files that still match
 * their recorded hash. Hashes and the version go through one shared Editor, and nothing is
 * persisted until applyChanges runs.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnoria.erp.helpers.IOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultDocumentFormsInstaller {
    private static final Logger logger = LoggerFactory.getLogger(DefaultDocumentFormsInstaller.class);

    private final Context context;
    private final DefaultDocumentFormsBundle bundle;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    DefaultDocumentFormsInstaller(Context context) {
        this(context, DefaultDocumentFormsBundle.pdfForms());
    }

    /**
     * Leaves context, preferences and editor null, so any call that reaches them throws
     * NullPointerException unless that method is overridden.
     */
    DefaultDocumentFormsInstaller(DefaultDocumentFormsBundle bundle) {
        this.context = null;
        this.bundle = bundle;
        this.preferences = null;
        this.editor = null;
    }

    private DefaultDocumentFormsInstaller(Context context, DefaultDocumentFormsBundle bundle) {
        this.context = context;
        this.bundle = bundle;
        this.preferences = context.getSharedPreferences(bundle.getPrefsName(), Context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    /**
     * With the pdf forms bundle (first tracked 2, current 3), a fresh install reads 0, which is
     * below 2, so all seven files are copied. A stored 2 fills in missing hashes and then updates
     * eligible files. A stored 3 only fills in missing hashes.
     */
    public void installOrUpdate() {
        final int installedVersion = getInstalledVersion();
        if (installedVersion < bundle.getFirstTrackedVersion()) {
            forceInstallDefaultDocumentForms();
            return;
        }

        ensureDefaultDocumentFormHashes();
        if (installedVersion < bundle.getCurrentVersion()) {
            boolean allUpdated = true;
            for (String file : bundle.getFiles()) {
                if (!shouldUpdateDefaultDocumentForm(file))
                    continue;

                // A successful copy records the bundled hash, so the next update sees the new
                // content as unchanged.
                if (!copyBundledFile(file))
                    allUpdated = false;
                else
                    storeInstalledFormHash(file);
            }

            // The version is only raised when every chosen copy succeeded, so a failed file is
            // retried on the next start; the hashes of the files that were copied are kept either
            // way.
            if (allUpdated) {
                setInstalledVersion(bundle.getCurrentVersion());
            }
            applyChanges();
        }
    }

    /**
     * A missing file is reinstalled. If either hash is unknown, the file is left alone. Otherwise
     * it is replaced only when its current content hashes to the stored value, so a changed file
     * survives the update.
     */
    boolean shouldUpdateDefaultDocumentForm(String fileName) {
        if (!fileExists(fileName))
            return true;

        final String storedHash = getStoredHash(fileName);
        if (storedHash == null) {
            logger.warn("Skipping update for {} because installed default hash is unknown", fileName);
            return false;
        }

        final String installedHash = getInstalledHash(fileName);
        if (installedHash == null) {
            logger.warn("Skipping update for {} because current file hash can't be calculated", fileName);
            return false;
        }

        return storedHash.equals(installedHash);
    }

    /**
     * If any file lacks a stored hash, records the bundled hash for every file still missing one
     * and persists at once. This baseline is what shouldUpdateDefaultDocumentForm later compares
     * against.
     */
    private void ensureDefaultDocumentFormHashes() {
        for (String file : bundle.getFiles()) {
            if (!containsStoredHash(file)) {
                for (String fileToInit : bundle.getFiles()) {
                    if (!containsStoredHash(fileToInit))
                        storeInstalledFormHash(fileToInit);
                }
                applyChanges();
                return;
            }
        }
    }

    private void forceInstallDefaultDocumentForms() {
        boolean allInstalled = true;
        for (String file : bundle.getFiles()) {
            if (!copyBundledFile(file))
                allInstalled = false;
            else
                storeInstalledFormHash(file);
        }

        // Without full success the version is not written. The next start still reads a version
        // below the first tracked one and force-installs again.
        if (allInstalled) {
            setInstalledVersion(bundle.getCurrentVersion());
            applyChanges();
        }
    }

    /**
     * Records the hash of the bundled resource, not of the copied file. If that hash can't be
     * computed, nothing is stored and the file still counts as missing a hash next time.
     */
    private void storeInstalledFormHash(String fileName) {
        final String hash = getBundledHash(fileName);
        if (hash != null)
            setStoredHash(fileName, hash);
    }

    boolean fileExists(String fileName) {
        return context.getFileStreamPath(fileName).exists();
    }

    boolean copyBundledFile(String fileName) {
        try {
            IOHelper.copyRawResourceToFile(context, fileName);
            return true;
        } catch (Exception e) {
            logger.error("Failed to install default document form {}", fileName, e);
            return false;
        }
    }

    String getBundledHash(String fileName) {
        // Turns the file name into a raw resource name, e.g. "order_invoice_uk.html" becomes
        // "order_invoice_uk". getIdentifier returns 0 when no such raw resource exists.
        final String resName = stripExtension(fileName);
        final int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        if (resId == 0) {
            logger.warn("Raw resource for {} isn't found", fileName);
            return null;
        }

        try (InputStream is = context.getResources().openRawResource(resId)) {
            return Sha256Helper.calculate(is);
        } catch (Exception e) {
            logger.error("Failed to calculate raw resource hash for {}", fileName, e);
            return null;
        }
    }

    String getInstalledHash(String fileName) {
        final File file = context.getFileStreamPath(fileName);
        try (InputStream is = new FileInputStream(file)) {
            return Sha256Helper.calculate(is);
        } catch (Exception e) {
            logger.error("Failed to calculate file hash for {}", file.getAbsolutePath(), e);
            return null;
        }
    }

    int getInstalledVersion() {
        // Defaults to 0 when the key was never written, which is below any positive first tracked
        // version.
        return preferences.getInt(bundle.getVersionKey(), 0);
    }

    void setInstalledVersion(int version) {
        editor.putInt(bundle.getVersionKey(), version);
    }

    boolean containsStoredHash(String fileName) {
        return preferences.contains(getHashKey(fileName));
    }

    String getStoredHash(String fileName) {
        return preferences.getString(getHashKey(fileName), null);
    }

    void setStoredHash(String fileName, String hash) {
        editor.putString(getHashKey(fileName), hash);
    }

    void applyChanges() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private String getHashKey(String fileName) {
        return bundle.getHashKeyPrefix() + fileName;
    }

    /**
     * Cuts at the last dot only when it is past the first character. "pdf_forms.xml" gives
     * "pdf_forms", while names with no dot or a leading dot stay whole.
     */
    private static String stripExtension(String fileName) {
        final int lastIndexOfDot = fileName.lastIndexOf(".");
        return (lastIndexOfDot > 0) ? fileName.substring(0, lastIndexOfDot) : fileName;
    }
}
