package com.obnoria.stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.obnoria.erp.extensions.exchange.protocol.UsersDvcParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Dropbox stand-in answers the SDK calls DropboxClient makes, the way DropboxClient makes them. */
public class DropboxServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesTheCallsOfDropboxClient() throws Exception {
        try (DropboxServer server = new DropboxServer(tmp.newFolder(), 0, "token-1", "refresh-1").start()) {
            server.setPageSize(2);
            server.writePalmservIni("/PalmOrder", "out", "in");
            server.bindDevice("/PalmOrder", "USER1", "device-1");
            for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
                server.writeFile("/PalmOrder/out/img/" + name, name.getBytes(StandardCharsets.UTF_8));
            }
            DropboxRedirect.install(server.getBaseUrl());
            // An expired token, as after a day away: the SDK refreshes it first.
            DbxCredential credential = new DbxCredential("old", System.currentTimeMillis() - 1, "refresh-1", "app-key");
            DbxClientV2 client = new DbxClientV2(new DbxRequestConfig("PalmOrder/1.1"), credential);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.files().downloadBuilder("/PalmOrder/users.dvc").download(out);
            assertEquals(Map.of("USER1", "device-1"), UsersDvcParser.parse(out.toByteArray()));
            assertNotEquals("old", credential.getAccessToken());

            client.files().uploadBuilder("/PalmOrder/in/orders_USER1_1.xml")
                    .uploadAndFinish(new ByteArrayInputStream("<post/>".getBytes(StandardCharsets.UTF_8)));
            assertArrayEquals("<post/>".getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(server.local("/PalmOrder/in/orders_USER1_1.xml").toPath()));

            List<String> names = new ArrayList<>();
            ListFolderResult page = client.files().listFolder("/PalmOrder/OUT/img");
            while (true) {
                for (Metadata m : page.getEntries()) names.add(m.getName());
                if (!page.getHasMore()) break;
                page = client.files().listFolderContinue(page.getCursor());
            }
            assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names);

            try (DbxDownloader<FileMetadata> file = client.files().downloadBuilder("/PalmOrder/out/img/b.jpg").start()) {
                assertEquals(5, file.getResult().getSize());
                assertEquals("b.jpg", new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            client.files().deleteV2("/PalmOrder/out/img/b.jpg");
            try {
                client.files().deleteV2("/PalmOrder/out/img/b.jpg");
                throw new AssertionError("deleted twice");
            } catch (DeleteErrorException e) {
                assertTrue(e.errorValue.getPathLookupValue().isNotFound());
            }
            try {
                client.files().downloadBuilder("/PalmOrder/out/img/b.jpg").start();
                throw new AssertionError("deleted file downloaded");
            } catch (DownloadErrorException e) {
                assertTrue(e.errorValue.getPathValue().isNotFound());
            }
        }
    }
}
