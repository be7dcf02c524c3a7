package beldetia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Runs external programs and tells the operating system.
 */
public class RuntimeUtils {

    private RuntimeUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    /**
     * Runs the command, echoing its output, and waits for it.
     *
     * @throws IOException if it cannot be started or ends with a nonzero exit code
     */
    public static void exec(String[] command) throws IOException, InterruptedException {
        exec(command, 0, null);
    }

    /**
     * Runs the command as {@link #exec(String[])} does; the secret (a password given in the
     * arguments) is masked in the echoed output and in error messages.
     */
    public static void exec(String[] command, String secret) throws IOException, InterruptedException {
        exec(command, 0, secret);
    }

    /**
     * Runs the command as {@link #exec(String[])} does, expecting the given exit code.
     */
    public static void exec(String[] command, int expectedExitCode) throws IOException, InterruptedException {
        exec(command, expectedExitCode, null);
    }

    private static String mask(String s, String secret) {
        return secret == null || secret.length() == 0 ? s : s.replace(secret, "****");
    }

    private static void exec(String[] command, int expectedExitCode, String secret)
            throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().close();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                System.out.println(mask(line, secret));
            }
        } finally {
            r.close();
        }
        int exitCode = p.waitFor();
        if (exitCode != expectedExitCode) {
            throw new IOException(mask(String.join(" ", command), secret) + " exited with code "
                    + exitCode + " instead of " + expectedExitCode);
        }
    }
}
