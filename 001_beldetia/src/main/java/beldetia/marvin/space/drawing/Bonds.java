/*
 * Builds drawables for every bond that passes the visibility, hydrogen and lone-pair filters. A
 * bond is drawn either as two half-length pieces, each in its own atom's color, or as one piece
 * carrying both atoms' colors. Pieces the factory reports as STATIC go into this object's
 * DrawableCollection. All other pieces are appended to the caller's dynamicDrawables list, so
 * draw, init and getVertexCount here cover only the static ones. setColor is ignored.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Arrays;

public class Bonds implements IDrawable{

    
    
    /**
     * HIDDEN is the only atom draw type checked; FADED bonds are still built.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    protected static final int LONE_PAIR_TYPE = 130;
    
    protected IDrawable _drawable;
    protected ArrayList<IDrawable> _dynamicDrawables;

    public Bonds(ArrayList<IDrawable> dynamicDrawables, int drawType, int[] atomDrawTypes, MoleculeIterators.MoleculeInterface molecule) throws Exception  {
        // The caller's list is kept and appended to, so non-static bonds are reached only through
        // that list.
        _dynamicDrawables = dynamicDrawables;
        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();
        
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(sp.GetDrawHydrogens());
        MoleculeIterators.AtomIteratorInterface atomsWithH = molecule.getAtomIterator(true);
        molecule.getBondIterator(true);
        
        boolean[] lonelyAtoms = new boolean[atomsWithH.getMaxIndex()];
        Arrays.fill(lonelyAtoms, true);
        // The capacity is twice the bond count, which is enough when every bond splits into two
        // static halves.
        ArrayList<IDrawable> bonds = new ArrayList<IDrawable>(bi.getCount() << 1);
        

        
        bi.reset();
        while(bi.hasNext()){
            // The same filter as BondIterator: neither atom is HIDDEN, hydrogens are drawn or
            // neither atom is type 1, and lone pairs are drawn or neither atom is type 130.
            if(atomDrawTypes[bi.getAtomIndex(1) ] != HIDDEN && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN && 
                (sp.GetDrawHydrogens() || (bi.getAtomType(1) != 1 && bi.getAtomType(2) != 1))
                && (sp.GetDrawLonePairs() || ((bi.getAtomType(1) != LONE_PAIR_TYPE&& bi.getAtomType(2) != LONE_PAIR_TYPE)))
                ){
                
                float[] pos1 = {(float) bi.getX(1), (float) bi.getY(1), (float) bi.getZ(1)};
                byte[] color = DrawableFactory.GetSettingsProvider().getColor(molecule, bi, 1);
                // The split happens only when the settings do not want the bond in one piece and
                // smooth coloring is off.
                if( !sp.drawBondOnePiece(bi) && !sp.SmoothStickColoring()){   
                    float[] pos3 = {(float) bi.getX(2), (float) bi.getY(2), (float) bi.getZ(2)};
                    // The midpoint ends the first half and starts the second: ends (0,0,0) and
                    // (2,0,0) give (1,0,0).
                    float[] pos2 = new float[]{ (pos3[0]+ pos1[0])/2f , (pos3[1]+pos1[1])/2f, (pos3[2]+pos1[2])/2f };

                    IDrawable bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos1, pos2, color, color);
                    // Each piece is sorted by the draw type the factory reports, not by drawType.
                    if(bond.getDrawType() == IDrawable.DrawType.STATIC)
                        bonds.add( bond );
                    else
                        _dynamicDrawables.add( bond );
                    color = DrawableFactory.GetSettingsProvider().getColor(molecule, bi, 2);
                    bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos2, pos3, color, color);

                    if(bond.getDrawType() == IDrawable.DrawType.STATIC)
                        bonds.add( bond );
                    else
                        _dynamicDrawables.add( bond );
                }else{
                    // In one piece, atom 1's and atom 2's colors both go to the factory.
                    byte[] secondaryColor = DrawableFactory.GetSettingsProvider().getColor(molecule, bi, 2);

                    float[] pos2 = new float[]{(float) bi.getX(2), (float) bi.getY(2), (float) bi.getZ(2)};
                    IDrawable bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos1, pos2, color, secondaryColor);
                     if(bond.getDrawType() == IDrawable.DrawType.STATIC)
                        bonds.add( bond );
                    else
                        _dynamicDrawables.add( bond );
                } 
           }
            // The step sits outside the filter so that skipped bonds are passed over too. Moving
            // it inside would make the loop never end.
            bi.next();
           
        }
        _drawable  = new DrawableCollection(bonds);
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
