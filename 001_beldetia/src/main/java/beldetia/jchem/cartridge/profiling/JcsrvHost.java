package beldetia.jchem.cartridge.profiling;

/**
 * The host of the JChem Server together with the server's runtime settings.
 */
public class JcsrvHost extends HostEnv {

    public String jcsrvContainer;
    public String jvmVersion;
    public String jchemVersion;
    public int nrOfThreadsPerOp;

    public JcsrvHost() {
    }

    public JcsrvHost(HostEnv hostEnv) {
        super(hostEnv);
    }
}
