/*
 * Chunk template provider for the "my_android" protocol that loads template text from files in the
 * app's internal files directory.
 */
package com.obnoria.print.chunk;

import android.content.Context;

import com.x5.template.providers.TemplateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

public class MyAndroidTemplates extends TemplateProvider {
    private final Context context;

    public MyAndroidTemplates(Context context) {
        this.context = context;
    }

    public String getProtocol() {
        return "my_android";
    }

    /**
     * The "\\A" delimiter makes the Scanner return the whole file as a single token, and an empty
     * file yields "". The Scanner decodes with the platform default charset.
     */
    public String loadContainerDoc(String fileName) throws IOException {
        String filePath = this.context.getFilesDir() + "/" + fileName;
        // The stream is closed after reading; a missing file throws FileNotFoundException.
        try (FileInputStream fis = new FileInputStream(new File(filePath));
             Scanner s = (new Scanner(fis)).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
