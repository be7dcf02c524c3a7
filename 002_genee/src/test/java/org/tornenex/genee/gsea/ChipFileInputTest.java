package org.tornenex.genee.gsea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.Test;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.tornenex.genee.gui.FTPFile;
import org.tornenex.genee.gui.FTPFileModel;

public class ChipFileInputTest {

    /**
     * The chip files are listed from the GSEA FTP server (here one on this machine, the host and
     * port set by their settings) with the common chips pinned above a spacer; reading the value
     * downloads the chosen chip.
     */
    @Test
    public void listsAndDownloadsChipFiles() throws Exception {
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry(FTPFileModel.GSEA_CHIP_DIR + "/b.chip", "b"));
        fs.add(new FileEntry(FTPFileModel.GSEA_CHIP_DIR + "/HG_U133A.chip", "Probe Set ID\tGene Symbol\n1_at\tA\n"));
        fs.add(new FileEntry(FTPFileModel.GSEA_CHIP_DIR + "/a.chip", "a"));
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
        server.setFileSystem(fs);
        // the modification time that the download gives the local copy
        server.setCommandHandler("MDTM", new StaticReplyCommandHandler(213, "20120304050607"));
        server.start();
        System.setProperty(FTPFileModel.FTP_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(FTPFileModel.FTP_PORT_PROPERTY, String.valueOf(server.getServerControlPort()));
        try {
            ChipFileInput input = new ChipFileInput(false);
            input.init();
            JComboBox<?> box = (JComboBox<?>) ((JPanel) input.getJComponent()).getComponent(0);
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < box.getItemCount(); i++) {
                names.add(((FTPFile) box.getItemAt(i)).getName());
            }
            assertEquals(java.util.Arrays.asList("HG_U133A.chip", "---------", "a.chip", "b.chip", "HG_U133A.chip"), names);
            input.setValueFromString("HG_U133A");
            File chip = input.getParameterValue();
            assertArrayEquals("Probe Set ID\tGene Symbol\n1_at\tA\n".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(chip.toPath()));
            box.setSelectedIndex(1);
            assertNull(input.getParameterValue());
        } finally {
            System.clearProperty(FTPFileModel.FTP_HOST_PROPERTY);
            System.clearProperty(FTPFileModel.FTP_PORT_PROPERTY);
            server.stop();
        }
    }
}
