package beldetia.jchem.db;

import java.util.Properties;

public class DatabaseConstants {

    /**
     * These values are indices into DBMS_NAMES, DBMS_DRIVERS, DBMS_URL_TEMPLATES and
     * DBMS_URL_EXAMPLES, so their order must match the array order. A new DBMS must take the next
     * index and be appended to all four arrays.
     */
    public static final int ORACLE = 0;
    public static final int MSSQL = 1;
    /**
     * MSSQL2005 shares index 1 with MSSQL, so index 1 in the DBMS arrays yields the 2005 driver,
     * template and example, not MSSQL_DRIVER or MSSQL_URL_TEMPLATE.
     */
    public static final int MSSQL2005 = MSSQL;
    public static final int MYSQL = 2;
    public static final int ACCESS = 3;
    public static final int INTERBASE = 4;
    public static final int DB2 = 5;
    public static final int POSTGRESQL = 6;
    public static final int HSQLDB = 7;
    public static final int DERBY = 8;
    public static final int COMPOSITE = 9;

    /**
     * MySQL JDBC driver name.
     */
    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

    /**
     * Apache Derby embedded JDBC driver name.
     */
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Microsoft SQL Server JDBC driver name.
     */
    public static final String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

    /**
     * Microsoft SQL Server JDBC driver name.
     */
    public static final String MSSQL2005_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    /**
     * MS Access/JDBC-ODBC Bridge JDBC driver name.
     */
    public static final String ACCESS_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

    /**
     * Interbase JDBC driver name.
     */
    public static final String INTERBASE_DRIVER = "interbase.interclient.Driver";

    /**
     * IBM DB2 driver name
     */
    public static final String DB2_DRIVER = "COM.ibm.db2.jdbc.net.DB2Driver";

    /**
     * Hyper SQL driver (HSQLDB) driver name
     */
    public static final String HSQLDB_DRIVER = "org.hsqldb.jdbcDriver";

    /**
     * Oracle driver name
     */
    public static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

    /**
     * Postgre SQL driver
     */
    public static final String POSGRESQL_DRIVER = "org.postgresql.Driver";

    public static final String COMPOSITE_DRIVER = "cs.jdbc.driver.CompositeDriver";

    /**
     * In the templates, square brackets mark optional parts and angle brackets mark required ones;
     * for example, HSQLDB_URL_EXAMPLE leaves out both the port and the database.
     */
    public static final String ORACLE_URL_TEMPLATE = "jdbc:oracle:thin:@[host][:port]:<SID>";

    public static final String MSSQL_URL_TEMPLATE = "jdbc:microsoft:sqlserver://[host][:port][;databaseName=database][;options]";

    public static final String MSSQL2005_URL_TEMPLATE = "jdbc:sqlserver://[host][:port][;databaseName=database][;options]";

    public static final String MYSQL_URL_TEMPLATE = "jdbc:mysql://[host][:port]/<database>[?options]";

    public static final String ACCESS_URL_TEMPLATE = "jdbc:odbc[:odbc data source][;options]";

    public static final String INTERBASE_URL_TEMPLATE = "jdbc:interbase:<path to interbase data file (.gdb file)>";

    public static final String DB2_URL_TEMPLATE = "jdbc:db2://[host][:port]/<database>";

    public static final String POSGRESQL_URL_TEMPLATE = "jdbc:postgresql://[host][:port]/<database>";

    public static final String HSQLDB_URL_TEMPLATE = "jdbc:hsqldb:hsql://[host][:port]/[database]";

    public static final String DERBY_URL_TEMPLATE = "jdbc:derby:[subprotocol]:<database with path>[;create=true][;options]";

    public static final String COMPOSITE_URL_TEMPLATE = "jdbc:compositesw:dbapi@[host][:port]?domain=<domain name>&dataSource=<database>";

    public static final String ORACLE_URL_EXAMPLE = "jdbc:oracle:thin:@localhost:1521:XE";
    public static final String MSSQL_URL_EXAMPLE  = "jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=mydb;selectMethod=cursor";
    public static final String MSSQL2005_URL_EXAMPLE  = "jdbc:sqlserver://localhost:1433;databaseName=mydb;selectMethod=cursor";
    public static final String MYSQL_URL_EXAMPLE  = "jdbc:mysql://localhost:3306/mydb?useCursorFetch=true&defaultFetchSize=1000";
    public static final String ACCESS_URL_EXAMPLE = "jdbc:odbc:mydatasource";
    public static final String INTERBASE_URL_EXAMPLE  = "jdbc:interbase://localhost/c:/interbase/interbasedb.gdb";
    public static final String DB2_URL_EXAMPLE = "jdbc:db2://localhost:6789/mydb";
    public static final String POSGRESQL_URL_EXAMPLE = "jdbc:postgresql://localhost:5432/mydb";
    public static final String HSQLDB_URL_EXAMPLE = "jdbc:hsqldb:hsql://localhost/";
    public static final String DERBY_URL_EXAMPLE = "jdbc:derby:/c:/databases/mydb;create=true";
    public static final String COMPOSITE_URL_EXAMPLE = "jdbc:compositesw:dbapi@10.0.0.100:9401?domain=composite&dataSource=virtualdb";

    /**
     * The DBMS names of the suported databases.
     *
     * @see #DBMS_DRIVERS
     * @see #DBMS_URL_TEMPLATES
     * @see #DBMS_URL_EXAMPLES
     */
    public static final String[] DBMS_NAMES = {"Oracle", "MS SQL Server (2005 or newer)", "MySQL", "MS Access",
            "Interbase", "IBM DB2", "PostgreSQL", "HSQLDB", "Apache Derby Embedded", "Composite"};

    /**
     * The names of the JDBC drivers of the suported databases. Their index
     * suit the index of the corresponding database in the {@link #DBMS_NAMES}.
     *
     * @see #DBMS_NAMES
     * @see #DBMS_URL_TEMPLATES
     * @see #DBMS_URL_EXAMPLES
     */
    public static final String[] DBMS_DRIVERS = {"oracle.jdbc.OracleDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "com.mysql.jdbc.Driver", "sun.jdbc.odbc.JdbcOdbcDriver", "interbase.interclient.Driver",
            "COM.ibm.db2.jdbc.net.DB2Driver", "org.postgresql.Driver", "org.hsqldb.jdbcDriver", "org.apache.derby.jdbc.EmbeddedDriver", "cs.jdbc.driver.CompositeDriver"};

    /**
     * The URL templates of the suported databases. Their index
     * suit the index of the corresponding database in the {@link #DBMS_NAMES}.
     *
     * @see #DBMS_NAMES
     * @see #DBMS_DRIVERS
     * @see #DBMS_URL_EXAMPLES
     */
    public static final String[] DBMS_URL_TEMPLATES = {"jdbc:oracle:thin:@[host][:port]:<SID>",
            "jdbc:sqlserver://[host][:port][;databaseName=database][;options]",
            "jdbc:mysql://[host][:port]/<database>[?options]",
            "jdbc:odbc[:odbc data source][;options]",
            "jdbc:interbase:<path to interbase data file (.gdb file)>",
            "jdbc:db2://[host][:port]/<database>",
            POSGRESQL_URL_TEMPLATE,
            HSQLDB_URL_TEMPLATE,
            DERBY_URL_TEMPLATE,
            COMPOSITE_URL_TEMPLATE
    };

    /**
     * The example URLs for the suported databases. Their index
     * suit to the index of the corresponding database in the {@link #DBMS_NAMES}.
     *
     * @see #DBMS_NAMES
     * @see #DBMS_DRIVERS
     * @see #DBMS_URL_TEMPLATES
     */
    public static final String[] DBMS_URL_EXAMPLES = {ORACLE_URL_EXAMPLE,
            MSSQL2005_URL_EXAMPLE,
            MYSQL_URL_EXAMPLE,
            ACCESS_URL_EXAMPLE,
            INTERBASE_URL_EXAMPLE,
            DB2_URL_EXAMPLE,
            POSGRESQL_URL_EXAMPLE,
            HSQLDB_URL_EXAMPLE,
            DERBY_URL_EXAMPLE,
            COMPOSITE_URL_EXAMPLE
    };

    /**
     * Returns default connection settings for the embedded Apache Derby database.
     *
     * @return the default settings
     */
    public static Properties getDefaultDerbySettings() {
        // A new Properties object is built on each call, so a caller can change the returned
        // settings without affecting other callers.
        Properties settings = new Properties();
        // This stores the display name at the DERBY index (8), "Apache Derby Embedded", not a
        // driver class; the class goes under connection.jdbcDriver.
        settings.put("connection.jdbcDriverName", DatabaseConstants.DBMS_NAMES[DatabaseConstants.DERBY]);
        settings.put("connection.jdbcDriver", DatabaseConstants.DERBY_DRIVER);
        // The create=true option makes Derby create the database named Database if it does not
        // exist yet, so the first connection also works on an empty setup.
        settings.put("connection.jdbcUrl", "jdbc:derby:Database;create=true");
        // Login and password are empty strings rather than absent, so lookups of these keys return
        // a value instead of null.
        settings.put("connection.login", "");
        settings.put("connection.password", "");
        settings.put("connection.propertyTable", "JChemProperties");
        return settings;
    }
}
