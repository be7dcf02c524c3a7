package beldetia.markush.graph;

import beldetia.markush.MarkushDataProvider;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Holds the original structure, its standardized form and the root structure node, all replaced by
 * each setMarkush call.
 */
public class ExpansionGraph
{
    ////////////////////////////////////////////////////////////////////////////////
    // CLASS FIELD
    ////////////////////////////////////////////////////////////////////////////////

    private ExpansionGraphParameters params = null;

    private Molecule markush = null;

    private RgMolecule standardizedMarkush = null;

    private StructureNode root = null;

    ////////////////////////////////////////////////////////////////////////////////
    // CLASS METHOD
    ////////////////////////////////////////////////////////////////////////////////

    public ExpansionGraph()
    {
        this(new DefaultParameters());
    }

    public ExpansionGraph(ExpansionGraphParameters params)
    {
        this.params = params;
    }

    /**
     * checkMarkush throws before any field is set, so a rejected structure leaves the previous
     * state intact. Conversions run on a clone, so the caller's molecule is not changed by them.
     */
    public void setMarkush(Molecule markush) throws UnsupportedMarkushException
    {
        // check the unsupported cases
        ExpansionGraphUtil.checkMarkush(markush);

        // store the markush
        this.markush = markush;

        // clone the markush
        Molecule mol = markush.cloneMolecule();

        // to preserve the atom indices of the original molecule
        ExpansionGraphUtil.setAtomIndexProperties(mol, MarkushDataProvider.MARKUSH_ATOM_INDEX);

        // convert to RgMolecule
        RgMolecule rgmol = null;
        if (mol instanceof RgMolecule)
        {
            rgmol = (RgMolecule)mol;
            // get rid of cases when attachmentbond begins in an attachment point
            ExpansionGraphUtil.convertAttachmentBonds(rgmol);
            // get rid of cases when attachmentbond ends at the root molecule
            ExpansionGraphUtil.addMissingAttachments(rgmol);
            // to store the chemically important information
            ExpansionGraphUtil.setIsHAttachmentProperties(rgmol);
        }
        else
        {
            // A plain molecule becomes the root of an otherwise empty RgMolecule.
            rgmol = new RgMolecule();
            rgmol.setRoot(mol);
        }

        // to preserve the atom indices of the standardized molecule
        ExpansionGraphUtil.setAtomIndexProperties(rgmol, MarkushDataProvider.STANDARDIZED_MARKUSH_ATOM_INDEX);

        // store the standardized markush
        standardizedMarkush = rgmol;

        // create the graph and the data
        root = new StructureNode(rgmol.getRoot(), new ExpansionData(rgmol, params));
    }

    public Molecule getMarkush()
    {
        return markush;
    }

    public RgMolecule getStandardizedMarkush()
    {
        return standardizedMarkush;
    }

    public StructureNode getRoot()
    {
        return root;
    }
}
