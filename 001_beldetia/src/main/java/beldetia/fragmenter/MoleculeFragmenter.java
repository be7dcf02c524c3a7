package beldetia.fragmenter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class implements a molecule fragmenter algorithm:
 * <ol>
 * <li>Carbon - carbon bonds next to a carbon - non-carbon bond are cleaved, single bonds
 * (ring bonds only if "cleaveAliphaticRingBonds" is set) and aromatic bonds
 * (only if "cleaveAromaticBonds" is set).
 * <li>The cleaved molecule splits into primitive fragments.
 * The result of this step is the set of the molecule components (atom containers).
 * <li>The "neighbour map" is created collecting the cleaved bonds touching common fragments
 * and the those numbers are stored in the map. In other words
 * the map stores the neighbours for each cleaved bond as neighbour relationships.
 * <li>During the step the "maxBondCount" condition is taking into consideration too.
 * This is the upper limit of the number of the bonds of the generated results.
 * <li>Finally the set of paths are calculated from the "neighbour map"
 * applying the common algorithms on graphs,
 * so the set of the paths will contain all the splitting possibilities.
 * Afterwards the paths will be joined corresponding to the adjacency of the edges
 * so the intermediate components and the final components easily can be generated
 * re-joining the components within a molecule container.
 * </ol>
 * Primary facilities and the main work is done on the primary fragments of
 * the molecule. These will be used to form the intermediate and the final
 * (generation of all splitting possibilities) fragments.<br>
 *
 *
 * The molecule to fragment is given with setMolecule, and the
 * setCleaveAromaticBonds, setCleaveAliphaticRingBonds,
 * setMaxBondCount, setExplicitizedOutput properties
 * affect the calculation of the fragmentation results.
 */
public class MoleculeFragmenter implements Licensable {
  private static final String FILTER_SMILES_FORMAT = "smiles:u";
  private Molecule molecule;
  private int maxBondCount = Integer.MAX_VALUE;
  private boolean explicitizedOutput = false;
  private boolean cleaveAromaticBonds = false;
  private boolean cleaveAliphaticRingBonds = true;
  private String licenseEnviroment = "";
  private final SmilesExport smilesExport = new SmilesExport();

  private static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();

  private static final int INTEGER_MEMORY_SIZE = 22;
  /**
   * The budget counts stored Integer elements, not lists, and is checked separately for found
   * sequences and for the queue. Example: with 536870912 bytes of max heap, 536870912/22 =
   * 24403223, halved to 12201611.
   */
  private static final int MAX_COLLECTION_SIZE = (int)Math.floor(Runtime.getRuntime().maxMemory()/INTEGER_MEMORY_SIZE/2);
  private int sequencesSize = 0;
  private int queueSize = 0;
  private boolean queueSizeLimitExceed = false;

  private static class HashedArrayList<T> extends ArrayList<T> {
    /**
     * Static, so one value is shared by all instances and all fragmenters; calculateFragments sets
     * it to the needed-bond count before any key is built.
     */
    private static int maxElementCount = 0;

    private static final long serialVersionUID = 4428159751996597847L;

    public HashedArrayList() {
      super();
    }

    public HashedArrayList(Collection<T> collection) {
      super(collection);
    }

    public HashedArrayList(int initialCapacity) {
      super(initialCapacity);
    }

    /**
     * Order-independent key of the contained bond numbers.
     */
    public List<Boolean> hash() {
      // The key is a Boolean array indexed by bond number, TRUE where a number occurs and null
      // elsewhere, so two lists holding the same bond numbers in any order give equal keys.
      // Example: with four needed bonds, [2, 0] and [0, 2] both give [TRUE, null, TRUE, null].
      // Every element must lie in 0..maxElementCount-1.
      Boolean[] hash = new Boolean[maxElementCount];
      int n = this.size();
      // Integer.hashCode returns the int value itself, so this indexes the array by bond number.
      for (int i=0; i<n; i++) hash[this.get(i).hashCode()] = Boolean.TRUE;
      return Arrays.asList(hash);
    }

    public static void setMaxElementCount(int count) {
      maxElementCount = count;
    }
  }

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String COLUMN_SEPARATOR = "\t\t\t\t";
  private static final String HELP_TEXT =
    "MoleculeFragmenter"+LINE_SEPARATOR+
    "Usage:"+LINE_SEPARATOR+
    "molfragment <moleculefile>/<smiles> [-o <outputFile>] [-f <smiles/sdf/rdf/mrv>] [-m <maxBondCount>] [-e] [-l <logfile>]"+
    LINE_SEPARATOR+LINE_SEPARATOR+
    "General Options:"+LINE_SEPARATOR+
    "-h,--help"+COLUMN_SEPARATOR+"this help message"+LINE_SEPARATOR+
    "-o,"+COLUMN_SEPARATOR+"output file path (if not set standard output will be used)"+LINE_SEPARATOR+
    "-f,"+COLUMN_SEPARATOR+"output format (default is smiles)"+LINE_SEPARATOR+
    "-m,"+COLUMN_SEPARATOR+"maximum count of the CCQ bonds in the generated fragments (default is unlimited)"+LINE_SEPARATOR+
    "-e,"+COLUMN_SEPARATOR+"add explicit hydrogens to the fragments"+LINE_SEPARATOR+
    "-l,"+COLUMN_SEPARATOR+"log file path"+LINE_SEPARATOR+LINE_SEPARATOR+
    "Examples: "+LINE_SEPARATOR+
    "molfragment NC(CSC(Cl)=CCl)C(O)=O"+LINE_SEPARATOR+
    "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv"+LINE_SEPARATOR+
    "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv -e";

  private static class MoleculeCreator implements Runnable {
    private final Collection<String> fragments;
    private final Collection<List<Integer>> sequences;
    private final MolBond[] neededBonds;
    private final Map<Integer, Molecule> fragmentNumFragmentMap;
    private final Map<MolAtom, Integer> atomFragmentNumMap;
    /**
     * Each worker opens its own exporter, so no exporter instance is used by two threads.
     */
    private final SmilesExport smilesExport = new SmilesExport();

    private boolean explicitizedOutput = false;

    private void addCap(MolAtom atom, Set<MolAtom> caps) {
      int bondCount = atom.getBondCount();
      for (int k=0; k<bondCount; k++) {
        MolAtom other = atom.getBond(k).getOtherAtom(atom);
        if (other.getAtno()==1 && !caps.contains(other)) {
          caps.add(other);
          return;
        }
      }
    }

    public MoleculeCreator(Collection<String> fragments, Collection<List<Integer>> sequences, MolBond[] neededBonds, Map<Integer,Molecule> fragmentNumFragmentMap, Map<MolAtom, Integer> atomFragmentNumMap) {
      this.fragments = fragments;
      this.sequences = sequences;
      this.neededBonds = neededBonds;
      this.fragmentNumFragmentMap = fragmentNumFragmentMap;
      this.atomFragmentNumMap = atomFragmentNumMap;
      try {
        smilesExport.open(FILTER_SMILES_FORMAT);
      } catch (MolExportException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void run() {
      Iterator<List<Integer>> iterator = this.sequences.iterator();
      while(iterator.hasNext()) {
        List<Integer> sequence = iterator.next();
        Molecule fragment = new Molecule();
        int n = sequence.size();
        // One hydrogen per end of each re-added bond is left out, as that bond takes its place.
        Set<MolAtom> caps = new HashSet<MolAtom>();
        if (this.explicitizedOutput) {
          for (int i=0; i<n; i++) {
            MolBond cleaved = this.neededBonds[sequence.get(i)];
            this.addCap(cleaved.getAtom1(), caps);
            this.addCap(cleaved.getAtom2(), caps);
          }
        }
        for (int i=0; i<n; i++) {
          Integer bondNum = sequence.get(i);
          MolBond bond = this.neededBonds[bondNum];
          Molecule firstFragment = this.fragmentNumFragmentMap.get(this.atomFragmentNumMap.get(bond.getAtom1()));
          Molecule secondFragment = this.fragmentNumFragmentMap.get(this.atomFragmentNumMap.get(bond.getAtom2()));
          MolAtom[] firstFragmentAtoms = firstFragment.getAtomArray();
          MolAtom[] secondFragmentAtoms = secondFragment.getAtomArray();
          MolAtom[] atoms = new MolAtom[firstFragmentAtoms.length+secondFragmentAtoms.length];
          System.arraycopy(firstFragmentAtoms, 0, atoms, 0, firstFragmentAtoms.length);
          System.arraycopy(secondFragmentAtoms, 0, atoms, firstFragmentAtoms.length, secondFragmentAtoms.length);
          for (int j=0; j<atoms.length; j++) {
            // Atoms and bonds already present are skipped, since consecutive bonds in a sequence
            // can share a primitive fragment.
            if (!fragment.contains(atoms[j]) && !caps.contains(atoms[j])) fragment.add(atoms[j]);
          }
          MolBond[] firstFragmentBonds = firstFragment.getBondArray();
          MolBond[] secondFragmentBonds = secondFragment.getBondArray();
          MolBond[] bonds = new MolBond[firstFragmentBonds.length+secondFragmentBonds.length];
          System.arraycopy(firstFragmentBonds, 0, bonds, 0, firstFragmentBonds.length);
          System.arraycopy(secondFragmentBonds, 0, bonds, firstFragmentBonds.length, secondFragmentBonds.length);
          for (int j=0; j<bonds.length; j++) {
            if (!fragment.contains(bonds[j]) && !caps.contains(bonds[j].getAtom1()) && !caps.contains(bonds[j].getAtom2())) fragment.add(bonds[j]);
          }
          // The cleaved bond is added back so that it joins the two fragments.
          fragment.add(bond);
        }
        try {
          String frag = this.smilesExport.toSMILES(fragment);
          synchronized(this.fragments) {this.fragments.add(frag);}
        } catch (Exception exception) {
          // An export failure ends this worker, and the rest of its slice is not processed.
          throw new IllegalStateException(exception);
        }
      }
    }
  }

  /**
   * Constructor, prepares the SMILES exporter used for the fragmentation results.
   */
  public MoleculeFragmenter() {
    try {
      this.smilesExport.open(FILTER_SMILES_FORMAT);
    } catch (MolExportException e) {
      e.printStackTrace();
    }
  }

  /**
   * A main public method of calculating the fragments.
   * @return the fragments of the molecule.
   * @throws LicenseException if the license is not sufficient to calculate fragmentation results.
   */
  public Collection<String> calculateFragments() throws LicenseException {
    this.checkLicense();
    return this.fragments();
  }

  /**
   * The calculation behind the licence check of {@link #calculateFragments()}.
   */
  private Collection<String> fragments() {
    // The counters and flag are per-call state. They are reset so a second call on the same
    // fragmenter starts with the full budget.
    this.queueSize = 0;
    this.sequencesSize = 0;
    this.queueSizeLimitExceed = false;
    // A set of SMILES strings, so identical fragments reached through different sequences appear
    // once. It is synchronized because worker threads add to it.
    Collection<String> fragments = Collections.synchronizedCollection(new HashSet<String>());
    try {
      if (!this.explicitizedOutput) {
        // The whole input molecule is always the first result.
        fragments.add(this.smilesExport.toSMILES(this.molecule));
      } else {
        Molecule molecule = this.molecule.cloneMolecule();
        molecule.addExplicitHydrogens(2047);
        fragments.add(this.smilesExport.toSMILES(molecule));
      }
    } catch (MolExportException exception) {
      exception.printStackTrace();
    }
    Map<MolAtom, Integer>[] atomFragmentNumMaps = new Map[PROCESSOR_COUNT];
    Map<Integer, Molecule>[] fragmentNumFragmentMaps = new Map[PROCESSOR_COUNT];
    MolBond[][] neededBondsArray = new MolBond[PROCESSOR_COUNT][];
    Map<Integer, List<Integer>>[] neighbourMaps = new Map[PROCESSOR_COUNT];
    Molecule[] primitiveFragments = null;
    // Every worker thread later gets its own clone and maps, so no molecule, atom or bond object
    // is worked on by two threads.
    for (int i=0; i<PROCESSOR_COUNT; i++) {
      Molecule molecule = this.molecule.cloneMolecule();
      // Aromatize before collecting bonds, so aromatic bonds carry type 4 and are kept only when
      // cleaveAromaticBonds is set.
      molecule.aromatize();
      neededBondsArray[i] = this.collectNeededBonds(molecule);
      HashedArrayList.setMaxElementCount(neededBondsArray[i].length);
      primitiveFragments = this.createPrimitiveFragments(neededBondsArray[i], molecule);
      fragmentNumFragmentMaps[i] = this.createFragmentMap(primitiveFragments);
      atomFragmentNumMaps[i] = this.createAtomFragmentNumMap(primitiveFragments);
      Map<MolAtom, Collection<Integer>> atomBondNumsMap = this.createAtomBondNumsMap(neededBondsArray[i]);
      neighbourMaps[i] = this.createNeighbourMap(neededBondsArray[i], atomFragmentNumMaps[i], fragmentNumFragmentMaps[i], atomBondNumsMap);
    }
    if (primitiveFragments==null) return fragments;
    try {
      // Primitive fragments are reported only when isFragmentNeeded accepts them. Joined fragments
      // are not filtered.
      for (int j=0; j<primitiveFragments.length; j++) { // Get the primitive fragments.
        if (this.isFragmentNeeded(primitiveFragments[j])) {
          String frag = this.smilesExport.toSMILES(primitiveFragments[j]);
          fragments.add(frag);
        }
      }
    } catch (MolExportException e) {
      e.printStackTrace();
    }
    // Sequences are built from the first clone's neighbour map but applied to every clone's bond
    // array, so bond index i must name the same bond in each clone. Each clone goes through the
    // same collection steps for that reason.
    Collection<HashedArrayList<Integer>> sequences = this.createSequences(neighbourMaps[0]);
    Collection<List<Integer>>[] subsequences = this.splitSequences(sequences);
    // splitSequences copied the lists into its own arrays, so clearing the map here leaves the
    // slices intact.
    sequences.clear();
    Thread[] threads = new Thread[PROCESSOR_COUNT];
    for (int i=0; i<PROCESSOR_COUNT; i++) {
      MoleculeCreator creator = new MoleculeCreator(fragments, subsequences[i], neededBondsArray[i], fragmentNumFragmentMaps[i], atomFragmentNumMaps[i]);
      creator.explicitizedOutput = this.explicitizedOutput;
      threads[i] = new Thread(creator);
      threads[i].start();
    }
    if (joinAll(threads)) Thread.currentThread().interrupt();
    return fragments;
  }

  /**
   * Waits for every thread, even when interrupted, and tells whether it was interrupted.
   */
  private static boolean joinAll(Thread[] threads) {
    boolean interrupted = false;
    for (int i=0; i<threads.length; i++) {
      try {
        threads[i].join();
      } catch (InterruptedException e) {
        interrupted = true;
        i--;
      }
    }
    return interrupted;
  }

  /**
   * Calculate fragments for the molecule.
   * @return the fragments of the molecule.
   * @throws LicenseException if the license is not sufficient to work with the Fragmenter.
   */
  public String[] calculateFragmentsArray() throws LicenseException {
    Collection<String> fragments = this.calculateFragments();
    return fragments.toArray(new String[fragments.size()]);
  }

  /**
   * Calculate fragments for the molecule.
   * @param molecule the molecule to fragmentate.
   * @throws LicenseException if the license is not sufficient to work with the Fragmenter.
   * @return the fragmentation results for the molecule.
   */
  public String[] calculateFragments(Molecule molecule) throws LicenseException {
    this.setMolecule(molecule);
    return this.calculateFragmentsArray();
  }

  /**
   * Sets the molecule for which the calculation will be made.
   * @param molecule the Molecule object of interest.
   */
  public void setMolecule(Molecule molecule) {
    this.molecule = molecule.cloneMolecule();
    this.molecule.implicitizeHydrogens(2047);
  }

  /**
   * Set maximum break bond count for the calculation.
   * Max number of cleaved bonds joined in the generated fragments.
   * @param maxBondCount maximum break bond count.
   */
  public void setMaxBondCount(int maxBondCount) {
    // The default, Integer.MAX_VALUE, leaves path length unbounded.
    this.maxBondCount = maxBondCount;
  }

  /**
   * Tells whether the hydrogen atoms are included in the generated fragments or not
   * @return true if the hydrogen atoms are included in the generated fragments, false otherwise.
   */
  public boolean isExplicitizedOutput() {
    return this.explicitizedOutput;
  }

  /**
   * If set "true" the hydrogen atoms will be included in the fragments, otherwise
   * the generator will make implicitized (almost filtered or 'q' format does) fragments.
   * @param explicitizedOutput "true" will add hydrogen atoms to the result fragments.
   */
  public void setExplicitizedOutput(boolean explicitizedOutput) {
    this.explicitizedOutput = explicitizedOutput;
  }

  /**
   * Returns whether the algorithm will cleave Carbon - Carbon bonds where these bonds are aromatic.
   * @return true, if aromatic bonds will be cleaved.
   */
  public boolean isCleaveAromaticBonds() {
    return this.cleaveAromaticBonds;
  }

  /**
   * If set to true the fragmentation algorithm cleaves between Carbons if these bonds are aromatic.
   * @param cleaveAromaticBonds true, if aromatic bonds will be cleaved.
   */
  public void setCleaveAromaticBonds(boolean cleaveAromaticBonds) {
    this.cleaveAromaticBonds = cleaveAromaticBonds;
  }

  /**
   * Returns whether the algorithm will cleave Carbon - Carbon bonds where these bonds are aliphatic ring bonds.
   * @return true, if the algorithm will cleave Carbon - Carbon bonds where these bonds are aliphatic ring bonds.
   */
  public boolean isCleaveAliphaticRingBonds() {
    return this.cleaveAliphaticRingBonds;
  }

  /**
   * If set to true the fragmentation algorithm cleaves between Carbons if these bonds are aliphatic ring bonds.
   * @param cleaveAliphaticRingBonds true, if aliphatic ring bonds will be cleaved.
   */
  public void setCleaveAliphaticRingBonds(boolean cleaveAliphaticRingBonds) {
    this.cleaveAliphaticRingBonds = cleaveAliphaticRingBonds;
  }

  @Override
  public boolean isLicensed() {
    return LicenseHandler.getInstance().isLicensed("Fragmenter", this.licenseEnviroment);
  }

  @Override
  public void setLicenseEnvironment(String env) {
    this.licenseEnviroment = env;
  }

  /**
   * Checks whether the current license is sufficient to calculate fragmentation results.
   * @throws LicenseException if the current license is not sufficient to do MoleculeFragmenter calculations.
   */
  private void checkLicense() throws LicenseException {
    LicenseHandler.getInstance().checkLicense("Fragmenter", this.licenseEnviroment);
  }

  /**
   * Splits the sequences into PROCESSOR_COUNT slices, one per worker thread.
   */
  private Collection<List<Integer>>[] splitSequences(Collection<HashedArrayList<Integer>> sequences) {
    Collection<List<Integer>>[] subSequences = new Collection[PROCESSOR_COUNT];
    Object[] seqs = sequences.toArray();
    int subSequenceSize = (int)Math.floor((float)seqs.length/PROCESSOR_COUNT);
    for (int i=0; i<subSequences.length; i++) {
      // The last slice also takes the remainder. Example: 10 sequences on 4 processors give size 2
      // and slices of 2, 2, 2 and 4. With 3 sequences on 4 processors, three slices are empty and
      // the last holds 3.
      int sequenceLength = (i==subSequences.length-1) ? Math.max((i+1)*subSequenceSize, seqs.length)-i*subSequenceSize : subSequenceSize;
      List<Integer>[] objects = new List[sequenceLength];
      System.arraycopy(seqs, i*subSequenceSize, objects, 0, sequenceLength);
      subSequences[i] = Arrays.asList(objects);
    }
    return subSequences;
  }

  private Collection<HashedArrayList<Integer>> createSequences(Map<Integer, List<Integer>> neighbourMap) {
    // Keyed by the order-independent bond set, so a path reached from different starts or in a
    // different order is kept once. LinkedHashMap keeps the first-found order.
    final Map<List<Boolean>, HashedArrayList<Integer>> sequences = Collections.synchronizedMap(new LinkedHashMap<List<Boolean>, HashedArrayList<Integer>>());
    final LinkedList<HashedArrayList<Integer>> queue = new LinkedList<HashedArrayList<Integer>>();
    Iterator<Integer> iterator = neighbourMap.keySet().iterator();
    boolean interrupted = false;
    while (iterator.hasNext()) {
      Integer startingNode = iterator.next();
      HashedArrayList<Integer> startingSequence = new HashedArrayList<Integer>();
      startingSequence.add(startingNode);
      List<Boolean> hash = startingSequence.hash();
      if (!sequences.containsKey(hash)) {
        sequences.put(hash, startingSequence);
        this.sequencesSize += startingSequence.size();
      }
      List<Integer> neighbours = neighbourMap.get(startingNode);
      // Once the queue budget is hit, no further extensions are queued, but entries already queued
      // are still drained. The result is then partial.
      if (!this.queueSizeLimitExceed) this.queueNewPaths(startingSequence, neighbours, queue);
      // Workers are started for each starting node and all are joined before the next node is
      // taken, so each node's search finishes before the next begins.
      Thread[] threads = new Thread[PROCESSOR_COUNT];
      for (int i=0; i<PROCESSOR_COUNT; i++) {
        threads[i] = new Thread(new Runnable() {
          @Override
          public void run() {
            boolean done = false;
            while (!done) {
              HashedArrayList<Integer> nextSequence = null;
              synchronized(queue) {
                // A worker stops when the queue is empty or the sequence budget is reached. The
                // queue flag is set here, under the queue lock, from the running total.
                done = queue.isEmpty() || (sequencesSize >= MAX_COLLECTION_SIZE);
                if (queueSize >= MAX_COLLECTION_SIZE) queueSizeLimitExceed = true;
                if (!done) {
                  nextSequence = queue.removeFirst();
                  // The counter tracks queued Integer elements, so it drops by the length of the
                  // sequence taken.
                  queueSize -= nextSequence.size();
                }
              }
              if (nextSequence != null) {
                List<Boolean> hash = nextSequence.hash();
                synchronized(queue) {
                  if (!sequences.containsKey(hash)) {
                    sequences.put(hash, nextSequence);
                    sequencesSize += nextSequence.size();
                  }
                }
                // Paths only grow from their last bond, so each sequence is a walk through the
                // neighbour graph.
                List<Integer> neighbours = neighbourMap.get(nextSequence.get(nextSequence.size()-1));
                if (!queueSizeLimitExceed) MoleculeFragmenter.this.queueNewPaths(nextSequence, neighbours, queue);
              } // if (nextSequence != null)
            } // while
          }
        });
        threads[i].start();
      } // for
      interrupted |= joinAll(threads);
    } // while
    if (interrupted) Thread.currentThread().interrupt();
    queue.clear();
    if (this.queueSizeLimitExceed || this.sequencesSize>=MAX_COLLECTION_SIZE) System.err.println("WARNING: Memory size limit exceed. Only partial result will be available!");
    return sequences.values();
  }

  private void queueNewPaths(HashedArrayList<Integer> nextSequence, List<Integer> neighbours, List<HashedArrayList<Integer>> queue) {
    Iterator<Integer> iterator = neighbours.iterator();
    while (iterator.hasNext()) {
      Integer nextFragNum = iterator.next();
      // The length test comes before the append, so only a sequence shorter than maxBondCount
      // grows. With maxBondCount 1, [a] does not grow, so results join up to maxBondCount
      // cleaved bonds.
      if (nextSequence.size() < this.maxBondCount) {
        // A bond already in the path is skipped, so no sequence repeats a bond and every path
        // ends.
        if (!nextSequence.contains(nextFragNum)) {
          HashedArrayList<Integer> sequence = new HashedArrayList<Integer>(nextSequence);
          sequence.add(nextFragNum);
          synchronized(queue) {
            queue.add(sequence);
            this.queueSize += sequence.size();
          }
        }
      }
    }
  }

  /**
   * The array index of each primitive fragment is the fragment number used by the other maps.
   */
  private Molecule[] createPrimitiveFragments(MolBond[] neededBonds, Molecule molecule) {
    Molecule[] primitiveFragments = null;
    // This removes the needed bonds from the molecule passed in, so callers pass a clone they no
    // longer need whole.
    for (int i = 0; i < neededBonds.length; i++) molecule.removeBond(neededBonds[i]);
    primitiveFragments = molecule.convertToFrags();
    if (this.explicitizedOutput) {
      for (int i = 0; i < primitiveFragments.length; i++) {
        // Hydrogens are added before the atom maps are built, so added hydrogens are also mapped
        // to their fragment.
        primitiveFragments[i].addExplicitHydrogens(2047);
      }
    }
    return primitiveFragments;
  }

  private Map<MolAtom, Integer> createAtomFragmentNumMap(Molecule[] fragments) {
    Map<MolAtom, Integer> atomFragmentNumMap = new HashMap<MolAtom, Integer>();
    for (int i = 0; i < fragments.length; i++) {
      MolAtom[] atoms = fragments[i].getAtomArray();
      for (int j = 0; j < atoms.length; j++) atomFragmentNumMap.put(atoms[j], i);
    }
    return atomFragmentNumMap;
  }

  /**
   * Maps each atom at either end of a needed bond to the indexes of the needed bonds touching it.
   * Atoms on no needed bond are absent.
   */
  private Map<MolAtom, Collection<Integer>> createAtomBondNumsMap(MolBond[] bonds) {
    Map<MolAtom, Collection<Integer>> atomBondNumMap = new HashMap<MolAtom, Collection<Integer>>();
    for (int i=0; i<bonds.length; i++) {
      MolAtom atom1 = bonds[i].getAtom1();
      MolAtom atom2 = bonds[i].getAtom2();
      if (!atomBondNumMap.containsKey(atom1)) {
        Collection<Integer> bondNums = new HashSet<Integer>();
        bondNums.add(i);
        atomBondNumMap.put(atom1, bondNums);
      } else atomBondNumMap.get(atom1).add(i);
      if (!atomBondNumMap.containsKey(atom2)) {
        Collection<Integer> bondNums = new HashSet<Integer>();
        bondNums.add(i);
        atomBondNumMap.put(atom2, bondNums);
      } else atomBondNumMap.get(atom2).add(i);
    }
    return atomBondNumMap;
  }

  private Map<Integer, Molecule> createFragmentMap(Molecule[] fragments) {
    Map<Integer, Molecule> fragmentMap = new HashMap<Integer, Molecule>();
    for (int i = 0; i < fragments.length; i++) fragmentMap.put(i, fragments[i]);
    return fragmentMap;
  }

  private Map<Integer, List<Integer>> createNeighbourMap(MolBond[] neededBonds, Map<MolAtom, Integer> atomFragmentNumMap, Map<Integer, Molecule> fragmentNumFragmentMap, Map<MolAtom, Collection<Integer>> atomBondNumsMap) {
    Map<Integer, List<Integer>> neighbourMap = new LinkedHashMap<Integer, List<Integer>>();
    List<List<Integer>> neighbourLists = new ArrayList<List<Integer>>();
    for (int i = 0; i < neededBonds.length; i++) {
      neighbourLists.add(i, new ArrayList<Integer>());
      // Bond i joins two primitive fragments. Every other needed bond touching any atom of either
      // fragment becomes a neighbour of i.
      Integer firstFragKey = atomFragmentNumMap.get(neededBonds[i].getAtom1());
      Integer secondFragKey = atomFragmentNumMap.get(neededBonds[i].getAtom2());
      Molecule firstFrag = fragmentNumFragmentMap.get(firstFragKey);
      Molecule secondFrag = fragmentNumFragmentMap.get(secondFragKey);
      MolAtom[] firstFragAtoms = firstFrag.getAtomArray();
      MolAtom[] secondFragAtoms = secondFrag.getAtomArray();
      MolAtom[] atoms = new MolAtom[firstFragAtoms.length+secondFragAtoms.length];
      System.arraycopy(firstFragAtoms, 0, atoms, 0, firstFragAtoms.length);
      System.arraycopy(secondFragAtoms, 0, atoms, firstFragAtoms.length, secondFragAtoms.length);
      for (int j=0; j<atoms.length; j++) {
        if (atomBondNumsMap.containsKey(atoms[j])) {
          Collection<Integer> bondNums = atomBondNumsMap.get(atoms[j]);
          Iterator<Integer> iterator = bondNums.iterator();
          while (iterator.hasNext()) {
            Integer bondNumKey = iterator.next();
            int bondNum = bondNumKey;
            // Self-links and duplicates are skipped, so each list holds distinct other bond
            // numbers.
            if ((i!=bondNum) && !neighbourLists.get(i).contains(bondNumKey)) neighbourLists.get(i).add(bondNumKey);
          }
        }
      }
    } // for
    // Keys run 0..n-1 in bond order and match the index into neededBonds.
    for (int i = 0; i < neighbourLists.size(); i++) neighbourMap.put(i, neighbourLists.get(i));
    return neighbourMap;
  }

  /**
   * Collects the carbon–carbon bonds adjacent to a carbon–heteroatom bond. The array order fixes
   * the bond numbers used by every later map and sequence.
   */
  private MolBond[] collectNeededBonds(Molecule molecule) {
    MolBond[] bonds = molecule.getBondArray();
    List<MolBond> neededEdges = new ArrayList<MolBond>();
    Map<MolAtom, Integer> atomMap = new LinkedHashMap<MolAtom, Integer>();
    MolAtom[] atoms = molecule.getAtomArray();
    atomMap.clear();
    // The atom index is needed to read that atom's neighbour row from getCtab.
    for (int i = 0; i < atoms.length; i++) atomMap.put(atoms[i], i);
    for (int i=0; i<bonds.length; i++) {
      MolAtom atom1 = bonds[i].getAtom1();
      MolAtom atom2 = bonds[i].getAtom2();
      // exactly one of the two atoms is a carbon
      if ((atom1.getAtno()!=6) ^ (atom2.getAtno()!=6)) {
        MolAtom carbon = (atom1.getAtno()==6) ? atom1 : atom2;
        MolAtom hetero = atom2.equals(carbon) ? atom1 : atom2;
        int atomNum = atomMap.get(carbon);
        // For each carbon neighbour of this carbon, other than the heteroatom, find the bond back
        // to this carbon. That carbon–carbon bond is the one cleaved.
        int[][] ctab = molecule.getCtab();
        int neighbourCount = ctab[atomNum].length;
        for (int j = 0; j < neighbourCount; j++) {
          MolAtom neighbour = molecule.getAtom(ctab[atomNum][j]);
          if (neighbour.equals(hetero) || neighbour.getAtno() != 6) continue;
          int neighbourBondCount = neighbour.getBondCount();
          for (int k = 0; k < neighbourBondCount; k++) {
            MolBond neighbourBond = neighbour.getBond(k);
            boolean isRingBond = molecule.isRingBond(molecule.indexOf(neighbourBond));
            // Single bonds qualify when acyclic, or in a ring only when cleaveAliphaticRingBonds
            // is set. Aromatic bonds qualify only with cleaveAromaticBonds. The contains check
            // drops a bond already found next to another heteroatom.
            if (((neighbourBond.getType() == MolBond.SINGLE && (this.cleaveAliphaticRingBonds && isRingBond || !isRingBond)) ||
                 (neighbourBond.getType() == MolBond.AROMATIC && this.cleaveAromaticBonds)) &&
                 (neighbourBond.getOtherAtom(neighbour) == carbon) && !neededEdges.contains(neighbourBond))
              neededEdges.add(neighbourBond);
          } // for 3
        } // for 2
      } // if
    } // for 1
    return neededEdges.toArray(new MolBond[neededEdges.size()]);
  }

  /**
   * A fragment is kept only if it has at least three atoms and at least one atom other than carbon
   * and hydrogen. Example: a two-atom fragment is rejected whatever its atoms.
   */
  private boolean isFragmentNeeded(Molecule molecule) {
    boolean needed = false;
    if (molecule.getAtomCount()<3) return false;
    MolAtom[] atoms = molecule.getAtomArray();
    for (int i=0; i<atoms.length && !needed; i++) {
      needed = (atoms[i].getAtno()!=6 && atoms[i].getAtno()!=1);
    }
    return needed;
  }

  public static void main(String[] args) {
    Set<String> set = new HashSet<String>();
    // Switches are checked only when more than one argument is given. An unknown dash-prefixed
    // argument prints the help and exits.
    if (args.length>1) for (int i = 0; i < args.length; i++) if (args[i].startsWith("-")) {
      if (isSwitchCorrect(args[i])) set.add(args[i]);
      else {
        printHelp();
        return;
      }
    }
    if ((args.length>0) && (args[0].equals("--help") || args[0].equals("-h") || !containsAllNeededSwitch(set))) {
      printHelp();
      return;
    }
    InputStream inputStream = System.in;
    OutputStream output = System.out;
    OutputStream logStream = System.err;
    String format = MoleculeFragmenter.FILTER_SMILES_FORMAT;
    MoleculeFragmenter fragmenter = new MoleculeFragmenter();
    PrintWriter logWriter = new PrintWriter(logStream);
    // -o, -f, -m and -l consume the next argument. Any other argument is read as a file path if
    // such a file exists, otherwise as inline molecule text, and the last such argument wins.
    for (int i = 0; i < args.length; i++) {
      if (i+1 >= args.length && isSwitchCorrect(args[i]) && !args[i].equals("-e")) {
        printHelp();
        return;
      }
      if (args[i].equals("-o")) {
        try {
          output = new FileOutputStream(args[i+1]);
          i++;
        } catch(FileNotFoundException e) {
          logWriter.println("Error: could not open output file, exiting.");
          e.printStackTrace(logWriter);
          logWriter.flush();
          return;
        }
      } else if (args[i].equals("-f")) {
        format = args[i+1];
        i++;
      } else if (args[i].equals("-m")) {
        try {
          fragmenter.setMaxBondCount(Integer.parseInt(args[i + 1]));
        } catch (NumberFormatException exception) {
          printHelp();
          return;
        }
        i++;
      } else if (args[i].equals("-e")) {
        fragmenter.setExplicitizedOutput(true);
      } else if (args[i].equals("-l")) {
        try {
          logStream = new FileOutputStream(args[i+1]);
          logWriter = new PrintWriter(logStream);
          i++;
        } catch (IOException exception) {
          logStream = System.err;
          logWriter = new PrintWriter(logStream);
          logWriter.println("Warning: could not open log file, System.err is logStream.");
        }
      } else {
        File file = new File(args[i]);
        if (file.exists()) {
          try {
            inputStream = new FileInputStream(args[i]);
          } catch (IOException e) {
            logWriter.println("Error: could not read input molecule file, exiting.");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
          }
        } else inputStream = new ByteArrayInputStream(args[i].getBytes());
      }
    } // for i
    int fragmentCount = 0;
    try {
      MolImporter importer = new MolImporter(inputStream);
      Molecule molecule = null;
      MolExporter exporter = null;
      PrintWriter writer = null;
      // The default format writes the SMILES strings unchanged. Any other format re-imports each
      // string and writes it through MolExporter.
      if (format.equals(MoleculeFragmenter.FILTER_SMILES_FORMAT)) writer = new PrintWriter(output);
      else exporter = new MolExporter(output, format);
      while ((molecule = importer.read()) != null) {
        fragmenter.setMolecule(molecule);
        String[] fragments = fragmenter.calculateFragmentsArray();
        fragmentCount += fragments.length;
        for (int i=0; i<fragments.length; i++) {
          if (exporter!=null) exporter.write(MolImporter.importMol(fragments[i]));
          else if (writer!=null) writer.println(fragments[i]);
        }
        output.flush();
      } // while
      if (exporter!=null) exporter.close();
      if (writer!=null) writer.close();
      output.close();
      importer.close();
      inputStream.close();
    } catch (IOException exception) {
      logWriter.println("Error: some error has occured during fragmenting process, exiting.");
      exception.printStackTrace(logWriter);
      logWriter.flush();
      return;
    } catch (LicenseException licenseException) {
      logWriter.println("Error: license problem has been found, exiting.");
      licenseException.printStackTrace(logWriter);
      logWriter.flush();
      return;
    } finally {
      try {
        output.flush();
        output.close();
        inputStream.close();
      } catch (IOException exception) {}
    }
  }

  private static void printHelp() {
    System.out.println(MoleculeFragmenter.HELP_TEXT);
  }

  private static boolean isSwitchCorrect(String switchString) {
    return "-e".equals(switchString)||
           "-o".equals(switchString)||
           "-m".equals(switchString)||
           "-f".equals(switchString)||
           "-l".equals(switchString);
  }

  private static boolean containsAllNeededSwitch(Set<String> set) {
    return true;
  }
}
