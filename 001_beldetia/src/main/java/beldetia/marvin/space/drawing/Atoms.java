/*
 * Builds one drawable per visible atom and holds them all in a single DrawableCollection. The atom
 * iterator includes hydrogens only when the settings ask for them. Each atom that is not HIDDEN
 * gets a joint or a ball, a color from the settings provider, its position and, when the settings
 * call for it, a scale, and is then wrapped as a static drawable. setColor is ignored because each
 * atom's color is fixed at construction. The other IDrawable methods forward to the collection.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

public class Atoms implements IDrawable {
    
    /**
     * These are markers in atomDrawTypes. Only HIDDEN is checked here, so FADED atoms are still
     * drawn.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    /**
     * The atom type number used for lone pairs.
     */
    protected static final int LONE_PAIR_TYPE = 130;
    
    protected IDrawable _drawable;

    public Atoms(int drawType, int[] atomDrawTypes, MoleculeIterators.MoleculeInterface molecule) throws Exception  {

        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();
        
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(sp.GetDrawHydrogens());
        ArrayList<IDrawable> atoms = new ArrayList<IDrawable>(ai.getCount());
        

        
        ai.reset();
        while(ai.hasNext()){
            // atomDrawTypes is indexed by atom id, so it must cover every id the iterator yields.
            if(atomDrawTypes[ai.getCurrentAtomId()] != HIDDEN ){
           
            // Draw type 4 gives a joint shape; any other value gives a ball.
            IDrawable atom = drawType == 4 ? DrawableFactory.Get().GetReferenceJoint() : DrawableFactory.Get().GetReferenceBall();
            byte[] color = DrawableFactory.GetSettingsProvider().getColor(ai, molecule);
            atom.setColor(color);

            Transform transform = new Transform(atom);

            transform.getTransform().setPos(ai.getX(), ai.getY(), ai.getZ());

            // With scaled balls, the scale is the element's atomic radius, halved for lone pairs.
            // Otherwise only hydrogen and lone pairs are set to half size, and all other atoms
            // keep the default scale.
            if(sp.GetScaledBalls()){
                double f =  PeriodicSystem.getAtomicRadius(ai.getAtomType());

                //lonepair is handled specially
                if(ai.getAtomType() == LONE_PAIR_TYPE)
                    f *= 0.5;
                transform.getTransform().setScale((float) f, (float) f, (float) f);
            }else if( ai.getAtomType() == 1 || ai.getAtomType() == LONE_PAIR_TYPE ){
                transform.getTransform().setScale(0.5f, 0.5f, 0.5f);
            }
            atoms.add(DrawableFactory.Get().CreateStaticDrawable(transform));
            }
            // The step sits outside the visibility test so that hidden atoms are passed over too.
            // Moving it inside would make the loop never end.
            ai.next();            
        }
        _drawable = new DrawableCollection(atoms);
        init();
    }
    

    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void setColor(byte[] color) {
       //should not be set from outside
    }

    @Override
    public void init() {
        _drawable.init();
    }

    @Override
    public void draw() {
        _drawable.draw();
    }

    @Override
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }


}
