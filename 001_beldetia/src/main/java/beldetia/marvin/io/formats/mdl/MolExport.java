package beldetia.marvin.io.formats.mdl;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Writes MDL molfiles, SDfiles, Rxnfiles and RDfiles. Options: "V3" writes V3000 connection
 * tables, "V2" V2000 (the default; large molecules are written as V3000), and the common
 * options of {@link MolExportModule} ("-a" writes a Kekulé form).
 */
public class MolExport extends MolExportModule {

    private boolean v3;

    @Override
    public Object open(String fmtopts, MPropertyContainer pc) throws MolExportException {
        super.open(fmtopts, pc);
        if ("rdf".equals(format)) {
            return "$RDFILE 1\n$DATM    " + new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date()) + "\n";
        }
        return null;
    }

    @Override
    protected int parseOption(String opts, int i) {
        if (opts.startsWith("V3", i)) {
            v3 = true;
            return i + 2;
        }
        if (opts.startsWith("V2", i)) {
            v3 = false;
            return i + 2;
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        String fmt = format == null ? "mol" : format;
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        boolean isRxn = rxn != null && rxn.isReaction();
        StringBuilder sb = new StringBuilder();
        if (fmt.equals("rdf")) {
            if (isRxn) {
                sb.append("$RFMT\n").append(reactionToString(rxn));
            } else {
                sb.append("$MFMT\n").append(molfile(m));
            }
            for (String key : m.properties().getKeys()) {
                String v = MPropHandler.convertToString(m.properties(), key);
                if (v != null) {
                    sb.append("$DTYPE ").append(key).append('\n');
                    sb.append("$DATUM ").append(v).append('\n');
                }
            }
            return sb.toString();
        }
        if (isRxn && (fmt.equals("rxn") || fmt.equals("mol"))) {
            return reactionToString(rxn);
        }
        sb.append(molfile(m));
        if (fmt.equals("sdf")) {
            for (String key : m.properties().getKeys()) {
                String v = MPropHandler.convertToString(m.properties(), key);
                if (v != null) {
                    sb.append(">  <").append(key).append(">\n");
                    sb.append(v).append("\n\n");
                }
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    /**
     * Returns the molfile of a molecule.
     */
    String molfile(Molecule m) throws MolExportException {
        if (m.getDim() == 0 && hasStereo(m)) {
            // a molfile keeps cis/trans only in coordinates
            m = m.cloneMolecule();
            try {
                m.clean(2, null);
            } catch (RuntimeException e) {
                throw new MolExportException("Cannot make coordinates: " + e.getMessage(), e);
            }
        }
        IAtomContainer ac = CDKConverter.toCDKForMolfile(m);
        CDKConverter.addSgroups(m, ac);
        ac.setTitle(m.getName() == null ? "" : m.getName());
        StringWriter sw = new StringWriter();
        boolean big = m.getAtomCount() > 999 || m.getBondCount() > 999;
        try {
            if (v3 || big) {
                MDLV3000Writer w = new MDLV3000Writer(sw);
                w.write(ac);
                w.close();
            } else {
                try {
                    if (!(ac instanceof QueryAtomContainer)) {
                        Kekulization.kekulize(ac); // the writer takes the valences from the bond orders; aromatic bonds stay type 4
                    }
                } catch (CDKException e) {
                    // no Kekulé form: the aromatic bonds stay without order
                }
                MDLV2000Writer w = new MDLV2000Writer(sw);
                w.setWriteAromaticBondTypes(true);
                w.write(ac);
                w.close();
            }
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolExportException("Cannot write molfile: " + e.getMessage(), e);
        }
        return setChiralFlag(sw.toString(), m.isAbsStereo(), v3 || big);
    }

    private static String setChiralFlag(String mol, boolean chiral, boolean v3) {
        String[] lines = mol.split("\n", -1);
        if (lines.length < 4) {
            return mol;
        }
        if (!v3 && lines[3].length() >= 15) {
            lines[3] = lines[3].substring(0, 12) + (chiral ? "  1" : "  0") + lines[3].substring(15);
        } else if (v3) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("M  V30 COUNTS")) {
                    String[] t = lines[i].trim().split("\\s+");
                    if (t.length > 7) {
                        t[7] = chiral ? "1" : "0";
                        lines[i] = String.join(" ", t).replaceFirst("^M V30", "M  V30");
                    }
                }
            }
        }
        return String.join("\n", lines);
    }

    private static boolean hasStereo(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int ct = b.getFlags() & MolBond.STEREO2_MASK;
            if (b.getType() == MolBond.DOUBLE && (ct == MolBond.CIS || ct == MolBond.TRANS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the Rxnfile of a reaction.
     */
    String reactionToString(RxnMolecule rxn) throws MolExportException {
        StringBuilder sb = new StringBuilder("$RXN\n");
        sb.append(rxn.getName() == null ? "" : rxn.getName()).append("\n\n\n");
        sb.append(String.format(rxn.getAgentCount() > 0 ? "%3d%3d%3d\n" : "%3d%3d\n", rxn.getReactantCount(),
            rxn.getProductCount(), rxn.getAgentCount()));
        boolean v = v3;
        v3 = false; // a V2000 Rxnfile holds V2000 molfiles
        try {
            for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS}) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    sb.append("$MOL\n").append(molfile(rxn.getComponent(type, i)));
                }
            }
        } finally {
            v3 = v;
        }
        return sb.toString();
    }

    @Override
    public boolean isCleanable() {
        return true;
    }
}
