package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password from the command line without echoing it where the console allows that.
 */
public class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Prints the prompt and reads one line. When the input is the terminal the typing is not
     * shown; otherwise the line is read from the given stream.
     *
     * @return the password, or null at end of input
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            return console.readPassword("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString().toCharArray();
    }
}
