package org.tornenex.genee.cmap.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class ArrayExpressUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The main downloads an experiment's raw data archives from the ArrayExpress FTP server (here
     * one on this machine), unpacks them and leaves each CEL file gzipped under the experiment id;
     * the names listed from the experiment's SDRF file carry the same prefix.
     */
    @Test
    public void downloadsAndRenamesTheRawCelFiles() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("s1.CEL"));
            out.write("cel 1".getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("s2.CEL"));
            out.write("cel 2".getBytes(StandardCharsets.US_ASCII));
        }
        String dir = "/pub/databases/microarray/data/experiment/MEXP/E-MEXP-12";
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        FileEntry raw = new FileEntry(dir + "/E-MEXP-12.raw.1.zip");
        raw.setContents(zip.toByteArray());
        fs.add(raw);
        fs.add(new FileEntry(dir + "/E-MEXP-12.processed.1.zip", "not raw"));
        fs.add(new FileEntry(dir + "/E-MEXP-12.sdrf.txt", "Source Name\tArray Data File\nA\ts1.CEL\nB\ts2.CEL\n"));
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
        server.setFileSystem(fs);
        server.start();
        System.setProperty(ArrayExpressUtil.FTP_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(ArrayExpressUtil.FTP_PORT_PROPERTY, String.valueOf(server.getServerControlPort()));
        try {
            File dest = new File(tmp.getRoot(), "E-MEXP-12");
            ArrayExpressUtil.main(new String[]{"e-mexp-12", dest.getPath()});
            String[] gz = dest.list((d, name) -> name.endsWith(".gz"));
            Arrays.sort(gz);
            assertArrayEquals(new String[]{"E-MEXP-12-s1.CEL.gz", "E-MEXP-12-s2.CEL.gz"}, gz);
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dest, gz[1])))) {
                assertEquals("cel 2", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
            assertEquals(Arrays.asList("E-MEXP-12-s1", "E-MEXP-12-s2"), ArrayExpressUtil.listBaseCelFileNames("E-MEXP-12"));
            // a transfer that fails is reported, not unzipped
            raw.setPermissionsFromString("-w--w--w-");
            try {
                ArrayExpressUtil.downloadRawFiles("E-MEXP-12", new File(tmp.getRoot(), "again"));
                fail();
            } catch (Exception expected) {
            }
        } finally {
            System.clearProperty(ArrayExpressUtil.FTP_HOST_PROPERTY);
            System.clearProperty(ArrayExpressUtil.FTP_PORT_PROPERTY);
            server.stop();
        }
    }
}
