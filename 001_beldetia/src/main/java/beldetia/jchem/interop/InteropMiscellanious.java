package beldetia.jchem.interop;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

/**
 * Molecule and descriptor helpers of the database functions.
 */
public final class InteropMiscellanious {

    private InteropMiscellanious() {
    }

    /**
     * Exports one molecule or an array of molecules, one string each.
     *
     * @param molecules a {@link Molecule} or a Molecule[]
     * @param format the output format
     * @return the exported molecules, null for null
     * @throws Exception if a molecule cannot be exported
     */
    public static String[] exportMoleculesToArray(Object molecules, String format)
            throws Exception {
        if (molecules == null) {
            return null;
        }
        Molecule[] mols;
        if (molecules instanceof Molecule[]) {
            mols = (Molecule[]) molecules;
        } else if (molecules instanceof Molecule) {
            mols = new Molecule[] {(Molecule) molecules};
        } else {
            throw new IllegalArgumentException("Invalid argument type: "
                    + molecules.getClass().getName());
        }
        String[] result = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            result[i] = (mols[i] == null) ? null : MolExporter.exportToFormat(mols[i], format);
        }
        return result;
    }

    /**
     * Creates a molecular descriptor of a type with its parameters.
     *
     * @param type the descriptor type
     * @param settings its parameters (XML), null for the defaults
     * @param screenConfig its screening configuration, null for the default
     * @return the descriptor
     * @throws Exception if the type or the settings are invalid
     */
    public static MolecularDescriptor createMd(String type, String settings, String screenConfig)
            throws Exception {
        MolecularDescriptor md = MolecularDescriptor.newInstance(type);
        if (settings != null) {
            md.setParameters(settings);
        }
        if (screenConfig != null) {
            md.setScreeningConfiguration(screenConfig);
        }
        return md;
    }
}
