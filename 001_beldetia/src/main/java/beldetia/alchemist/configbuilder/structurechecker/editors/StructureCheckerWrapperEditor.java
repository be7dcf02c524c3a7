/*
 * Edits a StructureCheckerWrapper element through a Swing form with a title field, three radio
 * buttons for the fix mode, a combo of the fixers registered for the checker's error type, and a
 * panel holding the checker's own editor component. initialize() copies the element's state into
 * the widgets while the initializing flag is set, and that flag mutes the listeners that would
 * write widget changes back. Once the flag is cleared, radio actions, combo selections and title
 * edits write straight into the wrapped checker and its descriptor. setElement moves one listener
 * from the old wrapped checker and descriptor to the new ones, so their property changes are
 * re-fired on the edited element.
 */
package beldetia.alchemist.configbuilder.structurechecker.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerEditorInstanceProvider;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for a StructureCheckerWrapper element
 * Forwards property changes of the wrapped checker to the edited element
 *
 */
public class StructureCheckerWrapperEditor extends AbstractConfigElementEditor {

    private JRadioButton askRadio = null;
    private JRadioButton skipRadio = null;
    private JRadioButton fixRadio = null;
    protected ButtonGroup fixModeRadioButtonGroup = null;
    private JTextField title = null;
    private JComboBox fixersCombo = null;
    /**
     * True only while initialize() runs. The combo and title listeners check it so that
     * programmatic widget updates are not written back into the element, and handleElementChange
     * ignores checker events during that time.
     */
    private boolean initializing = false;
    
    /**
     * The checker-specific component that the last initialize() put into the options holder; each
     * initialize() call replaces it.
     */
    private Component editor = null;
    private JPanel checkerOptionsHolder = null;

    /**
     * The three radio buttons are created lazily, once each. Their actions write the mode into the
     * element at once through setFixMode, which also enables or disables the fixer combo.
     */
    protected JRadioButton getAskRadio() {
        if (askRadio == null) {
            askRadio = new JRadioButton(new AbstractAction("Manual fix") {
            	private static final long serialVersionUID = -9108776215305935908L;
				public void actionPerformed(ActionEvent e) {
                    setFixMode(FixMode.ASK);
                }
            });
            askRadio.setToolTipText("No automated fix attempt, user will be prompted when checker finds this issue.");
        }
        return askRadio;
    }

    protected JRadioButton getSkipRadio() {
        if (skipRadio == null) {
            skipRadio = new JRadioButton(new AbstractAction("Do not fix") {
				private static final long serialVersionUID = -7802725629222988172L;
				public void actionPerformed(ActionEvent e) {
                    setFixMode(FixMode.DO_NOT_FIX);
                }
            });
            skipRadio.setToolTipText("No automated fix attempt, molecule will be unchanged.");
        }
        return skipRadio;
    }

    protected JRadioButton getFixRadio() {
        if (fixRadio == null) {
            fixRadio = new JRadioButton(new AbstractAction("Fix") {
            	private static final long serialVersionUID = -12404417426607409L;
				public void actionPerformed(ActionEvent e) {
                    setFixMode(FixMode.FIX);
                }
            });
            fixRadio.setToolTipText("Automatically applies the selected fix if possible.");
        }
        return fixRadio;
    }

    /**
     * The combo items are StructureFixer instances, but the element stores only the class name of
     * the selected fixer.
     */
    protected JComboBox getFixersCombo() {
        if (fixersCombo == null) {
        	fixersCombo = new JComboBox();
        	
            fixersCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                	// A selection change fires one event for the deselected item and one for the
                	// selected item, so only SELECTED is handled and each change is written once.
                	// Writing is skipped during initialize because removeAllItems/addItem and
                	// setSelectedIndex also fire selection events.
                	if (e.getStateChange() == ItemEvent.SELECTED) {
                		if (!isInitializing()) {
	                    	Object obj = getFixersCombo().getSelectedItem();
	                        ((StructureCheckerWrapper) getElement()).setFixerClassName(obj == null?null:obj.getClass().getName());
	                	}
	                }
                }
            });
            
            // Shows each fixer's getName() instead of its toString(); any other value keeps the
            // default rendering.
            fixersCombo.setRenderer(new DefaultListCellRenderer() {
            	private static final long serialVersionUID = 72152552588013191L;
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                	JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                	if (value instanceof StructureFixer) {
                		label.setText(((StructureFixer) value).getName());
                	}
                	return label;
                }
            });
            
            fixersCombo.setEditable(false);
        }
        return fixersCombo;
    }

    /**
     * The combo is enabled only for FIX, because a fixer choice applies only in that mode.
     */
    protected void setFixMode(final FixMode fixMode) {
        ((StructureCheckerWrapper) getElement()).setFixMode(fixMode);
        getFixersCombo().setEnabled(FixMode.FIX.equals(fixMode));
    }
    
    @Override
    protected void initialize() {
    	// Set before anything touches the widgets, so that every update below stays out of the
    	// element.
    	setInitializing(true);
    	super.initialize();
    	
    	// setSelected on a radio button does not fire its action, so the mode is not written back.
    	// A mode outside the three handled values throws.
    	switch (((StructureCheckerWrapper) getElement()).getFixMode()) {
        case ASK:
            getAskRadio().setSelected(true);
            break;
        case FIX:
            getFixRadio().setSelected(true);
            break;
        case DO_NOT_FIX:
            getSkipRadio().setSelected(true);
            break;
        default:
            throw new IllegalArgumentException("Invalid fixmode occurred");
		}
        
        // The title shows the descriptor's custom name when one is set, and its plain name
        // otherwise.
        if(((StructureCheckerWrapper) getElement()).getItem().getDescriptor().getCustomName()!=null){
        	getTitle().setText(((StructureCheckerWrapper) getElement()).getItem().getDescriptor().getCustomName());
        }else{
        	getTitle().setText(((StructureCheckerWrapper) getElement()).getItem().getDescriptor().getName());
        }
        
    
    	// The combo must be refilled before the selection search below, so that the search sees
    	// the current fixers.
    	updateFixers();
    
        getFixersCombo().setEnabled(FixMode.FIX.equals(((StructureCheckerWrapper) getElement()).getFixMode()));
        
        // Looks for the item whose class name equals the stored fixer class name; if several
        // match, the last one wins. With no match and, for example, two items, index 0 is used.
        // With an empty combo the index stays -1, which clears the selection.
        int index = -1;
        for (int i = 0; i < getFixersCombo().getItemCount(); i++) {
        	if (getFixersCombo().getItemAt(i).getClass().getName().equals(((StructureCheckerWrapper) getElement()).getFixerClassName())) {
        		index = i;
        	}
        }
        if (index == -1 && getFixersCombo().getItemCount() > 0) {
        	index = 0;
        }
        getFixersCombo().setSelectedIndex(index);
     	// Written back explicitly because the item listener is muted here. After initialize, the
     	// element therefore holds the selected fixer's class name, or null when the combo is
     	// empty.
     	Object obj = getFixersCombo().getSelectedItem();
     	((StructureCheckerWrapper) getElement()).setFixerClassName(obj == null?null:obj.getClass().getName());
        
     	// Drops the component left from an earlier initialize() before a new one is built.
     	if (editor != null) {
    		mainPanel.remove(editor);
    		editor = null;
    	}
    
    	// The title is read-only by default; only a DefaultCheckerEditor that reports itself
    	// renamable turns editing back on below.
    	getTitle().setFocusable(false);
    	getTitle().setEditable(false);
		
		// Show the checker's own editor component, if any, as the checker options.
        CheckerEditor checkerEditor = CheckerEditorInstanceProvider.getEditor(((StructureCheckerWrapper) getElement()).getItem());
        
        // For a DefaultCheckerEditor, the undecorated component replaces the one returned by
        // getEditorComponent, which is still called first.
        if (checkerEditor != null) {
        	editor = checkerEditor.getEditorComponent(((StructureCheckerWrapper) getElement()).getItem());
        	if (checkerEditor instanceof DefaultCheckerEditor) {
        		editor = ((DefaultCheckerEditor) checkerEditor).getUndecoratedEditorComponent();
        		getTitle().setFocusable(((DefaultCheckerEditor) checkerEditor).isRenamable());
        		getTitle().setEditable(((DefaultCheckerEditor) checkerEditor).isRenamable());
        	}
        	getCheckerOptionsHolder().setVisible(true);
        }
        // When there is no checker editor or it returned no component, an empty placeholder is
        // used and the options holder is hidden.
        if (editor == null) {
    		editor = new JPanel();
    		getCheckerOptionsHolder().setVisible(false);
        }
        // Made transparent and borderless so that the holder's titled border is the only frame
        // around it.
        if (editor instanceof JComponent) {
        	((JComponent) editor).setOpaque(false);
        	((JComponent) editor).setBorder(null);
        }
        getCheckerOptionsHolder().removeAll();
        getCheckerOptionsHolder().add(editor, BorderLayout.CENTER);
        
        // The components may have changed after the panel was shown, so the layout is redone and
        // repainted.
        mainPanel.validate();
        mainPanel.repaint();
        
        // From here on, widget changes made by the user reach the element again.
        setInitializing(false);
    }
    
    /**
     * Created lazily; BorderLayout lets the checker editor fill the titled frame.
     */
    private JPanel getCheckerOptionsHolder() {
		if (checkerOptionsHolder == null) {
			checkerOptionsHolder = new JPanel(new BorderLayout());
			checkerOptionsHolder.setBorder(BorderFactory.createTitledBorder("Checker Options"));
		}
		return checkerOptionsHolder;
	}

    @Override
    protected void addComponents() {
        final CellConstraints cc = new CellConstraints();
        // Grouping makes the three fix-mode buttons mutually exclusive.
        fixModeRadioButtonGroup = new ButtonGroup();
        fixModeRadioButtonGroup.add(getAskRadio());
        fixModeRadioButtonGroup.add(getFixRadio());
        fixModeRadioButtonGroup.add(getSkipRadio());
        
        // Positions in the main layout: the title spans columns 2 to 4 of row 2, and the options
        // holder sits top-aligned in column 4 of row 4.
        mainPanel.add(getTitle(), cc.xyw(2, 2, 3));
        mainPanel.add(getCheckerOptionsHolder(), cc.xy(4, 4, CellConstraints.DEFAULT, CellConstraints.TOP));
        
        // Inner form: the radio buttons are stacked in column 2 on rows 2, 4 and 6, and the combo
        // sits beside the Fix button on row 6. The whole panel goes in column 2 of row 4 of the
        // main layout.
        FormLayout fl = new FormLayout("4dlu, pref, 2dlu, pref, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
        JPanel p = new JPanel(fl);
        p.setBorder(BorderFactory.createTitledBorder("Fixer Options"));
        p.add(getAskRadio(), cc.xy(2, 2));
        p.add(getSkipRadio(), cc.xy(2, 4));
        p.add(getFixRadio(), cc.xy(2, 6));
        p.add(getFixersCombo(), cc.xy(4, 6));
        mainPanel.add(p, cc.xy(2, 4, CellConstraints.LEFT, CellConstraints.TOP));
    }
    
    
    @Override
    protected LayoutManager getMainLayout() {
        // Only column 4 grows, so extra width goes to the checker options while the fixer panel
        // keeps its preferred width.
        return new FormLayout("4dlu, fill:pref, 12dlu, fill:min:grow, 4dlu", "4dlu, min, 2dlu, pref, 4dlu");
    }

    /**
     * A JTextField styled like the base class's title label (same colours and border, bold font),
     * so it reads as a label while it is not editable.
     */
    protected JTextField getTitle() {
        if (title == null) {
            JLabel label = super.getTitle("");
            title = new JTextField();
            title.setForeground(label.getForeground());
            title.setFont(label.getFont().deriveFont(Font.BOLD));
            title.setBackground(label.getBackground());
            title.setBorder(label.getBorder());
            title.getDocument().addDocumentListener(new DocumentListener() {
            	private void handleChanges(final DocumentEvent e) {
            		// Insert, remove and attribute changes all write the trimmed text as both the
            		// custom name and the name of the descriptor. This is ignored during
            		// initialize, where the text is set programmatically.
            		if (!isInitializing() && getElement() instanceof StructureCheckerWrapper) {
            			((StructureCheckerWrapper) getElement()).getItem().getDescriptor().setCustomName(title.getText().trim());
            			((StructureCheckerWrapper) getElement()).getItem().getDescriptor().setName(title.getText().trim());
            		}
            	}
            	
				public void removeUpdate(DocumentEvent e) {handleChanges(e);}
				public void insertUpdate(DocumentEvent e) {handleChanges(e);}
				public void changedUpdate(DocumentEvent e) {handleChanges(e);}
            });
        }
        return title;
    }
    
    /**
     * 
     * @return only the available fixers for the checker
     */
	protected List<StructureFixer> getAvailableFixers(){
		// The fixers registered for the wrapped checker's error type; the list is empty when there
		// are none.
		return StructureCheckerWrapper.getAvailableFixers(((StructureCheckerWrapper) getElement()).getItem());
	}

	/**
	 * 
	 * updates the fixers and enables disables them according to availablility
	 */
	protected void updateFixers(){
		// Clears the combo and refills it. With no fixers, the Fix button is disabled and the
		// combo hidden; the element's current fix mode is left as it is.
		getFixersCombo().removeAllItems();
		List<StructureFixer> fixerList = getAvailableFixers();
		if (!fixerList.isEmpty()) {
			for (StructureFixer fixer : fixerList) {
				getFixersCombo().addItem(fixer);
			}
			getFixRadio().setEnabled(true);
			getFixersCombo().setVisible(true);
		} else {
			getFixRadio().setEnabled(false);
			getFixersCombo().setVisible(false);
		}
	}
	

    protected void setInitializing(final boolean initializing) {
    	this.initializing = initializing;
    }

    protected boolean isInitializing() {
    	return initializing;
    }
    
	/**
	 * Registered on both the wrapped checker and its descriptor by setElement.
	 */
	private final PropertyChangeListener wrappedCheckerListener = 
		new PropertyChangeListener() {				
			public void propertyChange(final PropertyChangeEvent evt) {
				handleElementChange(evt);
				
			}
		};
	
	public void setElement(final ConfigElement element) {
		// Detaches from the old element's checker before super.setElement and attaches to the new
		// one after it, so an old checker stops driving this editor once another element is shown.
		if(getElement() instanceof StructureCheckerWrapper){
			StructureChecker checker = ((StructureCheckerWrapper) getElement()).getItem();
			checker.removePropertyChangeListener(wrappedCheckerListener);
			checker.getDescriptor().removePropertyChangeListener(wrappedCheckerListener);
		}
		super.setElement(element);
		if(getElement() instanceof StructureCheckerWrapper){
			StructureChecker checker = ((StructureCheckerWrapper) getElement()).getItem();
			checker.addPropertyChangeListener(wrappedCheckerListener);
			checker.getDescriptor().addPropertyChangeListener(wrappedCheckerListener);
		}
	}
	
	/**
	 * Re-fires the changes of the wrapped checker on the edited element
	 * 
	 * @param evt
	 */
	protected void handleElementChange(final PropertyChangeEvent evt){
		// Ignored during initialize and when there is no element. A "VALID" change is re-fired
		// under the element's "ConfigElement_Valid" name; every other property keeps its own name
		// and values.
		if (!isInitializing() && getElement() != null) {
			if ("VALID".equals(evt.getPropertyName())) {
				getElement().getPropertyChangeSupport().firePropertyChange("ConfigElement_Valid", evt.getOldValue(), evt.getNewValue());
			} else {
				getElement().getPropertyChangeSupport().firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			}
		}
	}

}
