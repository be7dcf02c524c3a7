package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.structs.JChemProperties;

/**
 * An operator evaluated row by row, without an index scan.
 */
public interface NonIdxScanOperation {

    /**
     * Evaluates the operator on a target given as a structure.
     *
     * @param jcp the properties that apply to the target
     * @param target the target structure
     * @param query the query structure
     */
    Object execute(JChemProperties jcp, byte[] target, byte[] query) throws Exception;

    /**
     * Evaluates the operator on a target taken from the index table.
     */
    Object execute(IdxBasedTarget target, byte[] query) throws Exception;
}
