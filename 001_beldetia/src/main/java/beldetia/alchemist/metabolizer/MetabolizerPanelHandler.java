/*
 * Builds, caches and shows the inner dialogs of a MetabolizerAlchemist: the termination condition,
 * the colour range limits, the initial substrates of a new metabolism, the reaction library
 * options and the structure sketch. Each show method disables the metabolizer and then makes a
 * dialog visible. getDialog looks up that metabolizer's own map in CACHE and calls the matching
 * add method only when a DialogID is first requested, so every dialog is built once per
 * metabolizer and reused afterwards. The add methods wire Accept and Cancel actions whose
 * completing paths hide the frame and re-enable the metabolizer. Each add method also registers
 * the frame with addInnerDialog and centres it.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistLabel;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.HelpTextPanelFactory;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import beldetia.metabolizer.LibraryTester;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.TokenMgrError;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.text.html.HTMLDocument;

/*
 *  MetabolizerPanelHandler
 *  This class has methods that create and initialize 
 *  new dialogs for the MetabolizerAlchemist instances.
 *  also keeps track of the dialogs per MetabolizerAlchemist instance.
 */
public final class MetabolizerPanelHandler {
    
    /**
     * Used as the Action name of every Cancel action built here.
     */
    private static final String PROPERTY_KEY_CANCEL = "Cancel";
	
	/**
	 * Used as the Action name of every Accept action built here.
	 */
	private static final String PROPERTY_KEY_ACCEPT = "Accept";
	
	/**
	 * Client property on the library options frame. It is set to true when the reaction list
	 * changes while the frame is visible, and it is reset to false by both Accept and Cancel.
	 */
	private static final String PROPERTY_KEY_CHANGED = "LibraryChangedByUser";
	
	/**
	 * Property name the sketch frame listens to; a change of it whose new value is a Molecule
	 * loads that molecule into the sketch pane.
	 */
	public static final String PROPERTY_KEY_STRUCTURE_TO_EDIT = "SketchStructureToEdit";
	
	/**
	 * Client property read by the sketch dialog's Accept: null means a new substrate is added, any
	 * other value is the code of the substrate to replace.
	 */
	public static final String PROPERTY_KEY_SYNTHESISCODE = "Synthesiscode";
	
	// enum that stands for the possible dialogs
	
	enum DialogID{
		/**
		 * One constant per dialog kind; getDialog switches on it to pick the builder method.
		 */
		TERMINATION_CONDITION, RANGE_OPTIONS,
		NEW_METABOLISM, LIBRARY_OPTIONS,
		SKETCH_PANEL;
	}
	
	// the cache map that stores for every
	// MetabolizerAlchemist instance
	// a unique map of its dialogs
	private static final Map<MetabolizerAlchemist, Map<DialogID, AlchemistInnerDialog>> CACHE;
	
	static{
		// Each metabolizer gets its own DialogID-to-dialog map, so two metabolizers never share a
		// dialog; WeakHashMap holds its keys weakly and finds them with equals.
		CACHE = new WeakHashMap<MetabolizerAlchemist, Map<DialogID, AlchemistInnerDialog>>();
	}

	/**
	 * The class has only static members; the private constructor prevents instances.
	 */
	private MetabolizerPanelHandler() {
	}
	
	/*
	 * the methods to show the requested dialog
	 */
	public static void showTerminationConditionDialog(MetabolizerAlchemist metabolizer){
		// all these methods work in the same way
		metabolizer.setEnabled(false);
		// The metabolizer is disabled before showing; the dialog's Accept or Cancel path
		// re-enables it. The first call for this metabolizer builds the dialog.
		getDialog(metabolizer, DialogID.TERMINATION_CONDITION).setVisible(true);
	}
	
	public static void showRangeOptionsDialog(MetabolizerAlchemist metabolizer){
		// all these methods work in the same way
		metabolizer.setEnabled(false);
		// Same pattern as above, for the range limits dialog.
		getDialog(metabolizer, DialogID.RANGE_OPTIONS).setVisible(true);
	}
	
	public static void showNewMetabolismDialog(MetabolizerAlchemist metabolizer){
		// all these methods work in the same way
		metabolizer.setEnabled(false);
		// Same pattern, for the new metabolism dialog; Accept and Cancel both clear the molecule
		// editor, so each opening starts empty.
		getDialog(metabolizer, DialogID.NEW_METABOLISM).setVisible(true);
	}
	
	public static void showMetabolizerOptionsDialog(MetabolizerAlchemist metabolizer){
		// all these methods work in the same way
		metabolizer.setEnabled(false);
		// Shows the LIBRARY_OPTIONS dialog, which the library listener in addLibraryOptionsDialog
		// also reopens when a library test fails.
		getDialog(metabolizer, DialogID.LIBRARY_OPTIONS).setVisible(true);
	}
	
	public static void showSketchDialog(MetabolizerAlchemist metabolizer){
		// all these methods work in the same way
		metabolizer.setEnabled(false);
		// The sketch shows whatever Molecule was last sent through PROPERTY_KEY_STRUCTURE_TO_EDIT,
		// or the previous drawing if none was sent.
		getDialog(metabolizer, DialogID.SKETCH_PANEL).setVisible(true);
	}
	
	/*
	 * retrieves the proper map for the given
	 * MetabolizerAlchemist instance or creates one if it does not already
	 * exist in the cache (CACHE)
	 */
	private static Map<DialogID, AlchemistInnerDialog> getDialogMap(
			MetabolizerAlchemist metabolizer){
		Map<DialogID, AlchemistInnerDialog> dialogMap = null;
		// On the first request for a metabolizer, an empty map is created and stored; later calls
		// return that same map, so dialogs that getDialog puts into it stay cached.
		if(!CACHE.containsKey(metabolizer)){
			dialogMap = new HashMap<DialogID, AlchemistInnerDialog>();
			CACHE.put(metabolizer, dialogMap);
		}else{
			dialogMap = CACHE.get(metabolizer);
		}
		return dialogMap;
	}
	
    /*
     * retrieves for the given metabolizer instance the given dialog,
     * creating it with the proper method if it does not already exist
     */
	static AlchemistInnerDialog getDialog(MetabolizerAlchemist metabolizer, DialogID dialogId){
		AlchemistInnerDialog dialog = null;
		Map<DialogID, AlchemistInnerDialog> dialogMap = getDialogMap(metabolizer);
		// The builder runs only on a miss. The new dialog is stored before returning, so a second
		// request for the same id returns the same frame.
		if(!dialogMap.containsKey(dialogId)){
			switch (dialogId){
				case TERMINATION_CONDITION:
					dialog = addTerminationConditionDialog(metabolizer);
					break;
				case RANGE_OPTIONS:
					dialog = addRangeOptionsDialog(metabolizer);
					break;
				case NEW_METABOLISM:
					dialog = addNewMetabolismDialog(metabolizer);
					break;
				case LIBRARY_OPTIONS:
					dialog = addLibraryOptionsDialog(metabolizer);
					break;
				case SKETCH_PANEL:
					dialog = addSketchDialog(metabolizer);
					break;	
				default:
					// Reached only if a DialogID constant has no case in this switch.
					throw new IllegalArgumentException("Illegal dialog argument occurred! dialogId="
							+ dialogId);
			}
			dialogMap.put(dialogId, dialog);
		}else{
			dialog = dialogMap.get(dialogId);
		}
		return dialog;
	}
    
    /*
     * adds the TerminationCondition dialog to the given metabolizer
     */
    private static AlchemistInnerDialog addTerminationConditionDialog(MetabolizerAlchemist metabolizer){
    	// Content panel for the dialog, laid out below with help text, the editor and the error
    	// label.
    	JPanel content = new JPanel();
    	final AlchemistInnerDialog frame =
    			AlchemistInnerDialog.createCustomBox(
    					"Termination Options", content, null);
    	final JScrollPane scroll = new JScrollPane();
        // Code-assist text pane for a Chemical Terms expression; its text is the termination
        // condition.
        final JTextPane editor = CodeAssistFactory.createChemicalTermsTextPane();
        // Shown whenever the current text fails to compile; it is hidden at start further down.
        final AlchemistLabel errorLabel = 
        	new AlchemistLabel("This Chemical Term is not valid.", 4);
        final Action acceptAction = new AbstractAction(PROPERTY_KEY_ACCEPT) {

			private static final long serialVersionUID = 6932705863816480115L;

			// Compiles the text against MolContext first. Only a successful compile hides the
			// frame, stores the condition on the tree view, persists it and re-enables the
			// metabolizer. A ParseException or TokenMgrError leaves the dialog open and shows the
			// error label.
			public void actionPerformed(ActionEvent e) {
                try {
                	final Evaluator evaluator = new Evaluator();
                    evaluator.compile(editor.getText(), MolContext.class);
                    frame.setVisible(false);
                    metabolizer.getTreeView().setTerminationCondition(editor.getText());
                    metabolizer.getApplicationState().setPersistentProperty(
                    "AlchemistApplication_TerminationCondition", editor.getText());
                    metabolizer.setEnabled(true);
                } catch (ParseException exception) {
                	errorLabel.setVisible(true);
                } catch (TokenMgrError mgrError) {
                	errorLabel.setVisible(true);
                }
            }
        };
        final Action cancelAction = new AbstractAction(PROPERTY_KEY_CANCEL) {

			private static final long serialVersionUID = -2376994066076575897L;

			public void actionPerformed(ActionEvent e) {
                // Resets the editor to the tree view's current condition, so unaccepted edits are
                // gone the next time the dialog opens.
                frame.setVisible(false);
                editor.setText(metabolizer.getTreeView().getTerminationCondition());
                metabolizer.setEnabled(true);
            }
        };
        
        // timer to validate the entered expression after typing stops
        final Timer evaluateTimer = new Timer(500, new ActionListener() {

            // Runs once per typing pause. The text is read on the event thread, then compiled on a
            // new thread so a slow compile does not block the UI.
            public void actionPerformed(ActionEvent event) {
                final String text = editor.getText();
                final Thread parseThread = new Thread(new Runnable() {
                    public void run() {
                    	boolean valid = true;
                    	// Empty text counts as valid without compiling, so clearing the editor
                    	// hides the error label and enables Accept.
                    	if(!text.equalsIgnoreCase("")){
	                        try {
	                        	final Evaluator evaluator = new Evaluator();
	                            evaluator.compile(text, MolContext.class);
	                        } catch (ParseException exception) {
	                            valid = false;
	                        } catch (TokenMgrError mgrError) {
	                            valid = false;
	                        }
                    	}
                    	final boolean result = valid;
                    	// The result is applied back on the event thread because Swing components
                    	// are touched there.
                    	SwingUtilities.invokeLater(new Runnable() {
                    	    public void run() {
                    	        // A result for text that has since changed is dropped.
                    	        if (text.equals(editor.getText())) {
                    	            errorLabel.setVisible(!result);
                    	            acceptAction.setEnabled(result);
                    	        }
                    	    }
                    	});
                    }
                });
                parseThread.start();
            }
        });
        // Non-repeating; restart() in the document listener moves the 500 ms deadline on every
        // edit. For example, keystrokes 100 ms apart trigger one validation 500 ms after the last
        // one.
        evaluateTimer.setRepeats(false);
        
        // initializing the GUI
        editor.setText(metabolizer.getTreeView().getTerminationCondition());
        
        // Hidden until a validation or an Accept attempt finds the text invalid.
        errorLabel.setVisible(false);
        
        editor.getDocument().addDocumentListener(new DocumentListener() {

            // Attribute changes don't alter the text, so they don't restart validation.
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                evaluateTimer.restart();
            }

            public void removeUpdate(DocumentEvent e) {
                evaluateTimer.restart();
            }
        });
        
        // An empty 5-pixel top and bottom margin around a one-pixel grey frame.
        scroll.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 0, 5, 0),
                BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
        scroll.setViewportView(editor);
        
        content.setLayout(new BorderLayout());
        content.add(HelpTextPanelFactory.getNewHelpTextPanel(
        		"Specify termination condition",
				"You can customize the termination condition for metabolite " +
				"generation process by setting Chemical Terms. When condition " +
				"evaluated true, metabolism will stop at given molecule. " +
				"For example, you can set a solubility requirement for your " +
				"molecules. Note: this condition affects both Batch-mode " +
				"calculation, and manual node-open."), BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(errorLabel, BorderLayout.SOUTH);
        
        // The close action is Cancel, so closing the window also discards unaccepted edits.
        frame.setActions(new Action[]{acceptAction,cancelAction});
        frame.setCloseAction(cancelAction);
        
        // The preferred size is set equal to the minimum, so pack opens the dialog at 480 by 360.
        frame.setMinimumSize(new Dimension(480, 360));
        frame.setPreferredSize(frame.getMinimumSize());
        frame.pack();
        
        // Registered with the metabolizer before centring, and returned to getDialog for caching.
        metabolizer.addInnerDialog(frame);
        AlchemistInnerDialog.setCentered(frame);
        return frame;
    }
    
    /*
     * adds the RangeOptions dialog to the given metabolizer
     */
    private static AlchemistInnerDialog addRangeOptionsDialog(MetabolizerAlchemist metabolizer){
        JPanel holder = new JPanel(new BorderLayout());
		// Column 2 grows with the help text, column 4 holds the fields and column 5 the percent
		// signs. Rows 2 and 4 hold the major and minor limits, and row 6 holds the defaults
		// button.
		JPanel content = new JPanel(new FormLayout(
                "4dlu, default:grow, 2dlu, 30dlu, pref, 4dlu",//columns
                "4dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu"));//rows
        
        final AlchemistInnerDialog frame =
        	AlchemistInnerDialog.createCustomBox(
        			"Range options", holder, null);
        
        final CellConstraints cc = new CellConstraints();
        
        // Both fields start from the tree view's current limits.
        final JTextField majorText = 
        	new JTextField(String.valueOf(metabolizer.getTreeView().getMajorMetaboliteLimit()));
        final JTextField minorText = 
        	new JTextField(String.valueOf(metabolizer.getTreeView().getMinorMetaboliteLimit()));
		
		final Action acceptAction = new AbstractAction(PROPERTY_KEY_ACCEPT) {
            
			private static final long serialVersionUID = 7293936920972658020L;

			// Both fields are parsed before anything changes. If either is not a float, Accept
			// disables itself and returns, so nothing is applied and the dialog stays open.
			public void actionPerformed(ActionEvent e) {
                // setting the major limit
                float val;
                final float minorVal;
                try {
                    val = Float.parseFloat(majorText.getText());
                    minorVal = Float.parseFloat(minorText.getText());
                } catch (NumberFormatException ex) {
                    setEnabled(false);
                    return;
                }
                // Each limit is applied and persisted only when it lies within 0 to 100, yet the
                // dialog still closes. For example, a major value of 150 with a minor value of 1
                // stores only the minor limit.
                if(val >= 0 && val <= 100){
                	metabolizer.getTreeView().setMajorMetaboliteLimit(val);
                	metabolizer.getApplicationState().setPersistentProperty(
                			"AlchemistApplication_MajorMetaboliteLimit", val);
                }
                
                // setting the minor limit
                val = minorVal;
                // The same 0 to 100 check, applied on its own to the minor value.
                if(val >= 0 && val <= 100){
                	metabolizer.getTreeView().setMinorMetaboliteLimit(val);
                	metabolizer.getApplicationState().setPersistentProperty(
                			"AlchemistApplication_MinorMetaboliteLimit", val);
                }
                
                frame.setVisible(false);
                metabolizer.setEnabled(true);
            }
        };
        
        final Action cancelAction = new AbstractAction(PROPERTY_KEY_CANCEL) {
            
			private static final long serialVersionUID = -3244550907100806099L;

			public void actionPerformed(ActionEvent e) {
                // Resets both fields from the tree view, so unaccepted text is gone on the next
                // opening.
                frame.setVisible(false);
                // resetting the values
                majorText.setText(
                		String.valueOf(metabolizer.getTreeView().getMajorMetaboliteLimit()));
                minorText.setText(
                		String.valueOf(metabolizer.getTreeView().getMinorMetaboliteLimit()));
                metabolizer.setEnabled(true);
            }
        };
        
        majorText.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                // The check runs only while this field has focus, so setText from Cancel or
                // Restore defaults leaves Accept's state alone. The last edited field decides
                // Accept's state; Accept itself then rejects any field that is not a number.
                if (majorText.hasFocus()) {
                    try {
                        float val = Float.parseFloat(majorText.getText());
                        acceptAction.setEnabled(val >= 0 && val <= 100);
                    } catch (NumberFormatException ex) {
                        acceptAction.setEnabled(false);
                    }
                }
            }

            // Insertions and removals both run the same check as changedUpdate.
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });
		majorText.setHorizontalAlignment(JTextField.RIGHT);
		
		minorText.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                // The same focus-guarded 0 to 100 check as for the major field.
                if (minorText.hasFocus()) {
                    try {
                        float val = Float.parseFloat(minorText.getText());
                        acceptAction.setEnabled(val >= 0 && val <= 100);
                    } catch (NumberFormatException ex) {
                        acceptAction.setEnabled(false);
                    }
                }
            }

            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });
		minorText.setHorizontalAlignment(JTextField.RIGHT);
        
        final JEditorPane majorHelpText = new JEditorPane();
        majorHelpText.setContentType("text/html");
        // The look-and-feel label font is copied into the HTML stylesheet, so the help text
        // matches ordinary labels; the same rule is reused for the minor help text.
        final Font font = UIManager.getFont("Label.font");
        final String bodyRule = "body{ "
                + "font-family: " + font.getFamily() + "; "
                + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) majorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);
        // Used as a read-only, transparent label that can't take focus.
        majorHelpText.setFocusable(false);
        majorHelpText.setEditable(false);
        majorHelpText.setOpaque(false);
        majorHelpText.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // The <br> tag takes effect because the content type was set to text/html.
        majorHelpText.setText(
        		"Metabolites above the this limit will be considered major metabolites<br>" +
        		"(default: higher than 10% of the highest accumulation or production rate)");
        
        final JEditorPane minorHelpText = new JEditorPane();
        minorHelpText.setContentType("text/html");
        ((HTMLDocument) minorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);
        minorHelpText.setFocusable(false);
        minorHelpText.setEditable(false);
        minorHelpText.setOpaque(false);
        minorHelpText.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        minorHelpText.setText(
        		"Metabolites below the this limit will be considered minor metabolites<br>" +
        		"(default: lower than 1% of the highest accumulation or production rate)");
        
        // putting the components together
        JButton defaultsButton = new JButton(new AbstractAction() {

			private static final long serialVersionUID = -7563991517812257140L;

			public void actionPerformed(ActionEvent e) {
                // restoring the defaults
                majorText.setText(String.valueOf(10f));
                minorText.setText(String.valueOf(1f));
            }
        });
        defaultsButton.setText("Restore defaults");
        
        // Help texts go in column 2 and the fields in column 4, on rows 2 (major) and 4 (minor).
        content.add(majorHelpText, cc.xy(2, 2));
        content.add(minorHelpText, cc.xy(2, 4));
        
        content.add(majorText, cc.xy(4, 2));
        content.add(minorText, cc.xy(4, 4));
        content.add(defaultsButton, cc.xy(2, 6, "left, center"));
        
        // Percent signs next to each field, in column 5.
        content.add(new JLabel("%"), cc.xy(5, 2));
        content.add(new JLabel("%"), cc.xy(5, 4));
        
		// The general help panel sits above the form inside holder, which is the frame's content.
		holder.add(HelpTextPanelFactory.getNewHelpTextPanel(
				"Configure Color Ranges", "Metabolites can be colored by their " +
						  "accumulation or production values. In both cases, major " +
						  "metabolites are green, mediums are orange and minor " +
						  "metabolites are red."), BorderLayout.NORTH);
		holder.add(content, BorderLayout.CENTER);
        
        frame.setActions(new Action[]{acceptAction, cancelAction});
        frame.setCloseAction(cancelAction);
        
        frame.setMinimumSize(new Dimension(480, 360));
        frame.setPreferredSize(frame.getMinimumSize());
        frame.pack();
        
        metabolizer.addInnerDialog(frame);
        AlchemistInnerDialog.setCentered(frame);
        return frame;
    }
    
    /*
     * adds the NewMetabolism dialog to the given metabolizer
     */
    private static AlchemistInnerDialog addNewMetabolismDialog(MetabolizerAlchemist metabolizer){
        JPanel content = new JPanel(new BorderLayout());
        
        final AlchemistInnerDialog frame =
        	AlchemistInnerDialog.createCustomBox(
        			"New metabolism", content, null);
        
        // Mirrors the persistent autoShowNewPanel property and writes back to it.
        JCheckBox autoShowCheckBox = new JCheckBox("Show this dialog on startup");
        // Change support with the frame as source, passed to the molecule editor. The listener
        // registered on it below recomputes the three actions' enabled states.
        final SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(frame);
        
        final AlchemistMoleculeEditor editor = new AlchemistMoleculeEditor(1, 1, true, notifier);
        
        final Action acceptAction = new AbstractAction(PROPERTY_KEY_ACCEPT) {
            
			private static final long serialVersionUID = 5148482093228733527L;

			// Starts a metabolism from the editor's molecules, then clears the editor so the next
			// opening starts empty.
			public void actionPerformed(ActionEvent e) {
				// create a new metabolism
				metabolizer.createNewMetabolism(editor.getMolecules());
				
                frame.setVisible(false);
                metabolizer.setEnabled(true);
                editor.clear();
            }
        };
        // Disabled at start; the notifier listener enables it once the editor holds at least one
        // molecule.
        acceptAction.setEnabled(false);
        
        final Action cancelAction = new AbstractAction(PROPERTY_KEY_CANCEL) {
            
			private static final long serialVersionUID = 5591574089040203068L;

			// Clears the editor like Accept does, but creates nothing.
			public void actionPerformed(ActionEvent e) {
                frame.setVisible(false);
                metabolizer.setEnabled(true);
                editor.clear();
            }
        };
        
        final Action importAction = new AbstractAction() {
            
			private static final long serialVersionUID = -7775866660281521926L;

			public void actionPerformed(ActionEvent e) {
                // A null path creates nothing and imports nothing.
                String path = metabolizer.showOpenDialog(
                		"MetabolizerNewProjectPanel");
                if (path != null) {
                    editor.importMolecules(path);
                }
            }
        };
        importAction.putValue(Action.SMALL_ICON, 
        		AlchemistIconFactory.getIcon(
        				"/beldetia/alchemist/images/toolbar/opendocument.gif"));
        importAction.putValue(Action.SHORT_DESCRIPTION, "Open a molecule file...");
        final JButton importButton = new JButton(importAction);
        // The import button is placed on the molecule editor's own toolbar.
        editor.getToolBar().add(importButton);
        
        notifier.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Any event recomputes all three states. Only an Alchemist_Enable event carries
                // the enabled flag; any other event counts as enabled. Accept also needs at least
                // one molecule, so one molecule with enabled false keeps all three actions
                // disabled.
                boolean enabled = true;
                if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
                    enabled = (Boolean)evt.getNewValue();
                }
                
                acceptAction.setEnabled(editor.getMoleculeCount() > 0 && enabled);
                cancelAction.setEnabled(enabled);
                importAction.setEnabled(enabled);
            }
        });
        
        // Starts as true. If reading or casting the property throws, including unboxing a null
        // value, the checkbox starts selected.
        boolean value = true;
        try {
            value = (Boolean) metabolizer.getApplicationState().getProperty(
            		"AlchemistApplication_autoShowNewPanel");
        } catch (Exception ex) {}
        autoShowCheckBox.setSelected(value);
        // Persists the current selection on every change event from the checkbox; a failure to
        // store is ignored.
        autoShowCheckBox.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                try {
                    metabolizer.getApplicationState().setPersistentProperty(
                    		"AlchemistApplication_autoShowNewPanel",
                            autoShowCheckBox.isSelected());
                } catch (Exception ex) {}
            }
        });
        
        content.add(HelpTextPanelFactory.getNewHelpTextPanel(
        		"New Metabolism", "Specify initial substrates."), BorderLayout.NORTH);
        content.add(editor, BorderLayout.CENTER);        
        content.add(autoShowCheckBox, BorderLayout.SOUTH);
        
        frame.setActions(new Action[]{acceptAction, cancelAction});
        frame.setCloseAction(cancelAction);
        
        frame.setMinimumSize(new Dimension(480, 360));
        // Taller preferred size than the minimum, to leave room for the molecule editor.
        frame.setPreferredSize(new Dimension(480, 600));
        frame.pack();
        
        metabolizer.addInnerDialog(frame);
        AlchemistInnerDialog.setCentered(frame);
        return frame;
    }
    
    /*
     * adds the LibraryOptions dialog to the given metabolizer
     */
    private static AlchemistInnerDialog addLibraryOptionsDialog(final MetabolizerAlchemist metabolizer) {
        // The library handler component is placed in this panel's center further down.
        JPanel content = new JPanel(new BorderLayout());
        
        final AlchemistInnerDialog frame = 
        	AlchemistInnerDialog.createCustomBox(
        			"Library Options", content, null);
        
        final Action acceptAction = new AbstractAction(PROPERTY_KEY_ACCEPT) {

			private static final long serialVersionUID = 86101325127911199L;

			// Persists the handler's current reaction file path as the accepted library, clears
			// the changed flag and closes.
			public void actionPerformed(ActionEvent e) {
                metabolizer.getApplicationState().setPersistentProperty(
                		"MetabolizerInteractiveViewNewDialog_LibraryFilePath",metabolizer.getLibraryHandler().getReactionFilePath());
                frame.putClientProperty(PROPERTY_KEY_CHANGED, false);
                frame.setVisible(false);
                metabolizer.setEnabled(true);
            }
        };
        // Disabled until the library listener below sees a library that passes its test.
        acceptAction.setEnabled(false);
        
        final Action cancelAction = new AbstractAction(PROPERTY_KEY_CANCEL) {

			private static final long serialVersionUID = -6915439904089675468L;

			public void actionPerformed(ActionEvent e) {
                // The flag is read and then reset before branching. If it was set, Cancel reverts
                // the handler to the last persisted path and closes without testing. Otherwise it
                // tests the current file: an unreadable file or ERROR keeps the dialog open with a
                // message, while WARNING shows the message and then closes.
                Boolean value = (Boolean)frame.getClientProperty(PROPERTY_KEY_CHANGED);
                frame.putClientProperty(PROPERTY_KEY_CHANGED, false);
                if (value != null && value) {
                    frame.setVisible(false);
                    metabolizer.getLibraryHandler().setReactionFilePath(
                    		(String) metabolizer.getApplicationState().getProperty(
                    				"MetabolizerInteractiveViewNewDialog_LibraryFilePath"));
                    metabolizer.setEnabled(true);
                    // Queued so the application frame is revalidated after the current event has
                    // finished.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            metabolizer.getApplicationFrame().validate();
                        }
                    });
                } else {
                    final File file = new File(metabolizer.getLibraryHandler().getReactionFilePath());
                    if (file.isFile() && file.canRead()) {
                        final LibraryTester libraryTester = new LibraryTester();
                        final int libraryState = libraryTester.testLibrary(
                        		metabolizer.getLibraryHandler().getReactions());
                        switch (libraryState) {
                            case LibraryTester.WARNING: // warning
                            	metabolizer.showMessageBox(
                            			"Library Warning",
                                        libraryTester.getMessage(),JOptionPane.WARNING_MESSAGE);
                                break;
                            case LibraryTester.ERROR: // error
                            	metabolizer.showMessageBox(
                            			"Library Error",
                                        libraryTester.getMessage(),JOptionPane.ERROR_MESSAGE);
                                // Returning here leaves the frame visible and the metabolizer
                                // disabled, so the user must choose another library.
                                return;
                            default:
                                break;
                        }
                        frame.setVisible(false);
                        metabolizer.setEnabled(true);
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                metabolizer.getApplicationFrame().validate();
                            }
                        });
                    } else {
                    	metabolizer.showMessageBox(
                    			"Library Error",
                                "Can not read library file.\n" + "Please specify a reaction library.",JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        // Disabled until the first library test in the listener below sets it.
        cancelAction.setEnabled(false);
        // handle any click on 'x' button
        frame.setCloseAction(cancelAction);
        
        // Listens to the library handler's notifier; the Accept and Cancel states are driven
        // entirely from here.
        metabolizer.getLibraryHandler().getNotifier().addPropertyChangeListener(
        		new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Only "Panel_Normal" triggers a library test. Every other Initialized value
                // disables both buttons until the panel reports normal again.
                if ("Panel_Normal".equals(
                		evt.getNewValue())) {
                    // Only a Panel_Normal value reaches this branch, which tests the current file
                    // before touching the metabolizer.
                    final File file = new File(metabolizer.getLibraryHandler().getReactionFilePath());
                    if (file.isFile() && file.canRead()) {
                        final LibraryTester libraryTester = new LibraryTester();
                        final int libraryState = libraryTester.testLibrary(
                        		metabolizer.getLibraryHandler().getReactions());
                        switch (libraryState) {
                            case LibraryTester.WARNING: // warning
                            	metabolizer.showMessageBox(
                            			"Library Warning",
                                        libraryTester.getMessage(),JOptionPane.WARNING_MESSAGE);
                                break;
                            case LibraryTester.ERROR: // error
                            	// Sets the metabolizer's libraryBlocksNewDialog field and reopens
                            	// this dialog, so an erroneous library can't be kept. Accept stays
                            	// off and Cancel on; the metabolizer's library is not replaced.
                            	metabolizer.libraryBlocksNewDialog = true;
                                MetabolizerPanelHandler.showMetabolizerOptionsDialog(metabolizer);
                                metabolizer.showMessageBox(
                                		"Library Error",
                                        libraryTester.getMessage(),JOptionPane.ERROR_MESSAGE);
                                acceptAction.setEnabled(false);
                                cancelAction.setEnabled(true);
                                return;
                            default:
                                break;
                        }
                        // The reactions are passed on; the boolean is true only when the tester
                        // returned 0.
                        metabolizer.setReactionLibrary(
                        		metabolizer.getLibraryHandler().getReactions(),
                                libraryState == 0);
                        // Accept is disabled only for a state equal to 2; Cancel is always enabled
                        // after a test.
                        acceptAction.setEnabled(libraryState != 2);
                        cancelAction.setEnabled(true);
                    } else {
                    	// An unreadable file is handled like ERROR, but without a message box.
                    	metabolizer.libraryBlocksNewDialog = true;
                        MetabolizerPanelHandler.showMetabolizerOptionsDialog(metabolizer);
                        acceptAction.setEnabled(false);
                        cancelAction.setEnabled(true);
                    }
                } else {
                    // Edits to the reaction list made while the dialog is visible set the changed
                    // flag, so a later Cancel reverts the path instead of testing it.
                    if (evt.getPropertyName().equalsIgnoreCase(
                    		"ReactorInputPanel_ReactionList") && frame.isVisible()) {
                        frame.putClientProperty(PROPERTY_KEY_CHANGED, true);
                    }
                    // Both buttons stay off until the next Panel_Normal test.
                    if (evt.getPropertyName().equalsIgnoreCase(
                    		"ReactorInputPanel_Initialized")) {
                        acceptAction.setEnabled(false);
                        cancelAction.setEnabled(false);
                    }
                }
            }
        });
						
        content.add(HelpTextPanelFactory.getNewHelpTextPanel(
        		"Metabolizer Library Options",
				"You have to specify a reaction library to run metabolic processes." +
				" The reaction library contains all the possible reactions used to generate metabolites."),
				BorderLayout.NORTH);
        // The library handler itself is the center component.
        content.add(metabolizer.getLibraryHandler(), BorderLayout.CENTER);
        
        // Maximizable so the library panel can be given more room.
        frame.setMaximizable(true);
        frame.setActions(new Action[]{acceptAction,cancelAction});
        frame.setCloseAction(cancelAction);
        
        frame.setMinimumSize(new Dimension(480, 360));
        frame.setPreferredSize(new Dimension(480, 600));
        frame.pack();
        
        // Kept hidden after building; showMetabolizerOptionsDialog makes it visible.
        frame.setVisible(false);
        
        metabolizer.addInnerDialog(frame);
        AlchemistInnerDialog.setCentered(frame);
        return frame;
    }
    
    /**
     * Builds the sketch dialog, which either adds a drawn substrate or replaces an existing one;
     * PROPERTY_KEY_SYNTHESISCODE on the frame chooses which.
     */
    private static AlchemistInnerDialog addSketchDialog(final MetabolizerAlchemist metabolizer){
    	final JPanel content = new JPanel(new BorderLayout());
        
        final AlchemistInnerDialog frame =
		AlchemistInnerDialog.createCustomBox(
				"Edit structure", content, null);
        
        // Drawing pane whose molecule is read by Accept and replaced by the structure property
        // listener.
        final MSketchPane sketch = new MSketchPane();
        final Action acceptAction = new AbstractAction(PROPERTY_KEY_ACCEPT) {

			private static final long serialVersionUID = -8030995911134388588L;

			public void actionPerformed(ActionEvent e) {
				final String code = (String) frame.getClientProperty(PROPERTY_KEY_SYNTHESISCODE);
				// Null code means adding a substrate: to the tree view if a document exists,
				// otherwise a new metabolism is created from the single drawn molecule.
				if(code == null){
					// create a new substrate
					if(metabolizer.isDocumentCreated()){
						metabolizer.getTreeView().addSubstrate(sketch.getMol());
					} else{
						// in this case we have not initialized the project yet
						metabolizer.createNewMetabolism(new Molecule[]{sketch.getMol()});
					}
				} else {
					// Only a Yes answer continues. No, or closing the confirmation, returns with
					// the sketch open and the metabolizer still disabled.
					if (JOptionPane.showConfirmDialog(metabolizer.getApplicationFrame(),
							"All your calculations of the edited substrate will be lost.\n" + 
							"Do you proceed?","Edit substrate",
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {    
						return;
					} else {
						// Replaces the substrate identified by code with the drawn molecule; as
						// the prompt warns, its calculations are lost.
						metabolizer.getTreeView().updateSubstrate(code, sketch.getMol());
					}
				}
                frame.setVisible(false);
                metabolizer.setEnabled(true);
            }
        };
        
        final Action cancelAction = new AbstractAction(PROPERTY_KEY_CANCEL) {
            
			private static final long serialVersionUID = 2880649638729042439L;

			public void actionPerformed(ActionEvent e) {
                // Closes without touching the tree; the drawing stays in the pane for the next
                // opening.
                frame.setVisible(false);
                metabolizer.setEnabled(true);
            }
        };
        
        // setting the structure when it's requested
        frame.addPropertyChangeListener(PROPERTY_KEY_STRUCTURE_TO_EDIT, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only a Molecule value is loaded. Any other value, including null, fails
                // instanceof and leaves the current drawing.
                if(evt.getNewValue() instanceof Molecule){
                	Molecule mol = (Molecule)evt.getNewValue();
                	if(mol == null){
                		mol = new Molecule();
                	}
                	sketch.setMol(mol);
                }
            }
        });
        
        content.add(HelpTextPanelFactory.getNewHelpTextPanel(
        		"Draw substrate","Draw your substrate, and press " +
        		"'Accept' to update your metabolic tree."), BorderLayout.NORTH);
        content.add(sketch, BorderLayout.CENTER);
        
        // Maximizable, so the sketch can be enlarged for larger structures.
        frame.setMaximizable(true);
        				
        frame.setActions(new Action[]{acceptAction,cancelAction});
        frame.setCloseAction(cancelAction);
        
        // Unlike the other dialogs, no preferred size is set, so pack sizes the frame from its
        // content.
        frame.setMinimumSize(new Dimension(640, 480));
        frame.pack();
        
        // Kept hidden after building; showSketchDialog makes it visible.
        frame.setVisible(false);
        
        metabolizer.addInnerDialog(frame);
        AlchemistInnerDialog.setCentered(frame);
        return frame;
    }
}
