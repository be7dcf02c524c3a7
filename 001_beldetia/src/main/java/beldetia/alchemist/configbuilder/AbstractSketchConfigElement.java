package beldetia.alchemist.configbuilder;

import beldetia.struc.Molecule;

/**
 * A configuration element whose settings include structures edited in a sketcher. The element
 * asks for editing by setting the molecule and the editor mode "external"; the configuration
 * editor then opens a sketcher and reports the result with {@link #finishEditing(Molecule)}.
 */
public abstract class AbstractSketchConfigElement extends ConfigElement {

    /**
     * Property fired when the element asks for (mode "external") or ends ("none") editing.
     */
    public static final String PROPERTY_KEY_EDITOR_MODE = "AbstractSketchConfigElement_EditorMode";

    private Molecule molecule = null;
    private String editorMode = "none";

    /**
     * @return the structure to edit
     */
    public Molecule getMolecule() {
        return molecule;
    }

    protected void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getEditorMode() {
        return editorMode;
    }

    /**
     * Sets the editor mode; "external" asks the configuration editor for a sketcher.
     */
    protected void setEditorMode(String mode) {
        String old = editorMode;
        editorMode = mode;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_EDITOR_MODE, old, mode);
    }

    /**
     * Ends editing: the structure drawn, or null if editing was canceled.
     */
    public void finishEditing(Molecule structure) {
        editorMode = "none";
        if (structure != null) {
            accepted(structure);
        } else {
            canceled();
        }
    }

    /**
     * Called with the structure the user accepted.
     */
    protected void accepted(Molecule structure) {
        molecule = structure;
    }

    /**
     * Called when the user canceled editing.
     */
    protected void canceled() {
    }

    /**
     * @return the display options of the sketcher
     */
    protected abstract int getDefaultDispOpts();

    /**
     * @return the display options the sketcher uses for this element
     */
    public int getDisplayOptions() {
        return getDefaultDispOpts();
    }

    @Override
    public AbstractSketchConfigElement clone() throws CloneNotSupportedException {
        AbstractSketchConfigElement copy = (AbstractSketchConfigElement) super.clone();
        copy.molecule = molecule == null ? null : molecule.cloneMolecule();
        return copy;
    }
}
