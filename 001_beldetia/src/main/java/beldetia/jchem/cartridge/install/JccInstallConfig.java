package beldetia.jchem.cartridge.install;

/**
 * Settings of the installer tools.
 */
public class JccInstallConfig {

    /**
     * When set, the installer prints the statements it would execute instead of
     * executing them (system property beldetia.jchem.cartridge.install.dryrun).
     */
    public static boolean dryrun = Boolean.getBoolean("beldetia.jchem.cartridge.install.dryrun");

    private JccInstallConfig() {
    }
}
