package beldetia.clustering.server.clustorServer;

import beldetia.clustering.backend.ClusterNode;
import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.HC;
import beldetia.clustering.backend.Leaf;
import beldetia.clustering.backend.oa.ChemFormatFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A lightweight HTTP server presenting the result of a clustering on this
 * machine: "/" the summary, "/level?l=N" the clusters of a level,
 * "/cluster?l=N&amp;id=K" the structures of a cluster, "/stop" ends the
 * server.
 */
public class CS {

    private final ChemFormatFactory cff;
    private final Clustor clustor;
    private final Server server = new Server();

    public CS(ChemFormatFactory cff, Clustor clustor) {
        this.cff = cff;
        this.clustor = clustor;
    }

    public Server getServer() {
        return server;
    }

    /** The listening part of the server. */
    public class Server {

        private volatile int port = -1;

        /**
         * Serves requests on a port of the loopback interface until "/stop"
         * is requested.
         *
         * @param listenPort the port, 0 for any free one
         * @throws IOException if the port cannot be opened
         */
        public void runListeningLoop(int listenPort) throws IOException {
            final HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort), 0);
            final CountDownLatch stopped = new CountDownLatch(1);
            http.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    String path = ex.getRequestURI().getPath();
                    Map<String, String> q = query(ex.getRequestURI());
                    String body;
                    int status = 200;
                    try {
                        if (path.equals("/") || path.equals("/index.html")) {
                            body = summary();
                        } else if (path.equals("/level")) {
                            body = level(Integer.parseInt(q.get("l")));
                        } else if (path.equals("/cluster")) {
                            body = cluster(Integer.parseInt(q.get("l")),
                                    Integer.parseInt(q.get("id")));
                        } else if (path.equals("/stop")) {
                            body = page("Server stopped", "<p>Server stopped.</p>");
                            stopped.countDown();
                        } else {
                            status = 404;
                            body = page("Not found", "<p>No such page.</p>");
                        }
                    } catch (RuntimeException e) {
                        status = 400;
                        body = page("Bad request", "<p>" + esc(String.valueOf(e.getMessage()))
                                + "</p>");
                    }
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                    ex.sendResponseHeaders(status, bytes.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(bytes);
                    os.close();
                }
            });
            http.start();
            port = http.getAddress().getPort();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                http.stop(1);
                port = -1;
            }
        }

        /** The port listened on, -1 when the server does not run. */
        public int getPort() {
            return port;
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = uri.getQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    q.put(p.substring(0, eq), p.substring(eq + 1));
                }
            }
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String page(String title, String content) {
        return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1>" + content + "</body></html>";
    }

    private String summary() {
        HC hc = clustor.getHC();
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Method: ").append(esc(clustor.getShortName())).append("<br>Descriptor: ")
                .append(esc(cff.getDescriptor().getFactory().getSummaryString()))
                .append("<br>Structures: ").append(hc.getLeaves().size()).append("</p><ul>");
        for (int l = 1; l <= hc.getLevelCount(); l++) {
            sb.append("<li><a href=\"/level?l=").append(l).append("\">Level ").append(l)
                    .append("</a>: ").append(hc.getLevelGroup(l).size()).append(" clusters</li>");
        }
        sb.append("</ul><p><a href=\"/stop\">Stop the server</a></p>");
        return page("Clustering result", sb.toString());
    }

    private String level(int l) {
        List<ClusterNode> group = clustor.getHC().getLevelGroup(l);
        StringBuilder sb = new StringBuilder("<table border=\"1\"><tr><th>ID</th><th>Size</th>"
                + "<th>Representant</th></tr>");
        for (ClusterNode c : group) {
            sb.append("<tr><td><a href=\"/cluster?l=").append(l).append("&id=").append(c.getId())
                    .append("\">").append(c.getId()).append("</a></td><td>").append(c.getSize())
                    .append("</td><td>").append(esc(c.getRepresentantSmiles()))
                    .append("</td></tr>");
        }
        sb.append("</table><p><a href=\"/\">Summary</a></p>");
        return page("Level " + l, sb.toString());
    }

    private String cluster(int l, int id) {
        List<ClusterNode> group = clustor.getHC().getLevelGroup(l);
        if (id < 0 || id >= group.size()) {
            throw new IllegalArgumentException("No cluster " + id + " at level " + l);
        }
        ClusterNode c = group.get(id);
        StringBuilder sb = new StringBuilder("<p>Size: ").append(c.getSize())
                .append("<br>Representant: ").append(esc(c.getRepresentantSmiles()))
                .append("</p><ol>");
        for (Leaf leaf : c.getLeaves()) {
            sb.append("<li>");
            if (leaf.getMolecule() != null) {
                sb.append(esc(leaf.getMolecule().toFormat("smiles")));
            } else {
                sb.append("structure ").append(leaf.getIndex() + 1);
            }
            if (leaf.getName() != null && leaf.getName().length() > 0) {
                sb.append(" ").append(esc(leaf.getName()));
            }
            sb.append("</li>");
        }
        sb.append("</ol><p><a href=\"/level?l=").append(l).append("\">Level ").append(l)
                .append("</a></p>");
        return page("Cluster " + id + " of level " + l, sb.toString());
    }
}
