/*
 * Mutable holder for the row index and slot number passed to Oracle's SET_SESSION_LONGOPS.
 * LongOpStatus reads both before each call and writes back the values Oracle returns, so one
 * instance must be kept per operation.
 */
package beldetia.jchem.cartridge.oresident.longop;

public class LongOpOracleParams {
    private Integer rindex;
    private Integer slno;

    public LongOpOracleParams() {
        // -1 asks SET_SESSION_LONGOPS to allocate a new row on the first call.
        rindex = new Integer(-1);
        slno = null;
    }

    public void setRindex(Integer rindex) {
        this.rindex = rindex;
    }

    public Integer getRindex() {
        return rindex;
    }

    public void setSlno(Integer slno) {
        this.slno = slno;
    }

    public Integer getSlno() {
        return slno;
    }

    @Override
    public String toString() {
        return "rindex: " + (rindex == null ? "null" : rindex.toString()) + ", slno: " + 
            (slno == null ? "null" : slno.toString());
    }
}
