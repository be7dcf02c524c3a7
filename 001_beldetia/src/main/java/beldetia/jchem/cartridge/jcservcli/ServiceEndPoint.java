package beldetia.jchem.cartridge.jcservcli;

/**
 * A JChem Server service endpoint URL and whether it is usable.
 */
public class ServiceEndPoint {

    private final String url;
    private boolean status = true;

    public ServiceEndPoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Whether the endpoint is usable; true until a failure is recorded.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String toString() {
        return url + (status ? "" : " (unavailable)");
    }
}
