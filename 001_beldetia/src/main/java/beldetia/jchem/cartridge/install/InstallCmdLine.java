/*
 * Drives a command-line install of JChem Cartridge. The constructor parses flags, and install()
 * then either prompts for every parameter and asks for confirmation, or loads them from an
 * unattended parameter file and validates them; in both cases Installer runs afterwards unless
 * only JChem Server is wanted. While parameters are collected, checkStartNewJChemServer makes sure
 * a compatible JChem Server answers at the configured RMI locator, starting a local one through a
 * ServerCtrl when needed. That ServerCtrl lives in a field, is replaced whenever a fresh one is
 * made, and is stopped when install() ends. One InstallParameters object is shared by all steps
 * and saved to the configuration file at several points.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallCmdLine {

    private static final Logger logger = Logger.getLogger(InstallCmdLine.class.getName());
    /**
     * If true, we prompt for jchemServerMaxmem even for Windows installation
     */
    public static final boolean PROMPT_FOR_WSERVICE_PARAMS = true; 
    
    public static final boolean PROMPT_FOR_JDBC_DRIVER_PATH = false;
    
    /**
     * Path given after --unattended-params; null selects the interactive path in install().
     */
    protected String unattendedParamFile;
    
    /**
     * Manual follow-up tasks. When this list is not empty, main prints them, numbered from 1,
     * instead of the completion banner.
     */
    protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();

    /**
     * Value of --oracle-home. In unattended mode a blank value is replaced by the parameter file's
     * Oracle home, and a non-blank one overrides it.
     */
    protected String oracleHome;
    
    protected boolean skipPrivilegeChecks;
    
    /**
     * Set by --jcserver-only: skips the Oracle home setup, the database login and role prompts and
     * the Installer run, leaving only JChem Server parameters and start-up.
     */
    protected boolean jcServerOnly;
    
    protected boolean serviceOnly;
    
    /**
     * Prompt helper whose record of every answered parameter is what confirmUserInput lists back
     * to the user.
     */
    protected JccConfigUtilCmdLine cmdLine = new JccConfigUtilCmdLine();
    
    /**
     * Controls the local JChem Server. createFreshServerCtrl stops the current one before
     * replacing it, and install() stops whichever is current when it finishes.
     */
    private ServerCtrl serverCtrl;
    
    /**
     * Set when the user declines the confirmation; main reads it to choose the closing status
     * line.
     */
    private boolean userCancelled;
    
    public InstallCmdLine( String[] args ) throws IOException {
        // Option values are taken by pre-incrementing i, so a value is consumed and skipped by the
        // loop. A value-taking flag given last throws ArrayIndexOutOfBoundsException, and any
        // unknown token throws IllegalArgumentException.
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("--oracle-home")) {
                oracleHome = args[++i];
            } else if (args[i].equals("--unattended-params")) {
                unattendedParamFile = args[++i];
            } else if (args[i].equals("--jcserver-only")) {
                jcServerOnly = true;
            } else if (args[i].equals("--service-only")) {
                serviceOnly = true;
            } else if (args[i].equals("--skip-privilege-checks")) {
                skipPrivilegeChecks = true;
            } else {
                throw new IllegalArgumentException( "Invalid argument: "+args[i] );
            }
        }
        
        // Checked after the loop, so the two flags are rejected whichever order they appear in.
        if (jcServerOnly && unattendedParamFile != null) {
            throw new IllegalArgumentException("JChem Server-only installation is not supported in the unattended mode.");
        }
        
    }
    
    public void install() throws Exception {
        
        // One InstallParameters instance carries every answer through prompting, validation, the
        // server checks, Installer and the saves to the configuration file.
        InstallParameters ip = new InstallParameters();
        ip.skipPrivilegeChecks = skipPrivilegeChecks;
        
        // A controller exists from the start, so stopJChemServer in the finally block always has
        // one to call stop on, even if a later step fails first.
        serverCtrl = new ServerCtrl(ip);
        
        try {
            if (unattendedParamFile == null) {
                getParamsInteractively(ip);
                // Nothing is installed unless the user confirms the parameters listed back by
                // confirmUserInput.
                if (confirmUserInput("Install")) {
                    install(ip);
                    // If the user cancels the installation, it's as if it had never been started.
                    // Therefore, we don't install the service.
                    installJChemServerAsAService(ip);
                } else {
                    userCancelled = true;
                }
            } else {
                // Unattended path: there are no prompts and no service installation. Parameters
                // come from the file and are validated by checkParams before anything else runs.
                ip.loadUiFromFiles(unattendedParamFile);
                checkParams(ip);
                // Saved before the server is started, as the interactive path does before starting
                // JChem Server.
                ip.store(ServerCtrl.getConfigFilePath());
                serverCtrl.startCheckPort();
                install(ip);
            }
            
            // Saved again after installation, so the file holds the final state of ip, including
            // anything changed after the earlier save.
            ip.store(ServerCtrl.getConfigFilePath());
        } finally {
            // Runs on success, cancel or failure, so the server controlled by serverCtrl is
            // stopped whenever install() ends.
            stopJChemServer();
        }
    }
    
    /**
     * Applies the --oracle-home value to ip, validates it with checkOracleHome and initialises
     * ConnectUtil from it. Only the interactive path calls this, and only outside server-only
     * mode.
     */
    protected void initOracleHome( InstallParameters ip ) 
                                                    throws IOException, InterruptedException, InstantiationException, 
                                                           IllegalAccessException, ClassNotFoundException, SQLException {
        ip.oracleHome.setUserInput(oracleHome);
        ip.checkOracleHome();
        ConnectUtil.initInstance(ip.oracleHome.getUserInput());
        ConnectUtil.initInstance(oracleHome);        
    }
    
    /**
     * Validates unattended parameters, throwing IllegalArgumentException on the first problem.
     * With a DBA login, only that login is checked. Without one, the owner login and its TNS name
     * are checked, and a basic role that is set must already exist, because no DBA is available to
     * create it.
     */
    private void checkParams( InstallParameters ip ) throws Exception {
        if (oracleHome == null || oracleHome.trim().length() == 0) {
            oracleHome = ip.oracleHome.getUserInput();
        } else {
            ip.oracleHome.setUserInput(oracleHome);
        }
        ip.checkOracleHome();
        
        if (ip.jdbcDriver.hasUserInput()) {
            // A JDBC driver path is optional, but if one is given it must name an existing regular
            // file; the error message shows the canonical path.
            File jdbc = new File(ip.jdbcDriver.getUserInput());
            if (!jdbc.isFile()) {
                throw new IllegalArgumentException("The file "+jdbc.getCanonicalPath()+" doesn't exist.");
            }
        }
        
        if (ip.dbaLogin.hasUserInput()) {
            ip.checkLogin(ip.dbaLogin, ip.dbaPassword);
        } else {
            if (ip.jccOwnerLogin.hasUserInput()) {
                ip.checkTnsName(ip.jccOwnerLogin, ip.jccOwnerPassword);
                ip.checkLogin(ip.jccOwnerLogin, ip.jccOwnerPassword);
                
                if (ip.basicJccRole.hasUserInput() && !ip.doesBasicJccRoleExist() ) {
                    throw new IllegalArgumentException("Basic JCC role is set to " +
                        ip.basicJccRole.getUserInput()+", but the role doesn't exist "+
                        "and we have no DBA login to set it up!");
                }
            } else {
                throw new IllegalArgumentException("You need to specify 'jcart.owner.login', if you don't specify DBA");
            }
        }
    }
    
    /**
     * In server-only mode this returns before Installer is created, so only server start-up and
     * the configuration saves take place.
     */
    private void install( InstallParameters ip ) 
                                throws Exception {
        if (jcServerOnly) {
            return;
        }
        Installer installer = new Installer(ip);
        installer.install();
    }
    
    /**
     * Order matters here. Oracle and server parameters come first, so a JChem Server is running
     * before any login is checked. The DBA login is asked before the owner login because the owner
     * failure handling needs it to tell a wrong password from a missing schema. The TNS check then
     * uses whichever of the two logins was given.
     */
    protected void getParamsInteractively( InstallParameters ip ) 
                                throws Exception {
        getOracleParamsInteractively(ip);
        getCheckJChemServerParamsInteractively(ip);
        checkStartNewJChemServer(ip, false);
    
        if (!jcServerOnly) {
            getCheckDbaLoginInteractively(ip);
            getCheckJCartOwnerLoginInteractively(ip);
            checkTnsNameInteractively(ip);
            getBasicJccRoleNameInteractively(ip);
        }
    }
    
    protected void getOracleParamsInteractively( InstallParameters ip ) 
                                        throws IOException, InterruptedException, InstantiationException, 
                                               IllegalAccessException, ClassNotFoundException, SQLException {
        if (!jcServerOnly) {
            initOracleHome(ip);
        }
    
        cmdLine.promptForInput(ip.oracleHost);
    
        // Re-prompts until the port parses as an int: 15x1 is rejected with a warning, while 1521
        // breaks out. The range is not checked.
        while (true) {
            try {
                cmdLine.promptForInput(ip.oracleListenerPort);
                Integer.parseInt(ip.oracleListenerPort.getUserInput());
                break;
            } catch (NumberFormatException nfe) {
                warn(ip.oracleListenerPort.getUserInput()+" is not a number");
            }
        }
    
        cmdLine.promptForInput(ip.oracleInstanceName);
    
        // The TNS name defaults to the instance name; it is only prompted for
        // with SQL*Plus versions older than 10.
    
        if (ip.useSqlPlus() && !jcServerOnly) {
            ip.tnsName.setDefaultValue(ip.oracleInstanceName.getUserInput());
            if (ip.sqlPlusMajorVersion < 10) {
                cmdLine.promptForInput(ip.tnsName);
            } else {
                // For version 10 and later the default is copied into the user input, so later TNS
                // checks see a value without any prompt.
                ip.tnsName.setUserInput(ip.tnsName.getDefaultValue());
            }
        }	    
    }
    
    protected void getCheckJChemServerParamsInteractively( InstallParameters ip ) throws Exception {
        
        cmdLine.promptForInput(ip.jchemServerHost);
    
        cmdLine.promptForInput(ip.jchemServerPort);
    
        // Maximum memory is asked only for a local server; because PROMPT_FOR_WSERVICE_PARAMS is
        // true, it is asked on Windows as well.
        if (ip.isJCServerLocal() 
                        && (PROMPT_FOR_WSERVICE_PARAMS || !RuntimeUtils.isWindows())) {
    
            cmdLine.promptForInput(ip.jchemServerMaxmem);
    
        }
        
        getStructureCacheId(ip);

        // Save the configuration to file before JChem Server is started.
        ip.store(ServerCtrl.getConfigFilePath());    
    }
    
    protected void getStructureCacheId( InstallParameters ip ) throws Exception {
          cmdLine.promptForInput(ip.structureCacheId);
    }
    
    protected void getCheckDbaLoginInteractively( InstallParameters ip ) 
                                throws IOException, SQLException {
    
        // A blank DBA login skips the loop and leaves no DBA. Otherwise the password is asked and
        // checked, and on rejection the login is asked again, so a blank answer at that point also
        // exits without a DBA.
        cmdLine.promptForInput(ip.dbaLogin);

        while (ip.dbaLogin.hasUserInput()) {
            JccConfigUtilCmdLine.promptForPassword(ip.dbaPassword);
    
            try {
                ip.checkDbaLogin();
                break;
            } catch (IllegalArgumentException iae) {
                warn("Error: "+iae.getMessage());
                cmdLine.promptForInput(ip.dbaLogin);
            }
        }
    }
    
    /** Prompts for the JChem Cartridge owner's login and password until they are
     *  accepted, or the owner schema is found to be missing (it will then be created).
     */
    protected void getCheckJCartOwnerLoginInteractively( InstallParameters ip ) 
                    throws SQLException, IOException 
    {
    
        while (true) {
            try {
                cmdLine.promptCheckInput(ip.jccOwnerLogin);
                JccConfigUtilCmdLine.promptForPassword(ip.jccOwnerPassword);
                ip.checkJCartOwnerLogin();
    
                // This will only be reached, if the schema exists, and password is good
                break;
    
            } catch (IllegalArgumentException iae) {
                // Guarded so the stack trace is logged only at FINEST; the user sees the message
                // printed by handleJCartOwnerLoginCheckFailure.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, " - ", iae);
                }
    
                if (handleJCartOwnerLoginCheckFailure(ip, iae)) {
                    break;
                }
            }
        }
    }
    
    /** Returns true if the owner schema doesn't exist and will be created,
     *  false if the owner's login should be asked for again. */
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip, IllegalArgumentException iae)
    throws SQLException {
        
        // The existence check is reached only when the cause is SQL error 1017 and a DBA login was
        // given. Example: error 1017 with a DBA login and an absent schema returns true. Any other
        // cause prints the exception message and returns false, so the caller asks for the login
        // again.
        Throwable cause = iae.getCause();
        // Oracle error 1017: invalid username/password
        boolean loginFault = cause instanceof SQLException 
        && ((SQLException)cause).getErrorCode()==1017;
    
        if (loginFault && ip.dbaLogin.hasUserInput()) {
            if (InstallUtil.userExists(ip, ip.jccOwnerLogin)) {
                err("Wrong password");
            } else {
                warn("Schema " +ip.jccOwnerLogin.getUserInput()+ " doesn't exists. It will be created");
                return true;
            }
        } else {
            err(iae.getMessage());
        }
        return false;
    }
    
    protected void checkTnsNameInteractively( InstallParameters ip ) throws IOException {
        
        if (!ip.useSqlPlus()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("SQL*Plus is not used, skip checking TNS name");
            }
            return;
        }
        
        // Checks the TNS name with the DBA credentials when a DBA login was entered, otherwise
        // with the cartridge owner's.
        ConfigurationParameter login = ip.dbaLogin;
        ConfigurationParameter password = ip.dbaPassword;
    
        if (!login.hasUserInput()) {
            login = ip.jccOwnerLogin;
            password = ip.jccOwnerPassword;
        }
    
        while (true) {
            try {
                cmdLine.promptForInput(ip.tnsName);
                ip.checkTnsName(login, password);
                break;
            } catch (IllegalArgumentException iae) {
                warn("The TNS name "+ip.tnsName.getUserInput() + " doesn't work with sqlplus. "
                        +"Please, specify another one.");            
            }
        }
    }
    
    protected void getBasicJccRoleNameInteractively( InstallParameters ip ) throws SQLException, IOException {
    
        ConfigurationParameter param = ConfigurationParameter.createYesNo(
                "Do you want to use a role for basic JChem Cartridge user privileges? " +
                "(This role will be granted to "+ip.jccOwnerLogin.getUserInput()+" WITH ADMIN OPTION. "
                + "DataVault users, please, answer with with \"n\")", 
                true );
    
        cmdLine.promptForInput(param);
        // Any answer other than "y" returns without asking for a role, leaving basicJccRole unset.
        if (!param.getUserInput().equals("y")) {
            return; 
        }
    
        // Loops until the named role exists, or a DBA with role-creation privileges is available
        // so that it will be created; otherwise it warns and asks for another name.
        while (true) {
            cmdLine.promptForInput(ip.basicJccRole);
            if (ip.doesBasicJccRoleExist()) {
                break;
            }
    
            if (ip.hasDbaWithCreateRolePrivs()) {
                warn("Role "+ip.basicJccRole.getUserInput()+" doesn't exist, it will be created");
                break;
            } else {
                warn("Role "+ip.basicJccRole.getUserInput()+" doesn't exist and you didn't specify "
                        +"a DBA login that could be used to create it. "
                        +"Please, specify an existing role "
                        +"to be used for JChem Cartridge users."); 
            }
        }
    
    }
    
    /** Checks whether a JChem Server is running at the RMI locator of 'ip'.
     * 
     * If none is running, starts a local JChem Server, or asks the user to start the remote one.
     * If a compatible server is running, returns. If an incompatible server version is running,
     * it asks the user to stop it.
     * 
     * If 'stickWithCurrentLocator' is true and an unknown service is running at the current
     * RMI locator, an IllegalArgumentException is thrown.
     * 
     * @param stickWithCurrentLocator
     * @throws Exception 
     */
    public void checkStartNewJChemServer( InstallParameters ip, boolean stickWithCurrentLocator ) throws Exception {
        // Delegates with interactive true, so an incompatible server leads to a wait for the user
        // rather than an exception.
        checkStartNewJChemServer(ip, stickWithCurrentLocator, true);
    }
    
    public void checkStartNewJChemServer( InstallParameters ip, boolean stickWithCurrentLocator, boolean interactive ) 
                                                        throws Exception {

        final String msgTryingToStartServer = "Trying to start JChem Server...";
    
        final String msgNotLocalServer = 
            "JChem Server is configured to run on "+ip.jchemServerHost.getUserInput()+
            ". Please, start JChem Server on "+ip.jchemServerHost.getUserInput()+". " +
            "Press <Enter>, when started.";
    
        String verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
    
        int attCount = 0;
        while (true) {
            // The counter is tested before it is incremented: passes with attCount 0 to 120 run,
            // and the 122nd pass throws. This bounds how often the user is asked to start or stop
            // a server.
            if (attCount++ > 120) {
                throw new RuntimeException("Has been attempting too many times to locate server.");
            }

            if (verCode == InstallUtil.RUNNING_JCSRV_NONE){

                // No server answers. A local one is started with a fresh controller and must be
                // running afterwards, or an error is thrown. For a remote host, the user is asked
                // to start it, and the loop checks again after Enter.
                createFreshServerCtrl(ip);
                if (ip.isJCServerLocal()) {
                    msg(msgTryingToStartServer);
                    serverCtrl.start();
                    if (serverCtrl.isRunning()) {
                        return;
                    } else {
                        throw new RuntimeException("An error occurred, while starting JChem Server. "
                                +"Please, consult the JChem Server logs for more information.");
                    }
                } else {
                    msg(msgNotLocalServer);
                    JccConfigUtilCmdLine.readStdIn();
                }
            } else if (verCode == "") {
                return;      
            } else if (verCode == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE) {
                String msgUnknownService = "An unknown service is running at "+ip.getRmiLocator()+".";
                // Unknown service: with stickWithCurrentLocator set, the caller must pick another
                // host and port. Otherwise a local server is started through startCheckPort and
                // the loop checks again, whether or not isRunning reports success.
                if (stickWithCurrentLocator) {
                    throw new IllegalArgumentException(msgUnknownService
                            +" Please, specify another "
                            +"hostname:port combination.");
                } else {
                    msg(msgUnknownService);
                    
                    if (ip.isJCServerLocal()) {
                        msg(msgTryingToStartServer);
                        createFreshServerCtrl(ip);
        
                        serverCtrl.startCheckPort();
                        if (serverCtrl.isRunning()) {
                            msg("JChem Server has been started at port "+ip.jchemServerPort.getUserInput()+".");
                        }
                    } else {
                        msg(msgNotLocalServer);
                        JccConfigUtilCmdLine.readStdIn();
                    }
                }
            } else {
                String errorMessage = "Incompatible JChem Server version is running at "
                    +ip.getRmiLocator()+": "+verCode;
                // Incompatible version: interactive callers wait for the user to stop it and check
                // again, while non-interactive ones fail at once.
                if (interactive) {
                    warn(errorMessage);
                    warn("Please, stop the incompatible JChem Server version and press <Enter>, when stopped.");
                    JccConfigUtilCmdLine.readStdIn();
                } else {
                    throw new IllegalArgumentException(errorMessage);
                }
            } 
    
            // Each pass ends by querying the locator again, so every branch that neither returns
            // nor throws is decided by the next check.
            verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
        }
    
    }
    
    private void createFreshServerCtrl( InstallParameters ip ) 
                                throws IOException, InterruptedException {
        // Stopping first ensures the previous controller's server is stopped before its reference
        // is replaced.
        stopJChemServer();
        serverCtrl = new ServerCtrl(ip);
    }
    
    protected void stopJChemServer() throws IOException, InterruptedException {
        if (serverCtrl != null) {
            serverCtrl.stop();
        }
    }

    private void installJChemServerAsAService( InstallParameters ip ) throws IOException, InterruptedException {
        
        // Offered only for a local server on Windows. The service name is prompted for until
        // checkServiceName accepts it, and a rejected name is cleared before asking again.
        if (!ip.isJCServerLocal()) {
            return;
        }
    
        String q = "Do you want to install JChemServer as an operating system service?";
        if (RuntimeUtils.isWindows() && cmdLine.promptForYesNo(q, true)) {
            while (true) {
                cmdLine.promptForInput(ip.serviceName);
                try {
                    ip.checkServiceName();
                    break;
                } catch (IllegalArgumentException iae) {
                    ip.serviceName.setUserInput(null);
                    msg(iae.getMessage());
                }
            }
            cmdLine.promptForInput(ip.serviceDisplayName);
            WindowsServiceInstaller wsi = new WindowsServiceInstaller(ip);
            wsi.installService();
            
            msg("Service successfully created. Check the settings in the \"Services\" Microsoft Management Console");
        }
    }
    
    protected boolean confirmUserInput( String message ) throws IOException {
        
        System.out.println("\n\nYou have entered the following parameters:");
        System.out.println("==========================================\n");
                
        // Lists every answer recorded by cmdLine except passwords, then returns the user's yes/no
        // on proceeding with the named action.
        Iterator<ConfigurationParameter> iter = cmdLine.getAllUserInputs().iterator();
        while (iter.hasNext()) {
            ConfigurationParameter pp = iter.next();
            if (!pp.isPassword()) {
                System.out.println(pp.getPromptMessage() + ": " + pp.getUserInput());
            }
        }
        
        String q = "Proceed with the "+message+"?";
        
        return cmdLine.promptForYesNo(q, false);
    }
    
    protected void printTasksLeftForUser() {
        warn("You have to manually perform the following tasks:");
        // Tasks are numbered from 1 in list order.
        for (int i=0; i<tasksLeftForUser.size(); i++) {
            String task = tasksLeftForUser.get(i);
            System.out.println("\n"+(i+1)+". "+task);
        }
    }
    
    /**
     * warn and msg print the same prefix; only err adds the ERROR: label.
     */
    public static void warn( String w ) {
        System.out.println("\n====> "+w);
    }
    
    public static void err( String w ) {
        System.out.println("\n====> ERROR: "+w);
    }
    
    public static void msg( String w ) {
        System.out.println("\n====> "+w);
    }

    /**
     * Exit status is 1 for ManualUpgradeNeededException, which reports only its message, and 2,
     * with a stack trace, for any other Throwable. Normal completion, including a user cancel,
     * returns without calling System.exit.
     */
    public static void main( String[] args ) {
        try {
            InstallCmdLine i = new InstallCmdLine(args);
            i.install();
            
            String statusMessage;
            if (i.userCancelled) {
                statusMessage = "USER CANCELLED THE INSTALLATION.";
            } else {
                statusMessage  = "INSTALL SUCCESSFULLY COMPLETED.";
            }
            
            // The banner shows only when no manual tasks remain. Otherwise the task list replaces
            // it, and the cancel or success status is not printed.
            if (i.tasksLeftForUser.size() == 0) {
                System.out.println("\n\n================================\n"
                        +statusMessage
                        +"\n================================\n\n");            
            } else {
                System.out.println("\n\nInstall completed with tasks left to be manually performed:");
                i.printTasksLeftForUser();
            }
        } catch (ManualUpgradeNeededException manu) {
            err(manu.getMessage());
            System.exit(1);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            System.exit(2);
        }
    }

    
}
