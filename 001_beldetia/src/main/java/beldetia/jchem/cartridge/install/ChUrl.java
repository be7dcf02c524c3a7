package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Prepares the cartridge's SQL scripts for loading into a given owner schema.
 */
public class ChUrl {

    /**
     * The placeholder that stands for the cartridge owner schema in the scripts.
     */
    public static final String OWNER_PLACEHOLDER = "&JCC_OWNER";

    private ChUrl() {
    }

    /**
     * Copies the script, putting the owner schema name in place of every
     * {@value #OWNER_PLACEHOLDER}.
     */
    public static void prepareSqlScript(String ownerName, File script, File preparedScript) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(script));
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(preparedScript));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    writer.write(line.replace(OWNER_PLACEHOLDER, ownerName));
                    writer.newLine();
                }
            } finally {
                writer.close();
            }
        } finally {
            reader.close();
        }
    }
}
