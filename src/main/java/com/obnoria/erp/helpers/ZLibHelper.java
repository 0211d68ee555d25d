/*
 * Converts between raw and zlib-compressed bytes: decode inflates a whole array into the caller's
 * stream in 1 KB chunks, and encode deflates an input stream into a new array, closing that
 * stream.
 */
package com.obnoria.erp.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class ZLibHelper {

    public static void decode(byte[] data, OutputStream out) throws DataFormatException, IOException {
        Inflater decompresser = new Inflater();

        decompresser.setInput(data);
        int CHUNK_SIZE = 1024; //1Kb
        byte[] buf = new byte[CHUNK_SIZE];
        while (!decompresser.finished()) {
            int count = decompresser.inflate(buf);
            // A zero count before the stream finishes means the inflater needs more input or a
            // dictionary, so the data is treated as truncated.
            if (count == 0) {
                throw new DataFormatException("Not all compressed data are in stream");
            }
            out.write(buf, 0, count);
        }
    }

    public static byte[] encode(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream deflater = new DeflaterOutputStream(out);
        int CHUNK_SIZE = 1024; //1Kb
        byte[] buf = new byte[CHUNK_SIZE];
        int readBytes = 0;
        while ((readBytes = is.read(buf)) > 0) {
            deflater.write(buf, 0, readBytes);
        }
        is.close();
        // Closing the deflater writes the remaining compressed bytes and trailer into out, so it
        // must come before toByteArray.
        deflater.close();
        return out.toByteArray();
    }
}
