/*
 * Carries a scan that runs a user-defined function: the class name to invoke, a parameter string
 * and the delimiter that separates the parameters within it. This class only stores the three
 * strings and leaves splitting the parameters to the receiver.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;

public class UserDefFuncInfo extends TableScanInfo
{
    private String userDefClassName;
    private String parameters;
    private String paramDelimiter;

    public UserDefFuncInfo(long scanId, JCartIndexDescriptor idxDesc,
                           SessionInfo userInfo, String userAssignedOpId,
                           PredicateInfo predicateInfo, String userDefClassName,
                           String parameters, String paramDelimiter)
    {
        // Fixes the thread count at 0 and the scan options at null, since this constructor accepts
        // neither from the caller.
        super(scanId, idxDesc, userInfo, userAssignedOpId, 0, predicateInfo, null);
        this.userDefClassName = userDefClassName;
        this.parameters = parameters;
        this.paramDelimiter = paramDelimiter;
    }

    public String getUserDefClassName()
    {
        return userDefClassName;
    }

    public void setUserDefClassName(String userDefClassName)
    {
        this.userDefClassName = userDefClassName;
    }

    public String getParameters()
    {
        return parameters;
    }

    public void setParameters(String parameters)
    {
        this.parameters = parameters;
    }

    public String getParamDelimiter()
    {
        return paramDelimiter;
    }

    public void setParamDelimiter(String paramDelimiter)
    {
        this.paramDelimiter = paramDelimiter;
    }
}
