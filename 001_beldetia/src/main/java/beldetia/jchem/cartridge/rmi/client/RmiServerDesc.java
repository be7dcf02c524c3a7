package beldetia.jchem.cartridge.rmi.client;

/**
 * Host and port of a JChem Server, parsed from "host:port".
 */
public class RmiServerDesc {
    public String host;
    public int port;

    public RmiServerDesc(String connectString) {
        int colonPos = connectString.lastIndexOf(':');
        if (colonPos == -1) {
            throw new IllegalArgumentException("Invalid JChem Server locator (expected host:port): " + connectString);
        }
        this.host = connectString.substring(0, colonPos);
        this.port = Integer.parseInt(connectString.substring(colonPos + 1).trim());
    }

    public String toString() {
        return host + ":" + port;
    }
}
