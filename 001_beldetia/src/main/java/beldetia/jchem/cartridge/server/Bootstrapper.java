package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.rmi.impl.AdminImpl;

/**
 * Start and stop class of the JChem Server run as an operating system
 * service (see WindowsServiceInstaller): "start" runs the server, "stop" asks
 * the running server to stop, without prompting for a password. The settings
 * file is named by the system property beldetia.jchem.cartridge.config.file.
 */
public class Bootstrapper {

    private Bootstrapper() {
    }

    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("stop")) {
            AdminImpl.main(new String[] {"--no-pwprompt", "stop"});
        } else {
            AdminImpl.main(args);
        }
    }
}
