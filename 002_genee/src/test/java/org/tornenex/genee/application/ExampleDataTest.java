package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.heatmap.ExampleDatasetsMenu;
import org.tornenex.genee.matrix.MetadataModel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ExampleDataTest {

    /**
     * The example data host is pointed at a server on this machine by its setting.
     */
    @Test
    public void exampleDataOpensFromTheConfiguredServer() throws Exception {
        GeneeTestApplication.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(Files.readAllBytes(GeneeTestApplication.file("ccle.gct").toPath()));
        }
        final byte[] body = bytes.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/datasets/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        });
        server.start();
        try {
            System.setProperty(ExampleDatasetsMenu.DATASETS_URL_PROPERTY,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/datasets/");
            final ExampleDatasetsMenu menu = new ExampleDatasetsMenu();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (int i = 0; i < menu.getItemCount(); i++) {
                        JMenuItem item = menu.getItem(i);
                        if (item != null && "CCLE".equals(item.getText())) {
                            item.doClick();
                        }
                    }
                }
            });
            ProjectGENEEResultTreeNode node = GeneeTestApplication.waitForNavigatorDocument("CCLE Expression");
            MetadataModel columns = node.getProject().getOriginalDataset().getColumnMetadata();
            assertEquals(3, node.getProject().getOriginalDataset().getColumnCount());
            assertEquals("skin", columns.get("Site Primary").getValue(1));
            assertNotNull(columns.get("Site Primary").getProperty("Color Visible"));
            assertNull(columns.get("id").getProperty("Color Visible"));
            assertTrue(node.getParent() instanceof GENEEFolderNode);
            // the same item opens the copy number data too
            assertNotNull(GeneeTestApplication.waitForNavigatorDocument("CCLE CN"));
        } finally {
            System.clearProperty(ExampleDatasetsMenu.DATASETS_URL_PROPERTY);
            server.stop(0);
        }
    }
}
