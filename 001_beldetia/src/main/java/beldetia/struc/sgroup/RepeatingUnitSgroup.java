package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A repeating unit of a polymer (SRU, copolymer, graft and the like) with its connectivity:
 * "ht" (head to tail), "hh" (head to head) or "eu" (either/unknown).
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private String connectivity;

    public RepeatingUnitSgroup(Molecule parent, String connectivity, int type) {
        super(parent, type);
        this.connectivity = connectivity == null ? "ht" : connectivity;
    }

    public RepeatingUnitSgroup(Molecule parent, String connectivity) {
        this(parent, connectivity, ST_SRU);
    }

    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String c) {
        connectivity = c;
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        return new RepeatingUnitSgroup(m, connectivity, getType());
    }
}
