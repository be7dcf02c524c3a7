/*
 * Describes an index statistics request by index descriptor, session and caller-chosen id, with
 * the thread count fixed at zero.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class FetchIndexStats extends TableOpInfo
{
    public FetchIndexStats(JCartIndexDescriptor idxDesc, SessionInfo userInfo,
                           String userAssignedId)
    {
        super(idxDesc, userInfo, userAssignedId, 0);
    }
}
