package beldetia.jchem.db;

/**
 * One row of the cache registration table.
 */
public class CacheRegistrationInfo {

    private final String cacheId;
    private final boolean isProtected;
    private final String registrationTime;

    public CacheRegistrationInfo(String cacheId, boolean isProtected, String registrationTime) {
        this.cacheId = cacheId;
        this.isProtected = isProtected;
        this.registrationTime = registrationTime;
    }

    public String getCacheId() {
        return cacheId;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public String getRegistrationTime() {
        return registrationTime;
    }
}
