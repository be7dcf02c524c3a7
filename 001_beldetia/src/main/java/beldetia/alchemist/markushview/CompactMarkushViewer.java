/*
 * Builds a panel with a horizontal toolbar of nine 32x32 buttons above a MarkushViewerComponent
 * and wires each button to that viewer. Both the viewer and the toolbar panel are created lazily
 * by their getters, so every call goes to one shared instance. The six toggle buttons take their
 * initial selection from the viewer's current flags, and each click negates the matching flag. The
 * collapse, expand and help buttons send one-shot commands. Callers feed molecules in through the
 * two setMolecule overloads, which hand them straight to the viewer.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class CompactMarkushViewer extends JPanel {
    
    //components
    private MarkushViewerComponent markushViewer = null;
    /**
     * These six toggles mirror boolean display settings of the viewer. The three plain buttons
     * below them fire commands and keep no state.
     */
    private JToggleButton autoSizeFragmentsButton = null;
    private JToggleButton alwaysShowScaffoldButton = null;
    private JToggleButton nestingViewButton = null;
    private JToggleButton molsInTreeButton = null;
    private JToggleButton separatorLinesButton = null;
    private JToggleButton nodeLinesButton = null;
    private JButton collapseTreeButton = null;
    private JButton expandTreeButton = null;
    private JButton helpButton = null;
    private JPanel tools = null;
    //icon files constants
    private static final String MARKUSH_VIEWER_AUTOSIZE_FRAGMENTS = "/beldetia/alchemist/images/toolbar/autoresizefragments.gif";
    private static final String MARKUSH_VIEWER_AUTOSHOW_SCAFFOLD = "/beldetia/alchemist/images/toolbar/alwaysshowscaffold.gif";
    private static final String MARKUSH_VIEWER_SHOW_NESTING_VIEW = "/beldetia/alchemist/images/toolbar/linear_24.png";
    private static final String MARKUSH_VIEWER_SHOW_MOLECULES_IN_TREE = "/beldetia/alchemist/images/toolbar/nodepic_24.png";
    private static final String MARKUSH_VIEWER_SHOW_SEPARATOR_LINES = "/beldetia/alchemist/images/toolbar/showseparatorlines.png";
    private static final String MARKUSH_VIEWER_SHOW_NODE_LINES = "/beldetia/alchemist/images/toolbar/shownodelines.png";
    private static final String MARKUSH_VIEWER_COLLAPSE_TREE = "/beldetia/alchemist/images/toolbar/collapseall.png";
    private static final String MARKUSH_VIEWER_EXPAND_TREE = "/beldetia/alchemist/images/toolbar/expandall.png";
    private static final String MARKUSH_VIEWER_HELP = "/beldetia/alchemist/images/help24.png";
    
    
    
    /**
     *Constructor.
     */
    public CompactMarkushViewer() {
	super();
	// createToolBar runs first and, through getMarkushViewer and getTools, creates both child
	// components. The add calls below then get back those same instances rather than new ones.
	createToolBar();
	this.setLayout(new BorderLayout());
	this.add(getMarkushViewer(), BorderLayout.CENTER);
	this.add(getTools(), BorderLayout.NORTH);
    }
    
    /**
     *This method creates the ToolBar. 
     */
    private void createToolBar(){
	// Each toggle starts selected exactly when the viewer's matching flag is true, so the button
	// and the viewer begin in step.
	autoSizeFragmentsButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_AUTOSIZE_FRAGMENTS), getMarkushViewer().isAutosizeFragments());
	alwaysShowScaffoldButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_AUTOSHOW_SCAFFOLD), getMarkushViewer().isAlwaysShowScaffold());
	nestingViewButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_SHOW_NESTING_VIEW), getMarkushViewer().isNestingViewVisible());
	molsInTreeButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_SHOW_MOLECULES_IN_TREE), getMarkushViewer().isNodeMoleculeVisible());
	separatorLinesButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_SHOW_SEPARATOR_LINES), getMarkushViewer().isStepLineVisible());
	nodeLinesButton = new JToggleButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_SHOW_NODE_LINES), getMarkushViewer().isNodeLineVisible());
	collapseTreeButton = new JButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_COLLAPSE_TREE));
	expandTreeButton = new JButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_EXPAND_TREE));
	helpButton = new JButton(AlchemistIconFactory.getIcon(MARKUSH_VIEWER_HELP));
	// All nine buttons must exist before these steps, since each one dereferences the button
	// fields. addButtons comes last, so the buttons are sized and given tooltips before they join
	// the toolbar.
	addActions();
	setSizes();
	setToolTips();
	addButtons();
    }
    
    /**
     * This method sets the size of the buttons.
     */
    private void setSizes(){
	setButtonSize(autoSizeFragmentsButton);
	setButtonSize(alwaysShowScaffoldButton);
	setButtonSize(nestingViewButton);
	setButtonSize(molsInTreeButton);
	setButtonSize(separatorLinesButton);
	setButtonSize(nodeLinesButton);
	setButtonSize(collapseTreeButton);
	setButtonSize(expandTreeButton);
	setButtonSize(helpButton);
    }
    
    /**
     * This method adds the actions to the buttons.
     */
    private void addActions(){
	autoSizeFragmentsButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// The new value is the negation of the viewer's own flag, not the button's selected state.
		// Because both start equal and every click flips both, they stay matched while nothing
		// else changes the flag.
		getMarkushViewer().setAutosizeFragments(!getMarkushViewer().isAutosizeFragments());
	    }
	});
	alwaysShowScaffoldButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().setAlwaysShowScaffold(!getMarkushViewer().isAlwaysShowScaffold());
	    }
	});
	nestingViewButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().setNestingViewVisible(!getMarkushViewer().isNestingViewVisible());
	    }
	});
	molsInTreeButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().setNodeMoleculeVisible(!getMarkushViewer().isNodeMoleculeVisible());
	    }
	});
	separatorLinesButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().setStepLineVisible(!getMarkushViewer().isStepLineVisible());
	    }
	});
	nodeLinesButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().setNodeLineVisible(!getMarkushViewer().isNodeLineVisible());
	    }
	});
	// Collapse, expand and help call the viewer directly and keep no state here.
	collapseTreeButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().collapseTree();
	    }
	});
	expandTreeButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().expandTree();
	    }
	});
	helpButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getMarkushViewer().showHelp();
	    }
	});
    }
    
    
    /**
     * This method gives back the markushViewer object.
     * 
     * @return The markush viewer object.
     */
    public MarkushViewerComponent getMarkushViewer() {
	// The first call happens inside the constructor via createToolBar. Every later call returns
	// that same viewer, so all listeners and setters act on one component.
	if(markushViewer == null){
	    this.markushViewer = new MarkushViewerComponent();
	}
	return this.markushViewer;
    }

    
    /**
     * Sets the same size to every button.
     * 
     * @param comp
     */
    private void setButtonSize(JComponent comp){
	// The minimum is fixed at 32x32 first, and maximum, preferred and current size are then copied
	// from it. The X_AXIS BoxLayout respects maximum sizes, so the buttons keep this size instead
	// of stretching along the toolbar row.
	comp.setMinimumSize(new Dimension(32,32));
	comp.setMaximumSize(comp.getMinimumSize());
	comp.setPreferredSize(comp.getMinimumSize());
	comp.setSize(comp.getMinimumSize());
    }
    
    /**
     * This method returns the toolbar and creates it when it is necessary.
     * 
     * @return tools
     */
    private JPanel getTools(){
	// The toolbar lays children out left to right with BoxLayout X_AXIS, in the order addButtons
	// adds them.
	if(tools == null){
	    this.tools=new JPanel();
	    this.tools.setLayout(new BoxLayout(this.tools, BoxLayout.X_AXIS));
	}
	return this.tools;
    }
    
    /**
     * This method determines the molecules of the markush viewer.
     * 
     * @param moleculeList The list of molecules.
     * 
     */
    public void setMolecule(List<Molecule> moleculeList){
	// Forwards the whole list to the viewer's setMolecules.
	getMarkushViewer().setMolecules(moleculeList);
    }
    
    /**
     * Single-molecule overload that forwards to the viewer's setMolecule.
     */
    public void setMolecule(Molecule molecule){
	getMarkushViewer().setMolecule(molecule);
    }
    
    /**
     * This method sets the tooltips of the buttons.
     */
    private void setToolTips(){
	autoSizeFragmentsButton.setToolTipText("Auto size Fragments.");
	alwaysShowScaffoldButton.setToolTipText("Always display Scaffold in Fragments.");
	nestingViewButton.setToolTipText("Show nesting view.");
	molsInTreeButton.setToolTipText("Display Molecules in tree.");
	separatorLinesButton.setToolTipText("Show separator lines");
	nodeLinesButton.setToolTipText("Show node lines");
	collapseTreeButton.setToolTipText("Collapse molecule tree.");
	expandTreeButton.setToolTipText("Expand all calculated nodes.");
	helpButton.setToolTipText("Show help.");
    }
    
    /**
     * Adds the button to the tool panel.
     * 
     */
    private void addButtons() {
	// The order of these add calls is the left-to-right order of the buttons on the toolbar.
	getTools().add(this.autoSizeFragmentsButton);
	getTools().add(this.alwaysShowScaffoldButton);
	getTools().add(this.nestingViewButton);
	getTools().add(this.molsInTreeButton);
	getTools().add(this.separatorLinesButton);
	getTools().add(this.nodeLinesButton);
	getTools().add(this.collapseTreeButton);
	getTools().add(this.expandTreeButton);
	getTools().add(this.helpButton);
    }
}
