package com.obnoria.stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obnoria.erp.extensions.exchange.ConnectionType;
import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.GetList;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.XmlGet;
import com.obnoria.erp.extensions.exchange.data.PostFile;
import com.obnoria.erp.extensions.exchange.data.ResultPostFile;
import com.obnoria.erp.extensions.exchange.protocol.PtpProtocol;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PTP stand-in talks with the app's PtpProtocol over loopback: chunked both ways, zlib both ways. */
@RunWith(RobolectricTestRunner.class)
public class PtpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesPtpProtocol() throws Exception {
        File outbox = tmp.newFolder("outbox");
        byte[] image = new byte[3000];
        new Random(1).nextBytes(image);
        Files.createDirectories(new File(outbox, "img").toPath());
        Files.write(new File(outbox, "img/a.jpg").toPath(), image);
        Context context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getFilesDir(), "log.gps").toPath(), "track".getBytes(StandardCharsets.UTF_8));

        try (PtpServer server = new PtpServer(outbox, tmp.newFolder("inbox"), 0).start()) {
            server.setGetChunkSize(512);
            PtpProtocol client = new PtpProtocol("127.0.0.1", server.getPort(), 10, 2);
            client.setExchangeLog(new ExchangeLog());
            client.setUserAgent("USER1", "device-1");
            client.setConnectionType(ConnectionType.REMOTE.getInteger());
            client.connect();

            GetList list = new GetList("img/*.jpg");
            assertEquals(200, client.list(list));
            assertArrayEquals(new String[] {"a.jpg"}, list.getFiles());
            ResultGet get = new ResultGet(new XmlGet("images", 0));
            get.setServerFolder(list.getServerFolder());
            get.setFile("a.jpg");
            assertEquals(200, client.get(get));
            assertArrayEquals(image, get.getUncompressedData());

            PostFile post = new PostFile("log.gps", "Track");
            post.setFileType("gps");
            post.setDestinationFolder("gps/USER1");
            ResultPostFile resultPost = new ResultPostFile(post);
            resultPost.prepareData(context, 5);
            assertEquals(200, client.post(resultPost));
            assertEquals(200, client.updateLicense());
            assertEquals(200, client.deleteOnServer("img/a.jpg"));
            assertEquals(404, client.get(get));
            client.close();

            PtpServer.ReceivedFile received = server.getReceivedFiles().get(0);
            assertEquals("gps/USER1/log.gps", received.url);
            assertEquals("track", new String(Files.readAllBytes(received.file.toPath()), StandardCharsets.UTF_8));
            assertEquals(Map.of("USER1", "device-1"), server.getBindings());
        }
    }
}
