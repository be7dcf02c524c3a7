package beldetia.marvin.alignment;

import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.alignment.AlignmentProperties.NodeType;
import beldetia.marvin.alignment.AlignmentProperties.OrientationType;
import beldetia.marvin.alignment.AlignmentProperties.ShapeDescriptorPoints;
import beldetia.marvin.alignment.VolumeOverlap.MODE;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * This class utilizes tools of {@link AlignmentBase}
 * to generate initial orientations, and to use them
 * together with constraints to find the best aligned
 * conformation.
 *
 * The best aligned conformation is selected according to the
 * sum of the volume score and the constraint score.
 *
 * @see AlignmentBase
 *
 */
public class Alignment extends AlignmentBase{
  /**
   * Progress units counted for each call of alignAndSaveTheBest.
   */
  static int STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR = 1500;

  /**
   * Weight given to every user constraint.
   */
  public static double USER_WEIGHT = 50.;


  static boolean DEBUG = false;
  static boolean debugPrint =false; ;
  private int minimumCommonSize = 6;
  /**
   * Null until an alignment stores a result, and reset by any change to the molecules or
   * constraints.
   */
  private Status best = null;

  private int conformerCount = 1;
  private int orientationCount = 0;
  private OrientationType orientationType;
  private int pos=0;
  private boolean visDetailed = true;
  private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
  private boolean canSelectedMode= false;
  private int selectedCountLimit = 4;
  private int alignAndSaveTheBestCount = 0;
  private boolean runMode =true;

  public Alignment(){
      this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
  }

  /**
   *
   * @param props Properties
   */
  public Alignment(AlignmentProperties props){
      setProperty(props);
  }

  public Molecule getMoleculeWithAlignedCoordinates(int molID){
      return super.getMoleculeWithAlignedCoordinates(molID);
  }
  /**
   * Sets the alignment accuracy mode.
   * @param mode AlignmentAccuracyMode
   * @see AlignmentAccuracyMode
   */
  public void setMode(AlignmentAccuracyMode mode) {
    this.mode = mode;
  }

  /**
   * Generate a fragment aligned molecule from the yet not aligned original
   * molecules.
   * @return Molecule
   */
  public Molecule getAlignedMoleculesAsFragments(){
    return super.getAlignedMoleculesAsFragments();
  }

  /**
   * Returns with the current {@link OrientationType}
   * @return OrientationType
   */
  public OrientationType getOrientationType() {
    return orientationType;
  }

  public final void setProperty(AlignmentProperties props){
    super.setProperty(props);
    orientationType = props.getOrientation();
  }
  /**
   * Setting how many conformers
   * are expected to be generated
   * and aligned.
   *
   * Bigger number means more time
   * consuming task.
   *
   * @param conformerCount int
   */
  public void setConformerCount(int conformerCount) {
    this.conformerCount = conformerCount;
  }

//----------------------------------------------------------------------------

  /**
   * Returns with a new molecule which is randomized
   * in every rotatable dihedral angle and then optimized.
   * A rigid molecule is returned unchanged.
   *
   * @param m Molecule
   * @return Molecule
   */
  public static Molecule randomizeRotatableDihedrals(Molecule m){
      try {

          AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
          amf.setAromatize(true);
          amf.setDehidrogenize(false);
          amf.setColor(ColoringScheme.SAME);
          amf.setNodeType(NodeType.SIMPLE);

          AlignmentMolecule am = amf.generate(0,m,false, true);
          // A rigid molecule is returned as the same instance.
          if (am.isRigidMol()){
              return m;
          }

          // The cast holds because the molecule is not rigid.
          FlexibleMolecule f = (FlexibleMolecule)am;
          f.randomizeDihedrals();

          FunctionOneFlexibleMol ff = new FunctionOneFlexibleMol(f,-1,-1,0);

          GradientOptimization gr = new GradientOptimization(ff);
          gr.setVerboseLevel(2);
          gr.run();
          if (!gr.isOptimizationConverged()){
              throw new AlignmentException("Optimization was not converged.");
          }

          return f.getAlignedMolecule();
      } catch (Exception e) {
          e.printStackTrace();
          // Every failure, including non-convergence, reaches callers as an unchecked
          // UnsupportedOperationException.
          throw new UnsupportedOperationException(e);
      }
  }

  /**
   * Disables the Gauss constraints between the node pair
   * of the input constraint, starting from the given index.
   * A quadratic constraint must not be disabled.
   *
   * @param constraint AlignmentConstraint
   * @param start int
   */
  void disableGaussFor(AlignmentConstraint constraint, int start){
      for (int j=start; j<alignmentC.size(); j++){
          AlignmentConstraint other = alignmentC.get(j);

          if (other.getStatus() == 3 &&
              (other.getNode1().equals(constraint.getNode1()) &&
              other.getNode2().equals(constraint.getNode2()) ||
              other.getNode1().equals(constraint.getNode2()) &&
              other.getNode2().equals(constraint.getNode1()))
          ){
              // Quadratic constraints, such as the ones from addUserConstraint, must stay active,
              // so reaching one aborts with an exception.
              if (other.getPotentialType() == PotentialType.QUADRATIC){
                  System.err.println(j + " " + other);
                  throw new UnsupportedOperationException("dont disable quadratic");
              }
              other.setStatus(4);

          }
      }
  }
  /**
   * Sets the coloring scheme of the nodes.
   * @param c ColoringScheme
   */
  public void setColoringScheme(ColoringScheme c){
      factory.setColor(c);
  }

  /**
   * Adds a weight for the node color pair.
   * @param t1 int
   * @param t2 int
   * @param w double
   */
  public void addNodeColorWeight(int t1, int t2, double w){
      factory.getColor().addWeight(t1,t2,w);
  }

  /**
   * Manipulate the color weights which are not specified
   * by {@link #addNodeColorWeight}
   * @param n ColorNotSpecifiedCase
   */
  public void setDefaultNodeWeightBehavior(ColorNotSpecifiedCase n){
      factory.getColor().setNotSpec(n);
  }

  /**
   * Sets how the initial orientations are generated.
   * SIMPLE also sets the shape descriptor points to
   * MAX_DISTANCE_WITH_CENTER.
   *
   * @param orientationType OrientationType
   */
  public void setOrientationType(OrientationType orientationType) {
    this.orientationType = orientationType;
    // SIMPLE orientation requires the MAX_DISTANCE_WITH_CENTER shape points.
    if (orientationType == OrientationType.SIMPLE)
      factory.setShape(ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
  }
  /**
   * Remove all constraints from the constraint list.
   */
  public void removeAllConstraints() {
    super.removeAllConstraints();
    // A previous result no longer matches the current constraints.
    best = null;
  }
  /**
   * Remove all molecules from the alignment.
   */
  public void removeAllMolecules() {
    super.removeAllMolecules();
    best = null;
  }
  /**
   * Add a molecule to the alignment.
   * @param m Molecule
   * @param flexible boolean
   * @param enableTranslateAndRotate boolean
   * @throws AlignmentException
   */
  public void addMolecule(Molecule m,
                             boolean flexible,
                             boolean enableTranslateAndRotate) throws AlignmentException{
      // Any change to the molecules invalidates the stored result.
      best = null;
      super.addMolecule(m,flexible,enableTranslateAndRotate);
  }
  /**
   * Adds a quadratic constraint between two atoms of two
   * molecules and marks both atoms as assigned.
   *
   * @param molSeq0 int
   * @param atomSeq0 int
   * @param molSeq1 int
   * @param atomSeq1 int
   * @throws AlignmentException
   */
  public void addUserConstraint(int molSeq0, int atomSeq0,
                                   int molSeq1, int atomSeq1) throws AlignmentException{
      addAlignmentConstraint(molSeq0,atomSeq0,molSeq1,atomSeq1,USER_WEIGHT,1.,
                             PotentialType.QUADRATIC, 2);
      AlignmentMolecule am0         = molecules.get(molSeq0);
      AlignmentMolecule am1 = molecules.get(molSeq1);
      // Marks both atoms as assigned so they are treated as matched.
      am0.setAssigned(atomSeq0,true);
      am1.setAssigned(atomSeq1,true);
      best = null;
  }


  private Orientation orientationGenerator(AlignmentMolecule am1o, AlignmentMolecule am2o) throws AlignmentException{
        Orientation o = null;

        // Returns null when neither molecule may move. align() allows at most one frozen molecule
        // outside ALIGN_AS_IS, so the pairs built there always have a movable member.
        if (!am1o.isEnableTranslateAndRotate() && !am2o.isEnableTranslateAndRotate()) return o;

        AlignmentMolecule am1 = am1o;
        AlignmentMolecule am2 = am2o;

        // Swaps the pair so the movable molecule is always passed first.
        if (!am1o.isEnableTranslateAndRotate() && am2o.isEnableTranslateAndRotate()){
            am1 = am2o;
            am2 = am1o;
        }


        if (orientationType == OrientationType.MCS){
            o = new OrientationByMCS(am1,am2,minimumCommonSize);
        }
        if (orientationType == OrientationType.SIMPLE){
             o = new OrientationSimple(am1,am2);
        }
        // Only MCS and SIMPLE create an orientation. Any other type returns null.
        return o;


  }

  private void update(AlignmentMolecule am){
      am.updateIterator();
      // SELECTED mode needs up-to-date ring centers, and FULL mode needs the Gaussian products.
      if (mode.getMode() == MODE.SELECTED){
          am.updateRingCenters();
      }
      if (mode.getMode() == MODE.FULL){
          am.updateGaussianProducts();
      }
      // Flexible molecules also refresh their constraints and dihedrals and reset their
      // proximities.
      if (!am.isRigid()){
          FlexibleMolecule fm = (FlexibleMolecule)am;
          fm.updateConstraints();
          fm.updateDihedrals();
          fm.resetProximities();

      }

  }
  /**
   * Calculates the Tanimoto coefficient between
   * two and only two molecules.
   * Returns -1 if the number of molecules is not two.
   *
   * @return double
   * @throws AlignmentException
   */
  public double tanimoto() throws AlignmentException{
      if (molecules.size() != 2) return -1.;
      // The function is created lazily when tanimoto is called before align.
      if (function == null) createFunction();
      FunctionMoreMols f = (FunctionMoreMols)function;

      f.setMode(mode.getMode());
      VolumeOverlap o12 = f.overlaps[0];
        o12.enableAll();
        f.update();

        VolumeOverlap o11 = new VolumeOverlap(molecules.get(0),molecules.get(0));
        VolumeOverlap o22 = new VolumeOverlap(molecules.get(1),molecules.get(1));

        o11.setMode(mode.getMode());
        o22.setMode(mode.getMode());

        o11.update();
        o22.update();

        double x = o12.getWeightedOverlap();
        double denom1 = o11.getWeightedOverlap();
        double denom2 = o22.getWeightedOverlap();
        // Tanimoto over the weighted overlap volumes is x / (d1 + d2 - x). For example, cross
        // overlap 6 with self overlaps 10 and 8 gives 6 / 12 = 0.5, and identical molecules give
        // 1.
        return x / (denom1 + denom2 - x);

  }
  /**
   * Returns the best aligned conformers after the
   * alignment process.
   *
   * @return Status
   */
  public Status getStatus(){
      return best;
  }
  /**
   * Steps to the next combination of orientations (recursively).
   * Returns false when the orientations of the last
   * molecule pair are exhausted.
   *
   * @param o Orientation[]
   * @return boolean
   * @throws AlignmentException
   */
  private boolean next(Orientation[] o) throws AlignmentException{

      // Works like a counter over the orientation array. When o[pos] is exhausted it is rewound to
      // its first orientation, its constraints are added back, pos moves on and the call recurses.
      // After each step pos goes back to 0, so every combination is visited. It returns false only
      // when the last element runs out.
      removeConstraintsAddedByThisOrientation(o[pos]);
      if (o[pos].nextOrientation()){
        addConstraintsOfThisOrientation(o[pos]);
        pos = 0;
        return true;
      } else {
          if (pos == o.length-1){
              return false;
          } else {
              o[pos].reset();
              // A rewound orientation must yield at least its first orientation again, otherwise
              // the enumeration state is broken.
              if (!o[pos].nextOrientation()){
                  throw new AlignmentException("bug");
              }
              addConstraintsOfThisOrientation(o[pos]);
              pos++;
              return next(o);
          }
      }

  }
  private void addConstraintsOfThisOrientation(Orientation o) throws AlignmentException{
      if (!o.areConstraintsAddable()) return;
      FunctionMoreMols f = (FunctionMoreMols)function;
      // Volume terms for the constrained nodes are disabled before the orientation's constraints
      // join the list.
      f.disableVolumeForConstraints(o);
      for (final AlignmentConstraint aco : o.getConstr()) {
        // Status 1 tags the constraint as added by an orientation, so it can be found and removed
        // again.
        aco.setStatus(1);
        alignmentC.add(aco);
      }
  }
  private void removeConstraintsAddedByThisOrientation(Orientation o){
      // Only orientations that add constraints have anything to remove. Status 1 is the mark
      // addConstraintsOfThisOrientation puts on them.
      if (!o.areConstraintsAddable()) return;

      int count=0;
      // count advances only when nothing was removed, since a removal shifts the later entries
      // down onto the current index.
      while(count<alignmentC.size()){
          AlignmentConstraint constraint = alignmentC.get(count);
          int id1 = o.getAm1().getMolID();
          int id2 = o.getAm2().getMolID();
          if ((constraint.getStatus() == 1) &&
              (id1 == constraint.getNode1().getMolID() && id2 == constraint.getNode2().getMolID()
              ||
              id2 == constraint.getNode1().getMolID() && id1 == constraint.getNode2().getMolID())
             ){

               removeThisConstraintOnly(constraint);
           } else {
               count++;
           }
       }

  }
  private void align(String name,
                     double convergenceLimit,
                     boolean allRigid,
                     double displacement,
                     int smallStep,
                     MODE mode,
                     boolean bigSoft) throws AlignmentException{

      if (debugPrint) System.err.println(name);

      setConvergenceLimit(convergenceLimit);
      FunctionMoreMols f = (FunctionMoreMols) function;

      setAllRigid(allRigid);
      f.resetStepCount();
      f.setCenterDisplacementLimit(displacement);
      f.setSmallStepCountLimit(smallStep);
      f.setMode(mode);
      // bigSoft is switched on only for this pass and switched off again afterwards.
      if (bigSoft) f.bigSoft(true);

      // In DEBUG the small step count limit is set to -1.
      if (DEBUG) f.setSmallStepCountLimit(-1);

      // The optimization is rerun from a fresh step count for as long as the function reports a
      // center displacement.
      do{
          f.resetStepCount();
          optimization();

          if (debugPrint) System.err.println("steps: " + f.stepCount + " cancelled: " + f.isCancelled() + " center: " + f.isCenterDisplacement());
      }while(f.isCenterDisplacement());
      if (bigSoft) f.bigSoft(false);

      f.checkMols();

  }
  /**
   * Checks whether every molecule has at least
   * selectedCountLimit selected Gaussian nodes.
   *
   * @param selectedCountLimit int
   * @return boolean
   */
  private boolean canSelectedModeGo(int selectedCountLimit){
     for (int i =0;i<molecules.size(); i++){
        AlignmentMolecule am = molecules.get(i);
        int selected = 0;
        // Selected mode needs Gaussian nodes on every molecule.
        if (!(am.nodes instanceof GaussianSum)){
            return false;
        }
        GaussianSum gs = (GaussianSum)am.nodes;
        for (int j=0; j<gs.size(); j++){
            MolecularGaussian mg = gs.get(j);
            if (mg.isSelected()){
                selected++;
            }
        }
        if (selected < selectedCountLimit) return false;

        if (debugPrint){
            System.err.println("selectedCountLimit: " + selectedCountLimit);
            System.err.println("selectedCount: " + selected);
        }
    }
    return true;
  }
  private void alignAndSaveTheBest() throws AlignmentException{
      alignAndSaveTheBestCount++;
      function.setProgressBarCounterStart(function.getProgressBarCounter());

      // When enough selected nodes exist, two coarse SELECTED passes run (the first with bigSoft)
      // before a short atomic one. Otherwise a single atomic pass runs with a limit of 200 small
      // steps.
      if (canSelectedMode){

          align("SELECT/FLEX/BS", 0.1, false, 2, 100, MODE.SELECTED, true);
          align("SELECT/FLEX",    0.1, false, 2., 100, MODE.SELECTED, false);
          align("ATOMIC/FLEX",    0.1, false, 2, 10, MODE.ATOMIC, false);

      } else {
          align("ATOMIC/FLEX", 0.1, false, 2., 200, MODE.ATOMIC, false);
      }


      if (!visDetailed && vis != null){
        vis.showSteps();
      }


      if (best == null){
          // The status is stored as a clone, and the coordinates are copied into it separately by
          // copyMolsToBest.
          best = function.getStatusOpt().clone();
          copyMolsToBest();

      } else {
          double scoreBest = best.getVolumeScore() + best.getConstraintScore();
          double score = function.getStatusOpt().getConstraintScore() + function.getStatusOpt().getVolumeScore();
          if (debugPrint) System.err.println("scoreBest : " + scoreBest + " score: " + score);
          // A lower sum of volume and constraint score replaces the stored best. On a tie the
          // earlier result stays.
          if (scoreBest > score){
                  best = function.getStatusOpt().clone();
                  copyMolsToBest();
          }
     }
     if (progressMonitor != null){
         // The progress is set from the call count, for example the third call sets 3 * 1500 =
         // 4500.
         function.setProgressBarCounter( alignAndSaveTheBestCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
         progressMonitor.setProgressValue( function.getProgressBarCounter());
     }

  }
  private void copyMolsToBest(){
      for (int i =0;i<molecules.size(); i++){
                AlignmentMolecule am = getAlignmentMolecule(i);
                best.getStatusMol(i).setAlignedCrd(am.getAllCrd());
      }

  }
  void createFunction() throws AlignmentException{
      function = new FunctionMoreMols(molecules, alignmentC, stepLimit, timeLimit);

      function.update();
      function.getVariables();
      if (vis != null){
            FunctionMoreMols f = (FunctionMoreMols) function;
            vis.setVg(f.getGrid());
      }
      // Selected mode is decided once, each time the function is created.
      canSelectedMode = canSelectedModeGo(selectedCountLimit);
      function.setProgressBarCounterStart(0);
  }
  /**
   * This method runs the alignment process.
   * The aligned coordinates can be retrieved afterwards
   * by getMoleculeWithAlignedCoordinates(int n).
   *
   * @throws AlignmentException
   */
  public void align() throws AlignmentException{
      checkLicense();

      best = null;
      alignAndSaveTheBestCount = 0;

    if (molecules.size() < 2){
        throw new AlignmentException("At least two molecules are required to align.");
    }

    // Without Gauss-like nodes the constraints are the only score, so at least one constraint is
    // required.
    if (alignmentC.isEmpty() && !factory.getNodeType().isGaussLike()) throw new NoConstraintException();

    int transRotEnabledCount = 0;

    for (AlignmentMolecule a : molecules) {
      if (a.isEnableTranslateAndRotate()) {
        transRotEnabledCount++;
      }
    }

    if (transRotEnabledCount == 0){
        throw new AlignmentException("At least one molecule must be enabled to translate and rotate.");
    }

    // At most one molecule may be frozen unless ALIGN_AS_IS is selected.
    if (orientationType != OrientationType.ALIGN_AS_IS &&
        molecules.size() - transRotEnabledCount > 1){
            throw new AlignmentException("More than 1 molecule can be freezed only if OrientationType.ALIGN_AS_IS selected.");
    }

    createFunction();

    if (orientationType == OrientationType.ALIGN_AS_IS){
        if (progressMonitor != null){
          progressMonitor = progressMonitor.newInstance();
          int maxP = STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;

          progressMonitor.initProgressMonitor("Alignment in progress ...", 0,maxP );
          progressMonitor.setProgressValue(0);
          function.setProgressMonitor(progressMonitor);

        }
        alignAndSaveTheBest();
    } else if (molecules.size() == 2){
         Orientation o = orientationGenerator(getAlignmentMolecule(0),getAlignmentMolecule(1));

        if (progressMonitor != null){
            progressMonitor = progressMonitor.newInstance();
            orientationCount = o.getOrientationCount();
            // Progress maximum example: 4 orientations * 1500 * 2 conformers = 12000.
            int maxP = orientationCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR * conformerCount;
            progressMonitor.initProgressMonitor("Alignment in progress ...", 0,maxP );
            progressMonitor.setProgressValue(0);
            function.setProgressMonitor(progressMonitor);

        }

         for (int ir = 0; ir < conformerCount; ir++){
             if (debugPrint) System.err.println("rand conf: " + ir);

            o.saveConformations();

            while(o.nextOrientation()){
                if (debugPrint) System.err.println("ori");
                addConstraintsOfThisOrientation(o);
                alignAndSaveTheBest();
                removeConstraintsAddedByThisOrientation(o);
            }
            o.reset();
            // The conformer loop stops early when randomize reports no new conformation.
            if (!o.randomize()) break;
         }

    } else {

        // first pass only counts the orientations for the progress bar
        if (progressMonitor != null){
            orientationCount = 0;
            // With runMode false, orientationOnMoreMolecules only counts orientations and does not
            // align.
            runMode = false;
            // One orientation for each molecule other than the base molecule.
            Orientation[] o = new Orientation[molecules.size() - 1];

            // When every molecule may move, each one is tried as the base. Otherwise only the
            // frozen molecule serves as the base.
            if (molecules.size() == transRotEnabledCount){

               for (int i =0;i<molecules.size(); i++){

                    orientationOnMoreMolecules(o,i);
               }

           } else {
               for (int i =0;i<molecules.size(); i++){
                    if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()){
                        orientationOnMoreMolecules(o,i);
                   }
               }

           }
           progressMonitor = progressMonitor.newInstance();
            int maxP = orientationCount*conformerCount* STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
           progressMonitor.initProgressMonitor("Alignment in progress ...", 0,maxP);
           progressMonitor.setProgressValue(0);
           function.resetStepCount();
           function.setProgressMonitor(progressMonitor);
           // Restores real alignment for the second pass.
           runMode = true;
       }

       Orientation[] o = new Orientation[molecules.size() - 1];

       if (molecules.size() == transRotEnabledCount){

          for (int i =0;i<molecules.size(); i++){

                orientationOnMoreMolecules(o,i);
          }

      } else {
          for (int i =0;i<molecules.size(); i++){
               if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()){
                   orientationOnMoreMolecules(o,i);
              }
          }

      }

    }


    // No stored result means no orientation produced an alignment.
    if (best == null) throw new TooDissimilarException();
    for (int i =0;i<molecules.size(); i++){
      AlignmentMolecule am = getAlignmentMolecule(i);
      // The best coordinates are restored and the cached data is refreshed before the final
      // refinement.
      am.copyAllCrd(best.getStatusMol(i).getAlignedCrd());

      update(am);

     }


   // The final atomic refinement is skipped in FAST mode and when selected mode was not used.
   if (!(mode == AlignmentAccuracyMode.FAST) && canSelectedMode){

    align("ATOMIC/FLEX", 0.1, false, 2., 100, MODE.ATOMIC, false);
   }
   if (mode == AlignmentAccuracyMode.ACCURATE){
     align("FULL/FLEX", 0.1, false, 2., 100, MODE.FULL, false);
   }

   setProgressMonitorFinalState();

  }

  private void orientationOnMoreMolecules(Orientation[] o, int baseMol) throws AlignmentException{
      int c= 0;
      for (int j=0; j<molecules.size(); j++){
        if (baseMol !=j){
            o[c++] = orientationGenerator(getAlignmentMolecule(baseMol),getAlignmentMolecule(j));
        }
      }

      for (int ir = 0; ir < conformerCount; ir++){

         for (int j = 0; j < o.length; j++){

              o[j].saveConformations();
              // Every pair must yield at least one initial orientation before the enumeration
              // starts.
              if (!o[j].nextOrientation()) throw new AlignmentException("Could not generate the initial orientation between molecules: " + baseMol + " " + j);

              addConstraintsOfThisOrientation(o[j]);
          }
          // pos has to start at 0 for each enumeration, because next() leaves it at the last
          // element when the enumeration ends.
          pos =0;
          do{

              if (runMode){

                alignAndSaveTheBest();
              } else {
                  orientationCount++;
              }
           } while (next(o));
           boolean allRigid = true;
           for (int j = 0; j < o.length; j++){
              removeConstraintsAddedByThisOrientation(o[j]);
              o[j].reset();
              if (o[j].randomize()) allRigid = false;

           }
           // Further conformer rounds are pointless once no orientation can randomize.
           if (allRigid) break;

      }
    if (runMode) setProgressMonitorFinalState();
  }
  /**
   * Returns the best alignment volume score
   *
   * @return double
   */
  public double getVolumeScore(){
      if (factory.getNodeType().isGaussLike()){
          // Only Gauss-like nodes have a volume score. Otherwise the method returns -1.
          return best.getVolumeScore();
      } else {
          return -1.;
      }
  }
  /**
   * Returns the RMSD of the alignment.
   * @return double
   */
  public double getRmsd(){
      return calcRMSD();
  }

  /**
   * Adds user constraints between atoms of different molecules
   * which have the same atom map number.
   *
   * @throws AlignmentException
   */
  public void addConstraintsFromUserMappedAtoms() throws AlignmentException{
     // Indexed by atom map number. Map 0 means an unmapped atom and is always skipped.
     BitSet added = new BitSet();
     for (int m=0;m<molecules.size(); m++){
         Molecule mg = getAlignmentMolecule(m).getMoleculeOrig();
         for (int a=0;a<mg.getAtomCount(); a++){
             int id = mg.getAtom(a).getAtomMap();
             if (id==0) continue;
             for (int i=a+1;i<mg.getAtomCount(); i++){
                int id2 = mg.getAtom(i).getAtomMap();
                // A map number may occur only once within a molecule.
                if (id == id2) throw new AlignmentException("There are more same atom mapping within the same molecule : " + id);
             }
         }
     }

     for (int m=0;m<molecules.size()-1; m++){
         Molecule mg = getAlignmentMolecule(m).getMoleculeOrig();
         for (int a=0;a<mg.getAtomCount(); a++){
             int id = mg.getAtom(a).getAtomMap();
             if (id==0) continue;
             for (int m2=m+1;m2<molecules.size(); m2++){
                Molecule mg2 = getAlignmentMolecule(m2).getMoleculeOrig();
                for (int a2=0;a2<mg2.getAtomCount(); a2++){
                    int id2 = mg2.getAtom(a2).getAtomMap();
                    if (id == id2){
                        added.set(id,true);
                        addUserConstraint(m,a,m2,a2);
                    }
                }
             }
             // Each nonzero map number in any molecule but the last must have a partner in a later
             // molecule or have been paired already.
             if (!added.get(id)) throw new AlignmentException("Cannot find pair for map id: " + id);
         }
     }
  }

  /**
   * Sets the minimum common size used by the MCS based orientation.
   */
  public void setMinimumCommonSize(int minimumCommonSize) {
    this.minimumCommonSize = minimumCommonSize;
  }
}
