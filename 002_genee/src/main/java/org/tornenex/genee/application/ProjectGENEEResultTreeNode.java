package org.tornenex.genee.application;

import java.io.File;

import org.tornenex.genee.heatmap.DisplayInfo;
import org.tornenex.genee.heatmap.GENEEResultNodeGroup;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.persistence.GENEEOptions;

/**
 * A node holding a project, shown as a heat map. The heat map is made when the node is first
 * displayed, unless one is given; a customizer given with the node then adjusts it.
 */
public class ProjectGENEEResultTreeNode extends ViewableGENEETreeNode {

    private final Project project;

    private final History history;

    private ComponentCustomizer customizer;

    private DisplayInfo displayInfo;

    private File file;

    private GENEEResultNodeGroup group;

    public ProjectGENEEResultTreeNode(Project project, History history) {
        this(project, history, (ComponentCustomizer) null);
    }

    public ProjectGENEEResultTreeNode(Project project, History history, ComponentCustomizer customizer) {
        this.project = project;
        this.history = history;
        this.customizer = customizer;
    }

    public ProjectGENEEResultTreeNode(Project project, DisplayInfo displayInfo, History history) {
        this.project = project;
        this.history = history;
        this.displayInfo = displayInfo;
    }

    public ProjectGENEEResultTreeNode(Project project, HeatMapPanel heatMapPanel, History history) {
        this(project, new DisplayInfo(heatMapPanel), history);
    }

    public Project getProject() {
        return project;
    }

    /**
     * The history of the operation that made this node.
     */
    public History getAuditTrail() {
        return history;
    }

    @Override
    public synchronized DisplayInfo getDisplayInfo() {
        if (displayInfo == null) {
            HeatMapPanel heatMapPanel = new HeatMapPanel(project);
            // the view settings saved with the data (a gctx file or a session)
            Object options = project.getOriginalDataset().getProperty("genee.options");
            if (options instanceof String) {
                GENEEOptions.configure(heatMapPanel, (String) options);
            }
            if (customizer != null) {
                customizer.customize(heatMapPanel);
            }
            displayInfo = new DisplayInfo(heatMapPanel);
        }
        return displayInfo;
    }

    public File getFile() {
        return file;
    }

    /**
     * The file this node was read from.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public GENEEResultNodeGroup getGroup() {
        return group;
    }

    public void setGroup(GENEEResultNodeGroup group) {
        this.group = group;
    }

    @Override
    public String toString() {
        String name = project.getOriginalDataset() != null ? project.getOriginalDataset().getName() : null;
        return name != null ? name : "Untitled";
    }
}
