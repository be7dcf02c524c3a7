package beldetia.jchem.cartridge.tunnel;

/**
 * Data object to transport a fingerprint, given as a string of bits, to be
 * inserted into a fingerprint index.
 */
public class InsertFpReqData extends RequestData
{
    public String fpAsBitString;
}
