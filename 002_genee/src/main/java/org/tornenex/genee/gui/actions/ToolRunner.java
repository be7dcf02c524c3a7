/*
 * Sets up a headless, command-line instance of the application and runs one registered action
 * against a given project without showing any windows. When the class loads, it sets the headless
 * and command-line properties, installs a NullWindowManager, initializes the application and maps
 * each listed action's name to its class. A ToolRunner is built from an action name and a project.
 * Callers then set parameters by key, and execute runs the action in the foreground and gathers
 * the projects from the tree node it returns. show adds a heat map to the application tree only
 * when a display is available.
 */
package org.tornenex.genee.gui.actions;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.WindowManager;
import org.tornenex.genee.compound.CurveFittingAction;
import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.BreadthFirstEnumeration;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.InputParameter;
import org.tornenex.genee.gui.parameters.InputParameterUtils;
import org.tornenex.genee.heatmap.DisplayInfo;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.math.adjust.gui.AdjustDataAlgorithmInput;

/**
 * Runs GENEE actions outside the GUI, e.g. from scripts.
 *
 */
public class ToolRunner {

    /**
     * A fresh action instance, created per runner by getAction and configured through
     * setParameterValue before execute.
     */
    private AbstractGenericInputAction action;
    private Map inputMap;
    /**
     * Filled once by registerActions when the class loads and only read afterwards by getAction.
     */
    private static HashMap<String, Class<AbstractGenericInputAction>> nameToClass;

    static {
        // Static blocks run in source order, so these properties are set before init and
        // registerActions run below.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.tornenex.genee.commandLine", "true");
    }

    static {
        // init comes first so the window manager and application exist before registerActions
        // instantiates every action class.
        init();
        registerActions();
    }


    public ToolRunner(String name, Project project) {
        action = getAction(name);
        action.setRunInBackground(false); // make sure this thing doesn't run in background
        ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(project, new DisplayInfo(new JPanel()), new History(action.toString()));
        // The project is wrapped in a node with a placeholder panel and made the current node
        // before beforeWindowShown is called.
        Application.getWindowManager().setNode(node);
        action.beforeWindowShown();
    }

    /**
     * Execute the command.
     * @return the projects produced by the action, or null if it produced no tree node
     * @throws Exception
     */
    public Project[] execute() throws Exception {
        inputMap = action.createInputMap();
        String operation = (String)action.getValue(Action.NAME);
        // A trailing ellipsis character is dropped from the menu name, so "Transpose…" is stored
        // as "Transpose".
        if(operation != null && operation.endsWith("\u2026"))
            operation = operation.substring(0, operation.length() - "\u2026".length());
        inputMap.put("Operation", operation);

        Object result = action.execute(inputMap);
        // Results that are not tree nodes, including null, give null rather than an empty array.
        return result instanceof MutableTreeNode ? getProjects((MutableTreeNode) result):null;
    }

    public Map getInputMap() {
        return inputMap;
    }

    /**
     * Set a parameter value.
     * @param key
     * @param value
     */
    public void setParameterValue(String key, Object value) {
        InputParameter<?> p = action.getInputPanelBuilder().getInputParameter(key);
        if(p == null) throw new IllegalArgumentException(key + " not found.");
        // The value is turned into a string and parsed by the parameter itself. An unknown key
        // fails early with the key in the message.
        p.setValueFromString(InputParameterUtils.toStringValue(value));
    }


    /**
     * Get the action by name.
     * @param actionName
     * @return
     */
    public static AbstractGenericInputAction getAction(String actionName) {
        try {
            // An unregistered name makes get return null, and the resulting NullPointerException
            // is wrapped in a RuntimeException like any instantiation failure.
            return nameToClass.get(actionName).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Project[] getProjects(MutableTreeNode node) {
        // Nodes are visited level by level from the root, so the root's project comes first. Nodes
        // that are not project nodes are skipped, and an empty array is returned when none are
        // found.
        BreadthFirstEnumeration e = new BreadthFirstEnumeration(node);
        List<Project> projects = new ArrayList<Project>();
        while(e.hasMoreElements()) {
            Object next = e.nextElement();
            if(next instanceof ProjectGENEEResultTreeNode)
                projects.add(((ProjectGENEEResultTreeNode)next).getProject());
        }
        return projects.toArray(new Project[0]);
    }

    private static void init() {
        // initialize the UI
        UIUtil.standaloneInit();
        System.setProperty("org.tornenex.genee.application.exit", "false");
        WindowManager windowManager = new NullWindowManager();
        Application.setWindowManager(windowManager);
        windowManager.init();
        Application.init(null);
    }

    /**
     * Registers the actions available for scripting by instantiating each one and mapping its name to its class.
     */
    private static void registerActions() {
        // actions that should be available for scripting
        Class<AbstractGenericInputAction>[] actions = new Class[] {
                CurveFittingAction.class,
                AdjustDataAlgorithmInput.class,
                CCAlgorithmAction.class,
                CollapseDatasetAction.class,
                RowDistanceMatrixAction.class,
                ColumnDistanceMatrixAction.class,
                HierarchicalClusteringAction.class,
                HypergeometricAction.class,
                KMeansAction.class,
                MarkerSelectionAction.class,
                NewHeatMapAction.class,
                TransposeAction.class
        };

        // When two actions share a name, the later class wins. An action whose constructor fails
        // is only logged and stays unregistered.
        nameToClass = new HashMap<String, Class<AbstractGenericInputAction>>();
        for (Class c : actions) {
            try {
                AbstractInputAction action = (AbstractInputAction) c.newInstance();
                nameToClass.put(action.getName(), c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This allows R to display the heat map.
     * @param heatMapPanel
     */
    public static void show(HeatMapPanel heatMapPanel) {
        // Does nothing when no display is available.
        if(!GraphicsEnvironment.isHeadless()) {
            History map = new History("R Import");
            DisplayInfo displayInfo = new DisplayInfo(heatMapPanel, null);
            ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(heatMapPanel.getProject(), displayInfo, map);
            // The node goes under a folder labelled with the last entry of its own audit trail.
            Application.add(new GENEEFolderNode("R Import", node.getAuditTrail().last(), node));
            UIUtil.getCurrentFrame().setVisible(true);
        }
    }
}
