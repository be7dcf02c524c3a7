/*
 * Turns a 3D Molecule into an AlignmentMolecule made of typed nodes. generate works on a clone of
 * the input. Unless the input already carries an "atomTypes" property, it preprocesses the clone,
 * optionally optimizes it with the force field, and computes integer atom types for the chosen
 * coloring. It then builds the node list, relabels the shape descriptor nodes and creates either a
 * rigid molecule or, through the inner FlexibleMoleculeGenerator, one with dihedrals, ring-opening
 * constraints and proximity pairs. The working molecule and node list are kept in the
 * resultMolecule and nodes fields, which the inner classes read directly, so one generate call
 * must finish before the next starts.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

public class AlignmentMoleculeFactory {

	/**
	 * Progress callback used only while distance ranges are computed: generate sets the range to
	 * 0..100, calls start, reports a percentage for each node pair, then calls stop.
	 */
	public static interface ProgressBarInterface {
		public void start();
		
		public void stop();
		
		public void setProgress(int p);
		
		public void setMessage(String m);
		
		public void setMinimum(int v);
		
		public void setMaximum(int v);
	}

	static final double VDW_SCALE = 1;
	
	/**
	 * Weight and tolerance of the QuadraticPotential attached to every distance constraint that
	 * replaces an opened ring bond.
	 */
	static final double RING_CONSTRAINT_WEIGHT = 300;
	static final double RING_CONSTRAINT_TOLERANCE = 0.01;
	/**
	 * Weight passed to the simple and Gaussian proximity potentials when no force field is set.
	 */
	static final double PROX_WEIGHT = 4; //TODO setter
	
	/**
	 * Defaults for flexibleRingRotatableBondCount and flexibleRingSize.
	 */
	static final int ROTATABLE_BONDS_IN_RINGS = 4;
	static final int ROTATABLE_RING_SIZE = 8;
	
	/**
	 * Working clone built by the last generate call; getResultMolecule exposes it, and
	 * FlexibleMoleculeGenerator reads it for atom counts, tables and rings.
	 */
	private Molecule resultMolecule;
	/**
	 * Node list of the last generate call; real-atom nodes are looked up by atom index, which
	 * createRingConstr checks explicitly.
	 */
	private NodeList nodes;
	
	private AlignmentProperties.NodeType nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
	
	private NodeColor color = NodeColor.create(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
	/**
	 * A ring stays flexible, and gets one bond opened, only when its rotatable bond count is
	 * strictly greater than this value.
	 */
	private int flexibleRingRotatableBondCount = ROTATABLE_BONDS_IN_RINGS;
	/**
	 * Rings with at most this many atoms are always made rigid; the value is also handed to
	 * GaussianSum.create as its ring-center argument when createRingCenters is set. generate
	 * rejects values below 4.
	 */
	private int flexibleRingSize = ROTATABLE_RING_SIZE;
	private boolean dehidrogenize = true;
	private boolean aromatize = true;
	private boolean removeLonePairs = true;
	private AlignmentProperties.ShapeDescriptorPoints shape = 
		AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
	private AlignmentProperties.ProximityPotentialType proximityPotType = AlignmentProperties.ProximityPotentialType.PROX_SIMPLE;
	private boolean generateDistanceRanges = false;
	private boolean createRingCenters = true;
	/**
	 * An unselected atom is added as an adaptive shape point only when its path length to every
	 * selected atom exceeds this limit.
	 */
	private int adaptiveBondLimit = 4;
	private ProgressBarInterface progressBar;
	
	/**
	 * Optional force field: when set, it optimizes coordinates before typing, and flexible
	 * molecules use a force-field proximity constraint instead of a proximity potential.
	 */
	private ForceFieldInterface ffi;
	
	/**
	 * Runs generate with the same arguments and returns the molecule serialized by toData.
	 */
	public byte[] generateData(int molID, Molecule m, boolean enableTranslateAndRotate, boolean flexible) throws AlignmentException {
		AlignmentMolecule am = generate(molID,m, enableTranslateAndRotate,flexible);
		return am.toData();
	}
	
	public ProgressBarInterface getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBarInterface progressBar) {
		this.progressBar = progressBar;
	}

	void setForceFieldPotential(ForceFieldInterface ffi) {
		this.ffi = ffi;
	}
	
	/**
	 * Requires flexibleRingSize >= 4 and a 3D input. The steps run in a fixed order: atom types,
	 * then nodes, then shape labels, then selection init, then the rigid or flexible molecule. The
	 * types must exist before nodes are built, and shape labels must be applied before
	 * initSelectionAndTypes.
	 */
	public AlignmentMolecule generate(int molID, Molecule m, boolean enableTranslateAndRotate, boolean flexible) throws AlignmentException {
		if(flexibleRingSize<4) {
			throw new IllegalArgumentException("Ring size must be >= 4");
		}
		if(m.getDim()!=3) {
			throw new AlignmentException("Molecule is not 3D");
		}
		int [] atomTypes=null;
		// generate itself stores this property below. An input that already carries it skips
		// hydrogen handling, aromatization, lone-pair removal, force-field optimization and
		// typing. The node type, ring-center and shape settings are overwritten here and stay
		// changed for later calls.
		String tS = m.getProperty("atomTypes");
		if(tS!=null) {
			atomTypes = intFromString(tS);
			nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
			createRingCenters = true;
			shape = AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
			
			resultMolecule = m.cloneMolecule();
			
		} else {
			resultMolecule = m.cloneMolecule();
			if(dehidrogenize)
				resultMolecule.hydrogenize(false);
			if(aromatize)
				resultMolecule.aromatize(Molecule.AROM_BASIC);
			if(removeLonePairs) {
				MolGeom.removeLonePairs(resultMolecule);
			}
			// Optimization runs before typing, so Dreiding or pharmacophore typing sees the
			// optimized geometry.
			if(ffi!=null) {
				ffi.init(resultMolecule);
				double [][] coordinates = ffi.optimize();
				MolGeom.putCoordinates(resultMolecule,coordinates);
			}
			// Pharmacophore coloring replaces the working molecule by the pharmacophore molecule.
			// From here on, atom indices, counts and coordinates refer to that molecule.
			if(color instanceof NodeColor.PharmacophoreColoring) {
				Pharmacophore3D p = new Pharmacophore3D(resultMolecule);
				resultMolecule = p.getPharmacophore();
				atomTypes = p.getColors();
			} else if (color instanceof NodeColor.AtomTypeColoring) {
				atomTypes = new int[resultMolecule.getAtomCount()];
				for(int i=0; i< atomTypes.length; i++) {
					atomTypes[i] = resultMolecule.getAtom(i).getAtno();
				}
			} else if (color instanceof NodeColor.SameColoring) {
				atomTypes = new int[resultMolecule.getAtomCount()];
				for(int i=0; i< atomTypes.length; i++) {
					atomTypes[i] = 1;
				}
			} else if (color instanceof NodeColor.ExtendedAtomColoring) {
				atomTypes = colorByDreidingType(null, resultMolecule);
			} else {
				throw new IllegalStateException();
			}
			
			// Cached as a semicolon list, for example types {6, 8, 7} become "6;8;7". This is the
			// string the branch above parses on a later run.
			resultMolecule.setProperty("atomTypes", intToString(atomTypes));
		}
		
		double [][] molCrd = MolGeom.getCoordniates(resultMolecule);
		
		// SIMPLE gives one NodeSimple per atom with its periodic-table van der Waals radius. Every
		// other node type is built by GaussianSum.create, with -1 as the ring-center argument when
		// ring centers are off.
		if(nodeType==AlignmentProperties.NodeType.SIMPLE) {
			nodes = new NodeList(color);
			for(int i=0; i< resultMolecule.getAtomCount(); i++) {
				NodeSimple a = new NodeSimple(molID,i,molCrd[i],atomTypes[i], resultMolecule.getAtom(i).getAtno());
				double r=PeriodicSystem.getVanDerWaalsRadius(resultMolecule.getAtom(i).getAtno());
				a.setVanDerWaalsRadius(r);
				nodes.add(a);
			}
		} else {
			int ringcenters = -1;
			if(createRingCenters) {
				ringcenters = flexibleRingSize;
			}
			nodes = GaussianSum.create(molID, resultMolecule, molCrd, nodeType,atomTypes,color,ringcenters);
		}
		int [] shapePoints = null;
		if(shape==AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE) {
			shapePoints = maxDistanceOnGraph(resultMolecule);
		} else if(shape==AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER) { 
			shapePoints = maxDistanceAndCenterOnGraph(resultMolecule);
		} else if(shape==AlignmentProperties.ShapeDescriptorPoints.MAX_4_DISTANT_POINTS) { 
			shapePoints = getSel2D(resultMolecule);
		} else if(shape==AlignmentProperties.ShapeDescriptorPoints.ADAPTIVE) {
			shapePoints = adaptiveShapesNodes(resultMolecule,nodes, adaptiveBondLimit);
		}
		// Shape points are atom indices used directly as node indices. A point that lands on a
		// non-atom node throws, and a type that already carries a shape label is not relabeled.
		if(shape!=AlignmentProperties.ShapeDescriptorPoints.NOTHING) {
			for(int i=0; i< shapePoints.length; i++) {
				Node n = nodes.get(shapePoints[i]);
				if(!n.isRealAtom()) {
					throw new IllegalStateException(n.isRealAtom()+" "+color.isShapeLabelled(n.getType()));
				}
				if(!color.isShapeLabelled(n.getType())) {
					int t = color.labelWithShape(n.getType());
					n.setType(t);
				}
			}

		}

		nodes.initSelectionAndTypes();

		AlignmentMolecule am=null; 
		if(!flexible) {
			am = new AlignmentMolecule(nodes);
			
		} else {
			// Flexible treatment needs a single connected fragment; this fails before any
			// rotatable bond search.
			if(resultMolecule.getFragCount()>1) {
				throw new AlignmentException("Molecule with multiple fragments cannot be treated flexible. Please remove fragments leaving only one.");  
			}
			try {
				FlexibleMoleculeGenerator flexGen = new FlexibleMoleculeGenerator();
				am = flexGen.generate();
			} catch (MolGeom.LinearBondAngleException l) {
				throw new IllegalStateException(l);
			}
		}
		// am receives its bond info, variables and iterator before the molecule is attached, and
		// before any distance data is set.
		am.extractBondInfo(resultMolecule);
		am.initVariables(enableTranslateAndRotate);

		am.createDFIterator();

		am.setMolecule(resultMolecule);
		if(generateDistanceRanges) {
			double [] mins=null;
			double [] maxs=null;
			Node [] selectedNodes = nodes.getSelectedNodes();
			// Pair count for the selected nodes, n(n-1)/2. For 5 selected nodes this is 10
			// entries, ordered (0,1),(0,2),(0,3),(0,4),(1,2) and so on.
			final int l = selectedNodes.length*(selectedNodes.length-1)/2;
			// Cached ranges are reused only for flexible molecules whose input already had
			// "atomTypes" and "mins". Their lengths must equal the current pair count, otherwise
			// generate throws.
			if(flexible && tS!=null && (resultMolecule.getProperty("mins")!=null)) {
				mins = doubleFromString(resultMolecule.getProperty("mins"));
				maxs = doubleFromString(resultMolecule.getProperty("maxs"));
				if(mins.length!=l || maxs.length!=l) {
					throw new IllegalStateException();
				}
			} else {
				// With no selected nodes, both arrays stay null and setDistanceData receives
				// nulls.
				if(selectedNodes.length>0) {
					mins = new double[l];
					maxs = new double[l];
					if(progressBar!=null) {
						int max=(int)((selectedNodes.length*(selectedNodes.length-1)/2.0));
						progressBar.setMinimum(0);
						progressBar.setMaximum(100);
						progressBar.start();
					}
					MinMaxDistance mm = new MinMaxDistance();
					mm.setMolecule(am);
					int pos=0;
					for (int i = 0; i < selectedNodes.length - 1; i++) {
						for (int j = i + 1; j < selectedNodes.length; j++) {
							// The map is reset before each pair so that one pair's search does not
							// carry over to the next.
							mm.resetMap();
							mm.setNode1(selectedNodes[i]);
							mm.setNode2(selectedNodes[j]);
							if(progressBar!=null) {
								double max=(selectedNodes.length*(selectedNodes.length-1)/2.0);
								// Percentage of pairs already done, for example pos 5 of 10 pairs
								// gives 50.
								int progress=(int)((pos/max)*100);
								progressBar.setProgress(progress);
							}
							double rmax = mm.calcMaxDist();
							double rmin = mm.calcMinDist();
                            
							// The two results are swapped when they come back in the wrong order,
							// so mins[pos] <= maxs[pos] always holds.
							if(rmin>rmax) {
								double d=rmax;
								rmax=rmin;
								rmin=d;
							}

							mins[pos] = rmin;
							maxs[pos] = rmax;
							pos++;
						}
					}
					// Stored on the working molecule in the same pair order, so a later flexible
					// run on it can reuse them.
					resultMolecule.setProperty("mins",doubleToString(mins));
					resultMolecule.setProperty("maxs",doubleToString(maxs));
				}
			}
			if(progressBar!=null) {
				progressBar.stop();
			}

			am.setDistanceData(mins,maxs);

			// These refresh calls run only in the distance-range branch, after MinMaxDistance has
			// worked on am.
			am.resetToOriginalCoordinates();
			am.updateGaussianProducts();
			am.updateIterator();
			am.updateRingCenters();
			// A non-rigid result is always the FlexibleMolecule built by
			// FlexibleMoleculeGenerator, so the cast holds; only it has constraints and dihedrals
			// to refresh.
			if(!am.isRigid()) {
				FlexibleMolecule fm = (FlexibleMolecule)am;
				fm.updateConstraints();
				fm.updateDihedrals();
			}
		}
		return am;
	}

	/**
	 * Joins the values with ';' and no trailing separator. It requires a non-empty array, because
	 * the last element is appended unconditionally.
	 */
	private static String intToString(int[] a) {
		String s = "";
		for(int i=0; i< a.length-1; i++) {
			s+= a[i]+";";
		}
		s+= a[a.length-1];
		return s;
	}

	/**
	 * Inverse of intToString, for example "6;8;7" gives {6, 8, 7}. A non-integer field throws
	 * NumberFormatException.
	 */
	private static int [] intFromString(String s) {
		String [] a = s.split(";");
		int [] ret = new int[a.length];
		for(int i=0; i< ret.length; i++) {
			ret[i] = Integer.parseInt(a[i]);
		}
		return ret;
	}

    /**
     * Same format as intToString, using Java's double-to-string conversion, which
     * Double.parseDouble reads back to the same value.
     */
    private static String doubleToString(double[] a) {
        String s = "";
        for(int i=0; i< a.length-1; i++) {
            s+= a[i]+";";
        }
        s+= a[a.length-1];
        return s;
    }

    private static double [] doubleFromString(String s) {
        String [] a = s.split(";");
        double [] ret = new double[a.length];
        for(int i=0; i< ret.length; i++) {
            ret[i] = Double.parseDouble(a[i]);
        }
        return ret;
    }

	/**
	 * Greedy spread of shape points. It starts from the atoms covered by selected nodes, then
	 * repeatedly adds the unselected atom whose nearest selected atom is farthest along the graph,
	 * as long as that distance exceeds bondLimit. With no selected nodes, it falls back to the two
	 * most distant atoms plus their path center.
	 */
	private int [] adaptiveShapesNodes(Molecule resultMolecule, NodeList nodes, int bondLimit) {
		// Requires exactly one real-atom node per atom, because node atom sequence numbers are
		// used as atom indices.
		if(resultMolecule.getAtomCount()!=nodes.getRealAtomCount()) {
			throw new IllegalStateException();
		}
		//TODO 3D?
		ShortestPath sp = new ShortestPath();
		sp.calculate(resultMolecule);
		BitSet selected=new BitSet(); //seq
		BitSet shapeat = new BitSet(); // seq-s
		Node [] sel=nodes.getSelectedNodes();
		if(sel.length==0) {
			return maxDistanceAndCenterOnGraph(resultMolecule);
		}
		for(int i=0; i< sel.length; i++) {
			if(sel[i].isRealAtom()) {
				selected.set(sel[i].getFirstAtomSeq(),true);
			} else {
				MultiCenterGaussian mu = (MultiCenterGaussian)sel[i];
				for(int j=0; j< mu.getMembers().length; j++) {
					selected.set(mu.getMembers()[j].getFirstAtomSeq(),true);
				}
			}
		}
		int [] path = new int[resultMolecule.getAtomCount()];
		int pos=-1;
		do {
			pos = -1;
			// max starts at bondLimit and the comparison is strict. With a limit of 4, an atom 6
			// away is taken but one exactly 4 away is not. On ties, the lowest atom index wins.
			int max=bondLimit;
			for(int i=0;i<resultMolecule.getAtomCount();i++) {
				if(!selected.get(i)) {
					int minDist=-1;
					// BitSet.length() is the highest set bit plus one, so the loop reaches every
					// selected atom.
					for(int j=0; j< selected.length(); j++) {
						if(selected.get(j)) {
							int l = sp.getPath(i,j,path);
							if(minDist==-1 || l<minDist) {
								minDist=l;
							}
						}
					}
					if(max<minDist) {
						max=minDist;
						pos=i;
					}
				}
			}
			// The chosen atom becomes selected too, so later rounds measure distances from it. The
			// loop ends once no atom clears the limit.
			if(pos!=-1) {
				shapeat.set(pos,true);
				selected.set(pos,true);
			}
		} while (pos!=-1);
		// Only the atoms added here are returned, in ascending index order; the initially selected
		// atoms are not included.
		int [] ret = new int[shapeat.cardinality()];
		int c=0;
		for(int i=0; i< shapeat.length(); i++) {
			if(shapeat.get(i)) {
				ret[c++]=i;
			}
		}
		return ret;
	}
	
	void setCreateRingCenters(boolean createRingCenters) {
		this.createRingCenters = createRingCenters;
	}


	public boolean isCreateRingCenters() {
		return createRingCenters;
	}

	public void setNotSpecCase(AlignmentProperties.ColorNotSpecifiedCase ncase) {
		color.setNotSpec(ncase);
	}

	public void setDehidrogenize(boolean dehidrogenize) {
		this.dehidrogenize = dehidrogenize;
	}

	void setShape(AlignmentProperties.ShapeDescriptorPoints shape) {
		this.shape = shape;
	}

	public Molecule getResultMolecule() {
		return resultMolecule;
	}

	public void setGenerateDistanceRanges(boolean generateDistanceRanges) {
		this.generateDistanceRanges = generateDistanceRanges;
	}

	public void setAromatize(boolean aromatize) {
		this.aromatize = aromatize;
	}

	void setProximityPotType(AlignmentProperties.ProximityPotentialType proximityPotType) {
		this.proximityPotType = proximityPotType;
	}

	public void setFlexibleRingRotatableBondCount(int rotatableBondsInRings) {
		flexibleRingRotatableBondCount = rotatableBondsInRings;
	}
	
	public void setFlexibleRingSize(int rotatableRingSize) {
		flexibleRingSize = rotatableRingSize;
	}

    public void setNodeType(AlignmentProperties.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public void setColor(AlignmentProperties.ColoringScheme color) {
        this.color = NodeColor.create(color);
    }

	public NodeColor getColor() {
		return color;
	}

	void setAdaptiveBondLimit(int adaptiveBondLimit) {
		this.adaptiveBondLimit = adaptiveBondLimit;
	}

	AlignmentProperties.NodeType getNodeType() {
		return nodeType;
	}

	int getAdaptiveBondLimit() {
		return adaptiveBondLimit;
	}

	public boolean isAromatize() {
		return aromatize;
	}

	public boolean isDehidrogenize() {
		return dehidrogenize;
	}

	public boolean isGenerateDistanceRanges() {
		return generateDistanceRanges;
	}

	AlignmentProperties.ProximityPotentialType getProximityPotType() {
		return proximityPotType;
	}

	AlignmentProperties.ShapeDescriptorPoints getShape() {
		return shape;
	}

	public int getFlexibleRingRotatableBondCount() {
		return flexibleRingRotatableBondCount;
	}

	public int getFlexibleRingSize() {
		return flexibleRingSize;
	}

	/**
	 * Returns, in ascending order, the indices of atoms with atomic number 7 or 8, that is
	 * nitrogen and oxygen.
	 */
	private static int [] getArrayOfON(Molecule m) {
		ArrayList atoms = new ArrayList(m.getAtomCount());
		for(int i=0; i< m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			if(a.getAtno()==7 || a.getAtno()==8) {
				atoms.add(new Integer(i));
			}
		}
		int [] atomsToMap = new int[atoms.size()];
		for(int i=0; i< atomsToMap.length; i++) {
			atomsToMap[i]=((Integer)atoms.get(i)).intValue();
		}
		return atomsToMap;
	}
	
	/**
	 * Returns every every-th atom index starting at 0. For 10 atoms and every=3, the size is
	 * ceil(10/3)=4 and the result is {0, 3, 6, 9}, so every slot is filled.
	 */
	private static int [] getArrayOf(Molecule m, int every) {
		int [] ret = new int[(int)Math.ceil(m.getAtomCount()/(double)every)];
		for(int i=0;i<ret.length;i++) {
			ret[i]=-1;
		}
		int j=0;
		for(int i=0; i< m.getAtomCount(); i++) {
			if((i%every)==0) {
				ret[j++]=i;
			}
		}
		return ret;
	}
	
	/**
	 * Gives atomic numbers at the listed atom positions and -1 everywhere else.
	 */
	private static int [] colorByAtNo(int [] atoms, Molecule m) {
		int [] ret = new int[m.getAtomCount()];
		for(int i=0;i<ret.length;i++){
			ret[i]=-1;
		}
		for(int i=0; i< atoms.length; i++) {
			ret[atoms[i]] = m.getAtom(atoms[i]).getAtno();
		}
		return ret;
	}

	/**
	 * Computes a type code per original atom from the Dreiding type. Code 61 becomes 61 + atomic
	 * number + 61, and then every code is incremented. For example, type 61 on sulfur (16) gives
	 * 139, and type 10 gives 11. m is changed in place, but its original atom count is restored
	 * before returning.
	 */
	private static int [] colorByDreidingType(int [] atoms, Molecule m) {
		Dreiding d = new Dreiding();
		d.setAromatize(false);
		int atomCount = m.getAtomCount();
		// Dreiding typing needs explicit hydrogens. They must be appended after the existing atoms
		// so that indices 0..atomCount-1 keep meaning the same atoms.
		m.hydrogenize(true);
		for(int i=atomCount;i< m.getAtomCount(); i++) {
			if(m.getAtom(i).getAtno()!=1.0) {
				throw new IllegalStateException("Explicit H aroms were not added to the end of the atomlist");
			}
		}
		d.calculateAtomTypes(m);
		int l=0;
		// generate passes null, so every original atom gets a type.
		if(atoms!=null) {
			l=atoms.length;
		} else {
			l=atomCount;
		}
		int [] ret = new int[l];
		for(int i=0;i<l;i++){
			ret[i]=-1;			
		}
		for(int i=0; i< l; i++) {
			int pos=i;
			if(atoms!=null) {
				pos = atoms[i];
			}
			ret[pos] = d.getDreidingAtomTypeID(pos);
			if(ret[pos]==61) {
				ret[pos]+=m.getAtom(pos).getAtno()+61;
			}
			ret[pos]++;
		}
		// Removing atoms from the end drops exactly the hydrogens added above.
		while(m.getAtomCount()>atomCount) {
			m.removeAtom(m.getAtomCount()-1);
		}
		
		return ret;
	}
	
	/**
	 * Gives 1 at the selected atom positions and -1 everywhere else.
	 */
	private static int [] colorSame(int [] selectedAtoms, int allAtomCount) {
		int [] ret = new int[allAtomCount];
		for(int i=0;i<ret.length;i++) {
			ret[i]=-1;
		}
		for(int i=0; i< selectedAtoms.length; i++) {
			ret[selectedAtoms[i]]=1;
		}
		return ret;
	}
	
	/**
	 * Returns the atom pair with the largest shortest-path distance; on ties, the first pair in
	 * (i, j) order is kept. For a single atom, the result is {0, 0}.
	 */
	static int [] maxDistanceOnGraph(Molecule m) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(m);
		int [] ret = new int [2];
		int max=-1;
		for(int i=0; i< m.getAtomCount()-1; i++) {
			for(int j=i+1; j< m.getAtomCount();j++) {
				int curr = sp.minDist(i,j);
				if(max==-1 || curr>max) {
					max=curr;
					ret[0]=i;
					ret[1]=j;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Finds 2 most distant points on the graph and returns them along with
	 * the center of the shortest path between them
	 */
	static int [] maxDistanceAndCenterOnGraph(Molecule m) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(m);
		int [] ret = new int [3];
		int max=-1;
		for(int i=0; i< m.getAtomCount()-1; i++) {
			for(int j=i+1; j< m.getAtomCount();j++) {
				int curr = sp.minDist(i,j);
				if(max==-1 || curr>max) {
					max=curr;
					ret[0]=i;
					ret[1]=j;
				}
			}
		}
		// The center is the middle entry of the path. For example, pathLen 5 gives path[2], the
		// third atom, and pathLen 4 also gives path[2].
		int [] path = new int[m.getAtomCount()];
		int pathLen = sp.getPath(ret[0],ret[1],path);
		ret[2]=path[pathLen/2];
		return ret;
	}
	
	/**
	 * Picks up to four atoms spread over the molecular graph. It starts from the two most distant
	 * atoms and marks every atom on the paths between chosen atoms as denied. It then repeatedly
	 * adds the non-denied atom whose nearest denied atom is farthest, but only if that distance is
	 * at least THR. Molecules with fewer than 4 atoms return all their atoms.
	 */
	private static class AtomSelection2D {
		private int [] selected;
		private BitSet deny;
		private ShortestPath sp;
		private int [] path;
		private int THR = 4;
		AtomSelection2D(Molecule m ) {
			if(m.getAtomCount()<4) {
				selected = new int[m.getAtomCount()];
				for(int i=0; i< selected.length; i++) {
					selected[i]=i;
				}
			} else {
				sp = new ShortestPath();
				sp.calculate(m);
				int maxD = -1;
				int [] tmp = new int[4];
				int tmpLength=0;
				path = new int[m.getAtomCount()];
				// Symmetric matrix of graph distances, filled once so the selection loop does not
				// query ShortestPath repeatedly.
				int [][] distmx = new int[m.getAtomCount()][m.getAtomCount()];
				for(int i=0; i< distmx.length-1; i++) {
					for(int j=i+1; j< distmx.length; j++) {
						distmx[i][j]=sp.minDist(i,j);
						distmx[j][i]=distmx[i][j];
						if(maxD==-1 || distmx[i][j]>maxD) {
							maxD=distmx[i][j];
							tmp[0]=i;
							tmp[1]=j;
							tmpLength=2;
						}
					}
				}
				deny = new BitSet(m.getAtomCount());
				deny(tmp[0],tmp[1]);
				int maxOfMins; 
				do {
					maxOfMins = -1;
					int maxPos=-1;
					for(int i=0; i< m.getAtomCount(); i++) {
						if(!deny.get(i)) {
							int min = -1;
							for(int j=0; j< m.getAtomCount(); j++) {
								if(deny.get(j)) {
									if(min==-1 || distmx[i][j]<min) {
										min=distmx[i][j];
									}
								}
							}
							if(min!=-1) {
								if(maxOfMins==-1 || maxOfMins<min) {
									maxOfMins=min;
									maxPos=i;
								}
							}
						}
					}
					// A best candidate closer than THR to the denied set ends the search, so fewer
					// than four atoms may be returned.
					if(maxOfMins<THR) {
						maxOfMins=-1;
					}
					if(maxOfMins!=-1) {
						// The paths from every already chosen atom to the new one are denied,
						// which keeps later picks away from the whole spanned region.
						for(int i=0; i< tmpLength; i++) {
							deny(tmp[i],maxPos);
						}
						tmp[tmpLength++]=maxPos;
					}
				} while (maxOfMins!=-1 && tmpLength<4);
				selected = new int[tmpLength];
				System.arraycopy(tmp,0,selected,0,tmpLength);				
			}
		}
		
		/**
		 * Marks every atom on the shortest path from a1 to a2, endpoints included, as denied.
		 */
		private void deny(int a1, int a2) {
			int pathLen = sp.getPath(a1,a2,path);
			for(int i=0; i< pathLen; i++) {
				deny.set(path[i],true);
			}			
		}

		public int [] getSelected() { 
			return selected;			
		}
	}
	
	private static int [] getSel2D(Molecule m) {
		AtomSelection2D q = new AtomSelection2D(m);
		return q.getSelected();
	}

	/**
	 * Takes two to four vertices from a Tetrahedron built on the coordinates. A vertex of -1 means
	 * absent, and A4 is consulted only when A3 is present.
	 */
	private static int [] getSel3D(Molecule m) {
		Tetrahedron t = new Tetrahedron(MolGeom.getCoordniates(m));
		int l = 2;
		if(t.getA3()!=-1) {
			l++;
			if(t.getA4()!=-1) {
				l++;
			}
		}
		int [] ret = new int[l];
		ret[0]=t.getA1();
		ret[1]=t.getA2();
		
		if(t.getA3()!=-1) {
			ret[2]=t.getA3();
			if(t.getA4()!=-1) {
				ret[3]=t.getA4();
			}
		}
		return ret;
	}

	/**
	 * Builds the flexible model. It works on private copies of the bond and connection tables
	 * because opened ring bonds are rewritten as -2 in btab, and getNeigh and traverseOnBonds then
	 * refuse to cross them.
	 */
	private class FlexibleMoleculeGenerator {
		private ArrayList<MolecularConstraint> ringConstraints;
        private ArrayList<Dihedral> dihedrals;
        private int [][] ctab;
        private BondTable btab;
        private RotatableBondDetector rota;
        private BitSet rotatableBonds = new BitSet();
		/**
		 * For each atom, the indices of the SSSR rings it belongs to; deletable compares these
		 * lists.
		 */
		private int [][] sssri;
		/**
		 * One entry per SSSR ring, non-null only for rings chosen to be opened.
		 */
		private RingProp[] ringP;
		/**
		 * Bond indices lying inside multicenter nodes; these are never chosen for opening.
		 */
		private BitSet nonDeletables;
		/**
		 * Atom-by-atom matrix holding, for each bond with a dihedral, that dihedral's list index
		 * in both directions, or -1 otherwise.
		 */
		private int [][] btabForDihedrals;

		private boolean isAtomSeq(int a) {
			return (a>=0 && a<resultMolecule.getAtomCount());
		}
		
		/**
		 * For every pair of member atoms in a multicenter node, marks their bond if they are
		 * bonded directly. Otherwise, if they share a neighbor, it marks both bonds to the first
		 * shared neighbor found.
		 */
		private BitSet markMemberOfAMulMultiCenter(GaussianSum gs) {
			BitSet ret = new BitSet();
			for(int i=0; i< gs.size(); i++) {
				if(gs.get(i) instanceof MultiCenterGaussian) {
					AtomicGaussian [] a = ((MultiCenterGaussian)gs.get(i)).getMembers();
					for(int j=0; j< a.length -1; j++) {
						int bj = a[j].getFirstAtomSeq(); 
						for(int k=j+1; k< a.length; k++) {
							int bk = a[k].getFirstAtomSeq();
							int bondIndex=btab.getBondIndex(bj,bk);
							int ci = -1;
							if(bondIndex>-1) {
								ret.set(bondIndex,true);
							} else if((ci=commonNeihgbor(bj,bk))!=-1) { 
								ret.set(btab.getBondIndex(bj,ci),true);
								ret.set(btab.getBondIndex(bk,ci),true);
							}
						}
					}
				}
			}
			return ret;
		}
		
		/**
		 * Returns the first atom, in connection table order, that is bonded to both i and j, or -1
		 * if there is none.
		 */
		private int commonNeihgbor(int i, int j) {
			for(int k=0;k<ctab[i].length;k++) {
				for(int l=0; l<ctab[j].length;l++) {
					if(ctab[i][k]==ctab[j][l]) {
						return ctab[i][k];
					}
				}
			}
			return -1;
		} 
		
        /**
         * Order matters here. Rotatable flags are computed first, then ring handling may clear
         * flags and open ring bonds, and only then are dihedrals built on the remaining rotatable
         * bonds.
         */
        public AlignmentMolecule generate() throws MolGeom.LinearBondAngleException, AlignmentException {
            ringConstraints = new ArrayList<MolecularConstraint>();
            dihedrals = new ArrayList<Dihedral>();
            btab = BondTable.cloneBondTable(resultMolecule.getBondTable());
            ctab = MolGeom.arrayCopy(resultMolecule.getCtab());
            rota = new  RotatableBondDetector(resultMolecule);
			btabForDihedrals = new int[resultMolecule.getAtomCount()][resultMolecule.getAtomCount()];
			for(int i=0; i< btabForDihedrals.length; i++) {
				Arrays.fill(btabForDihedrals[i],-1);
			}
			TopologyAnalyser top = new TopologyAnalyser();
			top.setLicenseEnvironment("3D Alignment");
            top.setMolecule(resultMolecule,1); //used for ring bond info.
            rotatableBonds.clear();
            // calcRotatableBond ignores unbonded pairs, so only real bonds receive a flag.
            for(int b=0; b< resultMolecule.getAtomCount() -1; b++) {
                for(int c=b+1; c< resultMolecule.getAtomCount(); c++) {
                    calcRotatableBond(b,c);
                }
            }
            // The flags are checked again after ring setup, because that step can clear all of
            // them.
            if(rotatableBonds.cardinality() > 0) {
                setUpTweakableRings();
                if(rotatableBonds.cardinality()>0) {
                    for(int b=0; b< resultMolecule.getAtomCount() -1; b++) {
                        for(int c=b+1; c< resultMolecule.getAtomCount(); c++) {
                            // An index of 0 or more excludes unbonded pairs (-1) and bonds already
                            // opened into constraints (-2).
                            if(btab.getBondIndex(b,c)>=0) {
								if(isRotatableBond(b,c)) {
									BitSet rotC = getAtomsToRotate(b,c);
                                    BitSet rotB = getAtomsToRotate(c,b);
                                    // bb and cc are the first neighbors of b and c, other than
                                    // each other, across bonds that are not opened. They define
                                    // the dihedral bb-b-c-cc, and a terminal atom gives -1, which
                                    // means no dihedral.
                                    int bb = getNeigh(b,c);
                                    int cc = getNeigh(c,b);
                                    if(bb!=-1 && cc!=-1) {
										if(!isAtomSeq(bb) || !isAtomSeq(b) || !isAtomSeq(c) || !isAtomSeq(cc)) {
											throw new IllegalStateException();
										}
                                        // The two sides of the bond, plus b and c themselves, must
                                        // cover every atom exactly once. A bond still inside a
                                        // closed ring would let one side reach the other, and the
                                        // count would no longer match.
                                        if(rotC.cardinality()+ rotB.cardinality()+2 != resultMolecule.getAtomCount()) { 
											System.err.println("b: "+b+" c: "+c);
											System.err.println("rotB: "+rotB);
											System.err.println("rotC: "+rotC);
											throw new IllegalStateException();
                                        }
										// Both sides must be non-empty; otherwise the rotation
										// would move nothing.
										if(rotB.cardinality()>0 && rotC.cardinality()>0) {
											// Ring-center nodes whose member atoms lie on a side
											// are added to that side, so they rotate together with
											// their atoms.
											tryToAddRingCentersTo(rotB,b);
											tryToAddRingCentersTo(rotC,c);
											Dihedral d = new Dihedral(bb,b,c,cc,rotB,rotC,nodes,2);
                                            // Bonds in rings, judged by TopologyAnalyser, get a
                                            // dihedral that is not randomized.
                                            d.setDisableForRandomize(top.isRingBond(btab.getBondIndex(b,c)));
                                            dihedrals.add(d);
											int pos = dihedrals.size()-1;
											btabForDihedrals[b][c]=pos;
											btabForDihedrals[c][b]=pos;//TODO store indices
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
			if(ffi!=null && ffi instanceof FFTest) {
				FFTest fft= (FFTest)ffi;
				fft.setDihedrals(this.dihedrals);
			}
			// Fails if any bond inside a multicenter node is still rotatable.
			checkFlexiblePathInMultiCenterBonds();
            AlignmentMolecule ret = null;
            // No dihedrals means a plain rigid AlignmentMolecule; the ring constraints and
            // proximity pairs are used only by FlexibleMolecule.
            if(dihedrals.isEmpty()) {
                ret = new AlignmentMolecule(nodes);
            } else  {
                FlexibleMolecule f = new FlexibleMolecule(nodes,dihedrals,
                        ringConstraints,btabForDihedrals);
                setUpProxy(f);
                ret = f;
            }
            return  ret;
        }
		
		/**
		 * Multicenter nodes are the last getMulticenterNodeCount entries of the sum, and their
		 * node index i is added to b. If a node's atoms lie partly in b and adding the pivot atom
		 * bat completes them, the node and its first atom are added too. For example, ring
		 * {3,4,5,6,7,8} with side {4..8} and bat=3 qualifies. Any other split throws.
		 */
		private void tryToAddRingCentersTo(BitSet b, int bat) {
			if(!(nodes instanceof GaussianSum)) {
				return;
			}
			BitSet tmp = new BitSet();
			GaussianSum gs = (GaussianSum)nodes;
			int start = gs.size()-gs.getMulticenterNodeCount();
			for(int i=start; i< gs.size(); i++) {
				tmp.clear();
				MultiCenterGaussian mu = ((MultiCenterGaussian)gs.get(i));
				mu.markAtoms(tmp);
				int atomCount = tmp.cardinality();
				tmp.and(b);
				if(tmp.cardinality()==atomCount) {
					b.set(i);
				} else {
					if(tmp.cardinality()==0) {
						continue; //not a member
					} else {
						tmp.set(bat);
						if(tmp.cardinality()==atomCount) {
							b.set(i);
							b.set(mu.getFirstAtomSeq(),true);
						} else {
							System.err.println(tmp);
							System.err.println(mu.toString());
							throw new IllegalStateException("Ring node members are tweaked");
						}

					}
				}
			}
		}

		public ArrayList<MolecularConstraint> getRingConstraints() {
            return ringConstraints;
        }

        /**
         * Returns the first neighbor of i, other than not, whose bond has not been opened, or -1
         * if there is none.
         */
        private int getNeigh(int i, int not) {
            for(int j=0; j< ctab[i].length; j++) {
                if(ctab[i][j]!=not) {
                    if (btab.getBondIndex(i,ctab[i][j])==-2) {
                        continue;
                    }
                    return ctab[i][j];
                }
            }
            return -1;
        }

        /**
         * Recursive depth-first walk that marks every atom reachable from atom without crossing
         * opened bonds; the recursion depth can reach the atom count.
         */
        private void traverseOnBonds(int atom, BitSet visited) {
            for(int i=0; i< ctab[atom].length; i++) {
                if (btab.getBondIndex(atom,ctab[atom][i])==-2) {
                    continue;
                }
                int neigh = ctab[atom][i];
                if(!visited.get(neigh)) {
                    visited.set(neigh,true);
                    traverseOnBonds(neigh,visited);
                }
            }
        }
		
		private void checkFlexiblePathInMultiCenterBonds() {
			for(int i=0; i<nodes.size() -1; i++) {
				if(getNode(i) instanceof MultiCenterGaussian) {
					AtomicGaussian [] a = ((MultiCenterGaussian)getNode(i)).getMembers();
					for(int j=0; j< a.length-1;j++) {
						for(int k=j+1; k< a.length; k++) {
							int pos = btab.getBondIndex(a[j].getFirstAtomSeq(),a[k].getFirstAtomSeq());
							if(pos>-1) {
								if(rotatableBonds.get(pos)) {
									throw new IllegalStateException("Flexible path found at multicenter bonds");
								}
							}
						}
					}
				}
			}
		}

        /**
         * atom2 and atom3 are marked first so the walk cannot cross back over the bond, then both
         * are cleared. The result is atom3's side of the bond, without atom3 itself.
         */
        private BitSet getAtomsToRotate(int atom2, int atom3) {
            BitSet visited = new BitSet(resultMolecule.getAtomCount());
            visited.set(atom2,true);
            visited.set(atom3,true);
            traverseOnBonds(atom3,visited);
            visited.set(atom2,false);
            visited.set(atom3,false);
            return visited;
        }

        /**
         * Only valid for bonded atoms, since the BitSet is indexed by the bond index.
         */
        public boolean isRotatableBond(int a1, int a2) {
            return rotatableBonds.get(btab.getBondIndex(a1,a2));
        }


        /**
         * A bond index of -1 means the atoms are not bonded, so no flag is set.
         */
        private void calcRotatableBond(int a1, int a2) {
            int b = btab.getBondIndex(a1,a2);
            if(b==-1)
                return;
            rotatableBonds.set(b,rota.isRotatableBond(b));
        }

        private Node getNode(int i) {
            return nodes.get(i);
        }

		/**
		 * Sets up the proximity constraints
		 * @param fm
		 */
		void setUpProxy(FlexibleMolecule fm) {
			// Proximity terms are set up only for flexible molecules with a proximity type other
			// than NONE.
			if(dihedrals.isEmpty() || proximityPotType==AlignmentProperties.ProximityPotentialType.NONE) {
				return;
			}
			// Without a force field, the potential matching proximityPotType is used. With one, a
			// force-field proximity constraint is used and dihedrals receive force-field terms as
			// well.
			if(ffi==null) {
				ProximityPotential pot = null;
				if(proximityPotType==AlignmentProperties.ProximityPotentialType.PROX_COMPLEX) {
					pot = new ProximityPotentialComplex();
				}
				if(proximityPotType==AlignmentProperties.ProximityPotentialType.PROX_SIMPLE) {
					pot = new ProximityPotentialSimple(PROX_WEIGHT);
				}
				if(proximityPotType==AlignmentProperties.ProximityPotentialType.PROX_GAUSS) {
					pot = new ProximityPotentialGauss(PROX_WEIGHT);
				}
				fm.setProximityConstraint(new ProximityConstraint(pot));
			} else {
				fm.setProximityConstraint(new ProximityConstraintFF(ffi));
				fm.addForceFieldPotentialToDihedrals();
			}
			ArrayList<Node[]> vec = new ArrayList<Node[]>(nodes.getRealAtomCount()*nodes.getRealAtomCount());
			ArrayList<Node[]> vecSel = new ArrayList<Node[]>(nodes.getRealAtomCount()*nodes.getRealAtomCount());
			int [] path = new int[resultMolecule.getAtomCount()+1]; 
			ShortestPath sp = new ShortestPath();
			sp.setNNodes(resultMolecule.getAtomCount());
			sp.calculate(btab);
			ShortestPath rigidPath = new ShortestPath();
			// A copy of the bond table with every rotatable bond removed, so rigidPath queries run
			// within rigid fragments only.
			BondTable rigidBtab = BondTable.cloneBondTable(btab);
			for(int i=0;i<resultMolecule.getAtomCount();i++) {
				for(int j=0;j<resultMolecule.getAtomCount();j++) {
					int bond = btab.getBondIndex(i,j);
					if(bond>=0) {
						if(rotatableBonds.get(bond)) {
							rigidBtab.setBondIndex(i,j,-1);
						}
					}
				}
			}
			rigidPath.setNNodes(resultMolecule.getAtomCount());
			rigidPath.calculate(rigidBtab);
			for(int i=0;i<nodes.size()-1;i++) {
				Node n1 = getNode(i);
				if(n1 instanceof VanDerWaalsInterface) {
					for(int j=i+1;j<nodes.size();j++) {
						Node n2 = getNode(j);
						if(n2 instanceof VanDerWaalsInterface) {
							int atom1 = -1;
							if(n1.isRealAtom()) {
								atom1 = n1.getFirstAtomSeq();
							}
							int atom2 = -1;
							if(n2.isRealAtom()) {
								atom2 = n2.getFirstAtomSeq();
							}
							int pathLen = -1;

							// For two plain atom nodes, directly bonded pairs are skipped. Because
							// opened ring pairs are marked -2 rather than -1, pairs held by ring
							// constraints are skipped too.
							if(atom1!=-1 && atom2!=-1 && (!(n1 instanceof MultiCenterGaussian)) && (!(n2 instanceof MultiCenterGaussian))) {
								if(btab.getBondIndex(atom1,atom2)!=-1) {
									continue;
								}
								pathLen = sp.getPath(atom1,atom2,path);
							} else if(n1 instanceof MultiCenterGaussian && n2 instanceof AtomicGaussian) {
								MultiCenterGaussian mu = ((MultiCenterGaussian)n1);
								for(int k=0; k<mu.getMembers().length; k++) {
									AtomicGaussian atomicGaussian = mu.getMembers()[k];
									int curr = sp.getPath(atomicGaussian.getFirstAtomSeq(),atom2,path);
									if(pathLen==-1 || curr<pathLen) {
										pathLen=curr;
										atom1=atomicGaussian.getFirstAtomSeq();
									}
								}								
							} else if(n2 instanceof MultiCenterGaussian && n1 instanceof AtomicGaussian) {
								MultiCenterGaussian mu = ((MultiCenterGaussian)n2);
								for(int k=0; k<mu.getMembers().length; k++) {
									AtomicGaussian atomicGaussian = mu.getMembers()[k];
									int curr = sp.getPath(atomicGaussian.getFirstAtomSeq(),atom1,path);
									if(pathLen==-1 || curr<pathLen) {
										pathLen=curr;
										atom2=atomicGaussian.getFirstAtomSeq();
									}
								}
							} else if(n1 instanceof MultiCenterGaussian && n2 instanceof MultiCenterGaussian) {
								MultiCenterGaussian mu1 = ((MultiCenterGaussian)n1);
								MultiCenterGaussian mu2 = ((MultiCenterGaussian)n2);
								for(int k1=0; k1<mu1.getMembers().length; k1++) {
									AtomicGaussian atomicGaussian1 = mu1.getMembers()[k1];
									for(int k2=0; k2<mu2.getMembers().length; k2++) {
										AtomicGaussian atomicGaussian2 = mu2.getMembers()[k2];
										int curr = sp.getPath(atomicGaussian1.getFirstAtomSeq(),atomicGaussian2.getFirstAtomSeq(),path);
										if(pathLen==-1 || curr<pathLen) {
											pathLen=curr;
											atom1=atomicGaussian1.getFirstAtomSeq();
											atom2=atomicGaussian2.getFirstAtomSeq();
										}
									}
								}
							}

							// A pair qualifies only if its graph path length is greater than 3 and
							// the query on the table without rotatable bonds returns 1.
							if(pathLen>3) { 
								int pathLenRigid = rigidPath.getPath(atom1,atom2,path);
								if(pathLenRigid==1) { 
									// Excludes multicenter pairs whose closest members are the
									// same atom.
									if(atom1!=atom2) {
										if(n1.isSelected() && n2.isSelected()) {
											vecSel.add(new Node[]{n1, n2});
										}
										// vec collects only atom-level pairs, while vecSel also
										// takes multicenter pairs when both nodes are selected.
										if(!(n1 instanceof MultiCenterGaussian) && !(n2 instanceof MultiCenterGaussian)) {
											vec.add(new Node[]{n1,n2});
											if(n1 instanceof MolecularGaussianProduct) {
												throw new IllegalStateException("Proximity cannot exist on atommic product.");
											}
											if(n2 instanceof MolecularGaussianProduct) {
												throw new IllegalStateException("Proximity cannot exist on atommic product.");
											}
										}
									}
								}
							}
						}
					}
				}
			}
			fm.setProximityEnabledNodes(vec.toArray(new Node[vec.size()][]));
			fm.setProximityEnabledNodesSelected(vecSel.toArray((new Node[vecSel.size()][])));
		}

		/**
		 * Describes a ring chosen for opening: its atoms in ring order, its rotatable and
		 * deletable bond counts, and, once opened, the removed bond and its index.
		 */
		private class RingProp {
			int deletedBondAtom1 = -1;
			int deletedBondAtom2 = -1;
			int rotatableBondCount;
			int deletableBondCount;
			int btabOfDeleted;
			int [] atoms;

			public RingProp(int rotatableBondCount, int deletableBondCount, int[] atoms) {
				this.rotatableBondCount = rotatableBondCount;
				this.deletableBondCount = deletableBondCount;
				this.atoms = atoms;
			}
			
			/**
			 * Opens the deletable ring bond whose two atoms have the fewest neighbors in total.
			 * For example, a 2+2 bond (sum 4) beats a 3+2 bond (sum 5), and on ties the first one
			 * in ring order wins. The bond length is held by a constraint, and so is the distance
			 * from each atom to the other atom's remaining neighbors.
			 */
			void substituteBondWithConstr() {
				int minInd = -1;
				int minVal = -1;
				for(int j=0; j< atoms.length; j++) {
					int a1=atoms[j];
					int a2 =atoms[(j+1==atoms.length)?0:j+1];
					int c =ctab[a1].length+ctab[a2].length;
					if(deletable(a1,a2)) {
						if(minVal==-1 || c<minVal) {
							minVal=c;
							minInd=j;
						}
					}
				}
				// A ring recorded for opening must have at least one deletable bond.
				if(minInd==-1) {
					throw new IllegalStateException();
				}
				int a1= atoms[minInd];
				int a2 = atoms[(minInd+1==atoms.length)?0:minInd+1];
				deletedBondAtom1=a1;
				deletedBondAtom2=a2;
				btabOfDeleted=btab.getBondIndex(a1,a2);
				createRingConstr(a1,a2);

				for(int i=0; i< ctab[a1].length; i++) {
					if(ctab[a1][i]!=a2) {
						createRingConstr(a2,ctab[a1][i]);
					}
				}

				for(int i=0; i< ctab[a2].length; i++) {
					if(ctab[a2][i]!=a1) {
						createRingConstr(a1,ctab[a2][i]);
					}
				}

			}

			/**
			 * Node indices must equal atom indices for these atoms. The constraint holds the
			 * current distance r0, and the pair is marked -2 in btab so that the traversals and
			 * proximity setup treat it as opened.
			 */
			private void createRingConstr(int atom1, int atom2) {
				Node n1 = nodes.get(atom1);
				Node n2 = nodes.get(atom2);
				if(n1.isRealAtom() && n2.isRealAtom()) {
					if(n1.getFirstAtomSeq()!=atom1) {
						throw new IllegalStateException("Atom 1 mismatch at ringconstr");
					}
					if(n2.getFirstAtomSeq()!=atom2) {
						throw new IllegalStateException("Atom 2 mismatch at ringconstr");
					}
					double r0 = MolGeom.getLength(n1.getCrd(),n2.getCrd());
					MolecularConstraint mc=new MolecularConstraint(n1,n2,new QuadraticPotential(r0,RING_CONSTRAINT_WEIGHT,RING_CONSTRAINT_TOLERANCE));
					ringConstraints.add(mc);
					btab.setBondIndex(atom1,atom2,-2);
					btab.setBondIndex(atom2,atom1,-2);
				} else {
					throw new IllegalStateException();
				}
			}
		}
		
		/**
		 * Decides which rings stay rigid and which are opened. Rigid rings have all their bonds
		 * cleared from rotatableBonds. Rings kept flexible are recorded in ringP and finally
		 * opened by substituteBondWithConstr.
		 */
		private void setUpTweakableRings() {
			if(nodes instanceof GaussianSum) {
				nonDeletables = markMemberOfAMulMultiCenter((GaussianSum)nodes);
			}
			int [][] sssr = resultMolecule.getSSSR();
			if(sssr.length==0) {
				return;
			}
			sssri= resultMolecule.getSSSRIdxesForAtoms();
			ringP = new RingProp[sssr.length];
			boolean changed=true;
			// Every ring no larger than flexibleRingSize is made rigid. After each change the scan
			// restarts, and it stops once a full pass changes nothing.
			while(changed) {
				changed=false;
				for(int i=0; i< sssr.length; i++) {
					if(sssr[i].length<=flexibleRingSize) {
						changed = markTheseBondsRigid(sssr[i]);
						if(changed) {
							break;
						}
					}
				}
			}
			if(rotatableBonds.cardinality()==0) {
				return;
			}
			changed = true;
			// Rings without deletable bonds, or with no more than flexibleRingRotatableBondCount
			// rotatable bonds, are made rigid. For example, with a limit of 4, a large ring with 5
			// rotatable bonds is recorded and one with 4 is made rigid. Fused rings share bonds,
			// so a change restarts the whole scan and clears the ringP entries it revisits.
			while(changed) {
				changed=false;
				for(int i=0; i< sssr.length; i++) {
					int bondCount = sssr[i].length;
					ringP[i] = null;
					int rotBondcount = 0;
					int deletableCount=0;
					for(int j=0; j< bondCount; j++) {
						int a1=sssr[i][j];
						int a2 =sssr[i][(j+1==bondCount)?0:j+1];
						if(deletable(a1,a2)) {
							deletableCount++;
						}
						if(isRotatableBond(a1,a2)) {
							rotBondcount++;
						}
					}
					if(deletableCount==0) { //TODO ringban is legyenek dihedralok
						changed  = markTheseBondsRigid(sssr[i]);
						if(changed) {
							break;
						}
					}
					if(rotBondcount>flexibleRingRotatableBondCount) {
						ringP[i] = new RingProp(rotBondcount,deletableCount,sssr[i]);
					} else {
						changed = markTheseBondsRigid(sssr[i]);
						if(changed) {
							break;
						}
					}
				}
			}
			for(int i=0; i< ringP.length; i++) {
				if(ringP[i]!=null) {
					ringP[i].substituteBondWithConstr();
				}
			}
		}
		
		/**
		 * Clears the rotatable flag of every bond in the ring, wrapping from the last atom back to
		 * the first. It returns true only if some flag was set before, which is what lets the
		 * calling loops terminate.
		 */
		private boolean markTheseBondsRigid(int [] a) {
			boolean ret=false;
			for(int i=0; i< a.length; i++) {
				int a1 = a[i];
				int a2 = a[(i+1==a.length)?0:i+1];
				if(rotatableBonds.get(btab.getBondIndex(a1,a2))) {
					ret=true;
				}
				rotatableBonds.set(btab.getBondIndex(a1,a2),false);
			}
			return ret;
		}
		
		/**
		 * A bond is deletable unless it belongs to a multicenter node, or its two atoms share two
		 * or more SSSR rings.
		 */
		private boolean deletable(int at1, int at2) {
			if(nonDeletables!=null) {
				if(nonDeletables.get(btab.getBondIndex(at1,at2))) {
					return false;
				}
			}
			int [] a1 = sssri[at1];
			int [] a2 = sssri[at2];
			int found=0;
			for(int i=0; i< a1.length; i++) {
				for(int j = 0; j< a2.length; j++) {
					if(a1[i] == a2[j]) {
						found++;
						if(found==2) {
							return false; // bond is part of 2 rings
						}
					}	
				}
			}
			return true;
		}
	}
}
