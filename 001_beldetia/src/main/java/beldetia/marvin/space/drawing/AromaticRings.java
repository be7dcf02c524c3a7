/*
 * Finds the aromatic rings of a molecule and turns each one into an AromaticRing. Every SSSR ring
 * index is a candidate. AromatiCalc gets the atom coordinates and picks the aromatic rings. For
 * each ring, GetPos gives the centroid, GetRot gives an axis-angle rotation and GetScale gives the
 * smallest centroid-to-atom distance as the radius. The rings go into one DrawableCollection,
 * which is initialised in the constructor, and every IDrawable method forwards to it.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class AromaticRings implements IDrawable{

    
    protected IDrawable _ringList;
    

    public AromaticRings(int drawType, Molecule mol) throws Exception  {
        // The candidate list holds every index from 0 to sssr.length-1, so all SSSR rings are
        // tested for aromaticity.
        int[][] sssr = mol.getSSSR();
        ArrayList<Integer> rings = new ArrayList<Integer>();
        for(int i = 0; i < sssr.length; ++i){
            rings.add(i);
        }
        

            // There is one point per atom, indexed by atom index, and each is filled from that
            // atom's location before AromatiCalc is built.
            DPoint3 screenCoords[] = new DPoint3[mol.getAtomCount()];

            for (int k = 0; k < screenCoords.length; k++) {
                screenCoords[k] = new DPoint3();
                 mol.getAtom(k).getLocation(screenCoords[k]);
            }

            AromatiCalc ac = new AromatiCalc(screenCoords, mol);
            // Each inner list holds the atom indices of one aromatic ring. GetPos, GetRot and
            // GetScale look these up through mol.getAtom.
            ArrayList<ArrayList<Integer>> aRings = ac.getAromaticRings(rings, sssr);
            
            ArrayList<IDrawable>  ringArrayList = new ArrayList<IDrawable>(aRings.size());
            for(int j = 0; j < aRings.size(); ++j){
                float[] pos = GetPos(mol, aRings.get(j));
                float[] rot = GetRot(mol, aRings.get(j));
                // The radius is measured from the centroid computed just above, so GetPos must run
                // before GetScale.
                float r = GetScale(mol, aRings.get(j), pos); 
                float[] scale = {1, 1, 1};
                
                IDrawable drawable = new AromaticRing(drawType, r, pos, rot, scale);
                ringArrayList.add(drawable);
            }
            
            _ringList = new DrawableCollection(ringArrayList);
            // init runs here after _ringList exists, so a newly built object is already
            // initialised.
            init();
        
    }

    @Override
    public void cleanup() {
        _ringList.cleanup();
    }

    @Override
    public void draw() {
        _ringList.draw();
    }

    @Override
    public void init() {
        _ringList.init();
    }

    @Override
    public void select(boolean select) {
        _ringList.select(select);
    }

    @Override
    public void setColor(byte[] color) {
        _ringList.setColor(color);
    }
   
    /**
     * Averages the ring atoms' locations: atoms at x=0, 2 and 4 give x=2. An empty ring divides 0
     * by 0 and yields NaN.
     */
    private float[] GetPos(Molecule mol, ArrayList<Integer> aRing){
        float[] pos = new float[]{0f, 0f, 0f};
        for (int i : aRing) {
            MolAtom a = mol.getAtom(i);
            DPoint3 loc = a.getLocation();
            pos[0] += (float) loc.x;
            pos[1] += (float) loc.y;
            pos[2] += (float) loc.z;
        }
        pos[0] /= aRing.size();
        pos[1] /= aRing.size();
        pos[2] /= aRing.size();
        return pos;
        
    }
    
    /**
     * Expands the cross product (p2-p1)×(p3-p1) term by term, negates it and scales it to unit
     * length. Collinear points give d=0 and NaN components.
     */
    private double[] GetPlane(double[] p1, double[] p2, double[] p3){
        double[] p = new double[3];
        p[0] = -( p2[1]*p3[2]+p1[1]*p2[2]+p1[2]*p3[1]-p2[2]*p3[1]-p1[1]*p3[2]-p1[2]*p2[1]);
        p[1] = -( p1[0]*p3[2]+p2[2]*p3[0]+p1[2]*p2[0]-p1[0]*p2[2]-p2[0]*p3[2]-p1[2]*p3[0]);
        p[2] = -( p1[0]*p2[1]+p1[1]*p3[0]+p2[0]*p3[1]-p1[0]*p3[1]-p1[1]*p2[0]-p2[1]*p3[0]);

        double d = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        p[0] /= d;
        p[1] /= d;
        p[2] /= d;
        return p;
    }
    
    /**
     * Only the first three ring atoms are used, so the ring needs at least three. Their normal n
     * comes from (a3-a1)×(a3-a2). The axis is n×z, and the angle between n and z is converted from
     * radians to degrees and negated, turning the +z-facing shape into the ring plane.
     */
    private float[] GetRot(Molecule mol, ArrayList<Integer> aRing){
        MolAtom a1 = mol.getAtom(aRing.get(0));
        DPoint3 loc1 = a1.getLocation();
        MolAtom a2 = mol.getAtom(aRing.get(1));
        DPoint3 loc2 = a2.getLocation();
        MolAtom a3 = mol.getAtom(aRing.get(2));
        DPoint3 loc3 = a3.getLocation();
        
        double[] v1 = {loc3.x - loc1.x, loc3.y - loc1.y, loc3.z - loc1.z};
        double[] v2 = {loc3.x - loc2.x, loc3.y - loc2.y, loc3.z - loc2.z};
        VectorUtil.Normalize(v1);
        VectorUtil.Normalize(v2);
        double[] n = VectorUtil.Cross(v1, v2);
        VectorUtil.Normalize(n);
        // +z is the reference axis that the ring shape is rotated away from.
        double[] torusN = new double[]{0, 0, 1}; 
        double angle = VectorUtil.DotRad(n, torusN) * 180.0 / Math.PI;
        double[] e = VectorUtil.Cross(n, torusN);
        return new float[]{(float)e[0], (float)e[1], (float)e[2], (float) -angle};
    }
    
    /**
     * min==0 means "not set yet", so a zero distance is replaced by the next atom's distance.
     * Distances 1.40, 1.39 and 1.41 return 1.39.
     */
    private float GetScale(Molecule mol, ArrayList<Integer> aRing, float[] loc){
        double min = 0;
        for (int i : aRing) {
            MolAtom a = mol.getAtom(i);
            DPoint3 aLoc = a.getLocation();
            double x = loc[0] - aLoc.x;
            double y = loc[1] - aLoc.y;
            double z = loc[2] - aLoc.z;
            double d = Math.sqrt(x*x+y*y+z*z);
            if(min == 0 || min > d)
                min = d;
            
        }
        return (float) min;
    }

    @Override
    public DrawType getDrawType() {
        return _ringList.getDrawType();
    }

    @Override
    public int getVertexCount() {
        return _ringList.getVertexCount();
    }

    
}
