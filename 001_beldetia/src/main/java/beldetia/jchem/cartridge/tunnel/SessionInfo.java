package beldetia.jchem.cartridge.tunnel;

/**
 * Data object to transport user credentials to JChemCartridgeImpl service
 */
public class SessionInfo extends UserInfo
{
    /**
     * There is no setter, so the id is fixed when the object is built. The name and password are
     * held by UserInfo.
     */
    private String sessionId;

    public SessionInfo(String sessionId, String userName, String password)
    {
        super(userName, password);
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
