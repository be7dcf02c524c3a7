package beldetia.struc;

/**
 * A bond that matches by a query string (SMARTS bond expression) rather than by its type.
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = 1L;

    public QueryBond(MolAtom a1, MolAtom a2, String querystr) {
        super(a1, a2, ANY);
        setQuerystr(querystr);
    }

    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }

    @Override
    public boolean isQuery() {
        return true;
    }

    @Override
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        QueryBond b = new QueryBond(a1, a2, getFlags());
        copyTo(b);
        return b;
    }
}
