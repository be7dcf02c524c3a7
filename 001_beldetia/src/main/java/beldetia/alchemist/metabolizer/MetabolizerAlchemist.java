/*
 * Runs a desktop window that grows and displays a tree of substrates and their metabolites,
 * computed from a reaction library. main shows a splash screen and then builds the frame on the
 * event thread. show() starts a background thread for initializeBeforeShow, which sets up menus,
 * the tree view and the stored settings, and then asks the library panel to load the reaction
 * file; the frame only appears once that panel reports "Panel_Normal". After that, the tree is
 * filled interactively through interactiveProvider, read back from a saved file, or extended by
 * batch runs of the shared batchMetabolizer on worker threads. During a batch run the toolbar is
 * frozen through suspendedToolbarActions and then restored.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistSplashScreen;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewFileDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewInteractiveDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.IterableDefaultTreeModel;
import beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.SimpleMoleculeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.SimpleReactionExporter;
import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistFileChooserForMarvin;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.ProgressMonitorWrapper;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

public class MetabolizerAlchemist extends MarvinBasedAlchemistApplication implements AlchemistLaunchable {

	private static final String PROPERTY_KEY_SYNTHETIC_ACCESS = "synthetic-access";
	public static final String FILETOOLBAR = "fileToolbar";
	public static final String ZOOMTOOLBAR = "zoomToolbar";
	public static final String RUNTOOLBAR = "runToolbar";
	public static final String EXCLUDETOOLBAR = "excludeToolbar";
	public static final String EXPANDTOOLBAR = "expandToolbar";
	public static final String DISPLAYTOOLBAR = "displayToolbar";
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuConfiguration.xml";
	private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuProperties";
	/**
	 * Read back as a Float in initializeBeforeShow and passed to the tree view only when present;
	 * the minor limit key below is handled the same way.
	 */
	public static final String PROPRETY_KEY_MAJOR_METABOLITE_LIMIT = "AlchemistApplication_MajorMetaboliteLimit";
	public static final String PROPRETY_KEY_MINOR_METABOLITE_LIMIT = "AlchemistApplication_MinorMetaboliteLimit";
	public static final String PROPERTY_KEY_FILETOOLBAR_VISIBLE = "AlchemistApplication_fileToolbarVisible";
	public static final String PROPERTY_KEY_ZOOMTOOLBAR_VISIBLE = "AlchemistApplication_zoomToolbarVisible";
	public static final String PROPERTY_KEY_RUNTOOLBAR_VISIBLE = "AlchemistApplication_runToolbarVisible";
	public static final String PROPERTY_KEY_EXCLUDETOOLBAR_VISIBLE = "AlchemistApplication_excludeToolbarVisible";
	public static final String PROPERTY_KEY_EXPANDTOOLBAR_VISIBLE = "AlchemistApplication_expandToolbarVisible";
	public static final String PROPERTY_KEY_DISPLAYTOOLBAR_VISIBLE = "AlchemistApplication_displayToolbarVisible";
	/**
	 * Read as a String and passed to the tree view as it is, even when the property is absent and
	 * the value is null.
	 */
	public static final String PROPERTY_KEY_TERMINATION_CONDITION = "AlchemistApplication_TerminationCondition";
	/**
	 * When this property is unset, initializeBeforeShow builds a default from the code base
	 * directory and persists it, so later starts reuse that path.
	 */
	public static final String PROPERTY_KEY_REACTION_LIBRARY_PATH = "MetabolizerInteractiveViewNewDialog_LibraryFilePath";
	/**
	 * A missing value counts as true: the new-metabolism dialog opens automatically after the
	 * library first loads unless this is stored as false.
	 */
	public static final String PROPERTY_KEY_AUTOSHOW_NEWPANEL = "AlchemistApplication_autoShowNewPanel";
	/**
	 * Appended by plain string concatenation to FindCodeBase.getCodeBaseDir(), which is why it
	 * starts with a slash.
	 */
	private static final String DEFAULT_LIBRARY_PATH_RELATIVE_TO_CODEBASE = "/../doc/user/config_downloadables/beldetia_biotransformation_library_demo.mrv";
	/**
	 * Pathway tolerance for the fast batch action; the normal batch action uses 0.
	 */
	private static final float DEFAULT_FAST_BATCHMODE_TOLERANCE = 0.1f;
	/**
	 * Resolved to an absolute file by DotfileUtil.getDotFile in getPropertyFilePath.
	 */
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.metabolizer_interactive";
	private static final String SPLASH_IMAGE_PATH = "/beldetia/alchemist/images/metabolizer_splash.jpg";
	/**
	 * Non-null only while a batch run has the toolbar suspended; it maps each suspended action id
	 * to the enabled state it had before. restoreToolbar puts those states back and resets the map
	 * to null, and setBatchCalcActionsEnabled uses that null check to tell whether a batch is
	 * running.
	 */
	private Map<String, Boolean> suspendedToolbarActions = null;

	/**
	 * Set by the tree's key listener; when true, the tree's paint override draws the packed parent
	 * and child grid over the normal tree.
	 */
	private boolean isPackedViewShowing = false;
	/**
	 * Each key is also the id of a menu or toolbar action, so setExporterActionsEnabled can enable
	 * actions by key, and getExporter looks exporters up by the same id.
	 */
	private Map<String, MoleculeTreeExporter> exporterMap = null;
	private AlchemistTreeView treeView = null;
	/**
	 * Within this class only setReactionLibrary assigns this, so createNewMetabolism,
	 * resetMetabolism and openDocumentActionHandler all depend on a library having been set first.
	 */
	private AlchemistTreeViewInteractiveDataProvider interactiveProvider = null;
	private ReactorInputPanel libraryHandler = null;
	/**
	 * Static because showSplashScreen creates it before any instance exists; the constructor then
	 * links it to the init progress monitor.
	 */
	private static AlchemistSplashScreen splash = null;
	/**
	 * Created lazily by the first batch run and then reused. Its cancel flag is cleared at the
	 * start of each run and checked before each selected node.
	 */
	private MetabolizerUtilities batchMetabolizerUtilities = null;
	private Metabolizer batchMetabolizer = null;
	/**
	 * Set to true after a new metabolism is created or a file is opened successfully;
	 * isDocumentCreated reports it.
	 */
	private boolean documentcreated = false;
	/**
	 * Becomes true once the library panel first reports a normal state. It stops
	 * initializeBeforeShow from running its setup again and switches later panel events to plain
	 * enable handling.
	 */
	private boolean initialized = false;
	/**
	 * Progress runs on a 0 to 100 scale; initializeBeforeShow advances it in fixed steps up to 90.
	 */
	private AlchemistProgressMonitor initProgressMonitor = null;
	/**
	 * One shared array serves both the open and the save dialogs.
	 */
	private static final MolFileFilter[] FILE_FILTERS = new MolFileFilter[] {
			new MolFileFilter("mrv"),
			new MolFileFilter("smiles"),
			new MolFileFilter("rdf") 
	};



	/**
	 * Constructs MetabolizerAlchemist
	 */
	public MetabolizerAlchemist() {
		// The window title carries the product name followed by the version.
		super("Metabolizer " + VersionInfo.JCHEM_VERSION, 
				AlchemistIconFactory.getImage("/beldetia/alchemist/images/metabolizer.png"));
		// Any failure while building the chooser is ignored, so fileChooser keeps whatever value
		// it held before.
		try {
			fileChooser = new AlchemistFileChooserForJChem();
		} catch (Exception e) {}
		// The monitor is created here, before show(), so the splash screen made earlier by
		// showSplashScreen can show startup progress. Without a splash the monitor is still
		// updated, but nothing displays it.
		setInitProgressMonitor(new AlchemistProgressMonitor(100));
		getInitProgressMonitor().setMessage("Initializing Application...");
		if (getSplash()!=null) getSplash().setProgressMonitor(getInitProgressMonitor());
	}
	
	@Override
	public void show() {
		// The frame is not shown here. Setup runs on its own thread, and super.show() is only
		// called later from the library panel listener once the reaction library has loaded.
		Thread init = new Thread( new Runnable() { public void run() { initializeBeforeShow(); }});
		init.setPriority(Thread.NORM_PRIORITY);
		init.start();

	}

	/**
	 * Treats every direct child of the tree root as a substrate and clears the properties on each
	 * molecule that getMolecule returns, so earlier computed data is not carried into a new run. A
	 * root with no children yields an empty array.
	 */
	private Molecule[] getSubstrates() {
		AlchemistTreeNode root = (AlchemistTreeNode)getTreeView().getModel().getRoot();
		List<Molecule> substrateList = new ArrayList<Molecule>(root.getChildCount());

		for( int i = 0; i < root.getChildCount(); i++ ) {
			Molecule mol = ((AlchemistTreeNode)root.getChildAt( i )).getMolecule();
			mol.clearProperties();
			substrateList.add( mol );
		}

		return substrateList.toArray(new Molecule[substrateList.size()]);
	}

	/**
	 * Restarts the computation from the current substrates with the current library. When there
	 * are no substrates it opens the new-document flow instead. Unlike createNewMetabolism, it
	 * leaves documentcreated unchanged.
	 */
	private void resetMetabolism() {
		Molecule[] substrates = getSubstrates();
		if( substrates != null && substrates.length > 0 ) {
			// The old tree is closed and the action states are reset before the provider is given
			// its new substrates and rebound.
			getTreeView().close();
			setNewDocumentActionStates();
			interactiveProvider.setSubstrates( substrates );
			getTreeView().setDataProvider( interactiveProvider );
			getTreeView().setReactionNameMap( getReactionNamesMap() );
		} else newDocumentActionHandler();		
	}

	/**
	 * Starts a new metabolism with the specified substrates and the current library.
	 * @param substrates
	 */
	public void createNewMetabolism( Molecule[] substrates ) {
		// Needs setReactionLibrary to have run first, because interactiveProvider is used below
		// without a null check.
		getTreeView().close();
		setNewDocumentActionStates();
		interactiveProvider.setSubstrates( substrates );
		getTreeView().setDataProvider( interactiveProvider );
		getTreeView().setReactionNameMap( getReactionNamesMap() );
		documentcreated = true;
	}

	/**
	 * Maps each library reaction's "Synthesis Code" to its "NAME", falling back to the code itself
	 * when the name is empty. Reactions without a code are skipped, and for duplicate codes the
	 * later reaction wins. For example, a reaction with code "R1" and no name gives the entry
	 * R1→R1.
	 */
	private Map<String,String> getReactionNamesMap() {
		Map<String, String> map = new HashMap<String, String>();
		String key, value;

		for( int i = 0; i < getLibraryHandler().getReactions().length; i++ ) {
			key = getLibraryHandler().getReactions()[i].getProperty( "Synthesis Code" );
			if( key != null && !"".equals( key ) ) {
				value = getLibraryHandler().getReactions()[i].getProperty( "NAME" );
				if( value == null || "".equals( value ) ) value = key;
				map.put( key, value );
			}
		}

		return map;
	}

	/**
	 * Runs on the thread started by show(). The synchronized modifier and the initialized check
	 * keep a second call from building menus and listeners again once setup has finished.
	 */
	protected synchronized void initializeBeforeShow() {
		if (!isInitialized()) {
			setDocumentPathInFrameTitle( true );
			getInitProgressMonitor().set(5);
			
			// exporter map
			exporterMap = new HashMap<String, MoleculeTreeExporter>();
			exporterMap.put( "exportSimpleMolecule", new SimpleMoleculeExporter() );
			exporterMap.put( "exportSimpleReaction", new SimpleReactionExporter() );
			getInitProgressMonitor().set(10);

			// populate menubar/toolbar
	    	setMenuResources( MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME, new DefaultActionConfigurer( this ) );
			// Starts from the empty-document action states; only addSubstrate is left enabled
			// among the actions set there.
			setNewDocumentActionStates();			
			getInitProgressMonitor().set(15);
			
			getInitProgressMonitor().set(20);

			// main components
			getContentPane().setLayout( new BorderLayout() );
			getContentPane().add( getTreeView(), BorderLayout.CENTER );
			getInitProgressMonitor().set(25);
			
			getInitProgressMonitor().set(30);
			// The stored value must be a Float, or this cast fails.
			Float fmaj = (Float) getApplicationState().getProperty( PROPRETY_KEY_MAJOR_METABOLITE_LIMIT );
			if( fmaj != null ) getTreeView().setMajorMetaboliteLimit( fmaj );
			getInitProgressMonitor().set(35);

			Float fmin = (Float) getApplicationState().getProperty( PROPRETY_KEY_MINOR_METABOLITE_LIMIT );
			if( fmin != null ) getTreeView().setMinorMetaboliteLimit( fmin );
			getInitProgressMonitor().set(55);
			
			getTreeView().setTerminationCondition( (String) getApplicationState().getProperty( PROPERTY_KEY_TERMINATION_CONDITION ) );
			
			String reactionLibraryPath = (String) getApplicationState().getProperty( PROPERTY_KEY_REACTION_LIBRARY_PATH );

			if( reactionLibraryPath == null ) {
				reactionLibraryPath = FindCodeBase.getCodeBaseDir() + DEFAULT_LIBRARY_PATH_RELATIVE_TO_CODEBASE;
				getApplicationState().setPersistentProperty( PROPERTY_KEY_REACTION_LIBRARY_PATH, reactionLibraryPath );
			}

			// This listener finishes startup. On the first "Panel_Normal" it disposes the splash,
			// shows the frame and may open the new-metabolism dialog; on later "Panel_Normal"
			// events it only re-enables the content. "Panel_Disabled" disables the content on the
			// event thread. Every event except the auto-show path ends with a revalidation of the
			// content pane.
			getLibraryHandler().getNotifier().addPropertyChangeListener( "ReactorInputPanel_Initialized", new PropertyChangeListener() { public void propertyChange( PropertyChangeEvent evt ) {
				if( evt.getNewValue().equals( "Panel_Normal" ) ) {
					if( !isInitialized() ) {
						getInitProgressMonitor().set(90);
						setExporterActionsEnabled();
						// Frame visibility work happens on the event thread. Switching
						// always-on-top on and then off brings the new frame to the front without
						// keeping it pinned there.
						SwingUtilities.invokeLater( new Runnable() { public void run() {
							if (getSplash()!=null) getSplash().dispose();
							MetabolizerAlchemist.super.show();
							try {
								getApplicationFrame().setAlwaysOnTop( true );
								getApplicationFrame().setAlwaysOnTop( false );			
							} catch (Exception e) {}
							
							AlchemistInnerDialog.setCentered( MetabolizerPanelHandler.getDialog( MetabolizerAlchemist.this, MetabolizerPanelHandler.DialogID.LIBRARY_OPTIONS ) );
						}} );

						// Auto-show is tried only while libraryBlocksNewDialog is still false. The
						// runnable sets it to true, so later library events do not open the dialog
						// again.
						if( !libraryBlocksNewDialog ) {
							Boolean b = (Boolean) getApplicationState().getProperty( PROPERTY_KEY_AUTOSHOW_NEWPANEL );
							if( b == null || b.booleanValue() ) {
								SwingUtilities.invokeLater( new Runnable() { public void run() {
									MetabolizerPanelHandler.showNewMetabolismDialog( MetabolizerAlchemist.this );
									// If the flag was already true by the time this runs, the
									// dialog that was just shown is hidden again.
									if( libraryBlocksNewDialog ) MetabolizerPanelHandler.getDialog( MetabolizerAlchemist.this, MetabolizerPanelHandler.DialogID.NEW_METABOLISM ).setVisible( false );
									libraryBlocksNewDialog = true;
									setInitialized( true );
									getLibraryHandler().setInitializing( false );
									getContentPane().validate();
								}} );
								// Returning here skips setInitialized, enableContent and the final
								// validate below; the queued runnable does the initialization and
								// validation itself.
								return;
							}
						}
						setInitialized( true );
					}
					enableContent();
				} else if( evt.getNewValue().equals( "Panel_Disabled" ) ) {
					SwingUtilities.invokeLater( new Runnable() { public void run() {
						disableContent( true );
					}} );
				}
				SwingUtilities.invokeLater( new Runnable() { public void run() {
					getContentPane().validate();
				}} );
			}} );
			MetabolizerPanelHandler.getDialog( this, MetabolizerPanelHandler.DialogID.LIBRARY_OPTIONS );

			// library
			getLibraryHandler().setInitializing( true );
			getInitProgressMonitor().setMessage("Loading Reaction Library...");
			// reactionLibraryPath can be reassigned above, so it cannot be captured by the
			// anonymous class; this single-assignment copy can be.
			String path = reactionLibraryPath;
			// Loading is started on the event thread. Its outcome comes back through the notifier
			// listener registered above.
			SwingUtilities.invokeLater( new Runnable() { public void run() {
				getLibraryHandler().setReactionFilePath( path );
			}} );
		}
	}

	/**
	 * Returns with the tree view. 
	 */
	public AlchemistTreeView getTreeView() {
		// Built lazily on the first call. This must happen after exporterMap exists, because the
		// exporters are added below.
		if( treeView == null ) {
			treeView = new AlchemistTreeView() {
				private static final long serialVersionUID = -2227156997935094134L;
				private Molecule parentMolecule = null;
				private Molecule[][] children = null;

				// In packed mode this draws the selected node's molecule in a left column and its
				// children in a square grid to the right, over a translucent white layer.
				// canShowPackedView guarantees a single expanded selection when packed mode is
				// turned on.
				public void paint( Graphics g ) {
					super.paint( g );
					if( isPackedViewShowing() ) {
						AlchemistMoleculeTreeNode parent = (AlchemistMoleculeTreeNode) getTreeView().getSelectionPath().getLastPathComponent();
						// The grid side is the smallest square that holds all the children, filled
						// row by row. For example, 5 children give dim = ceil(sqrt 5) = 3: row 0
						// holds 3 children, row 1 holds 2, and row 2 stays empty.
						int dim = (int) Math.ceil( Math.sqrt( parent.getChildCount() ) );
						children = new Molecule[dim][dim];
						parentMolecule = parent.getMolecule();
						for( int i = 0; i < dim; i++ ) for( int j = 0; j < dim; j++ ) 
							if( i * dim + j < parent.getChildCount() ) children[i][j] = ((AlchemistMoleculeTreeNode)parent.getChildAt(i * dim + j)).getMolecule();

						// One extra column is reserved for the parent. For example, an 800×600
						// view with dim 3 gives cells of w = 800/4 = 200 and h = 600/3 = 200.
						int w = getWidth() / (children.length + 1), h = getHeight() / children.length;
						//Paint box on background:
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setColor(new Color(255, 255, 255, 200));
						g2.fillRect(0, 0, getWidth(), getHeight());
						// Moves the parent cell to the vertical middle of the view, with a small
						// fixed inset.
						g2.translate(13, (getHeight() - h) / 2 + 13);
						AlchemistMoleculePainter.drawMolecule(
								2, 
								2, 
								parentMolecule, 
								g2, 
								w - 8, 
								h - 8);
						g2.setColor(Color.LIGHT_GRAY);
						g2.drawRect(1, 1, w - 7, h - 7);
						g2.dispose();

						//Paint children:
						int hc = 0; //Children in height
						// hc counts the rows that contain children, stopping at the first row
						// whose first cell is empty. With 5 children, hc is 2.
						for( int i = 0; i < children.length; i++ ) {
							if( children[i][0] != null ) hc++;
							else break;
						}
						for( int i = 0; i < children.length; i++ ) for( int j = 0; j < children.length; j++ ) 
							if( children[i][j] != null ) {
								g2 = (Graphics2D) g.create();
								// Columns start at 1 because column 0 holds the parent. Rows are
								// shifted down by (dim − hc)/2 cells to center them; with dim 3
								// and hc 2 the shift is half a row.
								g2.translate((j + 1) * w, (i + (children.length - hc) / 2f) * h);
								AlchemistMoleculePainter.drawMolecule(
										3, 
										3, 
										children[i][j], 
										g2, 
										w - 6, 
										h - 6);
								g2.dispose();
							}

						//Draw lines:
						g2 = (Graphics2D) g.create();
						g2.setColor(Color.LIGHT_GRAY);
						// Draws light gray connector lines: a horizontal line through each
						// occupied row after the first, and vertical segments spanning the
						// occupied rows, with all offsets taken from the same centering value top.
						for( int i = 1; i < children.length; i++ ) {
							int left = w + w / 2;
							int top = (int) ((children.length - hc) / 2f * h);
							if( children[i][0] != null ) 
								g2.drawLine(left, i * h + top, children.length * w + w / 2, i * h + top);
							g2.drawLine((i - 1) * w + w / 2 + left, top + h / 2, (i - 1) * w + w / 2 + left, top + hc * h - h / 2);
						}
						g2.dispose();
					}
				}
			};
			// Any change in selection recomputes the batch, substrate and exporter action states.
			treeView.addTreeSelectionListener( new TreeSelectionListener() { public void valueChanged( TreeSelectionEvent e ) {
				MetabolizerAlchemist.this.setBatchCalcActionsEnabled( getTreeView().getSelectionPaths() );
				MetabolizerAlchemist.this.setSubstrateActionsEnabled( getTreeView().getSelectionPaths() );
				MetabolizerAlchemist.this.setExporterActionsEnabled();
			}} );
			treeView.addMouseListener( new MouseAdapter() { public void mouseClicked( MouseEvent e ) {
				MetabolizerAlchemist.this.setExporterActionsEnabled();
			}} );
			treeView.addExporters( exporterMap.values().toArray( new MoleculeTreeExporter[exporterMap.size()] ) );
			// Both collapsing and expanding mark the document as changed; expanding also re-checks
			// the batch actions for the current selection.
			treeView.addTreeExpansionListener( new TreeExpansionListener() {
				public void treeCollapsed( TreeExpansionEvent event ) {
					setDocumentChanged( true );
				}
				public void treeExpanded( TreeExpansionEvent event ) {
					setDocumentChanged( true );
					setBatchCalcActionsEnabled( getTreeView().getSelectionPaths() );
				}
			} );
			// Packed mode is on only while Shift is pressed with Ctrl held and canShowPackedView
			// allows it. Any other key event, including the release of Shift, switches it off, and
			// every key event repaints the tree.
			treeView.addKeyListener( new KeyAdapter() {
				public void keyPressed( KeyEvent e ) {
					if(    !isPackedViewShowing() 
							&& e.getKeyCode() == KeyEvent.VK_SHIFT 
							&& e.isControlDown() 
							&& canShowPackedView() 
					) setPackedViewShowing( true );
					else setPackedViewShowing( false );

					getTreeView().repaint();
				}

				public void keyReleased( KeyEvent e ) {
					if(    !isPackedViewShowing() 
							&& e.getKeyCode() == KeyEvent.VK_SHIFT 
							&& e.isControlDown() 
							&& canShowPackedView() 
					) setPackedViewShowing( true );
					else setPackedViewShowing( false );

					getTreeView().repaint();
				}
			} );
		}

		return treeView;
	}

	/**
	 * Packed view needs exactly one selected path, and that path must currently be expanded.
	 */
	protected boolean canShowPackedView() {
		TreePath[] paths = getTreeView().getSelectionPaths();

		if( paths != null && paths.length == 1 ) return getTreeView().isExpanded( paths[0] );
		else return false;
	}

	/**
	 * With no selection every exporter action is disabled, and with one selected node every
	 * exporter action is enabled. With several selected nodes each exporter decides through
	 * canExportMultipleSelection.
	 */
	protected void setExporterActionsEnabled() {
		Iterator<String> iterator = exporterMap.keySet().iterator();
		String name;

		while( iterator.hasNext() ) {
			name = iterator.next();
			if( getTreeView().getSelectionCount() > 0 ) {
				if( getTreeView().getSelectionCount() > 1 ) setActionEnabled( name, exporterMap.get( name ).canExportMultipleSelection() );
				else setActionEnabled( name, true );
			} else setActionEnabled( name, false );
		}
	}

	protected void setBatchCalcActionsEnabled( TreePath[] path ) {
		boolean state = false;

		// While a batch runs (the toolbar is suspended) no other batch is offered: both would share
		// the batch metabolizer.
		if( path != null && path.length == 1 && suspendedToolbarActions == null ) {
			// With one node selected and no batch running, batch actions are enabled exactly when
			// the model's isNodeRealParent returns false for that node.
			AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path[0].getLastPathComponent();
			state = !((IterableDefaultTreeModel)treeView.getModel()).isNodeRealParent( node );
		}

		setActionEnabled( "batchCalc", state );
		setActionEnabled( "fastBatchCalc", state );
	}

	/**
	 * Creates and displays an instance of MetabolizerAlchemist.  
	 * This method is called in the event dispatching thread.
	 */
	protected static void createAndShowGUI() {
		// Runs on the event thread, queued by main. The look and feel and the Tree.hash color are
		// set before any component is created so that they take effect.
		try {
			setLookAndFeel();

			// draw the tree connector lines in white
			UIManager.getDefaults().put( "Tree.hash", Color.WHITE );

			MetabolizerAlchemist trw = new MetabolizerAlchemist();
			trw.show();
		} catch( Exception e ) {
			// Any startup failure is shown in a dialog, and the splash is disposed so it does not
			// stay on screen.
			AlchemistErrorDialog.showError( e );
			if (getSplash()!=null) getSplash().dispose();
		}
	}

	public static void showSplashScreen() {
		try {
			// invokeAndWait blocks until the splash exists, so the constructor, queued afterwards
			// by main, finds it through getSplash.
			SwingUtilities.invokeAndWait( new Runnable() { public void run() {
				setSplash(new AlchemistSplashScreen(SPLASH_IMAGE_PATH, new Dimension(525, 278)));
				getSplash().setProgressColor(Color.WHITE);
				getSplash().show(true);
			}});
		} catch( InterruptedException e ) {
			e.printStackTrace();
		} catch( InvocationTargetException e ) {
			e.printStackTrace();
		}
	}

	public void launch() {
		// Launching from another host goes through the same splash-then-GUI sequence as a
		// command-line start.
		main(new String[0]);
	}
	
	/**
	 * Main method. 
	 * @param args not used
	 */
	public static void main( String[] args ) {
		// The splash is created synchronously first; building the window is only queued after it.
		showSplashScreen();

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		} );
	}




	@Override
	protected String getPropertyFilePath() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
	}



	@Override
	protected FileFilter[] getSaveFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected FileFilter[] getOpenFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected FileFilter[] getOpenFileFilters(String context) {
		// The new-project panel asks for the default Marvin filters, while every other context
		// gets FILE_FILTERS.
		if( "MetabolizerNewProjectPanel".equals( context ) ) return AlchemistFileChooserForMarvin.getDefaultOpenFileFilters();
		else return getOpenFileFilters();
	}

	/**
	 * Opens a metabolism file and creates a metabolism tree
	 */
	protected void openDocumentActionHandler( String fileName ) {
		super.openDocumentActionHandler( fileName );

		List<Molecule> substrateList = new ArrayList<Molecule>();
		MolImporter importer=null;
		try {
			importer = new MolImporter( fileName );

			Molecule mol = importer.read();
			while( mol != null && mol.getProperty( "METABOLIZER_SYNTHESISLEVEL" ) != null && mol.getProperty( "METABOLIZER_SYNTHESISLEVEL" ).equalsIgnoreCase( "0" ) ) {
				substrateList.add( mol );
				mol = importer.read();
			}
		} catch( IOException e ) {
			showError( "Can not open file", e );
			return;
		}finally{
			try {
				if( importer != null )importer.close();
			} catch( IOException e ) {}
		}

		// A file that does not start with a level-0 record is rejected before any change is made
		// to the tree.
		if( substrateList.isEmpty() ) {
			showError( "Not a valid metabolism file", null );
			return;
		}

		AlchemistTreeViewFileDataProvider provider = new AlchemistTreeViewFileDataProvider( fileName, true );
		try {
			provider.open();
			AlchemistMoleculeTreeNode[] nodes = provider.getTreeData( null, null );
			getTreeView().close();
			// Batch actions stay disabled until a selection event re-evaluates them.
			setActionEnabled( "batchCalc", false );
			setActionEnabled( "fastBatchCalc", false );
			interactiveProvider.setSubstrates( substrateList.toArray(new Molecule[substrateList.size()]) );
			getTreeView().setDataProvider( interactiveProvider, nodes );
			getTreeView().setReactionNameMap( getReactionNamesMap() );
		} catch( IOException e ) {
			showError( "Can not open file", e );
			return;
		}finally{
			try {
				provider.close();
			} catch( IOException e ) {}
		}
		setExporterActionsEnabled();
		documentcreated = true;
	}

	/**
	 * Saves the metabolism tree structure into the document file.
	 */
	protected void saveDocumentActionHandler() {
		// The superclass handles choosing the path. If a path is set afterwards, the file is
		// written on a background thread with the content disabled.
		super.saveDocumentActionHandler();

		if( getDocumentPath() != null ) {
			Thread saveThread = new Thread( new Runnable() { public void run() {
				disableContent( true );
				String opts = getSaveFilterFormat();
				// For SMILES output, the listed property names are added to the format options;
				// other formats use the chosen filter format unchanged.
				if( "smiles".equalsIgnoreCase( opts ) ) opts = "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT";
				FileOutputStream oStream = null;
				MolExporter exporter = null;

				try {
					oStream = new FileOutputStream( getDocumentPath() );
					exporter = new MolExporter( oStream, opts );

					// The model's monitor is held for the whole iteration, which only excludes
					// other code that synchronizes on the same model object.
					synchronized( getTreeView().getModel() ) {
						Iterator<Molecule> iterator = getTreeView().iterator();
						while( iterator.hasNext() ) exporter.write( iterator.next() );
					}
				} catch( Exception e ) {
					showError( "Can not save file", e );
				} finally {
					try {
						// The exporter is closed before the stream it writes to, and close
						// failures are ignored.
						if( exporter != null ) exporter.close();
						if( oStream != null ) oStream.close();
					} catch( Exception e ) {}
				}
				// The content is re-enabled after every save attempt, whether it succeeded or
				// failed.
				enableContent();
				setExporterActionsEnabled();
			}} );
			saveThread.setPriority( Thread.NORM_PRIORITY - 1 );
			saveThread.start();
		}
	}

	/**
	 * Reset current tree, all substrates in the root node will be used as input of reactions.
	 */
	protected void resetDocumentActionHandler() {
		if( JOptionPane.showConfirmDialog( getApplicationFrame(), "Do you want to reset?\nAll calculated molecules will be lost!", "Reset Metabolism", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			resetMetabolism();
	}

	/**
	 * Launches the metabolism configuration dialog.
	 */
	protected void newDocumentActionHandler() {
		super.newDocumentActionHandler();
		MetabolizerPanelHandler.showNewMetabolismDialog( this );
	}

	/**
	 * Generates the metabolites of all selected nodes
	 * @param fastAction true for fast calculation, false for normal calculation
	 */
	public void batchModeActionHandler( boolean fastAction ) {
		// Every action except stopBatchCalc is disabled, with its previous state recorded so
		// restoreToolbar can put it back when the run ends.
		suspendToolbar("stopBatchCalc");
		setActionEnabled( "stopBatchCalc", true );
		getTreeView().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		setDocumentChanged( true );

		Thread batchCalcThread = new Thread( new Runnable() { public void run() {
			// The number of levels comes from the value stored under "spinBatchCalc" on the
			// spinner action, which must be an Integer.
			int level = ((Integer) getGuiModule().getActions().getAction( "spinBatchCalc" ).getValue( "spinBatchCalc" )).intValue();

			getBatchMetabolizer().setProgressMonitor( new ProgressMonitorWrapper(getTreeView().getProgressMonitor()));
			getBatchMetabolizer().setLevelCount( level );
			getBatchMetabolizer().setGeneratingSubstrates( true );
			getBatchMetabolizer().setMetabolicPathwayTolerance( fastAction ? DEFAULT_FAST_BATCHMODE_TOLERANCE : 0f );
			try {
				// If the termination condition is rejected, an error is shown but the run still
				// goes on.
				getBatchMetabolizer().setTermCondition( getTreeView().getTerminationCondition() );
			} catch( MetabolizerException e2 ) {
				showError( "Error when performing batch calculation", e2 );
			}

			if( getBatchMetabolizerUtilities() == null ) setBatchMetabolizerUtilities( new MetabolizerUtilities() );
			getBatchMetabolizerUtilities().setCanceled( false );

			TreePath[] paths = getTreeView().getSelectionPaths();
			// For each selected node, the loop runs the metabolizer into a temporary SMILES file,
			// reads that file back as tree nodes that replace the node's children, and records the
			// child depth. The cancel flag is checked before each node.
			for( int i = 0; i < paths.length && !getBatchMetabolizerUtilities().isCanceled(); i++ ) {
				AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) paths[i].getLastPathComponent();
				try {
					getTreeView().setNodeLoading( node, true );

					// Each node gets a fresh temporary file, which is removed when the JVM exits.
					File out = File.createTempFile( "metabolizer", "tmpdata" );
					out.deleteOnExit();

					Molecule mol = node.getReaction();

					getBatchMetabolizer().setSubstrates( new Molecule[]{ mol } );
					getBatchMetabolizerUtilities().generateMetabolitesWithChildDepth( getBatchMetabolizer(), out, "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT", "reaction" );

					if( !getBatchMetabolizerUtilities().isCanceled() ) {
						AlchemistTreeViewFileDataProvider provider = new AlchemistTreeViewFileDataProvider( out.getAbsolutePath(), true );
						provider.open();
						try {
						AlchemistMoleculeTreeNode[] nodeArray = provider.getTreeData( null, getTreeView().getProgressMonitor() );

						//Attach it to the tree:
						while( node.getChildCount() > 0 ) getTreeView().removeNodeFromParent( (AlchemistMoleculeTreeNode)node.getChildAt( 0 ) );
						getTreeView().addNodes( nodeArray );
						} finally {
							provider.close();
						}

						MolImporter importer=null;
						try {
							importer = new MolImporter( out.getAbsolutePath() );
							Molecule batchRoot = importer.read();
							// The first record in the output file carries CHILDDEPTH, and the node
							// stores that value plus one. For example, "2" becomes 3.
							node.setChildrenDepth( Integer.parseInt( batchRoot.getProperty("CHILDDEPTH") ) + 1 );
						} catch( IOException e ) {
						}finally{
							try {
								if( importer != null )importer.close();
							} catch( IOException e ) {}
						}

						// A node is only marked as loaded when its run was not cancelled, and only
						// loaded nodes are expanded below.
						node.setChildrenLoaded( true );
					}

				} catch( MetabolizerException e1 ) {
					showError( "Calculation failed", e1 );
				} catch( IOException e ) {
					showError( "Calculation failed", e );
				} finally {
					// The loading indicator is cleared even when the calculation fails.
					getTreeView().setNodeLoading( node, false );
				}

				if( node.isChildrenLoaded() ) {
					// The expansion lays the tree out with its shared cell renderer, so it runs on the event thread.
					final TreePath loadedPath = paths[i];
					SwingUtilities.invokeLater( new Runnable() { public void run() { getTreeView().expandPath( loadedPath ); } } );
				}
			}
			// Restoring must come before setBatchCalcActionsEnabled, which only enables batch
			// actions once suspendedToolbarActions is null again. stopBatchCalc was excluded from
			// the snapshot, so it has to be disabled explicitly.
			restoreToolbar();
			setActionEnabled( "stopBatchCalc", false );
			getTreeView().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
			if( getBatchMetabolizerUtilities().isCanceled() ) getTreeView().repaint();
			setBatchCalcActionsEnabled( getTreeView().getSelectionPaths() );
		}} );
		batchCalcThread.setPriority( Thread.NORM_PRIORITY - 1 );
		batchCalcThread.start();
	}

	public MetabolizerUtilities getBatchMetabolizerUtilities() {
		return batchMetabolizerUtilities;
	}

	/**
	 * Marks the document as changed (will ask for save on quit).
	 */
	public void markDocumentAsChanged() {
		setDocumentChanged( true );
	}

	public MoleculeTreeExporter getExporter( String id ) {
		// Returns null for an id that is not in the map.
		return exporterMap.get( id );
	}


	/**
	 * HACK: the library blocks the creation of new dialog, this field is true when the auto creation is invoked the first time.
	 */
	volatile boolean libraryBlocksNewDialog = false;
	/**
	 * resets the edited document
	 */
	public void resetDocument() {
		// Goes through the confirmation dialog, so the tree is only reset if the user answers yes.
		resetDocumentActionHandler();
	}


	@Override
	protected void aboutActionHandler() {
		AboutDialogFactory.createAboutDialog("Metabolizer",
				"/beldetia/alchemist/images/about/metabolizer-64.png", 
				VersionInfo.JCHEM_VERSION).setVisible(true);
	}
	
	/**
	 * Action states for an empty document: nothing is selected and no batch is running, so only
	 * adding a substrate makes sense.
	 */
	private void setNewDocumentActionStates() {
		setActionEnabled( "batchCalc", false );
		setActionEnabled( "fastBatchCalc", false );
		setActionEnabled( "stopBatchCalc", false );
		setActionEnabled( "addSubstrate", true );
		setActionEnabled( "editSubstrate", false );
		setActionEnabled( "removeSubstrate", false );
	}

	protected void setSubstrateActionsEnabled( TreePath[] selection ) {
		// Substrate editing applies only to direct children of the root. Removal needs every
		// selected node to be one, and editing also needs exactly one selection. For example, two
		// substrates selected enables remove but not edit; addSubstrate is always enabled.
		if( selection != null && selection.length > 0 ) {
			boolean valid = true;
			for( int i = 0; i < selection.length && valid; i++ )
				valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			setActionEnabled( "editSubstrate", valid && selection.length == 1 );
			setActionEnabled( "removeSubstrate", valid );
		} else {
			setActionEnabled( "editSubstrate", false );
			setActionEnabled( "removeSubstrate", false );
		}
		setActionEnabled( "addSubstrate", true );
	}
	
	@Override
	protected void helpActionHandler() {
		// Tries the local user documentation in two relative locations and then the online page.
		// Any exception along the way also falls back to opening the online page, and a failure
		// there is ignored.
		try {
			ExternalFileLoader loader = new ExternalFileLoader("doc/user/metabolizer.html");
			if (loader.getFileOutJar() != null)
				AlchemistBrowserLauncher.launchBrowser(new File(loader.getFileOutJar()).toURI().toURL().toString());
			else {
				loader = new ExternalFileLoader("../../jchem/jchemsite/doc/user/metabolizer.html");
				if (loader.getFileOutJar() != null)
					AlchemistBrowserLauncher.launchBrowser(new File(loader.getFileOutJar()).toURI().toURL().toString());
				else AlchemistBrowserLauncher.launchBrowser("http://www.vendor.example/jchem/doc/user/metabolizer.html");
			}
		} catch (Exception e1) {
			try {
				AlchemistBrowserLauncher.launchBrowser("http://www.vendor.example/jchem/doc/user/metabolizer.html");
			} catch (Exception e2) {}
		}
	}
	public void addSubstrateActionHandler() {
		// Opens the sketch dialog with a null Synthesiscode and an empty molecule, whereas
		// editSubstrateActionHandler passes the node's id and molecule.
		AlchemistInnerDialog sketchDialog = MetabolizerPanelHandler.getDialog( this, MetabolizerPanelHandler.DialogID.SKETCH_PANEL );
		sketchDialog.putClientProperty( "Synthesiscode", null );
		sketchDialog.putClientProperty( "SketchStructureToEdit", new Molecule() );
		sketchDialog.setVisible( true );
	}

	public void editSubstrateActionHandler() {
		TreePath[] selection = getTreeView().getSelectionPaths();
		boolean valid = selection.length == 1;
		String code = null;
		Molecule mol = new Molecule();
		for( int i = 0; i < selection.length && valid; i++ ){
			valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			code = ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getUniqueID();
			mol = ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getMolecule();
		}
		// code is only set when exactly one path is selected, so several selected paths open
		// nothing.
		if( code != null ) {
			AlchemistInnerDialog sketchDialog = MetabolizerPanelHandler.getDialog( this, MetabolizerPanelHandler.DialogID.SKETCH_PANEL );
			sketchDialog.putClientProperty( "Synthesiscode", code );
			sketchDialog.putClientProperty( "SketchStructureToEdit", mol );
			sketchDialog.setVisible( true );
		}
	}

	public void removeSubstrateActionHandler() {
		// Nothing is removed unless the user confirms, and then only if every selected node is a
		// direct child of the root.
		if( JOptionPane.showConfirmDialog( getContentPane(), "Remove selected substrate(s)?", "Remove substrates", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) return;
		TreePath[] selection = getTreeView().getSelectionPaths();
		List<String> removeList = new ArrayList<String>();
		boolean valid = true;
		for( int i = 0; i < selection.length && valid; i++ ){
			valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			removeList.add(((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getUniqueID());
		}

		if( valid ) {
			for( int i = 0; i < removeList.size(); i++ )
				getTreeView().removeSubstrate(removeList.get( i ));
		}

	}

	/**
	 * @return the lazily created reaction library panel
	 */
	protected ReactorInputPanel getLibraryHandler() {
		// Created on first use; the reverse-reaction option is hidden in this application.
		if( libraryHandler == null )  {
			libraryHandler = new ReactorInputPanel();
			libraryHandler.setReverseOptionVisible( false );
		}

		return libraryHandler;
	}

	/**
	 * @return true if reaction file is opened or created
	 */
	public boolean isDocumentCreated() {
		return documentcreated;
	}


	/**
	 * Sets the reaction library to be used.
	 * @param reactions reaction array (the reactions of the library panel are used)
	 * @param calculateDominance true if dominance is calculated, false otherwise
	 */
	public void setReactionLibrary( RxnMolecule[] reactions, boolean calculateDominance ) {
		// The reactions are always taken from the library panel. Each call replaces both the
		// interactive provider and the batch metabolizer, and a MetabolizerException is only
		// printed.
		try {
			interactiveProvider = new AlchemistTreeViewInteractiveDataProvider( getLibraryHandler().getReactions(), calculateDominance );
			setBatchMetabolizer(new Metabolizer( true )) ;
			getBatchMetabolizer().setReactions( getLibraryHandler().getReactions() );
		} catch( MetabolizerException e1 ) {
			e1.printStackTrace();
		}
	}
	
	private void suspendToolbar( String excludedAction ) {
		// A null id means that no action is excluded from the suspension.
		suspendToolbar( excludedAction == null ? null : new String[] {excludedAction} );
	}

	protected void restoreToolbar() {
		// Does nothing unless a suspension is active; afterwards the map is null, so the next
		// suspension takes a fresh snapshot.
		if( suspendedToolbarActions != null && getGuiModule() != null ) {
			Iterator<String> iterator = suspendedToolbarActions.keySet().iterator();
			while( iterator.hasNext() ) {
				String name = iterator.next();
				getGuiModule().getActions().getAction( name ).setEnabled( suspendedToolbarActions.get( name ).booleanValue() );
			}
			suspendedToolbarActions = null;
		}
	}

	private void suspendToolbar( String[] excludedActions ) {
		// Does nothing while a suspension is already active, so the first snapshot is kept. The
		// excluded ids are sorted in place because binarySearch needs a sorted array; for example,
		// {"stopBatchCalc"} keeps that action untouched.
		if( suspendedToolbarActions == null && getGuiModule() != null ) {
			suspendedToolbarActions = new HashMap<String, Boolean>();
			String[] actionIDs = getGuiModule().getActions().getActionIDs();
			if( excludedActions != null ) Arrays.sort( excludedActions );
			for( int i = 0; i < actionIDs.length; i++ ) {
				if( excludedActions == null || Arrays.binarySearch( excludedActions, actionIDs[i] ) < 0 ) {
					suspendedToolbarActions.put( actionIDs[i], Boolean.valueOf( getGuiModule().getActions().getAction( actionIDs[i] ).isEnabled() ) );
					getGuiModule().getActions().getAction( actionIDs[i] ).setEnabled( false );
				}
			}
		}
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	protected boolean isInitialized() {
		return initialized;
	}

	/**
	 * @param initProgressMonitor the initProgressMonitor to set
	 */
	public void setInitProgressMonitor( AlchemistProgressMonitor initProgressMonitor ) {
		this.initProgressMonitor = initProgressMonitor;
	}

	/**
	 * @return the initProgressMonitor
	 */
	public AlchemistProgressMonitor getInitProgressMonitor() {
		return initProgressMonitor;
	}

	/**
	 * @param splash the splash to set
	 */
	public static void setSplash(AlchemistSplashScreen splash) {
		MetabolizerAlchemist.splash = splash;
	}

	/**
	 * @return the splash
	 */
	public static AlchemistSplashScreen getSplash() {
		return splash;
	}

	public void setPackedViewShowing( boolean isPackedViewShowing ) {
		this.isPackedViewShowing = isPackedViewShowing;
	}

	public boolean isPackedViewShowing() {
		return isPackedViewShowing;
	}

	public void setBatchMetabolizer( Metabolizer batchMetabolizer ) {
		this.batchMetabolizer = batchMetabolizer;
	}

	public Metabolizer getBatchMetabolizer() {
		return batchMetabolizer;
	}

	public void setBatchMetabolizerUtilities( MetabolizerUtilities batchMetabolizerUtilities ) {
		this.batchMetabolizerUtilities = batchMetabolizerUtilities;
	}
}
