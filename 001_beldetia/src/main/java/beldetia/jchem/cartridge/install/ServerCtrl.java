package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts and stops a local JChem Server for the installer: a Java process
 * running the server's start class (AdminImpl) with the configuration file the installer writes,
 * the memory limit of the install parameters and the class path of the installer.
 */
public class ServerCtrl {

    private static final Logger logger = Logger.getLogger(ServerCtrl.class.getName());

    /** the start class of the JChem Server */
    public static final String SERVER_CLASS = "beldetia.jchem.cartridge.rmi.impl.AdminImpl";

    /** how long a start waits for the server's port, in ms */
    public static final long START_TIMEOUT = 60000;

    private final InstallParameters ip;

    private Process process;

    public ServerCtrl(InstallParameters ip) {
        this.ip = ip;
    }

    /**
     * The configuration file of the JChem Server: conf/jcart.properties in the working directory.
     */
    public static String getConfigFilePath() {
        return InstallParameters.jccPropFileInJccHome(new File(System.getProperty("user.dir"))).getPath();
    }

    private int getPort() {
        return Integer.parseInt(ip.jchemServerPort.getUserInput());
    }

    private static boolean isPortOpen(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private void launch() throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        String maxmem = ip.jchemServerMaxmem.getUserInput();
        if (maxmem != null && maxmem.trim().length() > 0) {
            cmd.add("-Xmx" + maxmem.trim());
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(SERVER_CLASS);
        cmd.add("--config-file");
        cmd.add(getConfigFilePath());
        cmd.add("start");
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Starting JChem Server: " + cmd);
        }
        File logDir = new File("logs");
        logDir.mkdirs();
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logDir, "server.stdout"))).start();
    }

    /**
     * Waits until the server's port answers, the process ends or the time is up.
     */
    private boolean waitForPort() throws InterruptedException {
        long end = System.currentTimeMillis() + START_TIMEOUT;
        while (System.currentTimeMillis() < end) {
            if (isPortOpen("localhost", getPort())) {
                return true;
            }
            if (process != null && !process.isAlive()) {
                return false;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * Starts the server and waits until it listens.
     *
     * @throws IllegalStateException if the port is taken already
     */
    public void start() throws IOException, InterruptedException {
        if (isPortOpen("localhost", getPort())) {
            throw new IllegalStateException("Port " + getPort() + " is used by another program");
        }
        launch();
        waitForPort();
    }

    /**
     * Starts the server and waits until it listens; a failed start is only logged.
     */
    public void startCheckPort() throws IOException, InterruptedException {
        launch();
        if (!waitForPort() && logger.isLoggable(Level.WARNING)) {
            logger.warning("JChem Server did not start listening at port " + getPort());
        }
    }

    /**
     * Whether the server started here runs and listens.
     */
    public boolean isRunning() {
        return process != null && process.isAlive() && isPortOpen("localhost", getPort());
    }

    /**
     * Stops the server started here.
     */
    public void stop() throws IOException, InterruptedException {
        if (process == null) {
            return;
        }
        process.destroy();
        process.waitFor();
        process = null;
    }
}
