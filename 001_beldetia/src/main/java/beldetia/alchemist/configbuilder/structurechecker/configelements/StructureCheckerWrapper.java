package beldetia.alchemist.configbuilder.structurechecker.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.dom4j.Element;

/**
 * This element wraps a StructureChecker and delegates property calls to the wrapped checker.
 *
 */
public class StructureCheckerWrapper extends ConfigElement {
	/**
	 * Shared by every wrapper. setId uses it to create the checker that matches the element's id.
	 */
	protected static final StructureCheckerFactory CHECKER_FACTORY = new StructureCheckerFactory();
	protected static final CheckerFixerRegistry REGISTRY = new CheckerFixerRegistry(new DefaultConfigurationReader());
	
	protected StructureChecker checker = null;
	
	/**
	 * Re-fires each event of the wrapped checker through this element's own property change
	 * support, so the element's listeners see checker changes. setItem moves it from the old
	 * checker to the new one.
	 */
	private PropertyChangeListener listener = 
		new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				getPropertyChangeSupport().firePropertyChange(evt);
			}
		};

	/**
	 * @see ConfigElement#setId(String)
	 * 
	 * Also it sets the wrapped checker type with the same id
	 */
	@Override public void setId(final String id) {
		super.setId(id);
		// Only the first id creates a checker. Later id changes keep whatever checker is already
		// wrapped, including one set through setItem.
		if(checker==null){
			setItem(CHECKER_FACTORY.getChecker(id,null));
		}
	}

	/**
	 * 
	 * @see ConfigElement#getDefaultIcon()
	 *
	 * @return Icon returns the icon from the wrapped checker
	 */
	@Override public Icon getDefaultIcon() {
		return checker==null?super.getIcon():checker.getDescriptor().getIcon();
	}

	/**
	 * 
	 * @see ConfigElement#getTooltip()
	 *
	 * @return String returns the name of the wrapped checker if present
	 */
	@Override public String getTooltip() {
		return checker==null?super.getTooltip():checker.getDescriptor().getName();
	}

	/**
	 * @see ConfigElement#getName()
	 * 
	 * @return String returns the name of the wrapped checker if present
	 */
	@Override public String getName() {
		return checker==null?super.getName():checker.getDescriptor().getName();
	}

	/**
	 * @see ConfigElement#getHelpText()
	 * 
	 * @return String returns the description of the wrapped checker if exist
	 */
	@Override public String getHelpText() {
		return checker==null?super.getHelpText():checker.getDescriptor().getDescription();
	}

	/** 
	 * @see ConfigElement#clone()
	 * 
	 * also clones a warapped checker if present
	 */
	@Override public StructureCheckerWrapper clone() throws CloneNotSupportedException{
		// The shallow copy still references this element's checker. It is replaced by the result
		// of checker.cloneItem(), and setItem revalidates the copy.
		final StructureCheckerWrapper element = (StructureCheckerWrapper) super.clone();
		element.listener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				element.getPropertyChangeSupport().firePropertyChange(evt);
			}
		};
		if(checker!=null){
			element.setItem(checker.cloneItem());
		}
		return element;
	}
	
	/**
	 * @see ConfigElement#isDefault()
	 * 
	 * True if no fixer class name is set and the fix mode is ASK,
	 * or if the first available fixer is set and the fix mode is FIX.
	 */
	@Override public boolean isDefault() {
		if (this.getFixerClassName() == null){
			return this.getFixMode() == FixMode.ASK;
		}else{
			// If a fixer name is set but the checker's error type has no fixers, the element is
			// never default.
			List<StructureFixer> availableFixers = getAvailableFixers(checker);
			if (! availableFixers.isEmpty()) {		
				return this.getFixerClassName().equals(availableFixers.get(0).getClass().getName()) && this.getFixMode() == FixMode.FIX;	
			} else {
				return false;
			}
		}
	}
    
    /**
     * The element is invalid only in FIX mode, and only when the fixer class name is null or is
     * not among the fixers registered for the checker's error type. ASK and DO_NOT_FIX always pass
     * here. Subclasses may only add conditions after calling this.
     */
    protected void validate(){
    	boolean valid = true;
        if (getFixMode() == FixMode.FIX) {
            if (getFixerClassName() == null) {
                valid = false;
            }
            if (valid) {
                valid = false;
                List<StructureFixer> availableFixers = getAvailableFixers(checker);
                // Stops at the first match. Fixers are compared by fully qualified class name, the
                // same form the editor stores.
                for (int i = 0; i < availableFixers.size() && !valid; i++) {
                    if (getFixerClassName().equals(availableFixers.get(i).getClass().getName())){
                    	valid = true;
                    }
                }           
            }
        }
        setValid(valid);
    }
    
	/**
	 * 
	 * @return String returns the fixer class name of the wrapped checker
	 */
    public String getFixerClassName() {
    	return this.checker.getDescriptor().getFixerClassName();
    }
    
    /**
     * 
     * Set the fixer class name of the wrapped checker
     */
    public void setFixerClassName(final String fixerName){
    	this.checker.getDescriptor().setFixerClassName(fixerName);
    }
    
	/**
	 * 
	 * @return FixMode returns the fix mode of the wrapped checker
	 */
	public FixMode getFixMode() {
		return this.checker.getDescriptor().getFixMode();
	}
	
    /**
     * 
     * Set the fix mode of the wrapped checker
     */
	public void setFixMode(final FixMode fixMode) {
		this.checker.getDescriptor().setFixMode(fixMode);
		
	}
	
	/**
	 * Empty since no custom properties need to be saved
	 */
	protected void storeCustomProperties(final Element toElement) {
		
	}
	
	/**
	 * 
	 * @return StructureChecker returns the wrapped checker 
	 */
	public StructureChecker getItem() {
		return checker;
	}
	
	/**
	 * 
	 * Sets the wrapped StructureChecker
	 */
	public void setItem(final StructureChecker checker) {
		// Detach from the old checker so its later events no longer fire on this element.
		if(this.checker!=null){
			this.checker.removePropertyChangeListener(listener);
		}
		this.checker = checker;
		if(this.checker!=null){
			this.checker.addPropertyChangeListener(listener);
		}
		// Fix mode and fixer name live in the new checker's descriptor, so validity must be
		// recomputed after each swap.
		validate();
	}
	
	/**
	 * 
	 * @return StructureChecker cloned instance of the wrapped checker 
	 * or null if no checker is wrapped
	 */
	public StructureChecker cloneItem() {
		return checker==null?null:checker.cloneItem();
	}
	
	/**
	 * 
	 * @return the class name of the wrapped checker
	 */
	@Deprecated 
	public String getCheckerClassName() {
		return checker==null?null:checker.getClass().getName();
	}
	
	/**
	 * 
	 * @return the description of the wrapped checker
	 */
	public String getDescription() {
		return checker==null?null:checker.getDescriptor().getDescription();
	}
	
	/**
	 * 
	 * @return editor class in use in the wrapped checker
	 */
	public String getEditorClassName() {
    	return checker==null?null:checker.getDescriptor().getEditorClassName();
    }

	
	/**
	 * Prints the descriptor
	 */
    @Override public String toString() {
        StringBuffer buffer = new StringBuffer(300);
        buffer.append(getId()); 
        buffer.append("[Name: ");
        buffer.append(getName());
        buffer.append(", Editor: ");
        buffer.append(getEditorClassName());
        buffer.append(", Fixer: "); 
        buffer.append(getFixerClassName());
        buffer.append(", FixMode: "); 
        buffer.append(getFixMode()); 
        buffer.append(", Item: ");
        buffer.append(checker);
        buffer.append(']');
        return buffer.toString();
    }
    
    /**
    *
    * @param checker
    * @return available fixers for the desired checker
    */
    public static List<StructureFixer> getAvailableFixers(final StructureChecker checker) {
    	// A null checker or a missing registry entry gives an empty list, never null, so callers
    	// can test isEmpty directly. Index 0 is the fixer that isDefault and the editor treat as
    	// the default.
    	List<StructureFixer> fixerList = null;
    	if(checker!=null){
    		fixerList = REGISTRY.getFixer(checker.getErrorType());
    	}
    	if(fixerList==null){
    		fixerList = Collections.emptyList();
    	}
        return fixerList;
    }
	
   /*
    * checks the structurechecker as well
    */
   public boolean isValid(){
	   // The element's own flag (set by validate) and the checker's own flag must both hold.
	   return super.isValid() && checker.isValid();
   }
}
