package beldetia.jchem.cartridge.install.schema;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading a script into a database with the all_errors view the loader checks.
 */
public class PlSqlLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheStatementsAfterAOneLineBlockComment() throws Exception {
        File script = tmp.newFile("script.sql");
        FileWriter w = new FileWriter(script);
        w.write("/* creates the table */\ncreate table loaded (a int)\n/\n");
        w.close();
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:plsqlloader;create=true");
        try {
            Statement st = conn.createStatement();
            st.execute("create table all_errors (owner varchar(30), type varchar(30), name varchar(30), "
                    + "text varchar(100), line int, position int, sequence int)");
            st.close();
            new PlSqlLoader(conn).load(script.getPath());
            assertTrue(conn.getMetaData().getTables(null, null, "LOADED", null).next());
        } finally {
            conn.close();
        }
    }
}
