package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.tunnel.codec.ValueObject;

/**
 * Data object to transport a database login and its password.
 */
public class UserInfo implements ValueObject
{
    private String userName;
    private String password;

    public UserInfo(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String toString()
    {
        return getClass().getName() + "[userName=" + userName + "]";
    }
}
