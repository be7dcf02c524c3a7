package org.tornenex.genee.luminex;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.FloatInputParameter;
import org.tornenex.genee.gui.parameters.MetadataCheckBoxListParameter;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.math.stat.CollapseMethodOption;
import org.tornenex.genee.matrix.Dataset;

/**
 * Asks for the layout of a PRISM screen (plate, concentration and replicate fields) and the
 * processing options, then runs a PRISMCompoundProcessor on the current heat map's data.
 */
public class PrismPreprocessAction extends AbstractInputAction {

    private static final String PLATE_FIELD = "Plate field";
    private static final String CONCENTRATION_FIELDS = "Concentration fields";
    private static final String REPLICATE_FIELDS = "Fields that identify a treatment";
    private static final String COLLAPSE = "Collapse replicates using";
    private static final String BACKGROUND_FIELD = "Background wells field";
    private static final String BACKGROUND_VALUE = "Background wells value";
    private static final String SCALE = "Scale to untreated=100";
    private static final String CENSOR = "Censor plates whose untreated median is below";
    private static final String CENSOR_VALUE = "Censor value";
    private static final String FLOOR = "Floor";
    private static final String FLOOR_VALUE = "Floor value";
    private static final String CEILING = "Ceiling";
    private static final String CEILING_VALUE = "Ceiling value";

    public PrismPreprocessAction() {
        super("PRISM");
        setRunInBackground(false);
        addParameter(PLATE_FIELD, new MetadataComboBoxInputParameter(true), true);
        addParameter(CONCENTRATION_FIELDS, new MetadataCheckBoxListParameter(true, Number.class), true);
        addParameter(REPLICATE_FIELDS, new MetadataCheckBoxListParameter(true, null),
                "The fields that identify a treatment, concentrations included; the first row field names the compound.", true);
        addParameter(COLLAPSE, new ComboBoxParameter(CollapseMethodOption.values(), CollapseMethodOption.MEDIAN), true);
        addParameter(BACKGROUND_FIELD, new MetadataComboBoxInputParameter(true), false);
        addParameter(BACKGROUND_VALUE, new TextFieldInputParameter(), "Leave empty to skip background subtraction.", false);
        addParameter(SCALE, new CheckBoxParameter(SCALE, true), false);
        addParameter(CENSOR, new CheckBoxParameter(CENSOR, false), false);
        addParameter(CENSOR_VALUE, new FloatInputParameter(0f), false);
        addParameter(FLOOR, new CheckBoxParameter(FLOOR, false), false);
        addParameter(FLOOR_VALUE, new FloatInputParameter(0f), false);
        addParameter(CEILING, new CheckBoxParameter(CEILING, false), false);
        addParameter(CEILING_VALUE, new FloatInputParameter(100f), false);
    }

    @Override
    public boolean beforeWindowShown() {
        Project p = Application.getProject();
        if (p != null) {
            getInputPanelBuilder().getInputParameter(PLATE_FIELD).init(p);
            getInputPanelBuilder().getInputParameter(CONCENTRATION_FIELDS).init(p);
            getInputPanelBuilder().getInputParameter(REPLICATE_FIELDS).init(p);
            getInputPanelBuilder().getInputParameter(BACKGROUND_FIELD).init(p);
        }
        return true;
    }

    private static boolean isChecked(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    private static float getFloat(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).floatValue();
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        PRISMCompoundProcessor processor = new PRISMCompoundProcessor();
        processor.setDataset((Dataset) map.get(DATASET_KEY), (String) map.get(PLATE_FIELD),
                (String[]) map.get(CONCENTRATION_FIELDS), (String[]) map.get(REPLICATE_FIELDS));
        processor.setCollapseReplicatesMethod((CollapseMethodOption) map.get(COLLAPSE));
        processor.setSubtractBackground((String) map.get(BACKGROUND_FIELD), map.get(BACKGROUND_VALUE));
        processor.setScaleToUntreated(isChecked(map, SCALE));
        processor.setCensor(isChecked(map, CENSOR), getFloat(map, CENSOR_VALUE));
        processor.setThreshold(isChecked(map, FLOOR), getFloat(map, FLOOR_VALUE));
        processor.setCeiling(isChecked(map, CEILING), getFloat(map, CEILING_VALUE));
        // the processor runs in the background and adds its results itself
        processor.execute();
        return null;
    }
}
