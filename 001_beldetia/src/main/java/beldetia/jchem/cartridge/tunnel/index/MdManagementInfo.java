/*
 * Pairs one data string with the index descriptor, session, operation id and thread count passed
 * to TableOpInfo; unlike the IndexingInfo types, it carries no error-handling mode.
 */
package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;

public class MdManagementInfo extends TableOpInfo {

    private String data;
    
    public MdManagementInfo(
            JCartIndexDescriptor idesc,
            SessionInfo userInfo,
            String userAssignedOpId,
            int threadCount,
            String data) {
        super(idesc, userInfo, userAssignedOpId, threadCount);
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
