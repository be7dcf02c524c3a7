package org.tornenex.genee.cmap.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GEODownloadUtilTest {

    /**
     * The samples of a series are read from its SOFT text, asked of the GEO server (here one on
     * this machine) by accession.
     */
    @Test
    public void listsTheSamplesOfASeries() throws Exception {
        final byte[] soft = ("^SERIES = GSE1\n!Series_title = test\n!Series_sample_id = GSM11\n"
                + "!Series_sample_id = GSM12 \n").getBytes(StandardCharsets.US_ASCII);
        final List<String> queries = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                queries.add(exchange.getRequestURI().getQuery());
                exchange.sendResponseHeaders(200, soft.length);
                OutputStream os = exchange.getResponseBody();
                os.write(soft);
                os.close();
            }
        });
        server.start();
        System.setProperty(GEODownloadUtil.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/geo");
        try {
            assertEquals(Arrays.asList("GSM11", "GSM12"), GEODownloadUtil.getGSMIdsForGSE("gse1"));
            assertEquals("acc=GSE1&targ=self&form=text&view=full", queries.get(0));
        } finally {
            server.stop(0);
            System.clearProperty(GEODownloadUtil.URL_PROPERTY);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Platform files and a sample's CEL file come from the GEO FTP server (here one on this
     * machine), found under the directories that group ids by their last three digits.
     */
    @Test
    public void downloadsPlatformAndCelFilesByFtp() throws Exception {
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry("/geo/platforms/GPLnnn/GPL570/soft/GPL570_family.soft.gz", "platform"));
        String sampleDir = "/pub/geo/DATA/supplementary/samples/GSM1234nnn/GSM1234567";
        fs.add(new FileEntry(sampleDir + "/GSM1234567.chp.gz", "chp"));
        fs.add(new FileEntry(sampleDir + "/GSM1234567_a.CEL.gz", "cel"));
        fs.add(new DirectoryEntry("/pub/geo/DATA/supplementary/samples/GSM12nnn/GSM12345"));
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
        server.setFileSystem(fs);
        server.start();
        System.setProperty(GEODownloadUtil.FTP_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(GEODownloadUtil.FTP_PORT_PROPERTY, String.valueOf(server.getServerControlPort()));
        try {
            File gpl = new File(tmp.getRoot(), "GPL570_family.soft.gz");
            assertTrue(GEODownloadUtil.downloadGpl("GPL570", gpl));
            assertArrayEquals("platform".getBytes(StandardCharsets.US_ASCII), java.nio.file.Files.readAllBytes(gpl.toPath()));
            File cel = new File(tmp.getRoot(), "s.CEL.gz");
            assertTrue(GEODownloadUtil.downloadGSMCelFile("gsm1234567", cel));
            assertArrayEquals("cel".getBytes(StandardCharsets.US_ASCII), java.nio.file.Files.readAllBytes(cel.toPath()));
            // a sample without a CEL file
            assertFalse(GEODownloadUtil.downloadGSMCelFile("GSM12345", new File(tmp.getRoot(), "none.CEL.gz")));
        } finally {
            System.clearProperty(GEODownloadUtil.FTP_HOST_PROPERTY);
            System.clearProperty(GEODownloadUtil.FTP_PORT_PROPERTY);
            server.stop();
        }
    }
}
