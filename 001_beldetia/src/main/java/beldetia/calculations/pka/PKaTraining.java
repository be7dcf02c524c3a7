package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds pKa increment parameters from molecules that carry paired "pKa<n>" and "ID<n>"
 * properties, optionally validates them, zips the parameter tree into a ".pkadata" file and
 * removes the working directory.
 */
public class PKaTraining {

	// the training molecules are standardized the same way before the calculation
	private static void standardize(Molecule mol){
		// remove hydrogens & dearomatize the molecule & standardize the molecule & aromatize the molecule
		Hydrogenize.removeHAtoms(mol, 2047);

		// Ionic groups are matched and rewritten by SINGLE and DOUBLE bond types, so this runs on
		// the dearomatized form; aromatize restores aromatic bonds afterwards.
		mol.dearomatize();
		standardizeIonicGroups(mol);
		mol.aromatize(Molecule.AROM_BASIC);
	}



	/**
	 * Helper routine to convert charge separated groups to their neutral form:
	 * - N+ bonded to O- by a single bond
	 * - S+ bonded to O- by a single bond and to at least two neutral carbons
	 * @param mol The molecule to handle.
	 */
	private static void standardizeIonicGroups(final Molecule mol) {

		int atno;
		int radical;
		MolAtom atom;
		//scan atoms
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			atom = mol.getAtom(i);
			atno = atom.getAtno();

			if (atno == 7 && atom.getCharge() == 1) {
				//-N+ - O- groups

				//skip radical nitrogens
				radical = atom.getRadical();
				// Nitrogens with these radical values keep their charge-separated form.
				if (radical == 2 || radical == 6 || radical == 10) {
					continue;
				}

				for (int j = atom.getBondCount() - 1; j >= 0; j--) {
					MolAtom oxygen = atom.getLigand(j);
					if (oxygen.getAtno() == 8) {
						final MolBond bond = atom.getBond(j);
						if (bond.getType() == MolBond.SINGLE && oxygen.getCharge() == -1) {
							transformIonic(mol, atom, oxygen, bond);
							// Only one N+ - O- pair per nitrogen is converted, since the nitrogen
							// is neutral afterwards.
							break;
						}

					}
				}
			} else if (atno == 16 && atom.getCharge() == 1) {
				//-S+ - O- groups with at least two carbon neighbours
				int c = 0;
				MolBond oxyb = null;
				MolAtom oxya = null;
				// Scanning downwards, the lowest-index matching O- is the one kept; only singly
				// bonded neutral carbons are counted.
				for (int j = atom.getBondCount() - 1; j >= 0; j--) {
					MolAtom ligand = atom.getLigand(j);
					if (ligand.getAtno() == 8) {
						final MolBond bond = atom.getBond(j);
						if (bond.getType() == MolBond.SINGLE && ligand.getCharge() == -1) {
							oxyb = bond;
							oxya = ligand;
						}
					} else if (ligand.getAtno() == 6) {
						final MolBond bond = atom.getBond(j);
						if (bond.getType() == MolBond.SINGLE && ligand.getCharge() == 0) {
							c++;
						}
					}
				}

				if (oxyb != null && c >= 2) {
					transformIonic(mol, atom, oxya, oxyb);
				}
			}

		}
	}

	private static void transformIonic(final Molecule mol, final MolAtom atom1, final MolAtom atom2,
			final MolBond bond) {
		// Callers pass the charged N or S as atom1, so the center is the positive atom.
		MolAtom center = atom1.getCharge() > 0 ? atom1 : atom2;

		// With no H on the center the bond becomes DOUBLE; if an H is present, one explicit H is
		// removed or the implicit H is relied on, and the bond stays SINGLE.
		int bt = MolBond.DOUBLE;
		if (center.getImplicitHcount() <= 0) {
			for (int i = center.getBondCount() - 1; i >= 0; i--) {
				MolAtom ligand = center.getLigand(i);
				if (ligand.isImplicitizableH(0)) {
					mol.removeAtom(ligand);
					bt = MolBond.SINGLE;
					break;
				}
			}
		} else {
			bt = MolBond.SINGLE;
		}

		// Bond type and both charges are set before the valence checks, so the checks see the
		// final state.
		bond.setType(bt);
		atom1.setCharge(0);
		atom2.setCharge(0);
		atom1.valenceCheck();
		atom2.valenceCheck();

	}


	//this function gives back the pka values and their corresponding atoms
	//the indexes(numbering of the atoms) are begin with 0 and end with the atomCount-1
	//the indexes excluded in these numbers are the previous explicit protons of the
	//molecule so the main output of this function in right format so it can be used in the createpkaCenterDataFile Class
	private static double[][] getExperimentalpKaCouples(Molecule mol)
	{
		// the output of this function is double[][], expAtomCouples[0][0] contains the pka value of the first experimental
		// pka value and the corresponding atom id is stored in the expAtomCouples[1][0]
		// returns null if a pKa or ID property cannot be parsed or an atom index is out of range

		final int BASEINDEX = 1;

		// Reads "pKa<n>"/"pka<n>" values and "ID<n>"/"id<n>" 1-based atom indexes, pairs them by
		// n, and rewrites the indexes to 0-based numbering without explicit Hs. Any unparsable
		// number or out-of-range index rejects the whole molecule with null.
		int explicitHCount;
		int atomCount;
		int propertyCount;
		int maxIndex;
		String propertyIdentifier;
		String myPropertyKey;

		explicitHCount = mol.getExplicitHcount();
		atomCount = mol.getAtomCount();
		// For example, 10 atoms with 3 explicit Hs give maxIndex 6.
		maxIndex=atomCount-explicitHCount-1; // the last fix atom id in the array

		int atno;
		int hatomsNumber=0;
		int[] hAtomindexes=new int[explicitHCount];
		MolAtom molAtom;

		if(explicitHCount!=0)
		{
			// collect the indexes of the explicit hydrogen
			for(int i=0;i<atomCount;i++)
			{
				molAtom = mol.getAtom(i);
				atno = molAtom.getAtno();

				if(atno==1)
				{
					hAtomindexes[hatomsNumber] = i;
					hatomsNumber++;
				}
			}
		}

		propertyCount = mol.getPropertyCount();
		int pkavectorIndex=0;
		int idvectorIndex=0;

		double pkaValue=0.0;
		int pkaRefIndex=0;
		int idRefIndex=0;

		double[] pkaValueArray =new double [propertyCount];
		int[] pkaRefIndexArray =new int[propertyCount];
		int[] idRefIndexArray =new int[propertyCount];
		int[] idAtomIndexArray =new int[propertyCount];

		for(int propertyIndex = 0;propertyIndex < propertyCount;propertyIndex++)
		{
			myPropertyKey = mol.getPropertyKey(propertyIndex);
			propertyIdentifier = "";

			// A key of exactly three characters is tested by its first two, and a longer one by
			// its first three. Keys of up to two characters leave the identifier empty and are
			// ignored.
			if(myPropertyKey.length()>3)
			{
				propertyIdentifier=myPropertyKey.substring(0,3);
			}
			else if(myPropertyKey.length()>2)
			{
				propertyIdentifier=myPropertyKey.substring(0,2);
			}
			if(propertyIdentifier.equals("pKa") || propertyIdentifier.equals("pka"))
			{
				try {
					// The suffix must be an integer, e.g. "pKa2" gives reference 2.
					propertyIdentifier = myPropertyKey.substring(3,myPropertyKey.length());
					pkaRefIndex=Integer.parseInt(propertyIdentifier);
					pkaRefIndexArray[pkavectorIndex]=pkaRefIndex;
					myPropertyKey=MPropHandler.convertToString(mol.properties(),myPropertyKey);
					pkaValue = Double.parseDouble(myPropertyKey);
					pkaValueArray[pkavectorIndex]=pkaValue;
					pkavectorIndex++;

				}
				catch(NumberFormatException e) {return null;}

			}
			else if(propertyIdentifier.equals("ID") || propertyIdentifier.equals("id")
					|| (myPropertyKey.length()>3 && (myPropertyKey.startsWith("ID") || myPropertyKey.startsWith("id"))
						&& Character.isDigit(myPropertyKey.charAt(2))))
			{
				try{
					propertyIdentifier = myPropertyKey.substring(2,myPropertyKey.length());
					idRefIndex=Integer.parseInt(propertyIdentifier);
					idRefIndexArray[idvectorIndex]=idRefIndex;
					myPropertyKey=MPropHandler.convertToString(mol.properties(),myPropertyKey);
					idAtomIndexArray[idvectorIndex]=Integer.parseInt(myPropertyKey);
					//the explicit protons preceding the atom are excluded from its index
					int baseIndexModification=getBaseIndexShift(idAtomIndexArray[idvectorIndex],hAtomindexes);
					idAtomIndexArray[idvectorIndex]=idAtomIndexArray[idvectorIndex]-baseIndexModification;
					if(isCorrect(idAtomIndexArray[idvectorIndex]-BASEINDEX, maxIndex)){

					}else{
						return null;
					}
					idvectorIndex++;
				}
				catch(NumberFormatException e) {
					return null;
				}
			}
		}

		// The width is the smaller of the pKa and ID counts; columns left without a match stay
		// NaN.
		int nongetDouble=0;
		if(pkavectorIndex<idvectorIndex){
			nongetDouble=pkavectorIndex;//do not creates arrayindexoutofbounds exception in the array
		}else
		{
			nongetDouble=idvectorIndex;//do not creates arrayindexoutofbounds exception in the array
		}
		double[][] expAtomCouples= new double[2][nongetDouble];

		// initialized the result array which is delivered at the end of this method
		// so if there ARE NOT INCLUDED equal length pKa and id values the arrays will store NaN values
		// which means that correspond experimentally valued atoms positions are not includeed in this array
		for(int i=0;i<nongetDouble;i++)
		{
			expAtomCouples[0][i]=Double.NaN;
			expAtomCouples[1][i]=Double.NaN;
		}

		boolean isFounded=false;
		int expIndex=0;
		int searchIndex;
		// Each ID is paired with the first pKa that has the same reference number; IDs without a
		// matching pKa are skipped.
		for(int i=0;i<idvectorIndex;i++){
			searchIndex=0;
			isFounded=false;
			// find the pKa value with the same reference index as the ID
			while(searchIndex<pkavectorIndex && isFounded==false){
				if(pkaRefIndexArray[searchIndex] == idRefIndexArray[i])
				{
					isFounded=true;
				}
				searchIndex++;
			}

			if(isFounded){
				// searchIndex was advanced past the match, so the matching pKa is at
				// searchIndex-1.
				expAtomCouples[0][expIndex]=pkaValueArray[searchIndex-1];
				expAtomCouples[1][expIndex]=idAtomIndexArray[i]-BASEINDEX;

				expIndex++;
			}
		}
		return expAtomCouples;

	}

	private static boolean isCorrect(int atomIndex,int maxIndex)
	{
		// the atom index has to be between 0 and maxIndex

		if(atomIndex<0)
		{
			return false;
		}
		if(atomIndex>maxIndex)
		{
			return false;

		}
		return true;
	}

	private static int getBaseIndexShift(int atomIndex,int[] hAtomIndexes)
	{
		// counts the explicit hydrogens standing before the given 1-based atom index

		int counter = 0;
		// Converts the 1-based index to 0-based and counts only Hs strictly before it.
		atomIndex--;
		for(int i=0;i<hAtomIndexes.length;i++)
		{
			if(atomIndex>hAtomIndexes[i])
			{
				counter++;
			}

		}

		return counter;
	}

	// Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    private static boolean deleteDir(File dir) {
        // Recursive; the directory itself is deleted last.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    private static void deleteAllUnUsedFiles(File dir) {
    	if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteAllUnUsedFiles(new File(dir, children[i]));
            }
        }
        else{
        	//the name of the file which tells us whether the file should be deleted
        	//the ends of the useful files end with number or with V,
        	//the ends of the files which should be deleted do not follow this rule

        	int length;
        	length = dir.getName().length();
        	String nameend;
        	// Tests the character just before a four-character ending, e.g. "ab3.txt" and
        	// "abV.txt" are kept and "abX.txt" is deleted.
        	nameend=dir.getName().substring(length - 5,length - 4);
        	boolean isnotUsefulFile=false;
        	try{
        		if(!nameend.equals("V")){
        			Integer.parseInt(nameend);

        		}
        	}catch(NumberFormatException ex){
        		isnotUsefulFile=true;
        	}
        	if(isnotUsefulFile){
        		dir.delete();
        	}
        }
    }

	private static void deleteAllUnUsedDirs(File dir) {
		//delete the unused empty directories.

		if (dir.isDirectory()) {
            String[] children = dir.list();

            // Only directories that are empty when visited are removed; a parent emptied by this
            // pass stays.
            if(children.length==0){
            	dir.delete();
            }
            for (int i = 0; i < children.length; i++) {
            	deleteAllUnUsedDirs(new File(dir, children[i]));
            }
        }
	}

	private static void addDirectory(ZipOutputStream zout, File fileSource) throws IOException

	{
		File[] files = fileSource.listFiles();

			for (int i = 0; i < files.length; i++)
			{
				// if folder call recursive till find a file
				if (files[i].isDirectory()){
					addDirectory(zout, files[i]);
					continue;
				}

				try{
					//read the file and write it in the zip with the
					//path relative to the training directory as entry name
					byte[] buffer = new byte[ 1024 ];
					FileInputStream in1 = new FileInputStream (files[i]);
					//write
					String path = null;
					path = files[i].getPath();

					// The entry name is the path relative to the training dot directory; an
					// unreadable file aborts the archive.
					String ref="";
					ref=DotfileUtil.getDotFile("calculations/training/").getPath()+File.separator;
					String modifiedpath = path.replace(ref, "");
					zout.putNextEntry(new ZipEntry(modifiedpath));
					int length;
					while( (length = in1.read(buffer)) > 0) {
						zout.write(buffer, 0, length);
					}
					zout.closeEntry();
					in1.close();

				} catch (IOException ioe){
					throw ioe;
				}
			}
	}

	private static void zipAllParamterFiles(File socourceFileDir) throws IOException
	{
		String sourcedir=socourceFileDir.getAbsolutePath();
		// Output is written next to the directory, e.g. ".../training/<id>.pkadata".
		String dir=socourceFileDir.getAbsolutePath()+"."+"pkadata";

		try {

			FileOutputStream fout = new FileOutputStream(dir);
			ZipOutputStream zout = new ZipOutputStream(fout);
			File fileSource = new File(sourcedir);

			addDirectory(zout, fileSource);

		    zout.close();

		} catch (IOException ioe){
			throw ioe;
		}

	}

	public static void calculatepKaIncrements(MolImporter importer, String pKaTrainingId, String validationFilePath) throws NumberFormatException, IOException,IllegalArgumentException
	{
		String pKaParameterFilePath;
		File dir;
		createpKaCenterDataFile pkaDataFile;

		if(pKaTrainingId==null){
			throw new IllegalArgumentException("pKa training ID cannot be null.");
		}

		pKaParameterFilePath = DotfileUtil.getDotFile("calculations/training/").getAbsolutePath()+File.separator+pKaTrainingId.toLowerCase();

		dir=new File(pKaParameterFilePath);
		// Clears the previous run so its files are not mixed in.
		if(dir.exists()){
			deleteDir(dir);
		}

		boolean isCVwanted=true;
		if(validationFilePath==null || validationFilePath.length()==0){
			isCVwanted=false;
		}
		pkaDataFile =  new createpKaCenterDataFile();
		pkaDataFile.setWorkdirectoryPath(pKaParameterFilePath);
		pkaDataFile.setpKaModelFileName(validationFilePath);
		pkaDataFile.initCenterDirectories();

		Molecule mol = new Molecule();
		double[][] pKaCouples=null;
		int molIndex=0;

		while(importer.read(mol))
		{

			pKaCouples = getExperimentalpKaCouples(mol);
			// Rejected molecules still advance molIndex, so indexes match record positions.
			if(pKaCouples!=null){
				standardize(mol);

				pkaDataFile.setpKaExpAtomIdCouples(pKaCouples);
				pkaDataFile.setActMolIndex(molIndex);
				pkaDataFile.createpKaCenterDataFile2(mol);
			}
			molIndex++;
		}
		int predictedMolIndex=0;
		pkaDataFile.setUnknownpKaParameters();

		if(isCVwanted){

			try{
				// If the importer is not rewindable, this second pass reads nothing more.
				if(importer.isRewindable()){
					importer.seekRecord(0,null);
				}
			}catch (IOException e){}
			molIndex=0;
			while(importer.read(mol))
			{

				pKaCouples = getExperimentalpKaCouples(mol);
				if(pKaCouples!=null){
					standardize(mol);

					pkaDataFile.setpKaExpAtomIdCouples(pKaCouples);

					// Only the first predicted molecule is passed false.
					if(predictedMolIndex==0){
						pkaDataFile.calcPredictedpKa(mol,molIndex, false);
						predictedMolIndex++;
					}else{
						pkaDataFile.calcPredictedpKa(mol,molIndex, true);
					}
				}
				molIndex++;
			}

			predictedMolIndex=0;
			pkaDataFile.setLOOCVFlag(true);
			// leave-one-out cross-validation
			for(int i = 0; i < molIndex; i++) {
				importer.seekRecord(0,null);
				int k = 0;
				// read() comes before the k test, so record i is already in mol when the loop
				// stops.
				while (importer.read(mol) && k!=i) {
					k++;
				}

				pKaCouples = getExperimentalpKaCouples(mol);
				if(pKaCouples!=null){
					// Parameters are re-derived without molecule i before predicting it.
					pkaDataFile.setReducedUnknownpKaParameters(i);

					standardize(mol);

					pkaDataFile.setpKaExpAtomIdCouples(pKaCouples);

					if(predictedMolIndex==0){
						pkaDataFile.calcPredictedpKa(mol,i, false);
						predictedMolIndex++;
					}else{
						pkaDataFile.calcPredictedpKa(mol,i, true);
					}
				}
			}
			pkaDataFile.setLOOCVFlag(false);
		}

		// The order matters: unused files are removed, then empty directories, then the rest is
		// zipped before the working directory is deleted.
		deleteAllUnUsedFiles(new File(pKaParameterFilePath));
		deleteAllUnUsedDirs(new File(pKaParameterFilePath));
		zipAllParamterFiles(new File(pKaParameterFilePath));
		deleteDir(new File(pKaParameterFilePath));
	}

}
