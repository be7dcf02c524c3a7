/*
 * Installs, updates, probes and deletes a Windows service by building command lines for the
 * prunsrv service wrapper. The service runs the server Bootstrapper class in a JVM. Every
 * operation first calls initCommand, which sets jcartDir to the working directory and picks the
 * prunsrv executable, so the later arguments that use those fields depend on that call coming
 * first. The next argument is //XS//name, where the letter X selects the operation. execCommand
 * then hands the argument array and an exit code to RuntimeUtils.exec.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsServiceInstaller {
	
	private static final Logger logger = Logger.getLogger(WindowsServiceInstaller.class.getName());
	
	public static final String SRV_DESCRIPTION = "JChem Cartridge Server";
	
	private InstallParameters ip;
	
	/**
	 * Set on every initCommand call. It is null until the first command has been built.
	 */
	private File jcartDir;
	
	private File prunSrv;
	
	
	public WindowsServiceInstaller(InstallParameters ip) {
		super();
		this.ip = ip;
	}
	
	
	public void installService() throws IOException, InterruptedException {
		// "I" produces the //IS// install switch.
		installOrUpdateService("I");
	}

	
	public void upgradeService() throws IOException, InterruptedException {
		// "U" produces the //US// update switch and uses exit code 6 below.
		installOrUpdateService("U");		
	}
	
	
	private void installOrUpdateService(String discrim) throws IOException, InterruptedException {
		ArrayList<String> argList = initCommand();
		// For example, discrim "U" and service name "Srv" give "//US//Srv".
		argList.add("//" + discrim + "S//" + ip.serviceName.getUserInput());
		argList.add("--DisplayName=" + ip.serviceDisplayName.getUserInput());
	    argList.add("--Install=" + prunSrv.getCanonicalPath());
		String javaHome = System.getProperty("java.home");
		// Only the server VM of the running JVM's java.home is accepted. If it is missing, the
		// method throws before any command runs.
		File jvmDll = new File(javaHome + "\\bin\\server\\jvm.dll");
		if(!jvmDll.exists()) {
			throw new IllegalArgumentException(jvmDll.getCanonicalPath() + " not found. JAVA_HOME must point " +
				"to a JDK instead of a JRE.");
		}
		argList.add("--JavaHome=" + javaHome);
		argList.add("--Jvm=" + jvmDll.getCanonicalPath());
		File confDir = new File(jcartDir, "conf");
		File jcartPropFile = new File(confDir, "jcart.properties");
		// The '#' characters separate several JVM options packed into one prunsrv argument.
		argList.add("--JvmOptions=-Xrs#-Doracle.home=" + ip.oracleHome.getUserInput() + 
			"#-Dbeldetia.jchem.cartridge.config.file=" + jcartPropFile.getCanonicalPath());
		// jchem.jar is looked up in the lib folder next to the working directory, under its
		// parent.
		File jchemLibDir = new File(jcartDir.getParentFile(), "lib");
		File jchemJar = new File(jchemLibDir, "jchem.jar");
		argList.add("--Classpath=" + jchemJar.getCanonicalPath());
		argList.add("--StartMode=jvm");
		argList.add("--StopMode=jvm");
		argList.add("--StartClass=beldetia.jchem.cartridge.server.Bootstrapper");
		argList.add("--StartParams=start");
		argList.add("--StartPath=" + jcartDir.getCanonicalPath());
		argList.add("--StopClass=beldetia.jchem.cartridge.server.Bootstrapper");
		argList.add("--StopParams=stop");
		argList.add("--StopPath=" + jcartDir.getCanonicalPath());
		File stdout = new File(new File(jcartDir, "logs"), "server.stdout");
		// The log files are created if missing. createNewFile throws IOException if the logs
		// folder does not exist.
		if(!stdout.exists()) {
			stdout.createNewFile();
		}
		argList.add("--StdOutput=" + stdout.getCanonicalPath());
		File stderr = new File(new File(jcartDir, "logs"), "server.stderr");
		if(!stderr.exists()) {
			stderr.createNewFile();
		}
		argList.add("--StdError=" + stderr.getCanonicalPath());
		
		if(logger.isLoggable(Level.INFO)) {
			logger.info("Executing " + toCmdLine(argList));
		}
		// Passes 0 as the exit code argument for install and 6 for update.
		execCommand(argList, (discrim.equals("I")) ? 0 : 6);
	}
	
	
	public void removeService() throws IOException, InterruptedException {
		ArrayList<String> argList = initCommand();
		argList.add("//DS//" + ip.serviceName.getUserInput());
		if(logger.isLoggable(Level.INFO)) {
			logger.info("Executing " + toCmdLine(argList));
		}
		execCommand(argList, 0);
	}

	
	/**
	 * Probes by running an update that only sets the description. It returns true if that call
	 * completes, and false, after logging at INFO, if any exception is thrown.
	 */
	public boolean probeService() throws IOException, InterruptedException {
		ArrayList<String> argList = initCommand();
		argList.add("//US//" + ip.serviceName.getUserInput());
		argList.add("--Description=" + SRV_DESCRIPTION);
		try {
			if(logger.isLoggable(Level.INFO)) {
				logger.info("Executing " + toCmdLine(argList));
			}
			execCommand(argList, 6);
			return true;
		} catch(Exception e) {
			if(logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Windows Service probe for " + 
					ip.serviceName.getUserInput() + " failed", e);
			}
			return false;
		}
	}
	

	private String toCmdLine(ArrayList<String> argList) {
		StringBuilder sb = new StringBuilder();
		for(String args : argList) {
			// Quotes each argument for the log message only; execution passes the array itself,
			// without these quotes.
			sb.append("\"").append(args).append("\" ");
		}
		return sb.toString();
	}
	
	
	private ArrayList<String> initCommand() throws IOException {
		ArrayList<String> argList = new ArrayList<String>();
		String userDir = System.getProperty("user.dir");
		this.jcartDir = new File(userDir);
		String programName = "prunsrv";
		// os.arch gives the JVM's architecture. "amd64" selects prunsrv-amd64, and any other value
		// uses plain prunsrv.
		if(System.getProperty("os.arch").trim().equals("amd64")) {
			programName += "-amd64";	
		}
		this.prunSrv = new File(jcartDir, programName);
		argList.add(prunSrv.getCanonicalPath());
		return argList;
	}
	
	
	private void execCommand(ArrayList<String> argList, int exitCode) throws IOException, InterruptedException {
		String[] args = new String[argList.size()];
		argList.toArray(args);
		RuntimeUtils.exec(args, exitCode);
	}
	
}
