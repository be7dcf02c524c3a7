/*
 * Turns a Molecule into InChI text through the JNI InChI wrapper. parseOption collects raw option
 * tokens into optC while options are parsed. convert then preconverts and dearomatizes the
 * molecule, resets three output flags, and builds the library option string from optC, which may
 * flip those flags. It copies atoms, bonds, tetrahedral stereo and double-bond stereo into a
 * JniInchiStructure, calls the library, and appends the AuxInfo and InChIKey lines as the flags
 * allow.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_PARITY;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchiExport extends MolExportModule {

    /**
     * Tokens kept by parseOption, in the order they were read; createOptionString walks them in
     * that order on each convert call.
     */
    protected ArrayList<String> optC = new ArrayList<String>();

    /**
     * Prefix placed before every option handed to the library; it is fixed once when the class
     * loads.
     */
    protected static final String OPTION_STARTER_CHARACTER;
    static final String IGNORE_WARNINGS = "Woff";
    
    static {
        // Runs once when the class is loaded, before any export can happen.
        Inchi.init();
        // A backslash separator gives "/" and anything else gives "-", so the fixed option becomes
        // "/WarnOnEmptyStructure" or "-WarnOnEmptyStructure".
        OPTION_STARTER_CHARACTER = (System.getProperty("file.separator").startsWith("\\"))
                ? "/"
                : "-";
                    
    }
    
    /**
     * Per-call output switches: convert sets their defaults and createOptionString may then change
     * them.
     */
    protected boolean auxInfoNeeded;
    protected boolean inchikeyNeeded;
    protected boolean warningsNeeded;

    @Override
    public boolean isCleanable() {
        return false;
    }

    /**
     * Override do not get parsed options.
     */
    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
    }

    /**
     * Converts the molecule to an InChI string, optionally followed by
     * the AuxInfo and InChIKey lines.
     *
     * @return the InChI output text
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        String inchiString = "";

        try {
            mol = initInchi(mol);

            // These defaults must be set before createOptionString runs, because it only ever
            // turns them the other way; without the reset, values from an earlier call would carry
            // over.
            auxInfoNeeded = true ;
            inchikeyNeeded = false;
            warningsNeeded = true;

            String inchiopts = createOptionString();
            
            //Create JNInchi Structure
            JniInchiStructure jnistruc = new JniInchiStructure();
            convertStructure(mol, jnistruc);

            JniInchiOutput jniout = JniInchiWrapper.getInchi(new JniInchiInput(jnistruc, inchiopts));
            switch (jniout.getReturnStatus()) {
                case OKAY:
                    break;
                // A warning still yields an InChI; the message goes to stderr unless the Woff
                // option was given.
                case WARNING:
                    if (warningsNeeded) {
                        System.err.println(jniout.getMessage());
                    }
                    break;
                // EOF means the library found no structure, so no text is returned.
                case EOF:
                    throw new MolExportException("No structure found.");
                // Any other status aborts with the library's own message.
                default:
                    throw new MolExportException(jniout.getMessage());
            }
            // Each part of the result ends with a newline, so the InChI, AuxInfo and key sit on
            // separate lines.
            inchiString = jniout.getInchi() + "\n";

            if (auxInfoNeeded) {
                if (jniout.getAuxInfo() != null && jniout.getAuxInfo().length() > 0) {
                    inchiString += jniout.getAuxInfo() + "\n";
                }
            }

            if (inchikeyNeeded) {
                // The key is derived from the InChI string just produced, not from the molecule.
                String inchiKey = JniInchiWrapper.getInchiKey(jniout.getInchi()).getKey();
                if (inchiKey != null && inchiKey.length() > 0) {
                    inchiString += "InChIKey=" + inchiKey + "\n";
                }
            }

        } catch (Exception e) {
            // Every failure, including the MolExportException thrown by convertStructure, is
            // rethrown as a new MolExportException that carries only the message text.
            throw new MolExportException(e.getMessage());
        }
        return inchiString;
    }

    protected String createOptionString() {
        
        String nextOption;
        // The result always starts with WarnOnEmptyStructure; for example, optC ["key", "FixedH"]
        // with "-" gives "-WarnOnEmptyStructure -FixedH" and sets inchikeyNeeded.
        StringBuilder inchiopts = new StringBuilder(OPTION_STARTER_CHARACTER).append("WarnOnEmptyStructure");

        for (int i = 0; i < optC.size(); i++) {
            nextOption = optC.get(i);

            // This test is separate from the chain below, so "auxnone" both drops the AuxInfo line
            // and falls into the else branch, where it is also passed to the library as an option.
            if (nextOption.equalsIgnoreCase("auxnone")) {
                auxInfoNeeded = false;
            }
            if (nextOption.equalsIgnoreCase("key")) {
                inchikeyNeeded = true;
            } else if (nextOption.equalsIgnoreCase(IGNORE_WARNINGS)) {
                warningsNeeded = false;
            } else {
                inchiopts.append(" ").append(OPTION_STARTER_CHARACTER).append(nextOption);
            }
        }
        return inchiopts.toString();
    }

    protected Molecule initInchi(Molecule mol) {
        // The molecule returned by preconvert, which may be a different object, is the one
        // dearomatized and used for the rest of the export.
        mol = preconvert(mol);

        mol.dearomatize();

        return mol;
    }

    /**
     * Atoms are added in molecule order, so an atom's index in jnistruc equals mol.indexOf of that
     * atom; the bond and stereo steps depend on this when they look atoms up.
     */
    protected void convertStructure(Molecule mol, JniInchiStructure jnistruc) throws MolExportException {

        //Atoms
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom matom = mol.getAtom(i);
            JniInchiAtom jniatom = new JniInchiAtom(matom.getX(), matom.getY(), matom.getZ(), matom.getSymbol());
            jniatom.setCharge(matom.getCharge());
            jniatom.setImplicitH(matom.getImplicitHcount());

            //Set isotope shift
            if (matom.getMassno() > 0) {
                // Shift is the mass number minus the rounded standard mass; if getMass returns
                // 12.011 for carbon, it rounds to 12, and mass number 13 gives a shift of +1.
                int isotopeshift = matom.getMassno() - (int) Math.round(PeriodicSystem.getMass(matom.getAtno()));
                jniatom.setIsotopicMassShift(isotopeshift);
            }

            // A radical code not listed here, including 0, leaves the atom with no radical
            // setting.
            switch (matom.getRadical()) {
                case 1:
                case 3:
                case 7:
                case 11:
                    jniatom.setRadical(INCHI_RADICAL.DOUBLET);
                    break;
                case 2:
                case 6:
                    jniatom.setRadical(INCHI_RADICAL.SINGLET);
                    break;
                case 10:
                    jniatom.setRadical(INCHI_RADICAL.TRIPLET);
                    break;
                default:
                    break;
            }

            jnistruc.addAtom(jniatom);
        }

        //Bonds
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond mbond = mol.getBond(i);
            // Any type that reaches the default branch keeps NONE, and the bond is still added
            // with that type.
            INCHI_BOND_TYPE jnibondtype = INCHI_BOND_TYPE.NONE;
            switch (mbond.getType()) {
                // Type 0 and the two query types abort the whole export, not just this bond.
                case 0:
                case MolBond.SINGLE_OR_DOUBLE:
                case MolBond.SINGLE_OR_AROMATIC:
                    throw new MolExportException("Can not convert query bonds to inchi.");
                case MolBond.SINGLE:
                // Coordinate bonds are exported as plain single bonds.
                case MolBond.COORDINATE:
                    jnibondtype = INCHI_BOND_TYPE.SINGLE;
                    break;
                case MolBond.DOUBLE:
                    jnibondtype = INCHI_BOND_TYPE.DOUBLE;
                    break;
                case MolBond.TRIPLE:
                    jnibondtype = INCHI_BOND_TYPE.TRIPLE;
                    break;
                case MolBond.AROMATIC:
                // ANY bonds are sent the same way as aromatic bonds, as alternating.
                case MolBond.ANY:
                    jnibondtype = INCHI_BOND_TYPE.ALTERN;
                    break;
                default:
                    break;
            }
            JniInchiBond jnibond = new JniInchiBond(jnistruc.getAtom(mol.indexOf(mbond.getAtom1())), jnistruc.getAtom(mol.indexOf(mbond.getAtom2())), jnibondtype);
            jnistruc.addBond(jnibond);
        }

        //Tetrahedral stereo
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom matom = mol.getAtom(i);

            //Typically Atom-parity was created with non sorted neighbor atoms
            //While inchi-trees are created, neighbors are sorted numerically
            //When parity should by calculated with ordered inchi-atom-neighbor indexes
            if (matom.getBondCount() == 3 && mol.getLocalParity(i) != 0) {
                int idxa1 = mol.indexOf(matom.getLigand(0));
                int idxa2 = mol.indexOf(matom.getLigand(1));
                int idxa3 = mol.indexOf(matom.getLigand(2));

                int temp;
                // Three compare-and-swap steps sort the three indexes; for 7, 2, 5 the first gives
                // 2, 7, 5, the second gives 2, 5, 7, and the third changes nothing.
                if (idxa1 > idxa2) {
                    temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3) {
                    temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa1 > idxa2) {
                    temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }

                INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
                // Local parity 2 maps to EVEN and 1 to ODD; any other nonzero value is sent as
                // UNDEFINED.
                if (mol.getLocalParity(i) == 2) {
                    inchiParity = INCHI_PARITY.EVEN;
                } else if (mol.getLocalParity(i) == 1) {
                    inchiParity = INCHI_PARITY.ODD;
                }

                // The centre atom is passed twice: once as the central atom and once as the first
                // neighbour.
                jnistruc.addStereo0D(JniInchiStereo0D.createNewTetrahedralStereo0D(jnistruc.getAtom(i), jnistruc.getAtom(i),
                        jnistruc.getAtom(idxa1), jnistruc.getAtom(idxa2), jnistruc.getAtom(idxa3),
                        inchiParity));
            } else if (matom.getBondCount() == 4 && mol.getLocalParity(i) != 0) {
                int idxa1 = mol.indexOf(matom.getLigand(0));
                int idxa2 = mol.indexOf(matom.getLigand(1));
                int idxa3 = mol.indexOf(matom.getLigand(2));
                int idxa4 = mol.indexOf(matom.getLigand(3));

                //A hydrogen ligand is sorted to the end and used as the first neighbor
                int stored = -1;
                if (mol.getAtom(idxa1).getAtno() == 1) {
                    stored = idxa1;
                    idxa1 = Integer.MAX_VALUE;
                } else if (mol.getAtom(idxa2).getAtno() == 1) {
                    stored = idxa2;
                    idxa2 = Integer.MAX_VALUE;
                } else if (mol.getAtom(idxa3).getAtno() == 1) {
                    stored = idxa3;
                    idxa3 = Integer.MAX_VALUE;
                } else if (mol.getAtom(idxa4).getAtno() == 1) {
                    stored = idxa4;
                    idxa4 = Integer.MAX_VALUE;
                }

                int temp;
                // These six compare-and-swap steps form a bubble sort of the four indexes; for
                // example, ligands 4, H=1, 9, 3 become 4, MAX, 9, 3, which sort to 3, 4, 9, MAX.
                if (idxa1 > idxa2) {
                    temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3) {
                    temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa3 > idxa4) {
                    temp = idxa3;
                    idxa3 = idxa4;
                    idxa4 = temp;
                }
                if (idxa1 > idxa2) {
                    temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }
                if (idxa2 > idxa3) {
                    temp = idxa2;
                    idxa2 = idxa3;
                    idxa3 = temp;
                }
                if (idxa1 > idxa2) {
                    temp = idxa1;
                    idxa1 = idxa2;
                    idxa2 = temp;
                }

                if (stored > -1) {
                    // After sorting, the placeholder can only be in the last slot; anything else
                    // throws rather than producing wrong stereo.
                    if (idxa4 != Integer.MAX_VALUE) {
                        throw new RuntimeException("Bad indexes or sorting.");
                    }
                    // In the example above, idxa4 becomes 1, so the neighbours are passed as 1, 3,
                    // 4, 9.
                    idxa4 = stored;
                }

                INCHI_PARITY inchiParity = INCHI_PARITY.UNDEFINED;
                if (mol.getLocalParity(i) == 2) {
                    inchiParity = INCHI_PARITY.EVEN;
                } else if (mol.getLocalParity(i) == 1) {
                    inchiParity = INCHI_PARITY.ODD;
                }

                // idxa4 is passed as the first neighbour; without a hydrogen it is simply the
                // highest ligand index, followed by the three lower ones in ascending order.
                jnistruc.addStereo0D(JniInchiStereo0D.createNewTetrahedralStereo0D(jnistruc.getAtom(i), jnistruc.getAtom(idxa4),
                        jnistruc.getAtom(idxa1), jnistruc.getAtom(idxa2), jnistruc.getAtom(idxa3),
                        inchiParity));
            }
        }

        //Double bond stereo
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond mbond = mol.getBond(i);

            if (mbond.getType() == MolBond.DOUBLE) {
                int tempstereo2;
                // Without coordinates, the cis/trans state is read from the flag bits masked by
                // 0xc0 instead of being computed.
                if (mol.getDim() == 0) {
                    //Use stored stereo flags
                    tempstereo2 = mbond.getFlags() & 0xc0;
                } else {
                    //Calculate from coordinates
                    tempstereo2 = mbond.calcStereo2();
                }

                // Zero means no double-bond stereo is sent; a nonzero value that is neither TRANS
                // nor CIS is sent as UNKNOWN.
                if (tempstereo2 != 0) {
                    INCHI_PARITY parity = INCHI_PARITY.UNKNOWN;
                    if (tempstereo2 == MolBond.TRANS) {
                        parity = INCHI_PARITY.EVEN;
                    } else if (tempstereo2 == MolBond.CIS) {
                        parity = INCHI_PARITY.ODD;
                    }

                    // The two outer atoms returned by getCTAtom1 and getCTAtom4 frame the bond's
                    // own two atoms in the stereo element.
                    jnistruc.addStereo0D(JniInchiStereo0D.createNewDoublebondStereo0D(
                            jnistruc.getAtom(mol.indexOf(mbond.getCTAtom1())),
                            jnistruc.getAtom(mol.indexOf(mbond.getAtom1())),
                            jnistruc.getAtom(mol.indexOf(mbond.getAtom2())),
                            jnistruc.getAtom(mol.indexOf(mbond.getCTAtom4())),
                            parity));
                }
            }
        }
    }

    @Override
    protected int parseOption(String opts, int i) {
        // The superclass gets the first chance; if it consumed characters, its new position is
        // returned as is.
        int ii = super.parseOption(opts, i);

        if (ii != i) {
            return ii;
        }

        int j;
        // A token runs up to the next space, comma, newline or tab, or up to the end of the
        // string.
        for (j = i; j < opts.length(); j++) {
            char c = opts.charAt(j);
            if (' ' == c || ',' == c || '\n' == c || '\t' == c) {
                break;
            }
        }
        // A delimiter at i gives an empty token, so one character is skipped and progress is still
        // made.
        if (i == j) {
            return i + 1;
        }

        String s = opts.substring(i, j);
        // Tokens that equal one of these names exactly, case-sensitively, or that start with
        // "SDF:", are consumed without being stored; every other token goes to optC.
        if (!(s.equals("D") ||
              s.equals("EQU") ||
              s.equals("Fnumber") ||
              s.equals("Wnumber") ||
              s.equals("NoLabels") ||
              s.equals("OutputSDF") ||
              s.equals("STDIO") || 
              s.equals("WarnOnEmptyStructure") ||
              s.startsWith("SDF:") ||
              s.equals("CML"))) {
            optC.add(s);
        }
        i = j;

        return i;
    }
}
