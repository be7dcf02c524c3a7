/*
 * Reads InChI records from a line stream and turns each into a Molecule through the JNI InChI
 * wrapper. readInput takes one line starting with "InChI=" plus an optional "AuxInfo=" line,
 * stopping when the next record begins. readMol then gets a library structure from the AuxInfo
 * when present, or else from the InChI string with options built from a fixed default set plus the
 * tokens given to setOptions. Atoms, bonds, implicit deuterium and tritium, and tetrahedral and
 * double-bond stereo are then copied in that order. initMolImport must supply the stream first,
 * and auxInfo carries state from readInput to readMol.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.jniinchi.INCHI_BOND_TYPE;
import net.sf.jniinchi.INCHI_RADICAL;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.INCHI_STEREOTYPE;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiException;
import net.sf.jniinchi.JniInchiInputData;
import net.sf.jniinchi.JniInchiInputInchi;
import net.sf.jniinchi.JniInchiOutputStructure;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchiImport extends MolImportModule{

    /**
     * Options always passed to the library when an InChI string is decoded; each carries the same
     * starter character InchiExport uses, and user tokens are appended after them in readMol.
     */
    private final static String DEFAULT_IMPORT_OPTION_STRING =
        InchiExport.OPTION_STARTER_CHARACTER+"OutputSDF " +
        InchiExport.OPTION_STARTER_CHARACTER+"WarnOnEmptyStructure";

    /**
     * Source of lines, set by initMolImport; putBackLine on it keeps the next record's first line
     * from being lost.
     */
    private MolInputStream istream;

    /**
     * AuxInfo line of the record last read, or null when it had none; readInput resets it for each
     * record and readMol uses it to choose the decoding path.
     */
    private String auxInfo = null;
    private String options;
    /**
     * Cleared by a "Woff" option token; nothing sets it back, so it stays false for later reads on
     * this instance.
     */
    protected boolean warningsNeeded = true;

    /**
     * InChI import options
     * <li> Woff Turns off displaying warning messages.
     * <li> other InChI import options.
     * @param opts <code>String</code> containing control InChI import options.
     */
    public void setOptions(String opts){
        // A null argument is stored as an empty string, so tokenizing yields no options.
        options = (opts==null)?"":new String(opts);
    }

	public void initMolImport(MolInputStream mis) {
		istream = mis;
	}
	
	/**
	 * Reads standard InChI.
	 */
	private String readInput() throws IOException{
		
		StringBuffer input = new StringBuffer();
		String line = istream.readLine();
		// End of stream before any record; null makes readMol return false.
		if(line == null) {
			return null;
		}
		// A record must begin with the prefix; any other first line aborts with a format error
		// instead of being skipped.
		if(!line.startsWith("InChI=")) {
			throw new MolFormatException("InChI string not starting with \"InChI=\"");					
		}
		input.append(line);
		// Cleared before scanning so an AuxInfo line from the previous record is not reused.
		auxInfo = null;
		int linebreaksRemoved = 0;
		// Scans until end of stream or the next record; only the first InChI line is kept as
		// input, and a later AuxInfo line replaces an earlier one.
		while((line = istream.readLine())!= null){
			if(line.startsWith("InChI=")){
				// Pushes the next record's header back so the following readInput call starts with
				// it.
				istream.putBackLine();
				break;
			}
			if(line.startsWith("AuxInfo=")){
				auxInfo = line;
			}else{
				// Other lines are dropped but counted, and an eleventh one in the same record is
				// taken as data that is no longer InChI.
				linebreaksRemoved++;
				if(linebreaksRemoved > 10){
					throw new MolFormatException("Data stops to be in InChI format");					
				}
			}
		}
		return input.toString();
	}

    public boolean readMol(Molecule mol) throws IOException{
        
        // Library initialisation runs on every read, before any native call.
        Inchi.init();

        String input = readInput();
        if(input == null){
            return false;
        }

        // Without AuxInfo the record has no coordinates, so the molecule is marked as having no
        // dimension.
        if(auxInfo == null){
            mol.setDim(0);
        }

        boolean hascoords = false;

        try{

            // Example: options "Woff FixedH" turn warnings off and add only the starter character
            // plus FixedH to the defaults.
            String inchiopts = DEFAULT_IMPORT_OPTION_STRING;
            StringTokenizer sTokenizer =
                new StringTokenizer(options);
            while(sTokenizer.hasMoreTokens()){
                String next = sTokenizer.nextToken();
                if(next.equals("Woff")){
                    warningsNeeded = false;
                    continue;
                }
                inchiopts += " " +
                    InchiExport.OPTION_STARTER_CHARACTER+
                    next;
            }

            INCHI_RET returnStatus  = INCHI_RET.OKAY;
            String message = "";
            JniInchiStructure structure = null;
            
	     // if the auxinfo available use this for
			// creating the molecule as it contains the atom's and
			// the stereoCenter's
			if (auxInfo != null && auxInfo.length() >= 1) {
				// AuxInfo carries atoms, coordinates and stereo centres, so it takes precedence
				// over decoding the InChI itself; the built options are not used on this path.
				JniInchiInputData jiid = JniInchiWrapper.getInputFromAuxInfo(auxInfo);
				structure = jiid.getInput();
				returnStatus = jiid.getReturnValue();
				message = jiid.getErrorMessage();
			} else {
				JniInchiOutputStructure jnistructureO = JniInchiWrapper.getStructureFromInchi(new JniInchiInputInchi(input, inchiopts));
				returnStatus = jnistructureO.getReturnStatus();
				message = jnistructureO.getMessage();
				structure = jnistructureO;
			}
            

            // A warning is only printed to standard error and the import goes on; EOF and every
            // other status stop it with an exception.
            switch(returnStatus){
            case OKAY:
                break;
            case WARNING:
                if(warningsNeeded){
                    System.err.println(message);
                }
                break;
            case EOF:
                throw new MolExportException("No structure found.");
            default:
                throw new MolExportException(message);
            }
        
            // Each atom is listed once per implicit deuterium or tritium it carries, so one
            // explicit isotope atom is added per entry after the bonds.
            List<MolAtom> atomsWithDeuterium = new LinkedList<>();
            List<MolAtom> atomsWithTritium = new LinkedList<>();
        
            // Atoms are added in library order, so position i here equals the molecule index that
            // atomIndex later returns for the same library atom.
            for(int i = 0; i < structure.getNumAtoms(); ++i){

                JniInchiAtom jniatom = structure.getAtom(i);
                MolAtom matom = new MolAtom(MolAtom.numOf(jniatom.getElementType()),
                                            jniatom.getX(),
                                            jniatom.getY(),
                                            jniatom.getZ());
                // The molecule counts as having coordinates if any atom has a non-zero x, y or z.
                hascoords = hascoords || (jniatom.getX()!=0.0 || jniatom.getY()!=0.0 || jniatom.getZ()!=0.0);
                matom.setCharge(jniatom.getCharge());
                // Only a count of zero or more is set; a negative count leaves the value the new
                // MolAtom already has.
                if(jniatom.getImplicitH()>-1) matom.setImplicitHcount(jniatom.getImplicitH());
                if(jniatom.getIsotopicMass() != 0) {
                    // Values above 500 are taken as an offset from 10000 added to the element's
                    // rounded mass: for an element whose mass rounds to 12, a value of 10001 gives
                    // 12 + 10001 - 10000 = 13; smaller values are the mass number itself.
                    if(jniatom.getIsotopicMass() > 500){
                        matom.setMassno((int)Math.round(PeriodicSystem.getMass(matom.getAtno())) + jniatom.getIsotopicMass() - 10000);
                    }else{
                        matom.setMassno(jniatom.getIsotopicMass());
                    }
                }
                // singlet -> 2, doublet -> 1, triplet -> 10
                if(jniatom.getRadical() == INCHI_RADICAL.SINGLET) matom.setRadical(MolAtom.RAD2_SINGLET);
                else if(jniatom.getRadical() == INCHI_RADICAL.DOUBLET) matom.setRadical(MolAtom.RAD1);
                else if(jniatom.getRadical() == INCHI_RADICAL.TRIPLET) matom.setRadical(MolAtom.RAD2_TRIPLET);
                mol.add(matom);
            
                // Example: an atom with two implicit deuteriums appears twice in the list and so
                // gets two deuterium atoms.
                for(int j = 0; j < jniatom.getImplicitDeuterium(); ++j) atomsWithDeuterium.add(matom);
                for(int j = 0; j < jniatom.getImplicitTritium(); ++j) atomsWithTritium.add(matom);
            }

            if(!hascoords) {
                mol.setDim(0);
            }

            for(int i = 0; i < structure.getNumBonds(); ++i){
            
                JniInchiBond jnibond = structure.getBond(i);
                // Bond ends are found by identity in the library structure; their positions match
                // molecule indices because of the atom loop order above.
                MolBond mbond = new MolBond(mol.getAtom(atomIndex(structure, jnibond.getOriginAtom())),
                                            mol.getAtom(atomIndex(structure, jnibond.getTargetAtom())));
                // single, double, triple, aromatic
                if(jnibond.getBondType() == INCHI_BOND_TYPE.SINGLE) {
                    mbond.setType(MolBond.SINGLE);
                }else if(jnibond.getBondType() == INCHI_BOND_TYPE.DOUBLE){
                    mbond.setType(MolBond.DOUBLE);
                }else if(jnibond.getBondType() == INCHI_BOND_TYPE.TRIPLE){
                    mbond.setType(MolBond.TRIPLE);
                }else if(jnibond.getBondType() == INCHI_BOND_TYPE.ALTERN) {
                    // Alternating bonds become aromatic; for any other library bond type no type
                    // is set here.
                    mbond.setType(MolBond.AROMATIC);
                }
                mol.add(mbond);
            }
        
            // Isotope hydrogens are appended after all library atoms, so they do not shift the
            // indices used for bonds and stereo.
            for(MolAtom atom: atomsWithDeuterium){
                MolAtom deuterium = new MolAtom(1);
                deuterium.setMassno(2);
                mol.add(deuterium);
                mol.add(new MolBond(atom, deuterium));
            }
            
            for(MolAtom atom: atomsWithTritium){
                MolAtom tritium = new MolAtom(1);
                tritium.setMassno(3);
                mol.add(tritium);
                mol.add(new MolBond(atom, tritium));
            }

            // Valence is checked once all atoms and bonds, the added isotopes included, are
            // present and before stereo is applied.
            mol.valenceCheck();
        
            for(int i=0; i<structure.getNumStereo0D(); i++){

                JniInchiStereo0D jnistereo = structure.getStereo0D(i);

                /***
                 * INCHI STEREO 0D
                 ***/
            
                if(jnistereo.getStereoType() == INCHI_STEREOTYPE.TETRAHEDRAL) {

                    // even -> 2, odd -> 1, unknown/undefined -> 3
                    int cxnparity = 0;
                    // A parity outside these cases leaves cxnparity at 0, which the flip step
                    // below keeps as it is.
                    switch(jnistereo.getParity()){
                    case EVEN:
                        cxnparity = 2;
                        break;
                    case ODD:
                        cxnparity = 1;
                        break;
                    case UNKNOWN:
                    case UNDEFINED:
                        cxnparity = 3;
                        break;
                    }

                    /*
                     *  Determine the flipping of its parity
                     */
                    boolean invert = false;

                    // cxn atoms
                    int idx1 = atomIndex(structure, (jnistereo.getNeighbors()[0]));
                    // Neighbour and centre positions are molecule indices; the parity is flipped
                    // once per out-of-order pair, restating it for neighbours in ascending index
                    // order.
                    int idx2 = atomIndex(structure, jnistereo.getNeighbors()[1]);
                    int idx3 = atomIndex(structure, jnistereo.getNeighbors()[2]);
                    int idx4 = atomIndex(structure, jnistereo.getNeighbors()[3]);
                    int idxC = atomIndex(structure, jnistereo.getCentralAtom());
                    // When the centre is listed among its own neighbours, moving it to the front
                    // costs one swap, and the other three are then checked pairwise.
                    if (idxC == idx1) {
                        if (idx2 > idx3) invert = !invert;
                        if (idx3 > idx4) invert = !invert;
                        if (idx2 > idx4) invert = !invert;
                    } else if (idxC == idx2) {
                        invert = !invert;
                        if (idx1 > idx3) invert = !invert;
                        if (idx3 > idx4) invert = !invert;
                        if (idx1 > idx4) invert = !invert;
                    } else if (idxC == idx3) {
                        invert = !invert;
                        if (idx2 > idx1) invert = !invert;
                        if (idx1 > idx4) invert = !invert;
                        if (idx2 > idx4) invert = !invert;
                    } else if (idxC == idx4) {
                        invert = !invert;
                        if (idx2 > idx3) invert = !invert;
                        if (idx3 > idx1) invert = !invert;
                        if (idx2 > idx1) invert = !invert;
                    } else {
                        // Otherwise the first neighbour that is plain hydrogen, atomic number 1
                        // with mass 1.0, gets the largest index so it sorts last; only one such
                        // neighbour is moved.
                        if(mol.getAtom(idx1).getAtno()==1 && mol.getAtom(idx1).getMass()==1.0) {
                            idx1 = Integer.MAX_VALUE;
                        } else if (mol.getAtom(idx2).getAtno() == 1 && mol.getAtom(idx2).getMass() == 1.0) {
                            idx2 = Integer.MAX_VALUE;
                        } else if (mol.getAtom(idx3).getAtno() == 1 && mol.getAtom(idx3).getMass() == 1.0) {
                            idx3 = Integer.MAX_VALUE;
                        } else if (mol.getAtom(idx4).getAtno() == 1 && mol.getAtom(idx4).getMass() == 1.0) {
                            idx4 = Integer.MAX_VALUE;
                        }
                        // Counts inversions over all six pairs, then flips once more; for indices
                        // 5, 2, 7, 9 there is one inversion (5 > 2), so invert ends false and the
                        // parity is kept.
                        if (idx1 > idx2) invert = !invert;
                        if (idx1 > idx3) invert = !invert;
                        if (idx1 > idx4) invert = !invert;
                        if (idx2 > idx3) invert = !invert;
                        if (idx2 > idx4) invert = !invert;
                        if (idx3 > idx4) invert = !invert;
                        invert = !invert;
                    }
          
                    // Only parities 1 and 2 swap; 3 and 0 stay unchanged.
                    if (invert) {
                        if (cxnparity == 1) {
                            cxnparity = 2;
                        } else if (cxnparity == 2) {
                            cxnparity = 1;
                        }
                    }
                
                    mol.setLocalParity(new int[] {idxC}, new int[] {cxnparity}, true);

                }
                /***
                 * INCHI STEREO DOUBLEBOND
                 ***/
                else if (jnistereo.getStereoType() == INCHI_STEREOTYPE.DOUBLEBOND) {

                    // even -> 128 (trans), odd -> 64 (cis), unknown/undefined -> 192
                    int stereo2 = 0;
                    switch (jnistereo.getParity()) {
                    case EVEN:
                        stereo2 = 128;
                        break;
                    case ODD:
                        stereo2 = 64;
                        break;
                    case UNKNOWN:
                    case UNDEFINED:
                        stereo2 = 192;
                        break;
                    }

                    // Neighbours 1 and 2 are the double-bond atoms, and 0 and 3 the outer atoms on
                    // either side.
                    MolAtom a1 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(0)));
                    MolAtom a2 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(1)));
                    MolAtom a3 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(2)));
                    MolAtom a4 = mol.getAtom(atomIndex(structure, jnistereo.getNeighbor(3)));
                    MolBond bond = a2.getBondTo(a3);
                    // If those two atoms share no bond, no double-bond stereo is stored.
                    if (bond != null) {
                        // When the bond starts at a3, the outer atoms are swapped so a1 sits on
                        // the side of the bond's first atom; a2 only serves as a temporary here.
                        if (bond.getAtom1() == a3) {
                            a2 = a1;
                            a1 = a4;
                            a4 = a2;
                        }
                        bond.setStereo2Flags(a1, a4, stereo2);
                    }

                }
                /***
                 * INCHI STEREO ALLENE
                 ***/
                else if (jnistereo.getStereoType() == INCHI_STEREOTYPE.ALLENE) {
                    // Allene stereo is not imported.
                    continue;
                }
            }

        }catch(JniInchiException e){
            // Library failures are printed and rethrown as IOException with the same message.
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Index of the atom in the structure (the library keeps its own lookup package private).
     */
    private static int atomIndex(JniInchiStructure structure, JniInchiAtom atom) {
        // Compares by identity, so only atom objects taken from this structure match; returns -1
        // if none does, scanning all atoms on each call.
        for (int i = 0; i < structure.getNumAtoms(); i++) {
            if (structure.getAtom(i) == atom) {
                return i;
            }
        }
        return -1;
    }
}
