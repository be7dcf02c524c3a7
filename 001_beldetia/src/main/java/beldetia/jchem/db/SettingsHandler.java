package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tool class for handling cartridge-specific settings.
 */
public class SettingsHandler {
    
    private final String settingsPath;
    
    private Properties settings;

    private final String fileSep = System.getProperty("file.separator");
    
    /**
     * Creates the new instance.
     *
     * @throws IOException 
     * if settings could not be loaded
     */
    public SettingsHandler() throws IOException {
        this(new Properties());
    }
        
    /**
     * Creates the new instance.
     *
     * @param defaultSettings
     * the default settings
     * @throws IOException 
     * if settings could not be loaded
     */
    public SettingsHandler(Properties defaultSettings)
    throws IOException {
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        if (chemDir.endsWith(fileSep)) {
        	chemDir = chemDir.substring(0, chemDir.length() - 1);
        }
        
        File dir = new File(chemDir);
        if (!dir.exists()) {
            dir.mkdir();
        }        
        settingsPath = chemDir + fileSep + ".jchem";

        if (!new File(settingsPath).exists()) {
        	File old = new File(chemDir).getParentFile();
        	old = new File(old, ".jchem");
        	if (old.exists()) {
        		old.renameTo(new File(chemDir, ".jchem"));
        	}
        }
        
        File file = new File(settingsPath);
        if (file.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                System.err.println(
                    "Warning: settings could not be loaded. " + e.getMessage()
                );
                throw e;
            }
            
            try {
                settings = new Properties();
                settings.load(input);
                
                if (settings.getProperty("connection.propertyTable") == null) {
                	settings.put("connection.propertyTable", "JChemProperties");
                	
                	save();
                }
            } catch (IOException e) {
                System.err.println(
                    "Warning: settings could not be loaded. " + e.getMessage()
                );
                throw e;
            } finally {
                input.close();
            }
        } else {
            settings = (Properties) defaultSettings.clone();
        }
    }

    /**
     * Saves settings
     * @throws IOException 
     * if settings could not be saved     
     */
    public void save() throws IOException {
        try {
            FileOutputStream out = new FileOutputStream(
                new File(settingsPath)
            );
            
            try {
                settings.store(out, "Settings of the ChemDB system");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println(
                "Warning: settings could not be saved. " + e.getMessage()
            );
            throw e;
        }
    }

    /**                     
     * Saves settings.
     *
     * @param settings the settings
     * @throws IOException 
     * if settings could not be saved
     */
    public void save(Properties settings) throws IOException {
        this.settings = settings;
        save();
    }

    /**
     * Closes the handler.    
     * @throws IOException 
     * if settings could not be saved
     */
    public void close() throws IOException {
        save();
    }

    /** Returns the settings.
     *
     * @return
     * the settings
     */
    public Properties getSettings() {
        return settings;
    }
}
