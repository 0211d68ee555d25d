/*
 * Stream utilities for raw resources. copyRawResourceToFile copies a raw resource into the app's
 * private files directory under its full file name. copyToBytes reads any stream to its end into a
 * byte array.
 */
package com.obnoria.erp.helpers;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOHelper {
    private static final Logger logger = LoggerFactory.getLogger(IOHelper.class);

    public static void copyRawResourceToFile(Context context, String resourceName) throws IOException {
        // Strips the last extension to get the raw resource name, e.g. "base.db" gives "base" and
        // "a.b.txt" gives "a.b"; a leading dot such as ".cfg" has pos 0 and keeps the whole name.
        String name = resourceName;
        int pos = resourceName.lastIndexOf(".");
        if (pos > 0) {
            name = resourceName.substring(0, pos);
        }

        Resources res = context.getResources();
        int resId = res.getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        if (resId == 0) {
            throw new IOException("File and raw resource '" + resourceName + "' isn't found.");
        }

        InputStream in = res.openRawResource(resId);
        try {
            // The target keeps the original name with extension, e.g. "base.db" in the private
            // files directory, and an existing file there is overwritten.
            File filename = context.getFileStreamPath(resourceName);
            OutputStream out = new FileOutputStream(filename);
            try {
                // Streams are closed even if read or write throws.
                byte[] buf = new byte[5120];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        logger.info("File {} is copied from raw resources", resourceName);
    }

    /**
     * Reads until end of stream but does not close in; the caller keeps ownership of it.
     */
    public static byte[] copyToBytes(InputStream in) throws IOException {
        final int bufSize = 512;
        byte[] buf = new byte[bufSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }

        return out.toByteArray();
    }

}
