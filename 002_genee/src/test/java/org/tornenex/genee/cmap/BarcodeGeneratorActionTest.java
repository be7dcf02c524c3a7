package org.tornenex.genee.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BarcodeGeneratorActionTest {

    /**
     * Each code (blank lines skipped but counted) is fetched as an image from the barcode service,
     * here one on this machine, and saved under its order number and code.
     */
    @Test
    public void savesAnImageForEachCode() throws Exception {
        BufferedImage barcode = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(barcode, "png", png);
        final byte[] bytes = png.toByteArray();
        final List<String> queries = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/barcode", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                queries.add(exchange.getRequestURI().getQuery());
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        server.start();
        System.setProperty(BarcodeGeneratorAction.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/barcode");
        try {
            File dir = Files.createTempDirectory("barcodes").toFile();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Barcodes", "A1\n\nB 2\r\n");
            map.put("Add order prefix", true);
            map.put("Barcode output directory", new File[]{dir});
            new BarcodeGeneratorAction().execute(map, null);
            String[] files = dir.list();
            Arrays.sort(files);
            assertEquals(Arrays.asList("1_A1.png", "3_B+2.png"), Arrays.asList(files));
            assertNotNull(ImageIO.read(new File(dir, "1_A1.png")));
            assertEquals(2, queries.size());
            assertEquals(true, queries.get(1).contains("Message=B+2"));
        } finally {
            server.stop(0);
            System.clearProperty(BarcodeGeneratorAction.URL_PROPERTY);
        }
    }
}
