package com.obnoria.erp.license;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void noLicenseFileIsReportedMissingAndUnreadableFileAsLicenseException() throws Exception {
        File dir = folder.newFolder();
        // no file: the app runs as the demo user
        assertThrows(FileNotFoundException.class, () -> new LicenseManager().readLicense(dir));

        try (FileOutputStream out = new FileOutputStream(new File(dir, LicenseManager.LICENSE_FILENAME))) {
            out.write(new byte[128]);
        }
        assertThrows(LicenseManager.LicenseException.class, () -> new LicenseManager().readLicense(dir));
    }
}
