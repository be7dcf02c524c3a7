package beldetia.marvin.io.formats.mdl;

import java.io.IOException;
import java.io.StringReader;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Reaction;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reads MDL molfiles (V2000 and V3000), SDfile records and Rxnfiles. The connection table is
 * parsed by CDK's MDL readers; data items after "M  END" become properties.
 */
public class MolImport extends MolImportModule {

    /**
     * Returns a reaction object: it holds reactions, and plain molecules in its root.
     */
    @Override
    public Molecule createMol() {
        return new RxnMolecule();
    }

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        String text = molInputStream.readAll();
        if (text.trim().length() == 0) {
            return false;
        }
        m.clearForImport(molInputStream.getFormat());
        if (text.startsWith("$RXN")) {
            readReaction(text, m);
        } else {
            readMolfile(text, m);
        }
        return true;
    }

    /**
     * Reads a molfile (and SDF data items after it) into m.
     */
    public static void readMolfile(String text, Molecule m) throws MolFormatException {
        String[] lines = text.split("\r\n|\r|\n", -1);
        boolean v3 = lines.length > 3 && lines[3].contains("V3000");
        IAtomContainer ac;
        ISimpleChemObjectReader r = v3 ? new MDLV3000Reader(new StringReader(text), IChemObjectReader.Mode.RELAXED)
                : new MDLV2000Reader(new StringReader(text), IChemObjectReader.Mode.RELAXED);
        try {
            ac = r.read(new AtomContainer());
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Error in molfile: " + e.getMessage(), e);
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
        if (ac == null) {
            throw new MolFormatException("Error in molfile");
        }
        CDKConverter.fromCDK(ac, m);
        CDKConverter.fixAromaticHydrogens(m);
        if (!m.hasCoordinates()) {
            readParities(lines, v3, m);
        }
        m.setName(lines.length > 0 ? lines[0].trim() : "");
        if (lines.length > 3 && lines[3].length() >= 15 && !v3) {
            m.setAbsStereo(lines[3].substring(12, 15).trim().equals("1"));
        } else if (v3) {
            for (String l : lines) {
                if (l.startsWith("M  V30 COUNTS")) {
                    String[] t = l.trim().split("\\s+");
                    m.setAbsStereo(t.length > 7 && t[7].equals("1"));
                }
            }
        }
        if (lines.length > 1 && lines[1].length() >= 22) {
            String dim = lines[1].substring(20, 22);
            if (dim.equals("3D") && m.hasCoordinates()) {
                m.setDim(3);
            }
        }
        readDataItems(lines, m);
    }

    /**
     * Sets the parities of a molfile without coordinates again from its atom block: CDK's
     * readers take the neighbours of a parity in the order of the bond block, where the molfile
     * takes them in the order of the atoms; CDK's V3000 reader sets none in a molecule with
     * aromatic bonds.
     */
    private static void readParities(String[] lines, boolean v3, Molecule m) {
        boolean atomBlock = !v3;
        for (int l = v3 ? 0 : 4; l < lines.length; l++) {
            String s = lines[l];
            int i = l - 4;
            int p = 0;
            if (!v3 && i < m.getAtomCount() && s.length() >= 42) {
                p = s.charAt(41) - '0';
            } else if (v3 && atomBlock && s.startsWith("M  V30 END ATOM")) {
                break;
            } else if (v3 && atomBlock && s.matches("M  V30 \\d+ .* CFG=[12]( .*)?")) {
                i = Integer.parseInt(s.substring(7, s.indexOf(' ', 7))) - 1;
                p = s.charAt(s.indexOf(" CFG=") + 5) - '0';
            }
            atomBlock |= s.startsWith("M  V30 BEGIN ATOM");
            if ((p == 1 || p == 2) && i >= 0 && i < m.getAtomCount() && (v3 || m.getLocalParity(i) != 0)) {
                m.setLocalParity(i, p);
            }
        }
    }

    private static void readDataItems(String[] lines, Molecule m) {
        int i = 0;
        while (i < lines.length && !lines[i].startsWith("M  END")) {
            i++;
        }
        String key = null;
        StringBuilder value = null;
        for (i++; i < lines.length; i++) {
            String l = lines[i];
            if (l.startsWith("$$$$")) {
                break;
            }
            if (l.startsWith(">")) {
                if (key != null) {
                    m.setProperty(key, value == null ? "" : value.toString());
                }
                key = MdlRecordReader.fieldName(l);
                value = null;
            } else if (key != null) {
                if (l.length() == 0) {
                    m.setProperty(key, value == null ? "" : value.toString());
                    key = null;
                } else if (value == null) {
                    value = new StringBuilder(l);
                } else {
                    value.append('\n').append(l);
                }
            }
        }
        if (key != null) {
            m.setProperty(key, value == null ? "" : value.toString());
        }
    }

    /**
     * Reads an Rxnfile: into the components of a reaction, or fused into a plain molecule.
     */
    public static void readReaction(String text, Molecule m) throws MolFormatException {
        boolean v3 = text.startsWith("$RXN V3000");
        IReaction rxn;
        ISimpleChemObjectReader r = v3 ? new MDLRXNV3000Reader(new StringReader(text), IChemObjectReader.Mode.RELAXED)
                : new MDLRXNV2000Reader(new StringReader(text), IChemObjectReader.Mode.RELAXED);
        try {
            rxn = r.read(new Reaction());
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Error in rxnfile: " + e.getMessage(), e);
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        RxnMolecule rm = m instanceof RxnMolecule ? (RxnMolecule) m : null;
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        Iterable<?>[] parts = {rxn.getReactants().atomContainers(), rxn.getAgents().atomContainers(),
            rxn.getProducts().atomContainers()};
        int dim = 0;
        for (int t = 0; t < 3; t++) {
            for (Object o : parts[t]) {
                Molecule c = CDKConverter.fromCDK((IAtomContainer) o);
                CDKConverter.fixAromaticHydrogens(c);
                dim = Math.max(dim, c.getDim());
                if (rm != null) {
                    rm.addComponent(c, types[t]);
                } else {
                    m.fuse(c);
                }
            }
        }
        m.setDim(dim);
        m.setName(lines.length > 1 ? lines[1].trim() : "");
    }
}
