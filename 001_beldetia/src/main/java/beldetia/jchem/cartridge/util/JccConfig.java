package beldetia.jchem.cartridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings of the JChem Server, read from its properties file
 * (<code>jcart.properties</code>). The file is given with
 * {@link #setPropsFileName(String)}, else by the system property
 * {@value #CONFIG_FILE_PROPERTY}, else it is <code>conf/jcart.properties</code>
 * in the working directory.
 */
public class JccConfig {

    public static final String CONFIG_FILE_PROPERTY = "beldetia.jchem.cartridge.config.file";

    public static final String DEFAULT_CONFIG_FILE = "conf" + File.separator + "jcart.properties";

    public static final String JCSEARCH_THREADS_PER_CALL = "jcsearch.threads.per.call";
    public static final String JCREACT_THREADS_PER_CALL = "jcreact.threads.per.call";
    public static final String INDEXING_THREADS_PER_CALL = "indexing.threads.per.call";
    public static final String INDEX_QUEUE_CAPACITY = "index.queue.capacity";
    public static final String RESERVED_MEMORY = "reserved.memory";
    public static final String JCSEARCH_INFO_TO_STDERR = "jcsearch.info.to.stderr";

    private static JccConfig instance;

    private String propsFileName;

    private Properties props;

    private JccConfig() {
    }

    public static synchronized JccConfig getInstance() {
        if (instance == null) {
            instance = new JccConfig();
        }
        return instance;
    }

    /**
     * Sets the properties file; it is read on the next access.
     */
    public synchronized void setPropsFileName(String propsFileName) {
        this.propsFileName = propsFileName;
        this.props = null;
    }

    public synchronized String getPropsFileName() {
        if (propsFileName == null) {
            propsFileName = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
        }
        return propsFileName;
    }

    /**
     * (Re)reads the properties file. A missing file gives empty settings.
     */
    public synchronized void load() throws IOException {
        Properties p = new Properties();
        File file = new File(getPropsFileName());
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        props = p;
    }

    /**
     * Writes the current settings back to the properties file.
     */
    public synchronized void store() throws IOException {
        File file = new File(getPropsFileName());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Properties p = getProps();
        OutputStream out = new FileOutputStream(file);
        try {
            p.store(out, "JChem Server configuration");
        } finally {
            out.close();
        }
    }

    private Properties getProps() throws IOException {
        if (props == null) {
            load();
        }
        return props;
    }

    public synchronized String getProperty(String name) throws IOException {
        String value = getProps().getProperty(name);
        return value == null ? null : value.trim();
    }

    public synchronized void setProperty(String name, String value) throws IOException {
        getProps().setProperty(name, value);
    }

    public boolean getBoolean(String name, boolean defaultValue) throws IOException {
        String value = getProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    public int getInt(String name, int defaultValue) throws IOException {
        String value = getProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String name, long defaultValue) throws IOException {
        String value = getProperty(name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * Threads used by one search; the number of processors by default.
     */
    public int getJcSearchThreadsPerCall() throws IOException {
        return getInt(JCSEARCH_THREADS_PER_CALL, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Threads used by one reaction call on reactants read by SQL; the number of processors by default.
     */
    public int getJcReactThreadsPerCall() throws IOException {
        return getInt(JCREACT_THREADS_PER_CALL, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Threads used by one index build; the number of processors by default.
     */
    public int getIndexingThreadsPerCall() throws IOException {
        return getInt(INDEXING_THREADS_PER_CALL, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Capacity of the queue between the indexing workers and the inserter.
     */
    public int getIndexQueueCapacity() throws IOException {
        return getInt(INDEX_QUEUE_CAPACITY, 1000);
    }

    /**
     * Memory (in MB) that structure caching leaves free, or null when not set.
     */
    public String getReservedMemory() throws IOException {
        return getProperty(RESERVED_MEMORY);
    }

    public boolean isJcSearchInfoToStdError() throws IOException {
        return getBoolean(JCSEARCH_INFO_TO_STDERR, false);
    }
}
