package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.ProgressMonitorWrapper;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolImporter;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds tree nodes by running Metabolizer on the substrates, reading the reaction library from
 * libraryPath or taking it as an array.
 */
public class AlchemistTreeViewInteractiveDataProvider implements AlchemistTreeViewDataProvider {

	private boolean calcuateDominance = false;
    /**
     * Error message shown when the Metabolizer can not be initialized.
     */
    private static final String PROPERTY_VALUE_CAN_NOT_INITIALIZE_METABOLIZER = "Can not initialize Metabolizer";

    /** The property key VIRTUAL_CHILDREN_IN_FILE_LEVEL. */
    public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE_LEVEL = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFileLevel";
    /** The property key VIRTUAL_CHILDREN_IN_FILE. */
    public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFile";
    /** The property key VIRTUAL_CHILDREN_INDEX_FILE. */
    public static final String PROPERTY_KEY_VIRTUAL_CHILDREN_INDEX_FILE ="MetabolizerTreeViewInteractiveDataProvider_ChildrenIndexFile";

    /** The library path. */
    private String libraryPath = null;
    /** The substrates. */
    private Molecule[] substrates = null;

    /** The metabolizer. */
    private Metabolizer metabolizer = null;

    private boolean canceled = false;
    
    /** The reaction library **/
    private final RxnMolecule[] reactionLibrary; 

    /**
     * Constructor of the class.
     * @param libraryPath The name of the library file.
     * @param substrates The set of the molecules to use as the substrate in the reactions.
     */
    public AlchemistTreeViewInteractiveDataProvider(final String libraryPath, final Molecule[] substrates){
        // The metabolizer is built on first use from libraryPath.
        this.libraryPath = libraryPath;
        this.substrates = substrates;
        this.reactionLibrary = null;
    }

    /**
     * Constructor of the class.
     * @param libraryPath The name of the library file.
     * @param substrates The set of the molecules to use as the substrate in the reactions.
     * @param calculateDominance 
     */
    public AlchemistTreeViewInteractiveDataProvider(final String libraryPath, final Molecule[] substrates, final boolean calculateDominance){
        this.libraryPath = libraryPath;
        this.substrates = substrates;
        this.calcuateDominance = calculateDominance;
        this.reactionLibrary = null;
    }
    
    /**
     * Constructor of the class.
     * @param reactionLibrary The reactions.
     */
    public AlchemistTreeViewInteractiveDataProvider(final RxnMolecule[] reactionLibrary){
    	this.reactionLibrary = reactionLibrary;    	
    	try {
    		this.libraryPath = null;
			// Built here; on failure it stays null and is built again from reactionLibrary on
			// first use.
			this.metabolizer = new Metabolizer(0, reactionLibrary, true);			
		} catch (MetabolizerException e) {
			AlchemistErrorDialog.showError(PROPERTY_VALUE_CAN_NOT_INITIALIZE_METABOLIZER,e);
		}
    }

    /**
     * Constructor of the class.
     * @param reactionLibrary The reactions.
     * @param calculateDominance 
     */
    public AlchemistTreeViewInteractiveDataProvider(final RxnMolecule[] reactionLibrary, final boolean calculateDominance){
    	this.reactionLibrary = reactionLibrary;    	
    	try {
    		this.libraryPath = null;
			this.metabolizer = new Metabolizer(0, reactionLibrary, true);
			this.calcuateDominance = calculateDominance;
		} catch (MetabolizerException e) {
			AlchemistErrorDialog.showError(PROPERTY_VALUE_CAN_NOT_INITIALIZE_METABOLIZER,e);
		}
    }
    

    /**
     * Returns the metabolizer used by this provider.
     * @return The metabolizer.
     */
    public Metabolizer getMetabolizer() {
        return metabolizer;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Substrates must be set again before the next use. A later rebuild of the metabolizer
        // uses libraryPath, or reactionLibrary when there is no libraryPath.
        this.substrates = null;
        this.metabolizer = null;
    }

    /** {@inheritDoc} */
    @Override
    public AlchemistTreeNode[] updateSubstrate(final String synthCode, final Molecule mol){
        // Only the first substrate whose Synthesis Code matches, ignoring case, is replaced, and
        // the new molecule takes that code; with no match the list is unchanged but a node is
        // still generated with synthCode as its id.
        List<Molecule> sub = new ArrayList<Molecule>(Arrays.asList(this.substrates));
        boolean updated = false;

        for(int i=0; (i<sub.size() && !updated); i++){
            Molecule molecule = sub.get(i);
            String code = molecule.getProperty("Synthesis Code");

            if(code != null && code.equalsIgnoreCase(synthCode)) {
                mol.setProperty("Synthesis Code", synthCode);
                sub.set(i, mol);
                updated = true;
            }
        }

        this.substrates = sub.toArray(new Molecule[0]);
        return generateSubstrate(mol, synthCode);
    }

    /** {@inheritDoc} */
    @Override
    public AlchemistMoleculeTreeNode[] addSubstrate(final Molecule mol){
        // The node id comes from the metabolizer output, as no code is passed.
        List<Molecule> sub = new ArrayList<Molecule>(Arrays.asList(this.substrates));
        sub.add(mol);
        this.substrates = sub.toArray(new Molecule[0]);

        return generateSubstrate(mol, null);
    }

    /** Creates the node of a single substrate together with its virtual child node. */
    private AlchemistMoleculeTreeNode[] generateSubstrate(final Molecule mol, String synthCode){
        List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();

        if(metabolizer==null)
            this.initializeMetabolizer();
        if(metabolizer==null)
            return new AlchemistMoleculeTreeNode[0];

        try{

            // A single next() call with level count 0; only its first molecule becomes the node.
            metabolizer.setLevelCount(0);
            metabolizer.setSubstrates(new Molecule[]{mol});
            metabolizer.setGeneratingSubstrates(true);
            Molecule[] molecules = metabolizer.next();
            if(molecules!=null){
                AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(molecules[0]);
                if(synthCode!=null)
                    node.setUniqueID(synthCode);
                list.add(node);
                // Placeholder child with production 0 so the new node can be expanded.
                AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(new Molecule());
                virtual.setUniqueID("virtual"+node.getUniqueID());
                virtual.setParentID(node.getUniqueID());
                virtual.setProduction(0.0f);
                list.add(virtual);
            }
        } catch (MetabolizerException e) {
            AlchemistErrorDialog.showError("Metabolizer failed",e);
        }

        // On a metabolizer failure nothing was added, so an empty array is returned.
        return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
    }

    /** {@inheritDoc} */
    @Override
    public void removeSubstrate(final String synthCode){
        List<Molecule> sub = new ArrayList<Molecule>(Arrays.asList(this.substrates));
        boolean removed = false;

        // The loop stops after the first match, so only one substrate per code is removed and the
        // index shift after removal is never reached.
        for(int i=0; (i<sub.size() && !removed); i++){
            Molecule molecule = sub.get(i);
            String code = molecule.getProperty("Synthesis Code");

            if(code != null && code.equalsIgnoreCase(synthCode)) {
                sub.remove(i);
                removed = true;
            }
        }

        this.substrates = sub.toArray(new Molecule[0]);
    }

    /**
     * Generates the child nodes of the given parent, or the substrate nodes if there is no parent.
     * Each generated node is followed by a virtual child node. Synchronized: the nodes expanded
     * together load on threads of their own, which share the metabolizer.
     */
    @Override
    public synchronized AlchemistMoleculeTreeNode[] getTreeData(final AlchemistTreeNode parent, final AlchemistProgressMonitor monitor) {
        String parentKey=(parent==null ? null : parent.getUniqueID());
        List<AlchemistMoleculeTreeNode> list=new ArrayList<AlchemistMoleculeTreeNode>();

        // Reset on each call; initialization and metabolizer errors set it, which stops the loops
        // below.
        this.canceled  = false;

        if(metabolizer==null)
            this.initializeMetabolizer();
        if(metabolizer==null)
            return new AlchemistMoleculeTreeNode[0];
        AlchemistProgressMonitor pMon = monitor;
        if(pMon!=null) {
            metabolizer.setProgressMonitor(new ProgressMonitorWrapper(pMon));
        }

        try{

            // No parent, or a parent id of "null" in any case, runs level 0 over all substrates;
            // otherwise one level is run from the parent.
            metabolizer.setLevelCount((parentKey==null || parentKey.equalsIgnoreCase("null") ? 0 : 1));
            // The parent's full reaction text, with its saved properties, is the substrate; a
            // parent that is not an AlchemistMoleculeTreeNode falls back to all substrates.
            metabolizer.setSubstrates((parent==null || !(parent instanceof AlchemistMoleculeTreeNode) ? this.substrates : new Molecule[]{((AlchemistMoleculeTreeNode)parent).getReaction()} ) );
            metabolizer.setGeneratingSubstrates(true);
            
           while(metabolizer.hasMoreLevel() && !this.canceled){
                while(!metabolizer.isCurrentLevelEnded() && !this.canceled){
                    Molecule[] molecules = metabolizer.next();
                    if(molecules!=null){
                        // Every product is followed by its placeholder child, so the result
                        // alternates node and virtual node.
                        for(int i=0; (i<molecules.length && !this.canceled); i++){
                            AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(molecules[i]);
                            list.add(node);
                            AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(new Molecule());
                            virtual.setUniqueID("virtual"+node.getUniqueID());
                            virtual.setParentID(node.getUniqueID());
                            virtual.setProduction(0.0f);                            
                            list.add(virtual);                            
                        }
                    }
                }
                metabolizer.nextLevel();
            }

        } catch (MetabolizerException e1) {
            AlchemistErrorDialog.showError("Metabolizer failed",e1);
            this.canceled = true;
        }

        // The monitor is marked done only when generation was not stopped by an error.
        if(pMon!=null && !this.canceled)
            pMon.setDone(true);

        return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
    }

    /**
     * Initializes the metabolizer used in this class.
     */
    private void initializeMetabolizer(){
        MolImporter importer = null;

        try{
        	if(this.libraryPath == null){
        		metabolizer = new Metabolizer(0, reactionLibrary, true);
        	}else{
        		importer = new MolImporter(this.libraryPath);

	            List<RxnMolecule> list2 = new ArrayList<RxnMolecule>();
	            Molecule mol = null;
	            // Every library record must be a reaction for the cast; reading stops early once
	            // canceled is set.
	            while((mol = importer.read())!=null && !this.canceled)
	                list2.add((RxnMolecule)mol);	
	            RxnMolecule[] arr = list2.toArray(new RxnMolecule[list2.size()]);
	            
	            metabolizer = new Metabolizer(0, arr, true);
        	}
            
        } catch (IOException e) {
            AlchemistErrorDialog.showError(PROPERTY_VALUE_CAN_NOT_INITIALIZE_METABOLIZER, e);
            this.canceled = true;
        } catch (MetabolizerException e) {
            AlchemistErrorDialog.showError(PROPERTY_VALUE_CAN_NOT_INITIALIZE_METABOLIZER, e);
            this.canceled = true;
        } finally {
            closeImporter(importer);
        }
    }

    /**
     * Closes the given importer, ignoring errors on close.
     */
    private static void closeImporter(MolImporter importer){
        if(importer==null)
            return;
        try {
            importer.close();
        } catch (IOException e) {
            // Nothing more to do with the importer.
        }
    }

    /** {@inheritDoc} */
    @Override
    public void open() {
        MolImporter importer = null;

        // Only checks that the whole library can be read; the metabolizer is still built on first
        // use.
        if(this.libraryPath!=null){
            try {
                importer = new MolImporter(this.libraryPath);
                while(importer.skipRecord());
            } catch (IOException e) {
                AlchemistErrorDialog.showError("Can not open data provider", e);
                this.canceled = true;
            } finally {
                closeImporter(importer);
            }
        }
    }

    /**
     * Setter function for the <b>substrates</b> field.
     * @param substrates The data which will be stored in the field  <b>substrates.</b>
     */
    public void setSubstrates(Molecule[] substrates) {
        this.substrates = substrates;
    }

	public boolean isCalcuateDominance() {
		return calcuateDominance;
	}

	public void setCalcuateDominance(boolean calcuateDominance) {
		this.calcuateDominance = calcuateDominance;
	}

	
}
