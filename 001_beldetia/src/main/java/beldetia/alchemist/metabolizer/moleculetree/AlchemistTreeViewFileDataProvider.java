/*
 * Builds the nodes of a metabolite tree by reading molecules from a file, one node per record.
 * open() creates the importer, getTreeData() reads every remaining record through it, and close()
 * releases it, so open must come before the other two. While reading, a Swing timer reports the
 * importer's file position to the progress monitor. Optionally, each node that no later record
 * names as its parent gets an empty virtual child. Adding, updating and removing substrates are
 * not supported.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

public class AlchemistTreeViewFileDataProvider implements
		AlchemistTreeViewDataProvider {

	private File inputFile = null;
	private MolImporter importer = null;
	private AlchemistProgressMonitor progressMonitor = null;

	private static final int PROGRESS_TIMER_INTERVAL = 200;
	private boolean addVirtuals = false;

	//periodically reports the importer's read position to the progress monitor
	private final Timer progressTimer = new Timer(PROGRESS_TIMER_INTERVAL, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// tell() is the importer's position in the file, compared against the task length,
				// which getTreeData sets to the file size; a failed tell only skips this update.
				getProgressMonitor().setTaskValue(getImporter().tell());
			} catch (IOException e1) { }
		}
	});

	public AlchemistTreeViewFileDataProvider (final String inputFilePath){
		this(new File(inputFilePath));
	}

	public AlchemistTreeViewFileDataProvider (final String inputFilePath,final boolean addVirtuals){
		this(new File(inputFilePath),addVirtuals);
	}

	public AlchemistTreeViewFileDataProvider (final File inputFile){
		this(inputFile, false);
	}

	public AlchemistTreeViewFileDataProvider (final File inputFile,final boolean addVirtuals){
		this.inputFile = inputFile;
		this.addVirtuals = addVirtuals;
	}

	@Override
	public void open() throws IOException{
		// Reopening closes the current importer first, so a second open restarts reading at the
		// start of the file.
		if (getImporter() != null)
			close();
		setImporter(new MolImporter(this.inputFile.getAbsolutePath()));
	}

	@Override
	public void close() throws IOException{
		// Needs an importer from open; clearing it afterwards keeps a later open from closing it
		// again.
		getImporter().close();
		setImporter(null);
	}


	/** {@inheritDoc} */
	@Override
	public synchronized AlchemistMoleculeTreeNode[] getTreeData(final AlchemistTreeNode parent, final AlchemistProgressMonitor monitor) throws IOException {
		// With a null monitor, the stored monitor is kept as it is and the timer is not started.
		if (monitor!=null){
			setProgressMonitor(monitor);
			getProgressMonitor().reset();
			getProgressMonitor().setTaskLength(inputFile.length());
			progressTimer.start();
		}

		List<AlchemistMoleculeTreeNode> list=new ArrayList<AlchemistMoleculeTreeNode>();
		// Reads from the current importer position, so a second call without reopening returns no
		// nodes.
		//maps the ids of nodes not referenced as a parent to their list index
		Map<String,Integer> notParents = new HashMap<String,Integer>();
		try {
		Molecule mol = getImporter().read();
		while(mol!=null){
			AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(mol);
			node.setChildrenLoaded(true);
			// Each node's ID is mapped to its index, and its parent's ID is removed. For the order
			// A, B(parent A), C(parent A), the map goes {A:0}, then {B:1}, then {B:1, C:2}. A
			// parent read after its child stays in the map, and a repeated ID keeps its later
			// index.
			notParents.put(node.getUniqueID(), list.size());
			if (node.getParentID()!=null)
				notParents.remove(node.getParentID());
			list.add(node);
			mol = getImporter().read();
		}
		} catch (IOException e) {
			// Stops the polling before the failure is passed on; the monitor is not marked done.
			progressTimer.stop();
			throw e;
		}

		// Each node left in the map is marked unloaded with depth 0 and gets a virtual child whose
		// ID is "virtual" plus its own. These children follow all the real nodes, in the map's
		// iteration order.
		if (addVirtuals){
			for (Iterator<String> iterator = notParents.keySet().iterator(); iterator.hasNext();) {
				final String name = iterator.next();
				AlchemistMoleculeTreeNode node = list.get(notParents.get(name));
				node.setChildrenLoaded(false);
				node.setChildrenDepth(0);
				AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(new Molecule());
				virtual.setUniqueID("virtual"+node.getUniqueID());
				virtual.setParentID(node.getUniqueID());
				list.add(virtual);
			}
		}

		AlchemistMoleculeTreeNode[] nodes = list.toArray(new AlchemistMoleculeTreeNode[list.size()]);

		// This is the monitor stored by the latest call that passed one, which may be from an
		// earlier call.
		if (getProgressMonitor()!= null) {
			getProgressMonitor().setDone(true);
                            progressTimer.stop();
		}
		return nodes;
	}


	/** Not supported by this provider. */
	@Override
	public AlchemistMoleculeTreeNode[] addSubstrate(final Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/** Not supported by this provider. */
	@Override
	public void removeSubstrate(final String synthCode) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/** Not supported by this provider. */
	@Override
	public AlchemistMoleculeTreeNode[] updateSubstrate(final String synthCode, final Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param importer the importer to set
	 */
	protected void setImporter(MolImporter importer) {
		this.importer = importer;
	}

	/**
	 * @return the importer
	 */
	protected MolImporter getImporter() {
		return importer;
	}

	/**
	 * @param progressMonitor the progressMonitor to set
	 */
	protected void setProgressMonitor(AlchemistProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/**
	 * @return the progressMonitor
	 */
	protected AlchemistProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

}
