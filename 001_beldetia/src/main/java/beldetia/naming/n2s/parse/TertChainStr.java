/*
 * Converts a chain Str into its tert form by rewriting its SMILES so that the first carbon carries
 * two methyl branches, then records the atom at simple locant 4 under the key "beta".
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.Molecule;

public class TertChainStr extends StructureToken
{
    /**
     * "oct" gets a fixed SMILES. Any other chain has the first three characters of its value
     * replaced, so "CCCC" becomes "C(C)(C)C".
     */
    public static Str create(Str chain)
    {
        String smiles;
        if (chain.is("oct"))
        {
            smiles = "C(C)(C)CC(C)(C)C |$defaultRadical$|";
        }
        else
        {
            smiles = "C(C)(C)" + chain.getValue().substring(3);
        }
        chain.setValue(smiles);
        chain.getLocantMap().put("beta", chain.getAtom(new SimpleLocant(4)));
        return chain;
    }

    private TertChainStr(String name, String struc)
    {
        super("tert" + name, makeTert(struc, name));
    }

    private static String makeTert(String struc, String name)
    {
        return "C(C)(C)" + struc.substring(3);
    }

    @Override
    public Molecule createParentMolecule()
    {
        Molecule res = super.createParentMolecule();
        addLocant(res.getAtom(3), "beta");
        return res;
    }
}
