package org.tornenex.genee.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.ApplicationArgsLauncher;

/**
 * A local server through which other programs on this machine hand data to the running
 * application. It listens on 127.0.0.1 at the port set by the property genee.server.port (default
 * 8990; a negative port turns it off). A client sends the application's command-line arguments,
 * one per line, e.g. "--data" and a file or URL, and closes its output; the arguments are opened
 * as if given at start and "OK" is answered.
 */
public class GeneeServer {

    private static GeneeServer instance;

    private ServerSocket serverSocket;

    private GeneeServer() {
        int port = Integer.getInteger("genee.server.port", 8990);
        if (port < 0) {
            return;
        }
        try {
            serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("Local server not started on port " + port + ": " + e.getMessage());
            return;
        }
        Thread t = new Thread("GeneeServer") {
            @Override
            public void run() {
                serve();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static synchronized GeneeServer getInstance() {
        if (instance == null) {
            instance = new GeneeServer();
        }
        return instance;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                List<String> args = new ArrayList<String>();
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.length() > 0) {
                        args.add(line);
                    }
                }
                open(args.toArray(new String[0]));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("OK");
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void open(String[] args) {
        if (args.length == 0) {
            return;
        }
        final ApplicationArgsLauncher launcher = new ApplicationArgsLauncher(new Application.BasicApplicationArgs(args));
        if (launcher.containsData()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    launcher.open();
                }
            });
        }
    }
}
