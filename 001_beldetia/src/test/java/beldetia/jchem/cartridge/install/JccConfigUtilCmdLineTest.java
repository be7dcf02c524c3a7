package beldetia.jchem.cartridge.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.install.params.InstallParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

/**
 * The SQL the configuration tool and the installer generate.
 */
public class JccConfigUtilCmdLineTest {

    private static String run(String stdin, String... args) throws Exception {
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
        try {
            JccConfigUtilCmdLine.main(args);
        } finally {
            System.setErr(err);
            System.setIn(in);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void listsOwnerPrivilegesWithJavaPermissions() throws Exception {
        String out = run("", "list-sqls-for-jcc-owner-privs", "--jcc-owner", "JCC",
                "--jchem-server-host", "jchost", "--jchem-server-port", "1234", "--oracle-version", "10.1");
        assertTrue(out, out.contains("-------------------------- CUT HERE ----------------------------"));
        for (String priv : InstallParameters.JCHEM_OWNER_PRIVILEGES) {
            assertTrue(out, out.contains("grant " + priv + " to JCC;"));
        }
        assertTrue(out, out.contains("call dbms_java.grant_permission('JCC', 'SYS:java.net.SocketPermission', "
                + "'jchost:1234', 'resolve,connect');"));
        // Oracle 10.1 also needs the shutdown hook and logging permissions
        assertTrue(out, out.contains("'SYS:java.lang.RuntimePermission', 'shutdownHooks', '');"));
    }

    @Test
    public void listsUserPrivilegesInTwoSections() throws Exception {
        String out = run("", "list-sqls-for-jcc-user-privs", "--jcc-owner", "JCC", "--jchem-server-host", "h",
                "--jchem-server-port", "1099", "--oracle-version", "11.2", "--user-to-configure", "scott");
        int dba = out.indexOf("-- To be executed as DBA:");
        int owner = out.indexOf("-- To be executed as JCC:");
        assertTrue(out, dba >= 0 && owner > dba);
        assertTrue(out, out.indexOf("call dbms_java.grant_permission('SCOTT', 'SYS:java.net.SocketPermission', 'h:1099', "
                + "'resolve,connect');") > dba);
        assertTrue(out, out.indexOf("call privman_pkg.grants_on_jcobjs('JCC', 'scott');") > owner);
        assertFalse(out, out.contains("shutdownHooks"));
    }

    @Test
    public void listsDbaSqlsWithTheDefaultRole() throws Exception {
        // the role is prompted for; an empty answer takes the default
        String out = run("\n", "list-dba-sqls", "--jcc-owner", "JCC", "--jchem-server-host", "h",
                "--jchem-server-port", "1099", "--oracle-version", "11.2");
        assertTrue(out, out.contains("create user JCC identified by <password>;"));
        assertTrue(out, out.contains("create role JCC_BASIC_ROLE;"));
        assertTrue(out, out.contains("grant JCC_BASIC_ROLE to JCC with admin option;"));
        assertTrue(out, out.contains("call JCC.privman_pkg.public_syns_for_jcobjs('JCC');"));
        // comments and blank lines get no terminator
        assertFalse(out, out.contains("-- Before installation:;"));
        assertFalse(out, out.contains("CUT HERE"));
    }

    @Test
    public void listsStagingSchemaGrantsOfTheUpgrade() throws Exception {
        String out = run("\n", "list-sqls-for-staging-schema");
        for (String priv : InstallParameters.JCHEM_OWNER_PRIVILEGES) {
            assertTrue(out, out.contains("grant " + priv + " to JCHEM_STAGING;"));
        }
    }

    @Test
    public void installerSetsUpTheOwnerSchema() throws Exception {
        InstallParameters ip = new InstallParameters();
        ip.oracleListenerPort.setUserInput("1521");
        ip.jccOwnerLogin.setUserInput("sys as sysdba");
        ip.jccOwnerPassword.setUserInput("pw");
        ip.jchemServerHost.setUserInput("h");
        ip.jchemServerPort.setUserInput("1099");
        Installer installer = new Installer(ip);
        List<String> sqls = installer.getStmtsToSetupJCartOwnerSchema(installer.jcartOwnerSchema, true);
        assertEquals("create user sys as sysdba identified by pw", sqls.get(0));
        assertEquals("grant create session to SYS", sqls.get(1));
        assertEquals(1 + InstallParameters.JCHEM_OWNER_PRIVILEGES.length + 1, sqls.size());
        assertTrue(sqls.get(sqls.size() - 1), sqls.get(sqls.size() - 1).startsWith("call dbms_java.grant_permission('SYS', "));
        assertEquals(1 + InstallParameters.JCHEM_OWNER_PRIVILEGES.length,
                installer.getStmtsToSetupJCartOwnerSchema(installer.jcartOwnerSchema, false).size());
    }

    @Test
    public void readsPipedAnswersOfSeveralPrompts() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("JCC\n1234\n".getBytes("UTF-8")));
        try {
            JccConfigUtilCmdLine cmd = new JccConfigUtilCmdLine();
            InstallParameters ip = new InstallParameters();
            cmd.promptForInput(ip.jccOwnerLogin);
            cmd.promptForInput(ip.jchemServerPort);
            assertEquals("JCC", ip.jccOwnerLogin.getUserInput());
            assertEquals("1234", ip.jchemServerPort.getUserInput());
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void asksAgainForAnUnparsableDatabaseVersion() throws Exception {
        String out = run("10,1\n10.1\n", "list-sqls-for-jcc-owner-privs", "--jcc-owner", "JCC",
                "--jchem-server-host", "h", "--jchem-server-port", "1099");
        assertTrue(out, out.contains("'SYS:java.lang.RuntimePermission', 'shutdownHooks', '');"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAMalformedDatabaseVersion() {
        InstallParameters.parseDbVersion("eleven");
    }
}
