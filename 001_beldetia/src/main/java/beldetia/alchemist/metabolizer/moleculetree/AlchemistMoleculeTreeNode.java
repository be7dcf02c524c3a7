package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Iterator;

/** <p>Alchemist specific implementation of the {@link AlchemistTreeNode}.</p> 
 *  <p>The structure of this class is more optimized for Metabolzier's
 *  purpose. This implementation contains specific methods to be able to handle 
 *  some special properties which are important from a Metabolizer point
 *  of view. Like synthesis level or synthesis code.</p> 
 *  
 *   @see AlchemistTreeNode
 */
public class AlchemistMoleculeTreeNode extends AlchemistTreeNode {

    /**
     * Closes a quoted value and starts the next field in toString, e.g. isLoading="false",
     */
    private static final String SEPARATOR = "\",";

    //for serialization 
    private static final long serialVersionUID = -518836374221676074L;

    //format used to store the molecule as the user object of the node
    private final String moleculeFormat;  

    //private property for storing molecule name 
    private String moleculeName = null;

    private static final String DEFAULT_MOLECULE_FORMAT = "smiles:q";

    /**
     * Keys copied from the molecule into the node by setMolecule and back onto every molecule
     * returned by getMolecule and getReaction; keys outside this list are not carried across.
     */
    private static final String[] SAVED_PROPERTIES={
        "Synthesis Code", 
        "METABOLIZER_PARENTSYNTHESISCODE", 
        "CHILDDEPTH",
        "METABOLIZER_SYNTHESISLEVEL",
        "ACCUMULATION",
        "PRODUCTION",
        "TRANSMISSIVITY",
        "EXACT_MASS",
        "STABILITY",
        "PARENTS",
        "SPEED_CATEGORY",
        "METABOLIC_TREE_COUNT"
    };

    /** Instantiates an AlchemistMoleculeTreeNode structure with the given 
     *  MPro molecule. It is very important that the MPro molecule 
     *  stores all of the required data which is important from the Metabolizer 
     *  point of view.
     *  @param molecule the initial data to be handled by this node. 
     */
    public AlchemistMoleculeTreeNode(final Molecule molecule){
        this(molecule, DEFAULT_MOLECULE_FORMAT);
    }

    /** Instantiates an AlchemistMoleculeTreeNode structure with the given 
     *  MPro molecule and with the given format string. 
     *  It is very important that the MPro molecule 
     *  stores all of the required data which is important from the Metabolizer 
     *  point of view.
     *  
     *  @param molecule the initial data to be handled by this node. 
     *  @param format format string - it can be a MPro extended format as well.
     */
    public AlchemistMoleculeTreeNode(final Molecule molecule, final String format){
        super();
        // Must be assigned before setMolecule, which serializes the molecule with this format.
        this.moleculeFormat = format; 
        setMolecule(molecule);
    }

    /** Instantiates an AlchemistMoleculeTreeNode structure without initial data, 
     *  but synthesize code is set to the given unique identifier. 
     *  @param uniqueID the unique identifier which identifies the node 
     *                  (produced molecule).
     */
    public AlchemistMoleculeTreeNode(final String uniqueID) {
        this(new Molecule());
        // Set after construction, so it replaces the Synthesis Code copied from the empty
        // molecule.
        properties.put("Synthesis Code", uniqueID);
    }

    /** Returns the reaction which is used to produce the node and all the node specific properties.
     * @return The reaction object with the specified properties.
     */
    public Molecule getReaction(){
        // The stored text is parsed again on every call, so each call gives a separate molecule;
        // if it cannot be parsed, an empty molecule still receives the saved properties.
        Molecule mol = new Molecule();
        try {
            if (getUserObject() != null)
                mol = MolImporter.importMol(String.valueOf(getUserObject()));
        } catch (MolFormatException e) {};

        for (int i = 0; i < SAVED_PROPERTIES.length; i++)
            mol.setProperty(SAVED_PROPERTIES[i], properties.get(SAVED_PROPERTIES[i]));

        return mol;
    }
    
    /** {@inheritDoc} */
    @Override
    public Molecule getMolecule(){
        Molecule mol = new Molecule();
        try {
            if (getUserObject() != null){
                mol = MolImporter.importMol(String.valueOf(getUserObject()));
                // For a reaction only the first product is returned; getReaction returns the whole
                // reaction.
                if (mol.isReaction() && RxnMolecule.getReaction(mol).getProduct(0)!=null)
                		mol = RxnMolecule.getReaction(mol).getProduct(0);
            }
        } catch (MolFormatException e) {};

        // Node properties overwrite any same-named properties parsed from the text.
        for (int i = 0; i < SAVED_PROPERTIES.length; i++)
            mol.setProperty(SAVED_PROPERTIES[i], properties.get(SAVED_PROPERTIES[i]));

        return mol;
    }

    /** {@inheritDoc} */
    @Override
    public void setMolecule(final Molecule molecule){
        // Only the serialized text is kept as the user object, not the molecule itself.
        setUserObject( molecule.toFormat(moleculeFormat) );
        moleculeName = null;

        for (int i = 0; i < SAVED_PROPERTIES.length; i++)
            properties.put(SAVED_PROPERTIES[i], molecule.getProperty(SAVED_PROPERTIES[i]));

        Molecule mol = molecule;
        if (mol.isReaction() && RxnMolecule.getReaction(mol).getProduct(0)!=null)
        		mol = RxnMolecule.getReaction(mol).getProduct(0);
        
        // Computed after the copy loop, so it replaces any EXACT_MASS the molecule carried; for a
        // reaction it is the mass of the first product.
        properties.put("EXACT_MASS", String.valueOf(mol.getExactMass()));
    }

    /** Returns the property as an int, or 0 if it is missing or not a number. */
    public int getPropertyInt(String key){
        String prop=properties.get(key);

        try{
            // Any parse failure gives 0, e.g. for "2.5" or "abc", so 0 cannot be told apart from a
            // missing value.
            return (prop!=null) ? Integer.parseInt(prop) : 0;
        } catch(Exception ex){
            return 0;
        }
    }

    /** Returns the property as a float, or 0 if it is missing or not a number. */
    public float getPropertyFloat(String key){
        String prop=properties.get(key);

        try{
            return (prop!=null) ? Float.parseFloat(prop) : 0.0f;
        } catch(Exception ex){
            return 0.0f;
        }
    }

    /** Stores an int property as a string. */
    public void setProperty(String key, int value){
        properties.put(key, String.valueOf(value));
    }

    /** Stores a float property as a string. */
    public void setProperty(String key, float value){
        properties.put(key, String.valueOf(value));
    }

    /** {@inheritDoc} */
    @Override
    public String getParentID(){
        return properties.get("METABOLIZER_PARENTSYNTHESISCODE");
    }

    /** {@inheritDoc} */
    @Override
    public void setParentID(String parentID){
        properties.put("METABOLIZER_PARENTSYNTHESISCODE", parentID);
    }

    @Override
    public void setChildrenDepth(int depth) {
        setProperty("CHILDDEPTH", depth);
    }

    @Override
    public int getChildrenDepth() {
        return getPropertyInt("CHILDDEPTH");
    }

    /** {@inheritDoc} */
    @Override
    public String getUniqueID(){
        // The id is the Synthesis Code property, which also travels with the molecule through
        // SAVED_PROPERTIES.
        return getProperty("Synthesis Code");
    }

    /** {@inheritDoc} */
    @Override
    public void setUniqueID(String uniqueID){
        setProperty("Synthesis Code", uniqueID);
    }

    /** Returns the generation number of this Node.
     *  @return the generation number.
     */
    public int getSynthesisLevel(){
        return getPropertyInt("METABOLIZER_SYNTHESISLEVEL");
    }
    
    /**
     * Unlike the other numeric getters, a missing or non-integer value gives -1 rather than 0, so
     * a stored level of 0 stays distinct.
     */
    public int getStabilityLevel(){
    		String stab = getProperty("STABILITY");
    		if (stab!=null){
    			try{
    				return Integer.parseInt(stab);
    			}catch(NumberFormatException e){
    				return -1;
    			}
    		}else{
    			return -1;
    		}
    }

    /** Returns the current accumulation value of this Node.
     *  @return the accumulation value.
     */
    public float getAccumulation(){
        return getPropertyFloat("ACCUMULATION");
    }

    /** Sets the accumulation value of this Node.
     *  @param value the accumulation value.
     */
    public void setAccumulation(float value){
        setProperty("ACCUMULATION", value);
    }

    /** Returns the production value.
     *  @return the production value.
     */
    public float getProduction(){
        return getPropertyFloat("PRODUCTION");
    }

    /** Sets the production value.
     *  @param value the production value.
     */
    public void setProduction(float value){
        setProperty("PRODUCTION", value);
    }

    /** Returns the Node root SynthesizeCode.
     *  @return the Node root SynthesizeCode.
     */
    public String getTreeRootSynthesisCode(){
        // Stored under the METABOLIC_TREE_COUNT key, which is one of SAVED_PROPERTIES and so
        // survives getMolecule and setMolecule.
        return getProperty("METABOLIC_TREE_COUNT");
    }

    /** Sets the Node root SynthesizeCode.
     *  @param treeRootSynthesisCode the value of root SynthesizeCode.
     */
    public void setTreeRootSynthesisCode(String treeRootSynthesisCode){
        setProperty("METABOLIC_TREE_COUNT", treeRootSynthesisCode);
    }

    @Override
    public String toString() {
        // Produces e.g. ClassName[molecule="text",key="value",
        // isExcluded="false",isLoading="false",loadPercentage="…",isChildrenLoaded="true"];
        // properties appear in the map's key order.
        StringBuffer buff=new StringBuffer(95);
        buff.append(getClass().getName());
        buff.append("[molecule=\"");
        buff.append(String.valueOf(getUserObject()));

        buff.append(SEPARATOR);
        for(Iterator<String> iterator=properties.keySet().iterator();iterator.hasNext();) {
            String name=iterator.next();

            buff.append(name + "=\"" + properties.get(name) + "\", ");
        }

        buff.append("isExcluded=\"" + isExcluded() + SEPARATOR);
        buff.append("isLoading=\"" + isLoading() + SEPARATOR);
        buff.append("loadPercentage=\"" + getLoadPercentage() + SEPARATOR);
        buff.append("isChildrenLoaded=\"" + isChildrenLoaded() + "\"]");
        return buff.toString();
    }

    /** Returns the name of the molecule, computed on first use.
     *  @return the molecule name.
     */
    public String getMoleculeName(){
        // Computed from the stored molecule at the first call and reused afterwards, until
        // setMolecule stores a new molecule.
        if (moleculeName == null)
            moleculeName = getMolecule().toFormat("name"); 
        return moleculeName;
    }
}
