package beldetia.reaction;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The default abbreviated groups, read from the resource
 * <code>default_abbreviations.txt</code> beside this class: an abbreviation and a SMILES with
 * the attachment point as <code>*</code> on each line.
 */
public class GroupList {

    private static final String RESOURCE = "default_abbreviations.txt";

    private GroupList() {
    }

    /**
     * Returns the default abbreviated groups.
     *
     * @throws StandardizerException if the list cannot be read
     */
    public static List<GroupDefinition> getDefaultAbbrevgroup() throws StandardizerException {
        InputStream in = GroupList.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new StandardizerException("Missing resource " + RESOURCE);
        }
        List<GroupDefinition> list = new ArrayList<GroupDefinition>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String s = line.trim();
                if (s.length() == 0 || s.startsWith("#")) {
                    continue;
                }
                String[] f = s.split("\\s+");
                if (f.length != 2) {
                    throw new StandardizerException("Invalid abbreviation line: " + line);
                }
                list.add(new GroupDefinition(f[0], MolImporter.importMol(f[1], "smiles")));
            }
        } catch (MolFormatException e) {
            throw new StandardizerException("Invalid abbreviation structure: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new StandardizerException("Cannot read " + RESOURCE + ": " + e.getMessage(), e);
        }
        return list;
    }
}
