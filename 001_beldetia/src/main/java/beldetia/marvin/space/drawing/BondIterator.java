/*
 * Walks a molecule's bonds and yields BondData for each bond whose atoms pass the visibility,
 * hydrogen and lone-pair filters. hasNext does all the work and stages results in _next. A bond
 * drawn in two halves stages its second half in _next2, which is returned on the following
 * hasNext/next round. hasNext and next must alternate one-to-one: calling hasNext twice in a row
 * after a split bond clears _next2 before next moves it, and the second half is lost. iterator()
 * returns this object, so it supports only one pass.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MoleculeIterators;

import java.util.Iterator;

public class BondIterator implements Iterable<BondIterator.BondData>, Iterator<BondIterator.BondData>{

    
    /**
     * Holds one drawable segment: its two end points, the color at each end and the bond type.
     */
    public class BondData{
        public float[] _pos1;
        public float[] _pos2;
        public byte[] _color1;
        public byte[] _color2;
        public int   _bondType;
    }

    /**
     * HIDDEN is the only atom draw type checked here.
     */
    static final int HIDDEN = -1;
    static final int FADED = -2;
    static final int LONE_PAIR_TYPE = 130;
    ISettingsProvider _sp;
    MoleculeIterators.BondIteratorInterface _bi;
    MoleculeIterators.MoleculeInterface _molecule;
    int[] _atomDrawTypes;
    /**
     * _next is the entry that next returns. _next2, when set, is the second half of a split bond
     * and also acts as a flag for the next hasNext.
     */
    BondData _next;
    BondData _next2;
    
    public BondIterator(MoleculeIterators.MoleculeInterface molecule, int[] atomDrawTypes){
        _molecule = molecule;
        _atomDrawTypes = atomDrawTypes;
        _sp = DrawableFactory.GetSettingsProvider();
        _bi = molecule.getBondIterator(_sp.GetDrawHydrogens());
        _bi.reset();
        
    }
    
    @Override
    public Iterator<BondData> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        // A second half is pending. The preceding next() has already moved it into _next, so this
        // only clears the flag.
        if(_next2 != null){
            _next2 = null;
            return true;
        }
        
        while(_bi.hasNext()){
            // A bond passes only if neither atom is HIDDEN, hydrogens are drawn or neither atom is
            // type 1, and lone pairs are drawn or neither atom is type 130.
            if(_atomDrawTypes[_bi.getAtomIndex(1) ] != HIDDEN && _atomDrawTypes[_bi.getAtomIndex(2)] != HIDDEN && 
                (_sp.GetDrawHydrogens() || (_bi.getAtomType(1) != 1 && _bi.getAtomType(2) != 1))
                && (_sp.GetDrawLonePairs() || ((_bi.getAtomType(1) != LONE_PAIR_TYPE&& _bi.getAtomType(2) != LONE_PAIR_TYPE)))
                ){
                
                _next = new BondData();
                _next._pos1 = new float[]{(float)_bi.getX(1), (float)_bi.getY(1), (float)_bi.getZ(1)};
                _next._color1 = DrawableFactory.GetSettingsProvider().getColor(_molecule, _bi, 1);
                // With smooth coloring the far end takes atom 2's color; otherwise both ends take
                // atom 1's color.
                _next._color2 = DrawableFactory.GetSettingsProvider().getColor(_molecule, _bi, _sp.SmoothStickColoring() ? 2 : 1);
                _next._bondType = _bi.getBondType();
                // The bond is split at its midpoint: (0,0,0)-(2,0,0) gives (1,0,0). Both halves
                // share that one array as their joining end. Each half carries a single color,
                // taken from its own atom.
                if( !_sp.drawBondOnePiece(_bi) && !_sp.SmoothStickColoring()){
                    _next2 = new BondData();
                    _next2._bondType = _next._bondType;
                    _next2._pos2 = new float[]{(float)_bi.getX(2), (float)_bi.getY(2), (float)_bi.getZ(2)};

                    _next._pos2 = _next2._pos1 = new float[]{ (_next2._pos2[0]+ _next._pos1[0])/2f , (_next2._pos2[1]+_next._pos1[1])/2f, (_next2._pos2[2]+_next._pos1[2])/2f };

                    _next2._color1 = DrawableFactory.GetSettingsProvider().getColor(_molecule, _bi, 2);
                    _next2._color2 = DrawableFactory.GetSettingsProvider().getColor(_molecule, _bi, 2);
                }else{
                    _next._pos2 = new float[]{(float)_bi.getX(2), (float)_bi.getY(2), (float)_bi.getZ(2)};
                }
                // The bond iterator advances before returning, so the next search starts at the
                // following bond.
                _bi.next();
                
                return true;
            }else{
                _bi.next();
            }
        }
        return false;
    }

    @Override
    public BondIterator.BondData next() {
        BondIterator.BondData res = _next;
        if(_next2 != null){
            _next = _next2;
        }
        
        return res;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
