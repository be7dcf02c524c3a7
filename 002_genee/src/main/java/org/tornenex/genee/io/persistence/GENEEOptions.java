package org.tornenex.genee.io.persistence;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * The view settings of a result node as XML: the heat map display and color scheme settings and
 * the settings of each row and column metadata vector.
 */
public class GENEEOptions {
    private HeatMapDisplayPersistence display;
    private HeatMapColorSchemePersistence colorScheme;
    private List<VectorPersistence> rowVectors = new ArrayList<VectorPersistence>();
    private List<VectorPersistence> columnVectors = new ArrayList<VectorPersistence>();

    public static String toString(ProjectGENEEResultTreeNode node) {
        GENEEOptions options = new GENEEOptions();
        Dataset dataset = node.getProject().getOriginalDataset();
        add(dataset.getRowMetadata(), options.rowVectors);
        add(dataset.getColumnMetadata(), options.columnVectors);
        JComponent component = node.getDisplayInfo().getComponent();
        if (component instanceof HeatMapPanel) {
            HeatMapPanel panel = (HeatMapPanel) component;
            options.display = new HeatMapDisplayPersistence(panel);
            options.colorScheme = new HeatMapColorSchemePersistence(panel.getColorScheme());
        }
        return new XStream(new DomDriver()).toXML(options);
    }

    private static void add(MetadataModel metadata, List<VectorPersistence> list) {
        for (int i = 0, n = metadata.getMetadataCount(); i < n; i++) {
            list.add(new VectorPersistence(metadata.get(i)));
        }
    }

    private static GENEEOptions fromXML(String xml) {
        XStream xstream = new XStream(new DomDriver());
        xstream.allowTypesByWildcard(new String[]{"org.tornenex.genee.**"});
        xstream.allowTypes(new Class[]{java.awt.Color.class});
        return (GENEEOptions) xstream.fromXML(xml);
    }

    /**
     * The names of the row or column metadata vectors written by toString, in their order.
     */
    public static List<String> getVectorNames(String xml, boolean rows) {
        List<String> names = new ArrayList<String>();
        for (VectorPersistence v : rows ? fromXML(xml).rowVectors : fromXML(xml).columnVectors) {
            names.add(v.getName());
        }
        return names;
    }

    private static void configure(MetadataModel metadata, List<VectorPersistence> list) {
        for (VectorPersistence persist : list) {
            Vector v = metadata.get(persist.getName());
            if (v != null) {
                VectorPersistence.configure(v, persist);
            }
        }
    }

    /**
     * Applies the display, color scheme and metadata vector settings written by toString to the
     * heat map and its project.
     */
    public static void configure(HeatMapPanel panel, String xml) {
        GENEEOptions options = fromXML(xml);
        HeatMapDisplayPersistence.configure(panel, options.display);
        if (options.colorScheme != null) {
            HeatMapColorSchemePersistence.configure(panel.getColorScheme(), options.colorScheme);
        }
        Dataset dataset = panel.getProject().getOriginalDataset();
        configure(dataset.getRowMetadata(), options.rowVectors);
        configure(dataset.getColumnMetadata(), options.columnVectors);
        panel.getProject().fireRowMetadataChanged();
        panel.getProject().fireColumnMetadataChanged();
    }
}
