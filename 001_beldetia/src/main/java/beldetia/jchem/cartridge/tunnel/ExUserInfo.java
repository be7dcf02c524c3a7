package beldetia.jchem.cartridge.tunnel;

/**
 * User credentials together with the host and instance name of the database
 * they belong to.
 */
public class ExUserInfo extends UserInfo
{
    private String dbHostName;
    private String dbInstanceName;

    public ExUserInfo(String userName, String password, String dbHostName, String dbInstanceName)
    {
        super(userName, password);
        this.dbHostName = dbHostName;
        this.dbInstanceName = dbInstanceName;
    }

    public String getDbHostName()
    {
        return dbHostName;
    }

    public String getDbInstanceName()
    {
        return dbInstanceName;
    }
}
