/*
 * Builds the options page of a reaction wizard step and moves its settings between the shared
 * AlchemistState and the Swing controls. enterPage reads the selected reaction, the reactant
 * iterators and earlier choices from the state. From them it rebuilds the per-reaction controls
 * (product checkboxes, ratio fields, synthesis-code combos, property-copy table) and restores
 * selections. leavePage writes the settings back under the PROPERTY_KEY_ constants, and isCorrect
 * validates the page and fills the bottom message; both read arrays that only enterPage creates,
 * so enterPage must run first. A CardLayout holder swaps between the options view and an embedded
 * standardizer configuration editor, with the Edit, Apply and Cancel actions flipping cards and
 * firing Alchemist_Enable.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.reactor.reactioneditor.Properties;
import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public class ReactorOptionsPanel extends AlchemistPage {
    /**
     * Keys under which enterPage reads and leavePage writes settings in the AlchemistState;
     * several also name the property-change events fired through getNotifier() when a control
     * changes.
     */
    public static final String PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE = "ReactorOptionsPanel_ProductStandardizationFile";
    public static final String PROPERTY_KEY_LAST_STANDARDIZATION_DIR = "ReactorOptionsPanel_StandardizationPath";
    public static final String PROPERTY_KEY_MAPPING_STYLE = "ReactorOptionsPanel_MappingStyle";
    public static final String PROPERTY_KEY_UNAMBIGOUS = "ReactorOptionsPanel_Unambigous";
    public static final String PROPERTY_KEY_MULTIPLE_PROC_MODE = "ReactorOptionsPanel_MultipleProcMode";
    public static final String PROPERTY_KEY_OUTPUT_TYPE = "ReactorOptionsPanel_OutputType";
    public static final String PROPERTY_KEY_IGNORE = "ReactorOptionsPanel_Ignore";
    public static final String PROPERTY_KEY_IGNORE_ERRORS = "ReactorOptionsPanel_IgnoreErrors";
    public static final String PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateSchemaSynthesisCodeFromFilename";
    public static final String PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateBooleanSynthesisCodeFromFilename";
    public static final String PROPERTY_KEY_GENERATE_SYNTHESIS_CODE = "ReactorOptionsPanel_GenerateSynthesisCode";
    public static final String PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_SchemaSynthesisCodeField";
    public static final String PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS = "ReactorOptionsPanel_InputSynthesisCodeFields";
    public static final String PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_OutputSynthesisCodeField";
    public static final String PROPERTY_KEY_MANUAL_SELECTION = "ReactorOptionsPanel_ManualSelection";
    public static final String PROPERTY_KEY_OUTPUT_PATH = "ReactorOptionsPanel_OutputPath";
    public static final String PROPERTY_KEY_OUTPUT_FORMAT = "ReactorOptionsPanel_OutputFormat";
    public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorOptionsPanel_LastUsedDir";
    public static final String PROPERTY_KEY_MAPPING_STYLE_NAME = "ReactorOptionsPanel_MappingStyleName";
    public static final String PROPERTY_KEY_IGNORE_NAME = "ReactorOptionsPanel_IgnoreName";
    public static final String PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS = "ReactorOptionsPanel_GenerateUnsuccesfulReactions";
    public static final String PROPERTY_KEY_INCLUDED_PRODUCTS = "ReactorOptionsPanel_IncludedProducts";
    public static final String PROPERTY_KEY_REACTANT_RATIO = "ReactorOptionsPanel_ReactantRatio";

    /**
     * Unlike the keys above, these three carry no class prefix; leavePage stores the property-copy
     * table data under them.
     */
    public static final String PROPERTY_KEY_SOURCE_PROPERTY_NAMES =
        "SourcePropertyNames";

    public static final String PROPERTY_KEY_TARGET_PROPERTY_NAMES =
        "TargetPropertyNames";

    public static final String PROPERTY_KEY_PATTERN_BASED_PROPERTY_MAP =
        "PatternBasedPropertyMap";
    
    /**
     * Item texts of the reactant-combination and output-type combos; the selected item itself is
     * stored in the state and compared against these, so changing a text changes both the display
     * and the stored value.
     */
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL = "Sequential";
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL = "Combinatorial";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT = "Product";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_REACTION = "Reaction";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_FUSED = "Fused reaction";

    private static final long serialVersionUID = 2270633029935265256L;
    /**
     * One shared factory, built from a classpath resource, is handed to every
     * StandardizerConfigurationReader created by the Edit action.
     */
    protected static final ConfigElementFactory CONFIG_ELEMENT_FACTORY = new ConfigElementFactory(
    "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
    /**
     * Mapping-style item texts; getMappingStyle turns the selected one into a number from 0 to 3,
     * and the output-type listener resets to the first one, None.
     */
    private static final String MAPPING_STYLE_LABEL_NONE = "None";
    private static final String MAPPING_STYLE_LABEL_CHANGING = "Changing";
    private static final String MAPPING_STYLE_LABEL_COMPLETE = "Complete";
    private static final String MAPPING_STYLE_LABEL_MATCHING = "Matching";
    
    /**
     * Set from the state in enterPage; when true, the reaction's reactants and products swap roles
     * for the include checkboxes, ratio fields and synthesis-code rows, and several controls are
     * disabled.
     */
    private boolean reversed = false;
    private JPanel defaultPanel = null;

    private JComboBox cmbMappingStyle = null;
    private JCheckBox chkUnambiguous = null;
    private JComboBox cmbMultipleProcMode = null;
    private JComboBox cmbOutputType = null;
    private JCheckBox chkRuleReactivityExclude = null;
    private JCheckBox chkRuleSelectivity = null;
    private JCheckBox chkRuleTolerance = null;
    private JCheckBox chkGenerateUnsuccesful = null;
    private JCheckBox ignoreErrorsCheck = null;
    private JCheckBox manualSelectionCheck = null;
    private JTextField txtOutputPath = null;
    private JButton buttBrowse = null;
    /**
     * The save chooser picks the output file, the open chooser picks a standardization
     * configuration, and the config chooser names a new configuration file on Apply; any of them
     * may stay null if construction failed.
     */
    private AlchemistFileChooserForJChem saveDialog = null;
    private AlchemistFileChooserForJChem openDialog = null;
    private AlchemistFileChooserForJChem saveConfigChooser = null;
    private String fileFormat = null;


    /**
     * Filled as a side effect of getIgonoreRules with the '|'-joined names of the ignored rule
     * groups; leavePage stores it after that call.
     */
    private String ignoreNames = "";

    private JTextField productStandardizationPath = null;
    private JButton browseProductStandardization = null;

    private JPanel productIncludePanel = null;
    /**
     * One checkbox per product, indexed by product position, and one ratio field per reactant;
     * both arrays are replaced on every enterPage.
     */
    private JCheckBox[] productInclude = null;
    private JTextField[] ratioText = null;
    private JPanel ratioPanel = null;
    private JPanel productIncludeEvenPanel = null;
    private JPanel productIncludeOddPanel = null;
    private JPanel advancedOptionsPanel = null;
    private JPanel generalOptionsPanel = null;
    private JPanel propertiesPanel = null;
    
    /**
     * Labels are fields so their enabled state can follow the checkboxes they describe.
     */
    private JLabel generateUnsuccesfulLabel = new JLabel(
            "Generate unsuccessful reactions");
    private JLabel manualSelectionLabel = new JLabel(
            "Manual product selection");
    private JTable propertiesTable = null;
    private JCheckBox generateSynthesisCodeCheck = null;
    private JComboBox schemaSynthesisCodeFieldCombo = null;
    /**
     * One combo per reaction input, in input order; replaced on every enterPage by
     * createInputSynthCodeComboBoxes.
     */
    private JComboBox[] inputSynthesisCodeFieldCombos = null;
    private JTextField outputSynthesisCodeText = null;
    private JPanel synthesisCodeOptionsPanel = null;
    private JToggleButton synthesisCodeFeaturesToggle = null;
    private JToggleButton propertiesToggle = null;

    /**
     * Number of include checkboxes built by the last enterPage; leavePage loops over this many
     * entries of productInclude.
     */
    private int productCount;
    private JButton clearProductStandardization = null;
    private JButton editProductStandardization = null;
    private ConfigBuilderPanel configBuilderPanel = null;
    private JPanel configBuilderHolderPanel = null;
    private JPanel configBuilderButtonPanel = null;
    private JButton applyButton = null;
    private JButton cancelButton = null;
    private JPanel holderPanel = null;
    private JPanel borderPanel = null;
    private JToggleButton advancedFeaturesToggle;
    /**
     * Mirrors the last Boolean PropertyCopyValid value reported by the properties table; isCorrect
     * returns false first thing while it is false.
     */
    private boolean propertyCopyValid = true;
    
    public ReactorOptionsPanel() {
        // initialize must run before the bottom panel is styled, because it builds the holder
        // panel and file choosers the rest of the page uses; the bottom message stays hidden until
        // isCorrect reports a problem.
        super();
        initialize();
        getBottomPanel().setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
        getBottomTextLabel().setOpaque(false);
        this.setBottomTextVisible(false);
    }

    private void initialize() {
        this.setLayout(new BorderLayout());
        // The holder is the page's only direct child; its CardLayout decides whether the options
        // or the standardizer editor is shown.
        this.add(getHolderPanel(), BorderLayout.CENTER);

        // Any failure while setting up the choosers is swallowed and may leave one or both dialog
        // fields null; every later user of getSaveDialog or getOpenDialog checks for null first.
        try {
            this.setSaveDialog(new AlchemistFileChooserForJChem());
            this.getSaveDialog().addDefaultSaveFileFilters();
            // Without the accept-all filter, the chooser's current filter stays one of the added
            // save filters, which the Browse handler casts to MolFileFilter to read its extension
            // and format.
            this.getSaveDialog().setAcceptAllFileFilterUsed(false);
            this.setOpenDialog(new AlchemistFileChooserForJChem());
            this.getOpenDialog().addChoosableFileFilter(new XMLFileFilter());
            this.getOpenDialog().setAcceptAllFileFilterUsed(false);
        } catch (Exception e) {
            ;// IGNORE
        }
    }
    
    /**
     * Parses one integer per ratio field and returns them, or null when a field does not parse or
     * the values break the ratio rule; isCorrect treats null as invalid and leavePage stores the
     * result as it is.
     */
    private int[] getRatio() {
        int[] data = new int[ratioText.length];
        for (int i = 0; i < data.length; i++) {
            try{
                // Text is trimmed before parsing; any field that is not a plain integer, an empty
                // one included, ends the method with null at once.
                data[i] = Integer.parseInt(ratioText[i].getText().trim());
            } catch (Exception ex){
                return null;
            }
        }
        // For example a single "5" or "0" returns here, while a single "-1" falls to the else
        // branch, where the negative value makes it invalid.
        if (data.length == 1 && data[0] >= 0){ //a single non-negative value is always valid
            return data;
        } else {
            //ratio is valid if all values are zeros or positives, exactly one of them (or all) is '1'
            //and there are at most two distinct values
            boolean valid = true;
            // Worked cases: "1:3" has one '1' and values {1,3}, so it is valid; "1:1:1" has
            // oneCount equal to the length, so it is valid; "2:3" has no '1' and "1:2:3" has three
            // distinct values, so both give null. With no fields at all, oneCount 0 equals length
            // 0 and an empty array is returned.
            int oneCount = 0;
            Set<Integer> values = new HashSet<Integer>();
            // The loop stops at the first negative value, so values after it are not counted.
            for (int i = 0; i < data.length && valid; i++) {
                if (data[i] == 1){
                    oneCount++;
                }
                if (data[i] < 0){
                    valid = false;
                } else {
                    values.add(data[i]);
                }
            }
            if (oneCount != 1 && oneCount != data.length){
                valid = false;
            }
            if (values.size() > 2){
                valid = false;
            }
            
            return valid ? data : null;
        }
    }

    /**
     * Created on first use with only an XML filter; if construction fails the method keeps
     * returning null and the Apply action then skips asking for a file name.
     */
    protected AlchemistFileChooserForJChem getSaveConfigChooser() {
        if (saveConfigChooser == null) {
            try {
                saveConfigChooser = new AlchemistFileChooserForJChem();
                saveConfigChooser.setFileFilter(new XMLFileFilter());
            } catch (Exception e) {
               ;// IGNORE
            }
        }
        return saveConfigChooser;
    }

    /**
     * Runs its checks in a fixed order and returns false at the first failure; ratio and
     * synthesis-code failures also show a message, while an invalid property-copy table fails
     * silently. productInclude and ratioText must already have been built by enterPage.
     */
    public boolean isCorrect() {
        // Hiding the message first means a message left by an earlier failure disappears once
        // every check passes.
        this.setBottomTextVisible(false);
        boolean isProductSelected = false;
        
        if(!propertyCopyValid){
        	return false;
        }
        
        // An OR over every checkbox: one included product is enough.
        for (int i = 0; i < productInclude.length; i++) {
            isProductSelected = isProductSelected || productInclude[i].isSelected();
        }

        if(getRatio() == null){
            // The message follows the number of ratio fields: one, two, three, and four or more
            // share the last text.
            if(ratioText.length == 1){
                this.setBottomText("Invalid ratio. Ratio must be a positive integer or 0.");
            } else if (ratioText.length == 2){
                this.setBottomText("Invalid ratio. Ratio must be in format \"1:N\" or \"N:1\", where N is a positive integer or 0.");
            } else if (ratioText.length == 3){
                this.setBottomText("Invalid ratio. Ratio must be in format \"1:N:N\", \"N:1:N\" or \"N:N:1\", where N is a positive integer or 0.");
            } else {
                this.setBottomText("Invalid ratio. Ratio must be in format \"1:N:N:N\", where N is a positive integer or 0. Position of the \"1\" is variable.");
            }
            this.setBottomTextVisible(true);
            return false;
        }
        // The synthesis-code checks run only in the forward direction and only while generation is
        // switched on; in reversed mode they are skipped.
        if (!reversed && getGenerateSynthesisCodeCheck().isSelected()){
        	if (getSchemaSynthesisCodeFieldCombo().getSelectedItem() == null){
        		this.setBottomText("No schema synthesis code field selected. Select a field, or disable synthesis code generation.");
        		this.setBottomTextVisible(true);
        		return false;
        	}
        	// A text made only of spaces counts as empty.
        	if (getOutputSynthesisCodeText().getText().trim().length() == 0){
        		this.setBottomText("No output synthesis code field selected. Select a field, or disable synthesis code generation.");
        		this.setBottomTextVisible(true);
        		return false;
        	}
        	for (int i = 0; i < getInputSynthesisCodeFieldCombos().length; i++) {
				// Each input needs a combo with a selected item; an empty combo has no selection
				// and fails here.
				if (getInputSynthesisCodeFieldCombos()[i] == null ||
						getInputSynthesisCodeFieldCombos()[i].getSelectedItem() == null){
	        		this.setBottomText("No synthesis code field selected. Select a field, or disable synthesis code generation.");
	        		this.setBottomTextVisible(true);
	        		return false;
				}
			}
        }
        // The last check shows no message: an output path must be set, and either a product is
        // included or the output type is Reaction. For example, Product output with every product
        // unchecked gives false, while Reaction output with none checked gives true.
        return txtOutputPath.getText().length() > 0 && 
            (isProductSelected || ((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
    }

    private JPanel getDefaultPanel() {
        // Column 2 holds the toggles and column 3 stretches; even rows hold content and odd rows
        // are gaps. Each of the three collapsible sections sits in the row below its toggle.
        if (defaultPanel == null) {
            CellConstraints cc = new CellConstraints();

            defaultPanel = new JPanel(new BorderLayout());
            defaultPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // This FormLayout replaces the BorderLayout given to the constructor a few lines
            // above.
            defaultPanel.setLayout(new FormLayout(
                    "4dlu, pref, fill:min:grow, 4dlu",
                    "4dlu, pref, 2dlu, min, 2dlu, pref, 2dlu, min, 2dlu, pref, 2dlu, min, 2dlu, pref, 4dlu"));
            defaultPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
            defaultPanel.setName("pnlDefault");
            defaultPanel.add(getGeneralOptionsPanel(), cc.xyw(2, 2, 2));
            defaultPanel.add(getAdvancedFeaturesToggle(), cc.xy(2, 4));
            defaultPanel.add(getAdvancedOptionsPanel(), cc.xyw(2, 6, 2));
            defaultPanel.add(getSynthesisCodeFeaturesToggle(), cc.xy(2, 8));
            defaultPanel.add(getSynthesisCodeOptionsPanel(), cc.xyw(2, 10, 2));
            defaultPanel.add(getPropertiesToggle(), cc.xy(2, 12));
            defaultPanel.add(getPropertiesPanel(), cc.xyw(2, 14, 2));
            // The sections start hidden to match their toggles, which start unselected; each
            // toggle's listener shows its section again.
            getAdvancedOptionsPanel().setVisible(false);
            getSynthesisCodeOptionsPanel().setVisible(false);
            getPropertiesPanel().setVisible(false);
        }
        return defaultPanel;
    }

	protected JPanel getSynthesisCodeOptionsPanel() {
		// Left empty here; createInputSynthCodeComboBoxes fills it with rows on each enterPage.
		if (synthesisCodeOptionsPanel == null){
			synthesisCodeOptionsPanel = new JPanel();
		}
		return synthesisCodeOptionsPanel;
	}

	protected JPanel getPropertiesPanel() {
		if (propertiesPanel == null){
			// The scroll pane sits at NORTH so the panel takes the table's height instead of
			// stretching to fill the page.
			propertiesPanel = new JPanel(new BorderLayout());
			JScrollPane scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setViewportView(getPropertiesTable());
			scroll.getViewport().setBackground(Color.WHITE);
			propertiesPanel.add(scroll, BorderLayout.NORTH);
		}
		return propertiesPanel;
	}

	protected JTable getPropertiesTable() {
		// Built without inputs; enterPage fills the editors later through updateEditors. The
		// listener copies each PropertyCopyValid value into propertyCopyValid, which isCorrect
		// checks, and forwards the event to the page's notifier.
		if (propertiesTable == null){
			propertiesTable = ReactorPropertyCopyUtils.createCopyPropertyTable(null);
			propertiesTable.addPropertyChangeListener("PropertyCopyValid", new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// A new value that is not a Boolean leaves the flag unchanged, but the event
					// is still forwarded.
					if(evt.getNewValue() instanceof Boolean){
						propertyCopyValid = (Boolean) evt.getNewValue();
					}
					
					getNotifier().firePropertyChange(evt);
				}
			});
		}
		return propertiesTable;
	}

	private JPanel getGeneralOptionsPanel() {
		if (generalOptionsPanel == null){
            CellConstraints cc = new CellConstraints();
			// Column 4 is used only by the Browse button on the output row; the other controls
			// span columns 3 and 4 so they line up with the path field plus button.
			generalOptionsPanel = new JPanel(new FormLayout("pref, 2dlu, fill:min:grow, min", 
					"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
			generalOptionsPanel.add(new JLabel("Output file"), cc.xy(1, 1));
            generalOptionsPanel.add(getTxtOutputPath(), cc.xy(3, 1));
            generalOptionsPanel.add(getButtBrowse(), cc.xy(4, 1));
            generalOptionsPanel.add(new JLabel("Reactant combination"), cc.xy(1, 3));
            generalOptionsPanel.add(getCmbMultipleProcMode(), cc.xyw(3, 3, 2));
            generalOptionsPanel.add(new JLabel("Output type"), cc.xy(1, 5));
            generalOptionsPanel.add(getCmbOutputType(), cc.xyw(3, 5, 2));
            generalOptionsPanel.add(new JLabel("Mapping style"), cc.xy(1, 7));
            generalOptionsPanel.add(getCmbMappingStyle(), cc.xyw(3, 7, 2));
            generalOptionsPanel.add(manualSelectionLabel, cc.xy(1, 9));
            generalOptionsPanel.add(getManualSelectionCheck(), cc.xyw(3, 9, 2));
            generalOptionsPanel.add(new JLabel("Ignore errors"), cc.xy(1, 11));
            generalOptionsPanel.add(getIgnoreErrorsCheck(), cc.xyw(3, 11, 2));
		}
		
		return generalOptionsPanel;
	}

	protected JPanel getAdvancedOptionsPanel() {
        if (advancedOptionsPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Columns 4 to 6 hold the clear, edit and browse buttons on the standardization row;
            // the other rows span columns 3 to 6. The three rule checkboxes sit in rows 9, 11 and
            // 13 under one shared label.
            advancedOptionsPanel = new JPanel(new FormLayout(
                            "pref, 2dlu, fill:min:grow, min, min, min",
                            "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            advancedOptionsPanel
            .add(new JLabel("Ratio"), cc.xy(1, 1));
            advancedOptionsPanel.add(getRatioPanel(), cc.xyw(3, 1, 4));
            advancedOptionsPanel
            .add(new JLabel("Product standardization"), cc.xy(1, 3));
            advancedOptionsPanel.add(getProductStandardization(), cc.xy(3, 3));
            advancedOptionsPanel
            .add(getClearProductStandardization(), cc.xy(4, 3));
            advancedOptionsPanel
            .add(getEditProductStandardization(), cc.xy(5, 3));
            advancedOptionsPanel.add(getBrowseProductStandardization(), cc.xy(6,
                            3));
            advancedOptionsPanel.add(generateUnsuccesfulLabel, cc.xy(1, 5));
            advancedOptionsPanel.add(getChkGenerateUnsuccesful(), cc.xyw(3, 5, 4));
            advancedOptionsPanel.add(new JLabel("Unambiguous only"), cc.xy(1, 7));
            advancedOptionsPanel.add(getChkUnambiguous(), cc.xyw(3, 7, 4));
            advancedOptionsPanel.add(new JLabel("Ignore reaction rules"), cc.xy(1, 9));
            advancedOptionsPanel.add(getCmbRuleReactivityExclude(), cc.xyw(3, 9, 4));
            advancedOptionsPanel.add(getChkRuleSelectivity(), cc.xyw(3, 11, 4));
            advancedOptionsPanel.add(getChkRuleTolerance(), cc.xyw(3, 13, 4));
            advancedOptionsPanel.add(new JLabel("Included products"), cc.xy(1, 15));
            advancedOptionsPanel.add(getProductIncludePanel(), cc.xyw(3, 15, 4));
        }
        return advancedOptionsPanel;
    }

    protected JComboBox getCmbMappingStyle() {
        // Item order matters: index 0, None, is what the output-type listener resets to.
        if (cmbMappingStyle == null) {
            cmbMappingStyle = new JComboBox();
            cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_NONE);
            cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_CHANGING);
            cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_COMPLETE);
            cmbMappingStyle.addItem(MAPPING_STYLE_LABEL_MATCHING);
        }
        return cmbMappingStyle;
    }

    private JCheckBox getManualSelectionCheck() {
        if (manualSelectionCheck == null) {
            manualSelectionCheck = new JCheckBox();
        }
        return manualSelectionCheck;
    }

    private JCheckBox getChkUnambiguous() {
        if (chkUnambiguous == null) {
            chkUnambiguous = new JCheckBox();
        }
        return chkUnambiguous;
    }

    private JComboBox getCmbMultipleProcMode() {
        if (cmbMultipleProcMode == null) {
            // Item 0, Sequential, is the default enterPage selects when no mode is stored or only
            // one input exists.
            cmbMultipleProcMode = new JComboBox();
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL);
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL);
        }
        return cmbMultipleProcMode;
    }

    protected JComboBox getCmbOutputType() {
        // Product is added first and so starts selected. The listener keeps the dependent controls
        // in step with the output type on every change.
        if (cmbOutputType == null) {
            cmbOutputType = new JComboBox();
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT);
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_REACTION);
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_FUSED);
            cmbOutputType.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_TYPE, null,
                                                 getCmbOutputType().getSelectedItem());
                            // Mapping style applies only to Reaction output; when it is disabled
                            // it is reset to None, so leavePage stores 0 for any other output
                            // type.
                            getCmbMappingStyle().setEnabled(((String)getCmbOutputType().getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
                            if (!getCmbMappingStyle().isEnabled()){
                                getCmbMappingStyle().setSelectedIndex(0);
                            }
                            // Generating unsuccessful reactions is offered for every output type
                            // but Product, and manual selection for every type but Fused and only
                            // in the forward direction. enterPage applies the same rules, and
                            // leavePage masks the stored values with them.
                            getChkGenerateUnsuccesful().setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));                   	
                            generateUnsuccesfulLabel.setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));                   	
                            getManualSelectionCheck().setEnabled(!reversed && 
                            		!PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));                   	
                            manualSelectionLabel.setEnabled(!reversed && 
                            		!PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));                   	
                        }
                    });
        }
        return cmbOutputType;
    }

    private JCheckBox getIgnoreErrorsCheck() {
        if (ignoreErrorsCheck == null) {
            ignoreErrorsCheck = new JCheckBox();
        }
        return ignoreErrorsCheck;
    }

    private JCheckBox getCmbRuleReactivityExclude() {
        // Bit 1 of the mask built by getIgonoreRules.
        if (chkRuleReactivityExclude == null) {
            chkRuleReactivityExclude = new JCheckBox();
            chkRuleReactivityExclude.setText("Reactivity and exclude");
        }
        return chkRuleReactivityExclude;
    }

    private JCheckBox getChkRuleSelectivity() {
        if (chkRuleSelectivity == null) {
            chkRuleSelectivity = new JCheckBox();
            chkRuleSelectivity.setText("Selectivity");
        }
        return chkRuleSelectivity;
    }

    private JCheckBox getChkRuleTolerance() {
        if (chkRuleTolerance == null) {
            chkRuleTolerance = new JCheckBox();
            chkRuleTolerance.setText("Tolerance");
        }
        return chkRuleTolerance;
    }

    private JCheckBox getChkGenerateUnsuccesful() {
        if (chkGenerateUnsuccesful == null) {
            chkGenerateUnsuccesful = new JCheckBox();
        }
        return chkGenerateUnsuccesful;
    }

    protected JTextField getTxtOutputPath() {
        if (txtOutputPath == null) {
            // Disabled, so the path changes only through Browse; isCorrect requires it to be
            // non-empty.
            txtOutputPath = new JTextField();
            txtOutputPath.setEnabled(false);
        }
        return txtOutputPath;
    }

    private JButton getButtBrowse() {
        if (buttBrowse == null) {
            buttBrowse = new JButton();
            buttBrowse.setText("Browse...");
            // Shows the save chooser. On approval it stores the chosen path with the filter's
            // extension added if missing (for example "out" with extension "sdf" becomes
            // "out.sdf", while "out.sdf" is kept) and remembers the filter's format for leavePage.
            buttBrowse.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (getSaveDialog() != null) {
                                if (getSaveDialog().showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                                    String outputPath = getSaveDialog().getSelectedFile().getAbsolutePath();
                                    String extension = ((MolFileFilter) getSaveDialog().getFileFilter()).getExtension();
                                    getTxtOutputPath().setText(outputPath.endsWith("." + extension)? outputPath:outputPath + "." + extension);
                                    setFileFormat(((MolFileFilter) getSaveDialog().getFileFilter()).getFormat());
                                }
                                // Fired after the dialog closes whether or not it was approved;
                                // after a cancel the text is unchanged.
                                getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_PATH, null,
                                        getTxtOutputPath().getText());
                            }
                        }
                    });
        }
        return buttBrowse;
    }

	protected JCheckBox getGenerateSynthesisCodeCheck() {
		if (generateSynthesisCodeCheck == null){
			// The check is built from an unnamed action, so it shows no caption of its own; its
			// label comes from the form row added in createInputSynthCodeComboBoxes.
			generateSynthesisCodeCheck = new JCheckBox(new AbstractAction() {
				
				private static final long serialVersionUID = 5718705111160784898L;

				public void actionPerformed(ActionEvent e) {
					// Enables or disables the schema combo, output text and each input combo
					// together. The event's old value is the negation of the new one, so the two
					// always differ.
					boolean enabled = getGenerateSynthesisCodeCheck().isSelected();
					getSchemaSynthesisCodeFieldCombo().setEnabled(enabled);
					getOutputSynthesisCodeText().setEnabled(enabled);
					// The input combos exist only after enterPage has built them.
					for (int i = 0; i < getInputSynthesisCodeFieldCombos().length; i++) {
						getInputSynthesisCodeFieldCombos()[i].setEnabled(enabled);
					}
					getNotifier().firePropertyChange(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, 
							!enabled, enabled);
					
				}
			});
		}
		return generateSynthesisCodeCheck;
	}

	protected JComboBox getSchemaSynthesisCodeFieldCombo() {
		if (schemaSynthesisCodeFieldCombo == null){
			schemaSynthesisCodeFieldCombo = new JComboBox();
			// Also fires while initializeComboForSynthCode empties and refills the combo, since
			// JComboBox reports selection changes as action events.
			schemaSynthesisCodeFieldCombo.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD,
							null , getSchemaSynthesisCodeFieldCombo().getSelectedItem());
				}
			});
			// Matches the check's state at creation; after that the check's action keeps the combo
			// in step.
			schemaSynthesisCodeFieldCombo.setEnabled(getGenerateSynthesisCodeCheck().isSelected());
		}
		return schemaSynthesisCodeFieldCombo;
	}

	protected JTextField getOutputSynthesisCodeText() {
		if (outputSynthesisCodeText == null){
			outputSynthesisCodeText = new JTextField();
			outputSynthesisCodeText.setEnabled(getGenerateSynthesisCodeCheck().isSelected());
			// Publishes the full text on every insertion, removal or attribute change, including
			// the setText done by enterPage.
			outputSynthesisCodeText.getDocument().addDocumentListener(new DocumentListener() {
				
				private void handleChanges(DocumentEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD,
							null , getOutputSynthesisCodeText().getText());
				}

				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				
				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}
			});
		}
		return outputSynthesisCodeText;
	}

    /**
     * Maps the selected label to a number: None or any unknown item gives 0, Changing 1, Complete
     * 2 and Matching 3.
     */
    private Integer getMappingStyle() {
        Object mappingStyle = getCmbMappingStyle().getSelectedItem();
        if (MAPPING_STYLE_LABEL_CHANGING.equals(mappingStyle)){
            return 1;
        } else if (MAPPING_STYLE_LABEL_COMPLETE.equals(mappingStyle)){
            return 2;
        } else if (MAPPING_STYLE_LABEL_MATCHING.equals(mappingStyle)){
            return 3;                            
        } else {
            return 0;
        }
    }

    /**
     * Builds a bit mask and, as a side effect, ignoreNames. For example, Selectivity and Tolerance
     * checked give 2|4 = 6 and "Selectivity|Tolerance"; nothing checked gives 0 and an empty name
     * list.
     */
    private Integer getIgonoreRules() {
        int retVal = 0;
        // Reset on every call, so the names always match the mask just returned; leavePage relies
        // on calling this before it stores PROPERTY_KEY_IGNORE_NAME.
        ignoreNames = "";
        if (chkRuleReactivityExclude.isSelected()) {
            retVal = 1;
            ignoreNames = "Reactivity and Exclude";
        }
        if (chkRuleSelectivity.isSelected()) {
            retVal |= 2;
            if (!ignoreNames.equals("")){
                ignoreNames += "|";
            }

            ignoreNames += "Selectivity";
        }
        if (chkRuleTolerance.isSelected()) {
            retVal |= 4;
            if (!ignoreNames.equals("")){
                ignoreNames += "|";
            }
            
            ignoreNames += "Tolerance";
        }

        return retVal;
    }

    public void enterPage(AlchemistState state) {
        // Requires the selected reaction, the reversed flag and the reactant iterator array in the
        // state; the other keys may be absent and fall back to defaults.
        RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
        this.reversed = (Boolean)state.getProperty("ReactorInputPanel_Reversed"); 
        Object[] iterators = (Object[]) state.getProperty("ReactorReactantSelector_ReactantIteratorArray");
        String multiprocMode = (String) state.getProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE);
        // With a single input the combination mode is forced to Sequential and the combo is
        // disabled, whatever mode was stored.
        if (iterators.length == 1){
            multiprocMode = null; //single reactant transformation is Sequential
        }
        if (multiprocMode != null) {
            cmbMultipleProcMode.setSelectedItem(multiprocMode);
        } else {
            cmbMultipleProcMode.setSelectedIndex(0);
        }
        cmbMultipleProcMode.setEnabled(iterators.length != 1);
        // Index 1 is Reaction, the same rule the output-type listener applies.
        cmbMappingStyle.setEnabled(cmbOutputType.getSelectedIndex() == 1);
        //update file select dialog
        if (getSaveDialog() != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
            
            // A stored directory is restored only while it still names an existing directory.
            if (path != null) {
                File lastDir = new File(path);
                
                if (lastDir.isDirectory()) {
                    getSaveDialog().setCurrentDirectory(lastDir);
                }
            }
        }
        //update configuration open dialog
        if (getOpenDialog() != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR);
            
            if (path != null) {
                File lastDir = new File(path);
                
                if (lastDir.isDirectory()) {
                    getOpenDialog().setCurrentDirectory(lastDir);
                }
            }
        }
        
        // Reversed mode swaps roles. For example, a reaction with 2 reactants and 1 product gives,
        // when reversed, 2 include checkboxes and 1 ratio field.
        productCount = reversed? reaction.getReactantCount() : reaction.getProductCount();
        
        int[] includedProducts = (int[]) state.getProperty(PROPERTY_KEY_INCLUDED_PRODUCTS);
        createProductIncludeCheckBoxes(productCount);
        
        // Stored indices are reselected, and an index at or beyond the checkbox count is skipped:
        // stored [0, 2] with two products selects only Product 1. With nothing stored, every
        // product starts included.
        if (includedProducts != null){
            for (int i = 0; i < includedProducts.length; i++) {
                if(includedProducts[i] < productInclude.length){
                    productInclude[includedProducts[i]].setSelected(true);
                }
            }
        } else {
            for (int i = 0; i < productInclude.length; i++) {
                productInclude[i].setSelected(true);
            }
        }
        
        int reactantCount = reversed? reaction.getProductCount() : reaction.getReactantCount();
        
        // A stored ratio is reused only if it has one value per field; createRatioTextAreas
        // decides that.
        createRatioTextAreas(reactantCount, (int[]) state.getProperty(PROPERTY_KEY_REACTANT_RATIO));
        createInputSynthCodeComboBoxes(reactantCount, state);
        String outputField = (String) state.getProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD);
        // With no stored output field name, the text defaults to "Synthesis Code".
        getOutputSynthesisCodeText().setText(outputField == null? "Synthesis Code" : outputField);
        // In reversed mode the synthesis section is collapsed and its toggle disabled; the
        // generate check itself keeps its state.
        if (reversed){
        	getSynthesisCodeFeaturesToggle().setSelected(false);
        	getSynthesisCodeOptionsPanel().setVisible(false);
        	
        }
    	getSynthesisCodeFeaturesToggle().setEnabled(!reversed);
        getChkGenerateUnsuccesful().setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));                   	
        generateUnsuccesfulLabel.setEnabled(!PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(cmbOutputType.getSelectedItem()));                   	
        getManualSelectionCheck().setEnabled(!reversed && 
        		!PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));                   	
        manualSelectionLabel.setEnabled(!reversed && 
        		!PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(cmbOutputType.getSelectedItem()));                   	

        // Property-copy rows are cleared on the first entry, and later only when the revision
        // array changes length or any entry differs; for example [3, 5] against [3, 6] clears
        // them, while identical arrays keep the rows.
        if(reactantIteratorRevisions == null){
            reactantIteratorRevisions = (long[]) state.getProperty("ReactorReactantSelector_IteratorRevisions");
            ((DefaultTableModel) getPropertiesTable().getModel()).setRowCount(0);
        } else {
            long[] revisions = (long[]) state.getProperty("ReactorReactantSelector_IteratorRevisions");
            
            if(revisions == null || revisions.length != reactantIteratorRevisions.length){
                ((DefaultTableModel) getPropertiesTable().getModel()).setRowCount(0);
            } else {
                for (int i = 0; i < revisions.length; i++) {
                    if(revisions[i] != reactantIteratorRevisions[i]){
                        ((DefaultTableModel) getPropertiesTable().getModel()).setRowCount(0);
                        break;
                    }
                }
            }
            
            reactantIteratorRevisions = revisions;
        }
        
        // Hands clones rather than the stored iterators to updateEditors; entries that are not
        // MoleculeIteratorImpl, or whose clone fails, stay null.
        Iterator<Molecule>[] clones = new Iterator[iterators.length];
    
        for (int i = 0; i < clones.length; i++) {
            if(iterators[i] instanceof AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl){
                try {
                    clones[i] = (Iterator<Molecule>) ((AbstractAlchemistMoleculeEditor.MoleculeIteratorImpl) iterators[i]).clone();
                } catch (CloneNotSupportedException e) {}
            }
        }
        
        ReactorPropertyCopyUtils.updateEditors(clones, getPropertiesTable());
    }
    
    /**
     * Iterator revisions seen by the last enterPage, or null before the first one; enterPage
     * compares them with the state's current revisions.
     */
    private long[] reactantIteratorRevisions = null;
    
    public void leavePage(AlchemistState state) {
        // A File is stored even when the path field is empty.
        state.setProperty(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, new File(getProductStandardization().getText()));
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE, getMappingStyle());
        // Values of disabled controls are masked: unsuccessful reactions are stored as false for
        // Product output, and manual selection as false for Fused output, whatever the checkboxes
        // show.
        state.setProperty(PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS, 
        		chkGenerateUnsuccesful.isSelected() && !PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT.equals(getCmbOutputType().getSelectedItem()));                   	
        state.setProperty(PROPERTY_KEY_MANUAL_SELECTION, 
        		getManualSelectionCheck().isSelected() &&
        		!PROPERTY_VALUE_OUTPUT_TYPE_FUSED.equals(getCmbOutputType().getSelectedItem()));
        state.setProperty(PROPERTY_KEY_UNAMBIGOUS, chkUnambiguous.isSelected());
        // The combination mode, the last directories and, when generation is on, the synthesis
        // field choices go through setPersistentProperty; the rest use setProperty.
        state.setPersistentProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE, cmbMultipleProcMode.getSelectedItem());
        state.setProperty(PROPERTY_KEY_OUTPUT_TYPE, cmbOutputType.getSelectedItem());
        // Must run before ignoreNames is stored further down, since this call fills it.
        state.setProperty(PROPERTY_KEY_IGNORE, getIgonoreRules());
        state.setProperty(PROPERTY_KEY_OUTPUT_PATH, txtOutputPath.getText());
        state.setProperty(PROPERTY_KEY_OUTPUT_FORMAT, getFileFormat());
        state.setProperty(PROPERTY_KEY_IGNORE_ERRORS, getIgnoreErrorsCheck().isSelected());
        state.setProperty(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, getGenerateSynthesisCodeCheck().isSelected());
        // One entry per input combo. genFromFile is true when index 0 is selected, which is the
        // "<source>#Index" item whenever a source was given for that input.
        String[] input = new String[getInputSynthesisCodeFieldCombos().length];
        Boolean[] genFromFile = new Boolean[getInputSynthesisCodeFieldCombos().length];
        for (int i = 0; i < input.length; i++){
        	input[i] = (String)getInputSynthesisCodeFieldCombos()[i].getSelectedItem();
        	genFromFile[i] = getInputSynthesisCodeFieldCombos()[i].getSelectedIndex() == 0;
        }    	
        // True only when the selected schema item's text ends with "#Index"; String.valueOf turns
        // a missing selection into "null", so this never throws.
        state.setProperty(PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME, String.valueOf(getSchemaSynthesisCodeFieldCombo().getSelectedItem()).endsWith("#Index"));
        state.setProperty(PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME, (Object)genFromFile);
        // Synthesis field choices are stored persistently only while generation is on; otherwise
        // they are stored as plain properties.
        if (getGenerateSynthesisCodeCheck().isSelected()){
        	state.setPersistentProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
        	state.setPersistentProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
        	state.setPersistentProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, (Object)input);
        } else {
        	state.setProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
        	state.setProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
        	state.setProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, (Object)input);
        }
        
        if (getSaveDialog() != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR,
                                        getSaveDialog()
                                            .getCurrentDirectory()
                                            .getAbsolutePath());            
        }
        if (getOpenDialog() != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR,
                                        getOpenDialog()
                                            .getCurrentDirectory()
                                            .getAbsolutePath());            
        }
        // Stores null when the ratio is invalid.
        state.setProperty(PROPERTY_KEY_REACTANT_RATIO, getRatio());
        
        state.setProperty(PROPERTY_KEY_IGNORE_NAME, ignoreNames);
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE_NAME, cmbMappingStyle.getSelectedItem().toString());
        
        // Collects the 0-based indices of the checked products, for example [0, 2] when Products 1
        // and 3 of 3 are checked; enterPage reads back the same format.
        List<Integer> includeList = new ArrayList<Integer>();
        
        for (int i = 0; i < productCount; i++) {
            if(productInclude[i].isSelected()){
                includeList.add(i);
            }
        }
        
        int[] included = new int[includeList.size()];
        
        for (int i = 0; i < includeList.size(); i++) {
            included[i] = includeList.get(i);
        }

        state.setProperty(PROPERTY_KEY_INCLUDED_PRODUCTS, included);
        
        // The property-copy settings are read from the table as it currently stands.
        state.setProperty(PROPERTY_KEY_SOURCE_PROPERTY_NAMES, ReactorPropertyCopyUtils.getSourcePropertyNames(getPropertiesTable()));
        state.setProperty(PROPERTY_KEY_TARGET_PROPERTY_NAMES, ReactorPropertyCopyUtils.getTargetPropertyNames(getPropertiesTable()));
        state.setProperty(PROPERTY_KEY_PATTERN_BASED_PROPERTY_MAP, ReactorPropertyCopyUtils.getPatterBasedPropertyData(getPropertiesTable()));
    }

	protected JToggleButton getAdvancedFeaturesToggle() {
		// Shows or hides the advanced section; the down icon marks it collapsed and the up icon
		// marks it open. The other two toggles below work the same way for their sections.
		if (advancedFeaturesToggle == null){
			advancedFeaturesToggle = new JToggleButton("Advanced options...");
			advancedFeaturesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			advancedFeaturesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			advancedFeaturesToggle.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					getAdvancedOptionsPanel().setVisible(getAdvancedFeaturesToggle().isSelected());
				}
			});
		}
		return advancedFeaturesToggle;
	}

	protected JToggleButton getSynthesisCodeFeaturesToggle() {
		if (synthesisCodeFeaturesToggle == null){
			synthesisCodeFeaturesToggle = new JToggleButton("Synthesis code options...");
			synthesisCodeFeaturesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			synthesisCodeFeaturesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			synthesisCodeFeaturesToggle.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					getSynthesisCodeOptionsPanel().setVisible(getSynthesisCodeFeaturesToggle().isSelected());
				}
			});
		}
		return synthesisCodeFeaturesToggle;
	}

	protected JToggleButton getPropertiesToggle() {
		if (propertiesToggle == null){
			propertiesToggle = new JToggleButton("Property Copy...");
			propertiesToggle.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/down.gif")));
			propertiesToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/up.gif")));
			propertiesToggle.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					getPropertiesPanel().setVisible(getPropertiesToggle().isSelected());
				}
			});
		}
		return propertiesToggle;
	}

	private JTextField getProductStandardization() {
		// Created on first use through the setter and disabled, so only Browse and the clear
		// button change the path.
		if (getProductStandardizationPath() == null){
			setProductStandardizationPath(new JTextField());
            getProductStandardizationPath().setEnabled(false);
		}
		
		return getProductStandardizationPath();
	}

	private JButton getBrowseProductStandardization() {
		if (browseProductStandardization == null) {
            browseProductStandardization = new JButton();
            browseProductStandardization.setText("Browse...");
            // On approval it copies the chosen path and enables the clear button. The change event
            // fires even after a cancel, carrying the unchanged text.
            browseProductStandardization.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (getOpenDialog() != null) {
                                if (getOpenDialog().showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                	getProductStandardizationPath().setText(
                                            getOpenDialog().getSelectedFile().getAbsolutePath());
                                	getClearProductStandardization().setEnabled(true);
                                }
                                getNotifier().firePropertyChange(
                                		PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, null,
                                        getProductStandardizationPath().getText());
                            }
                        }
                    });
        }
        return browseProductStandardization;
	}

	private JPanel getProductIncludePanel() {
		// Two vertical columns placed side by side, filled by createProductIncludeCheckBoxes.
		if (productIncludePanel == null) {
            productIncludePanel = new JPanel();
            productIncludePanel
                    .setLayout(new BoxLayout(getProductIncludePanel(),
                            BoxLayout.X_AXIS));
            productIncludePanel.add(getProductIncludeEvenPanel(), null);
            productIncludePanel.add(getProductIncludeOddPanel(), null);
        }
        return productIncludePanel;
	}

    private JPanel getRatioPanel() {
        if (ratioPanel == null) {
            ratioPanel = new JPanel();
            // Left-aligned flow with no gaps, so fields and ':' separators sit next to each other.
            ratioPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        }
        return ratioPanel;
    }

    /**
     * Rebuilds one numeric field per input, separated by ':' labels; for example, three inputs
     * with no fitting stored ratio give 1 : 1 : 1.
     */
    private void createRatioTextAreas(int numberOfReactants, int[] ratio) {
        // Old fields are detached from the shared listener before they are dropped.
        if (ratioText != null){
            for (int i = 0; i < ratioText.length; i++) {
                ratioText[i].getDocument().removeDocumentListener(ratioChangeListener);
            }
        }
        getRatioPanel().removeAll();
        ratioText = new JTextField[numberOfReactants];

        for (int i = 0; i < ratioText.length; i++) {
            ratioText[i] = new JFormattedTextField(NumberFormat.getInstance());
            Dimension dim = ratioText[i].getPreferredSize();
            // Only the width is fixed, at 30; the height keeps the field's preferred value.
            dim.width = 30;
            // A stored ratio is used only when its length matches: stored [1, 2] with three inputs
            // gives three fields of "1".
            if (ratio == null || ratioText.length != ratio.length){
                ratioText[i].setText("1");
            } else {
                ratioText[i].setText(String.valueOf(ratio[i]));
            }
            ratioText[i].setPreferredSize(dim);
            // The listener is attached after the text is set, so the initial values fire no ratio
            // event.
            ratioText[i].getDocument().addDocumentListener(ratioChangeListener);
            getRatioPanel().add(ratioText[i]);
            
            if (i < ratioText.length - 1) {
                getRatioPanel().add(new JLabel(":"));            	
            }
            
            getRatioPanel().add(Box.createHorizontalGlue());
        }
        // Refreshes the bottom message for the new fields right away.
        isCorrect();
    }
    
    // property copy is only available while every ratio value is 1
    private final DocumentListener ratioChangeListener = new DocumentListener() {
        
        // Property copy stays available only while every field's text is exactly "1": "1:1" keeps
        // the toggle enabled, while "1:2" or " 1" disables it and hides the panel. The toggle
        // keeps its selection, so the panel returns once every field is "1" again.
        private void handleChanges(DocumentEvent e) {
            if (ratioText != null) {
                boolean enabled = true;
                
                for (JTextField textField : ratioText) {
                    if(!"1".equalsIgnoreCase(textField.getText())){
                        enabled = false;
                        break;
                    }
                }
                
                getPropertiesToggle().setEnabled(enabled);
                getPropertiesPanel().setVisible(enabled && getPropertiesToggle().isSelected());
            }
            
            // Old and new values differ, so each edit reports a ratio change.
            getNotifier().firePropertyChange(PROPERTY_KEY_REACTANT_RATIO, false, true);
        }
        
        public void changedUpdate(DocumentEvent e) {
            handleChanges(e);
        }
        
        public void insertUpdate(DocumentEvent e) {
            handleChanges(e);
        }
        
        public void removeUpdate(DocumentEvent e) {
            handleChanges(e);
        }
    };

    /**
     * Rebuilds the include checkboxes. Each checkbox reports its clicks as an included-products
     * event with no values attached.
     */
    private void createProductIncludeCheckBoxes(int numberOfProducts) {
        getProductIncludeEvenPanel().removeAll();
        getProductIncludeOddPanel().removeAll();
        productInclude = new JCheckBox[numberOfProducts];

        for (int i = 0; i < productInclude.length; i++) {
            // Several products are numbered from 1 ("Product 1", "Product 2"), while a lone
            // product is just "Product".
            productInclude[i] = new JCheckBox(productInclude.length > 1 ? ("Product "
                            + (i + 1))
                            : "Product");
            productInclude[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_INCLUDED_PRODUCTS, null, null);
                }
            });

            // Checkboxes alternate between columns: with five products, the left column holds 1, 3
            // and 5 and the right holds 2 and 4.
            if (i % 2 == 0) {
                getProductIncludeEvenPanel().add(productInclude[i]);
            } else {
                getProductIncludeOddPanel().add(productInclude[i]);
            }
        }

        // A single product's checkbox is disabled, so the user cannot change whether it is
        // included.
        if (productInclude.length == 1){
            productInclude[0].setEnabled(false);
        }
    }
    
	/**
	 * Rebuilds the synthesis section row by row: the generate check, the schema combo, one combo
	 * per input, then the output field. The input combos must exist before the initialize calls
	 * below fill them.
	 */
	private void createInputSynthCodeComboBoxes(int numberOfinputs, AlchemistState state) {
		getSynthesisCodeOptionsPanel().removeAll();
		setInputSynthesisCodeFieldCombos(new JComboBox[numberOfinputs]);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 2dlu, fill:min:grow"), getSynthesisCodeOptionsPanel());
		builder.append("Generate synthesis code", getGenerateSynthesisCodeCheck());
		builder.append("Field name in schema", getSchemaSynthesisCodeFieldCombo());
		initializeSchemaSynthCodeCombo(state);
		for (int i = 0; i < numberOfinputs; i++){
			getInputSynthesisCodeFieldCombos()[i] = new JComboBox();
			getInputSynthesisCodeFieldCombos()[i].setEnabled(getGenerateSynthesisCodeCheck().isSelected());
			// Rows say "product" in reversed mode and "reactant" otherwise.
			builder.append("Field name in" + (reversed? " product " : " reactant ") + (i + 1), getInputSynthesisCodeFieldCombos()[i]);
		}
		// Both branches fill the combos from the reactant selector's state.
		if (reversed){
			initializeProductSynthCodeCombos(state);
		} else {
			initializeReactantSynthCodeCombos(state);
		}
		builder.append("Field name in Output", getOutputSynthesisCodeText());
	}

    private JPanel getProductIncludeEvenPanel() {
        if (productIncludeEvenPanel == null) {
            productIncludeEvenPanel = new JPanel();
            productIncludeEvenPanel
                    .setLayout(new BoxLayout(getProductIncludeEvenPanel(),
                            BoxLayout.Y_AXIS));
            // Top alignment keeps both columns starting at the same height inside the horizontal
            // box.
            productIncludeEvenPanel.setAlignmentY(0.0F);
        }
        return productIncludeEvenPanel;
    }

    private JPanel getProductIncludeOddPanel() {
        if (productIncludeOddPanel == null) {
            productIncludeOddPanel = new JPanel();
            productIncludeOddPanel
                    .setLayout(new BoxLayout(getProductIncludeOddPanel(),
                            BoxLayout.Y_AXIS));
            productIncludeOddPanel.setAlignmentY(0.0F);

        }
        return productIncludeOddPanel;
    }

	protected JButton getClearProductStandardization() {
		if (clearProductStandardization == null) {
			clearProductStandardization = new JButton();
			// Disabled until Browse picks a path; clicking it empties the path and disables the
			// button again.
			clearProductStandardization
					.setIcon(new ImageIcon(
							getClass()
									.getResource("/beldetia/alchemist/images/clear.gif")));
			clearProductStandardization.setEnabled(false);
			clearProductStandardization
					.setPreferredSize(new Dimension(23, 23));
			clearProductStandardization.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					getProductStandardizationPath().setText("");
					getClearProductStandardization().setEnabled(false);
				}
			});
		}
		return clearProductStandardization;
	}

	private JButton getEditProductStandardization() {
		if (editProductStandardization == null) {
			// The button takes the edit action, and its text is set afterwards to "Edit".
			editProductStandardization = new JButton(
					EDIT_PRODUCT_STANDARDIZATION_ACTION);
			editProductStandardization.setText("Edit");

		}
		return editProductStandardization;
	}

    /**
     * With a path set, loads that configuration into the editor. A missing file only shows a
     * notice and the editor opens without reading. Other errors are reported, but the card
     * switches and Alchemist_Enable is fired (true to false) in every case.
     */
    private final AbstractAction EDIT_PRODUCT_STANDARDIZATION_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -1435469133662579719L;

		public void actionPerformed(ActionEvent e) {
			if (!getProductStandardizationPath().getText().equalsIgnoreCase("")) { // edit
																					// selected
																					// file
				// open selected configuration file
				try {
					InputStream inputStream = new FileInputStream(
							getProductStandardizationPath().getText());
					// The stream is closed in finally even when reading fails.
					try {
						AbstractConfigurationReader reader = new StandardizerConfigurationReader(
								CONFIG_ELEMENT_FACTORY, inputStream);

						getConfigBuilderPanel().readConfiguration(reader);
					} finally {
						inputStream.close();
					}
				} catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(ReactorOptionsPanel.this,
							"File '"
									+ getProductStandardizationPath().getText()
									+ "' not found.\n"
									+ "A new file with given name will be created",
							"File not found", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
                    AlchemistErrorDialog.showError("Failed to open configuration", ex);
				}
			}
            changeCard();
			getNotifier().firePropertyChange("Alchemist_Enable", true, false);
		}
	};

    /**
     * With no path, asks where to save; cancelling leaves the path empty and nothing else happens,
     * so the editor stays shown. Otherwise it writes the configuration to the path, then switches
     * back and fires Alchemist_Enable false to true.
     */
    private final AbstractAction APPLY_CONFIG_EDIT_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 799930863190337941L;

		public void actionPerformed(ActionEvent e) {
			if (getProductStandardizationPath().getText().equalsIgnoreCase("")
					&& getSaveConfigChooser() != null) {
				if (getSaveConfigChooser().showSaveDialog(
						ReactorOptionsPanel.this) == JFileChooser.APPROVE_OPTION) {
					getProductStandardizationPath().setText(
							getSaveConfigChooser().getSelectedFile()
									.getAbsolutePath());
				}
			}
			if (!getProductStandardizationPath().getText().equalsIgnoreCase("")) {
				try {
					OutputStream outputStream = new FileOutputStream(
							getProductStandardizationPath().getText());
					try {
						AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(
								outputStream);

						getConfigBuilderPanel().writeConfiguration(writer);
					} finally {
						outputStream.close();
					}
                    // Reached only after a successful write; after an error the editor card stays
                    // shown.
                    changeCard();
					getNotifier().firePropertyChange("Alchemist_Enable", false, true);

				} catch (Exception ex) {
                    AlchemistErrorDialog.showError("Failed to save configuration", ex);
				}
			}
		}
	};

    /**
     * Discards the edits, returns to the options card and re-enables the wizard; the path field is
     * left as it was.
     */
    private final AbstractAction CANCEL_CONFIG_EDIT_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -1330779633226180930L;

		public void actionPerformed(ActionEvent e) {
			getConfigBuilderPanel().clear();
            changeCard();
			getNotifier().firePropertyChange("Alchemist_Enable", false, true);
		}
	};

    protected ConfigBuilderPanel getConfigBuilderPanel() {
		if (configBuilderPanel == null) {
			try {
				// Created through the factory, then told to ignore a missing license.
				configBuilderPanel = ConfigBuilderPanelFactory
						.createStandardizerPanel();
			} catch (Exception e) {
                e.printStackTrace();
                AlchemistErrorDialog.showError("Failed to init embedded standardizer", e);
			}
            configBuilderPanel.setIgnoreMissingLicense(true);
		}

		return configBuilderPanel;
	}

	private JPanel getConfigBuilderHolderPanel() {
		if (configBuilderHolderPanel == null) {
			// Editor in the centre and Apply/Cancel below; the panel's name serves as its card
			// name.
			configBuilderHolderPanel = new JPanel();
			configBuilderHolderPanel.setLayout(new BorderLayout());
			configBuilderHolderPanel.setName("pnlConfigBuilder");
			configBuilderHolderPanel.add(getConfigBuilderPanel(),
					BorderLayout.CENTER);
			configBuilderHolderPanel.add(getConfigBuilderButtonPanel(),
					BorderLayout.SOUTH);

		}
		return configBuilderHolderPanel;
	}

	private JPanel getConfigBuilderButtonPanel() {
		if (configBuilderButtonPanel == null) {
			configBuilderButtonPanel = new JPanel();
			configBuilderButtonPanel.setLayout(new BoxLayout(
					configBuilderButtonPanel, BoxLayout.X_AXIS));
			configBuilderButtonPanel.add(getApplyButton());
			configBuilderButtonPanel.add(getCancelButton());
		}

		return configBuilderButtonPanel;
	}

	private JButton getApplyButton() {
		if (applyButton == null) {
			applyButton = new JButton(APPLY_CONFIG_EDIT_ACTION);
			applyButton.setText("Apply");
		}

		return applyButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(CANCEL_CONFIG_EDIT_ACTION);
			cancelButton.setText("Cancel");
		}

		return cancelButton;
	}

	/**
	 * The holder has exactly two cards, so next() alternates: Edit moves to the editor, and Apply
	 * or Cancel move back.
	 */
	protected void changeCard() {
		((CardLayout) holderPanel.getLayout()).next(holderPanel);
	}

	private JPanel getHolderPanel() {
		if (holderPanel == null) {
			holderPanel = new JPanel();
			holderPanel.setLayout(new CardLayout());
			holderPanel.setName("holderPanel");
			// The options card is added first, so it is the one shown initially.
			holderPanel.add(getBorderPanel(), getBorderPanel().getName());
			holderPanel.add(getConfigBuilderHolderPanel(),
					getConfigBuilderHolderPanel().getName());
		}

		return holderPanel;
	}

	private JPanel getBorderPanel() {
		if (borderPanel == null) {
			borderPanel = new JPanel();
			borderPanel.setLayout(new BorderLayout());
			borderPanel.setName("borderPanel");
			// The options scroll vertically only, and the scroll pane's border is removed.
			JScrollPane pane = new JScrollPane(getDefaultPanel(),
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			pane.setBorder(null);
			borderPanel.add(pane, BorderLayout.CENTER);

		}
		return borderPanel;
	}
	
    /**
     * Fills the schema combo from the reaction's property keys, with no "#Index" item and the
     * stored schema field as the preferred value.
     */
    private void initializeSchemaSynthCodeCombo(AlchemistState state) {
        RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
        String[] values = reaction.properties().getKeys();
        initializeComboForSynthCode(getSchemaSynthesisCodeFieldCombo(), values, 
        		(String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD),
        		null);
    }

    /**
     * Fills each input combo from that input's property names, with a "<source>#Index" item from
     * the input sources and the stored field for that position as the preferred value. The name,
     * source and combo arrays are indexed by iterator position, so each needs at least as many
     * entries as there are iterators.
     */
    private void initializeReactantSynthCodeCombos(AlchemistState state) {
    	Object[] iterators = (Object[]) state.getProperty("ReactorReactantSelector_ReactantIteratorArray");
		String[] keys = (String[])state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS);
		// With no stored fields, every preferred value is null, so each combo falls back to the
		// default.
		if (keys == null){
			keys = new String[iterators.length];
		}
    	String[][] values = (String[][]) state.getProperty("ReactorReactantSelector_PropertyNames");
    	String[] sources = (String[]) state.getProperty("ReactorReactantSelector_ReactantInputSources");
    	for (int i = 0; i < iterators.length; i++) {
    		String[] value = values[i];
    		initializeComboForSynthCode(getInputSynthesisCodeFieldCombos()[i], value, i < keys.length? keys[i] : null, sources[i]);
		}
	}

	/**
	 * Reversed mode uses the same reactant-selector data as forward mode.
	 */
	private void initializeProductSynthCodeCombos(AlchemistState state) {
		initializeReactantSynthCodeCombos(state);
	}

	private static void initializeComboForSynthCode(JComboBox combo, String[] values, String preferredValue, String source){
        // Sorts the caller's array in place before adding items.
        Arrays.sort(values);
        combo.removeAllItems();
        // The source item comes first, which is why index 0 means "generate from the input" in
        // leavePage.
        if (source != null){
        	combo.addItem(source + "#Index");
        }
        for (int i = 0; i < values.length; i++) {
			// NAME and Synthesis Code are kept even when reserved; any other key is kept only if
			// Properties.isReserved rejects it.
			if ("NAME".equalsIgnoreCase(values[i]) || "Synthesis Code".equalsIgnoreCase(values[i]) ||
					!Properties.isReserved(values[i])){
				
				// Title-cases each key: "NAME" becomes "Name", "Synthesis Code" becomes "Synthesis
				// code" and "logP" becomes "Logp", so the default preferred value below matches
				// the title-cased item.
				String val = values[i].substring(0, 1).toUpperCase() + values[i].substring(1).toLowerCase();
				
				combo.addItem(val);
			}
		}
        String value = preferredValue == null? "Synthesis code" : preferredValue;
        // The preferred value, or "Synthesis code" if none is given. For a non-editable JComboBox,
        // an item that is not in the list leaves the selection unchanged, which is the first item
        // added.
        combo.setSelectedItem(value);

    }
	
    /**
     * @param productStandardizationPath the productStandardizationPath to set
     */
    protected void setProductStandardizationPath(JTextField productStandardizationPath) {
        this.productStandardizationPath = productStandardizationPath;
    }

    /**
     * @return the productStandardizationPath
     */
    protected JTextField getProductStandardizationPath() {
        return productStandardizationPath;
    }

    /**
     * @param openDialog the openDialog to set
     */
    protected void setOpenDialog(AlchemistFileChooserForJChem openDialog) {
        this.openDialog = openDialog;
    }

    /**
     * @return the openDialog
     */
    protected AlchemistFileChooserForJChem getOpenDialog() {
        return openDialog;
    }

    /**
     * @param saveDialog the saveDialog to set
     */
    protected void setSaveDialog(AlchemistFileChooserForJChem saveDialog) {
        this.saveDialog = saveDialog;
    }

    /**
     * @return the saveDialog
     */
    protected AlchemistFileChooserForJChem getSaveDialog() {
        return saveDialog;
    }

    /**
     * @param fileFormat the fileFormat to set
     */
    protected void setFileFormat(String fileFormat) {
        // Set only by an approved Browse; leavePage stores it as it stands, null if the user never
        // browsed.
        this.fileFormat = fileFormat;
    }

    /**
     * @return the fileFormat
     */
    protected String getFileFormat() {
        return fileFormat;
    }

    /**
     * @param inputSynthesisCodeFieldCombos the inputSynthesisCodeFieldCombos to set
     */
    protected void setInputSynthesisCodeFieldCombos(
            JComboBox[] inputSynthesisCodeFieldCombos) {
        // Replaced as a whole by createInputSynthCodeComboBoxes on each enterPage.
        this.inputSynthesisCodeFieldCombos = inputSynthesisCodeFieldCombos;
    }

    /**
     * @return the inputSynthesisCodeFieldCombos
     */
    protected JComboBox[] getInputSynthesisCodeFieldCombos() {
        return inputSynthesisCodeFieldCombos;
    }
}
