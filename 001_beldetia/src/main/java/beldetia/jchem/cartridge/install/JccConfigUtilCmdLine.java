/*
 * Prompts on standard input for missing settings and prints Oracle SQL statements to standard
 * error, choosing what to print from the command in the first argument. main dispatches on
 * args[0]. Most commands call parseCmdLine to fill an InstallParameters from "--option value"
 * pairs, prompt through promptForInput for each listed parameter still without input, then build a
 * statement list and hand it to printSqlList. promptForInput and promptForPassword read through
 * one static reader from readStdIn, and each prompted parameter is recorded in allUserInput. Any
 * throwable reaching main is logged and ends the process with status 1.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.params.UpgradeParameters;
import beldetia.util.MaskingCmdLinePasswdReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JccConfigUtilCmdLine {    
    
    private static final Logger logger = Logger.getLogger(JccConfigUtilCmdLine.class.getName());
    
    /**
     * Holds parameters answered through promptForInput, at most one entry per parameter name
     * because updateUserInput drops earlier entries with the same name; getAllUserInputs returns
     * this list itself.
     */
    private List<ConfigurationParameter> allUserInput = new ArrayList<ConfigurationParameter>();
    
    /**
     * Command-line options are not read here; clearing the input first means the prompt proposes
     * only the parameter's default. One grant is printed per JCHEM_OWNER_PRIVILEGES entry, with
     * the schema name passed through InstallUtil.trimSYSLogin.
     */
    private void printPrivilegesRequiredForStagingSchema() throws Exception {
        UpgradeParameters up = new UpgradeParameters();
        up.stagingSchema.setUserInput(null);
        promptForInput(up.stagingSchema);
        
        List<String> sqlList = new ArrayList<String>();
        String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
        for (int ix = 0; ix < privs.length; ix++) {
            String priv = privs[ix];
            sqlList.add("grant " + priv + " to " + InstallUtil.trimSYSLogin(up.stagingSchema.getUserInput()));
        }
        printSqlList(sqlList);
    }
    
    private void printPrivilegesRequiredForJccOwner(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        // parseCmdLine runs before the prompt loop so only parameters not given as options are
        // asked for; the version needs its own prompt because databaseVersion is a parsed field,
        // not a ConfigurationParameter.
        parseCmdLine(args, iparams);
        ConfigurationParameter[] params = new ConfigurationParameter[] {
                iparams.jccOwnerLogin,
                iparams.jchemServerHost,
                iparams.jchemServerPort
        };
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                promptForInput(p);
            }
        }
        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }
        
        List<String> sqlList = iparams.stmtsToSetupJccOwnerPrivilegesAsDba();
        printSqlList(sqlList);
    }
    
    private void printPrivilegesRequiredForJccUser(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        parseCmdLine(args, iparams);
        // A null result here (no --user-to-configure option) is what triggers
        // promptForUserToConfigure below.
        String userToConfigure = parseUserToConfigre(args);
        ConfigurationParameter[] params = new ConfigurationParameter[] {
                iparams.jccOwnerLogin,
                iparams.jchemServerHost,
                iparams.jchemServerPort
        };
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                promptForInput(p);
            }
        }
        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }
        if (userToConfigure == null) {
            userToConfigure = promptForUserToConfigure(iparams);
        }

        List<String> sqlList = new ArrayList<String>();
        // The section headers start with "--", so printSqlList prints them without a trailing
        // semicolon, and the empty separator line stays empty.
        sqlList.add("-- To be executed as DBA:");
        sqlList.addAll(InstallUtil.getJavaPermGrantStmts(userToConfigure,
            iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput(),
            iparams.databaseVersion));
        sqlList.add("");
        sqlList.add("-- To be executed as " + iparams.jccOwnerLogin.getUserInput() + ":");
        sqlList.addAll(iparams.stmtsToConfigureBasicJccRoleAsJccOwner(userToConfigure));
        printSqlList(sqlList);
    }
    
    /**
     * Prints the whole DBA script without cut lines; the basic role name is both the created role
     * and the grantee of the Java permission grants. "<password>" is printed literally and must be
     * replaced by whoever runs the script.
     */
    private void listDbaSqls(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        parseCmdLine(args, iparams);
        ConfigurationParameter[] params = new ConfigurationParameter[] {
            iparams.jccOwnerLogin,
            iparams.jchemServerHost,
            iparams.jchemServerPort,
            iparams.basicJccRole
        };
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                promptForInput(p);
            }    
        }
        // Read after the prompt loop so it holds the answered role name, not a possibly empty
        // value.
        String userToConfigure = iparams.basicJccRole.getUserInput();
        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }
        List<String> sqlList = new ArrayList<String>();
        sqlList.add("");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("-- Before installation:");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("");
        sqlList.add("-- -------------------------- JChem Owner -----------------------------");
        sqlList.add("create user " + iparams.jccOwnerLogin.getUserInput() + " identified by <password>");
        sqlList.add("--   For simplicity, UNLIMITED TABLESPACE is granted by default, but 100MB should be enough");
        sqlList.add("--   on the tablespace which is made the JChem owner's default tablespace");
        sqlList.addAll(iparams.stmtsToSetupJccOwnerPrivilegesAsDba());
        sqlList.add("");
        sqlList.add("-- -------------- Basic JChem Cartridge user role ---------------------");
        sqlList.add("create role " + userToConfigure);
        sqlList.addAll(InstallUtil.getJavaPermGrantStmts(userToConfigure,
            iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput(),
            iparams.databaseVersion));
        sqlList.add("grant " + userToConfigure + " to " + iparams.jccOwnerLogin.getUserInput() + " with admin option");
        sqlList.add("");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("-- After installation:");
        sqlList.add("-- --------------------------------------------------------------------");
        // The owner login appears twice: as the schema holding privman_pkg and as the call's
        // argument.
        sqlList.add("call " + iparams.jccOwnerLogin.getUserInput() + ".privman_pkg.public_syns_for_jcobjs('" + 
            iparams.jccOwnerLogin.getUserInput() + "')");
        printSqlList(sqlList, false);
    }
    
    /**
     * Each recognised option consumes the next argument as its value; other tokens, including the
     * command in args[0], are skipped, and a repeated option keeps its last value. For
     * {"list-dba-sqls", "--jcc-owner", "JCC", "--oracle-version", "11.2"} the owner login becomes
     * JCC and databaseVersion comes from parseDbVersion("11.2"). An option given as the last
     * argument has no value and raises ArrayIndexOutOfBoundsException, which main logs before
     * exiting with status 1.
     */
    public static void parseCmdLine(String[] args, InstallParameters iparams) {
        for (int ix = 0; ix < args.length; ix++) {
            if (args[ix].equals("--jcc-owner")) {
                ix++;
                iparams.jccOwnerLogin.setUserInput(args[ix]);
            } else if (args[ix].equals("--jchem-server-host")) {
                ix++;
                iparams.jchemServerHost.setUserInput(args[ix]);
            } else if (args[ix].equals("--jchem-server-port")) {
                ix++;
                iparams.jchemServerPort.setUserInput(args[ix]);
            } else if (args[ix].equals("--oracle-version")) {
                ix++;
                iparams.databaseVersion = InstallParameters.parseDbVersion(args[ix]);
            }
        }
    }

    /**
     * Returns the value after the first --user-to-configure, or null when the option is absent.
     */
    public static String parseUserToConfigre(String[] args) {
        for (int ix = 0; ix < args.length; ix++) {
            if (args[ix].equals("--user-to-configure")) {
                ix++;
                return args[ix];
            }
        }
        return null;
    }
    
    private void printSqlList(List<String> sqlList) {
        printSqlList(sqlList, true);
    }
    
    /**
     * Each entry gets a trailing ";" unless it is empty or starts with "--": "create role R"
     * prints as "create role R;", while "-- Before installation:" prints unchanged. The cut lines
     * frame the block to be copied.
     */
    private void printSqlList(List<String> sqlList, boolean withCutLine) {
        System.err.println("");
        if (withCutLine) {
            System.err.println("-------------------------- CUT HERE ----------------------------");
        }
        for (String cmd : sqlList) {
             System.err.println(cmd
                 + (cmd.length() == 0 || cmd.startsWith("--") 
                     ? "" : ";"));
        }
        if (withCutLine) {
            System.err.println("-------------------------- CUT HERE ----------------------------");
        }
        System.err.println("");
    }
    
    /**
     * True only when the stored answer, after default substitution in promptForInput, is exactly
     * "y"; an accepted "Y" or "yes" gives false.
     */
    public boolean promptForYesNo(ConfigurationParameter pp) throws IOException {
        promptForInput(pp);
        return pp.getUserInput().equals("y");
    }
    
    public boolean promptForYesNo(String desc, boolean defaultValue) throws IOException {
        ConfigurationParameter pp = ConfigurationParameter.createYesNo(desc, defaultValue);
        return promptForYesNo(pp);
    }
    
    /**
     * One reader is reused across all prompts so lines it has buffered ahead are not lost between
     * calls; stdinReaderSource remembers which stream it wraps.
     */
    private static BufferedReader stdinReader;
    private static InputStream stdinReaderSource;
    
    public static String readStdIn() throws IOException {
        // The reader is rebuilt when System.in has been replaced, for example through
        // System.setIn, so answers come from the current stream. readLine returns null at end of
        // input.
        if (stdinReader == null || stdinReaderSource != System.in) {
            stdinReaderSource = System.in;
            stdinReader = new BufferedReader(new InputStreamReader(System.in));
        }
        return stdinReader.readLine();
    }
    
    /**
     * The loop retries after an IllegalArgumentException and returns after the first prompt that
     * completes. The RuntimeException is reached only if jccUser already has input when the loop
     * condition is checked, either from the start or after a prompt that threw.
     */
    private String promptForUserToConfigure(InstallParameters iparams) throws IOException {
        ConfigurationParameter jccUser = ConfigurationParameter.create(
            "jcc.user",
            "The Oracle user to be configured for using JChem Cartridge installed in " + iparams.jccOwnerLogin.getUserInput(), 
            "The target Oracle user",
            null,
            "zazie");
        
        while (!jccUser.hasUserInput()) {
            try {
                promptForInput(jccUser);
                return jccUser.getUserInput();
            } catch (IllegalArgumentException iae) {
            }
        }
        throw new RuntimeException("No user to configure");
    }
    
    /**
     * Without a console (answers piped in), the password is read as a plain line through readStdIn
     * so it shares the buffer with the other answers; with a console the masking reader hides the
     * typing. A null from either source prints a warning and asks again, while an empty line is
     * accepted as an empty password.
     */
    public static void promptForPassword(ConfigurationParameter password) throws IOException {
        String pwd = null;
        String prompt = password.getPromptMessage();
        
        while (pwd == null) {
            char[] pw;
            if (System.console() == null) {
                // Piped answers: the password line comes through the reader of the other answers.
                System.out.print(prompt + ": ");
                String line = readStdIn();
                pw = line == null ? null : line.toCharArray();
            } else {
                pw = MaskingCmdLinePasswdReader.getPassword(System.in, prompt + ": ");
            }
            if (pw != null) {
                pwd = new String(pw);
                break;
            }
            InstallCmdLine.warn("Password is required!");
        }                    
        
        password.setUserInput(pwd);
    }
    
    /**
     * Returns null when v is acceptable, otherwise the text promptForInput shows before asking
     * again. "?" returns the description, so it is never accepted as an answer. Parameters without
     * allowed values accept anything; an empty answer passes when a default exists; otherwise the
     * trimmed answer must match an allowed value exactly. With allowed values [y, n], " n "
     * passes, while "N" gives "Invalid value: N. Allowed values: y, n".
     */
    public static String checkValue(ConfigurationParameter pp, String v) {
        if (v.equals("?")) {
            return pp.getDescription();
        }
        List<String> allowedValues = pp.getAllowedValues();
        if (allowedValues == null || allowedValues.size() == 0) {
            return null;
        }
        if ((v.length() == 0) && (pp.getDefaultValue() != null)) {
            // use default value
            return null;
        }
        if (allowedValues.contains(v.trim())) {
            return null;
        }
        return "Invalid value: " + v + ". Allowed values: " + clean(allowedValues);
    }
    
    /**
     * Strips the brackets from List.toString: [y, n] becomes "y, n".
     */
    private static String clean(List<String> allowedValues) {
        String s = allowedValues.toString();
        s = s.substring(1, s.length() - 1);
        return s;
    }
    
    /**
     * Removes every entry with the same name before appending, so the latest answer is kept and
     * placed last.
     */
    private void updateUserInput(ConfigurationParameter pp) {
        Iterator<ConfigurationParameter> iter = allUserInput.iterator();
        while (iter.hasNext()) {
            ConfigurationParameter p = iter.next();
            if (p.getName().equals(pp.getName())) {
                iter.remove();
            }
        }
        allUserInput.add(pp);
    }
    
    /**
     * Repeats until parseDbVersion accepts the answer. On rejection the warning echoes the
     * rejected text, and clearing the input keeps the loop running and makes the next prompt
     * propose the default again rather than the bad value.
     */
    private void promptForDbVersion(InstallParameters iparams) throws IOException {
        ConfigurationParameter pDbVer = ConfigurationParameter.create(
            "oracle.version",
            "Target Oracle version specified as <major-version>.<minor-version>",
            "Target Oracle version", 
            null,
            "11.2");
        while (!pDbVer.hasUserInput()) {
            try { 
                promptForInput(pDbVer);
                iparams.databaseVersion = InstallParameters.parseDbVersion(pDbVer.getUserInput());
                break;
            } catch (IllegalArgumentException iae) {
                InstallCmdLine.warn("Invalid value: " + pDbVer.getUserInput());
                pDbVer.setUserInput(null);
            }
        }
    }
    
    /**
     * Password parameters skip all of this and go to promptForPassword. Otherwise the prompt is
     * built like "\nTarget Oracle version [11.2]: ", proposing the existing input, else the
     * default, and it is repeated while checkValue reports an error.
     */
    public void promptForInput(ConfigurationParameter p) throws IOException {
        
        if (p.isPassword()) {
            promptForPassword(p);
            return;
        }
        
        String prompt = "\n" + p.getPromptMessage();
        String proposedInput = null;
        
        if (p.getAllowedValues() != null) {
            String allowedValues = clean(p.getAllowedValues());
            prompt = prompt + " (" + allowedValues + ")";
        }
        
        // Check previous user input:
        if (p.hasUserInput()) {
            proposedInput = p.getUserInput();
        } else if (p.hasDefaultValue()) {
            proposedInput = p.getDefaultValue();
        }
        if (proposedInput != null) {
            prompt = prompt + " [" + proposedInput + "]";
        }                    
        prompt += ": ";
        System.out.print(prompt);
        String input = readStdIn();
        String errMsg = checkValue(p, input);
        while (errMsg != null) {
            InstallCmdLine.warn(errMsg);
            System.out.print(prompt);
            input = readStdIn();
            errMsg = checkValue(p, input);
        }
        // An empty answer takes the proposal, which is null when the parameter has neither input
        // nor default; a non-empty answer is stored untrimmed even though checkValue compared it
        // trimmed.
        if (input.length() == 0) {
            input = proposedInput;
        }
        p.setUserInput(input);
        updateUserInput(p);
    }

    public List<ConfigurationParameter> getAllUserInputs() {
        return allUserInput;
    }

    /**
     * Adds a non-blank requirement on top of promptForInput, which can store an empty or null
     * value when the parameter has neither allowed values nor a default.
     */
    public void promptCheckInput(ConfigurationParameter pp) throws IOException {
        while (true) {
            promptForInput(pp);
            String i = pp.getUserInput();
            if (i == null || i.trim().length() == 0) {
                InstallCmdLine.warn("Required parameter:");
            } else {
                break;
            }
        }
    }
    
    /**
     * Exits with status 1, so main never reaches args[0] when no arguments are given.
     */
    private static final void printUsageAndExit() {
        System.err.println("");
        System.err.println("Arguments: command [options]");
        System.err.println("");
        System.err.println("   where command may be list-sqls-for-jcc-owner-privs, list-sqls-for-jcc-user-privs, list-sqls-for-creating-pub-syns, list-sqls-for-dropping-pub-syns, list-dba-sqls, list-sqls-for-staging-schema, config-index-user");
        System.err.println("");
        System.exit(1);
    }
    
    public static final void main(String[] args) {
        try {
            if (args.length == 0) {
                printUsageAndExit();
            }
            
            JccConfigUtilCmdLine cmd = new JccConfigUtilCmdLine();
            
            if (args[0].equals("list-sqls-for-jcc-owner-privs")) {
                cmd.printPrivilegesRequiredForJccOwner(args);
            } else if (args[0].equals("list-sqls-for-jcc-user-privs")) {
                cmd.printPrivilegesRequiredForJccUser(args);
            } else if (args[0].equals("list-sqls-for-creating-pub-syns")) {
                // The two public synonym commands only print template calls with placeholders and
                // ask for no input.
                System.err.println("call <jcc-owner-schema>.privman_pkg.public_syns_for_jcobjs('<jcc-owner-schema>')");
            } else if (args[0].equals("list-sqls-for-dropping-pub-syns")) {
                System.err.println("call <jcc-owner-schema>.privman_pkg.drop_public_syns_for_jcobjs('<jcc-owner-schema>')");
            } else if (args[0].equals("list-dba-sqls")) {
                cmd.listDbaSqls(args);
            } else if (args[0].equals("list-sqls-for-staging-schema")) {
                cmd.printPrivilegesRequiredForStagingSchema();
            } else if (args[0].equals("config-index-user")) {
                // Delegates to IndexUserConfig.main with a null argument array, so the remaining
                // command-line arguments are not passed on.
                IndexUserConfig.main(null);
            } else {
                printUsageAndExit();
            }
        } catch (Throwable throwable) {
            // The log entry depends on the logger level, but the exit with status 1 happens
            // regardless.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
            }
            System.exit(1);
        }
    }
    
    /**
     * Host, listener port and instance name come from iparams; a port that is not an integer
     * raises NumberFormatException before any connection is tried.
     */
    public static Connection createConnection(InstallParameters iparams, String login, String password)
    throws NumberFormatException, ClassNotFoundException, SQLException {
        return ConnectUtil.getConnection(
            iparams.oracleHost.getUserInput(),
            Integer.parseInt(iparams.oracleListenerPort.getUserInput()),
            iparams.oracleInstanceName.getUserInput(),
            login, password);
    }

}
