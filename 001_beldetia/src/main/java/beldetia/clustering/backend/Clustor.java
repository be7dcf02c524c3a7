package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;

/**
 * A clustering method: it builds the hierarchy of its {@link HC} from the
 * structures read, as they are read or when all are read.
 */
public abstract class Clustor {

    protected final ChemFormatFactory cff;
    protected final HC hc;

    protected Clustor(ChemFormatFactory cff) {
        this.cff = cff;
        this.hc = new HC(this, cff);
    }

    public HC getHC() {
        return hc;
    }

    /** Short name of the method, used in output property names. */
    public abstract String getShortName();

    /** Whether the method needs the structures after they are read. */
    protected boolean needsLeaves() {
        return false;
    }

    /** Whether the method needs the descriptor of each structure. */
    protected boolean needsDescriptors() {
        return false;
    }

    /** Called for each structure read. */
    protected void leafAdded(Leaf leaf) {
    }

    /** Called when every structure has been read. */
    protected abstract void allImportFinished();

    @Override
    public String toString() {
        return getShortName() + " clustering";
    }
}
