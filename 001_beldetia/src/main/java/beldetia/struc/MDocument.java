package beldetia.struc;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldetia.struc.graphics.MFont;

/**
 * A document: the primary molecule together with graphical objects (arrows, brackets, text
 * boxes) and the colours, fonts and sizes of atom and bond sets.
 */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Colour mode of a set: the default colours. */
    public static final int COLOR_DEFAULT = 0;
    /** Colour mode of a set: the set's own colour. */
    public static final int COLOR_SPECIFIED = 1;

    private final List<Object> objects = new ArrayList<Object>();
    private String inputFormat;
    private final Map<Integer, Integer> atomSetRGB = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> atomSetColorMode = new HashMap<Integer, Integer>();
    private final Map<Integer, MFont> atomSetFont = new HashMap<Integer, MFont>();
    private final Map<Integer, Integer> bondSetRGB = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> bondSetColorMode = new HashMap<Integer, Integer>();
    private final Map<Integer, Double> bondSetThickness = new HashMap<Integer, Double>();

    public MDocument(Molecule m) {
        if (m != null) {
            objects.add(m);
            m.setDocument(this);
        }
    }

    /**
     * Makes a document of several molecules; the first is the primary one.
     */
    public MDocument(Molecule[] ms) {
        for (Molecule m : ms) {
            objects.add(m);
            if (m.getDocument() == null || objects.size() == 1) {
                m.setDocument(this);
            }
        }
    }

    /**
     * Returns the primary (first) molecule.
     */
    public Molecule getPrimaryMolecule() {
        for (Object o : objects) {
            if (o instanceof Molecule) {
                return (Molecule) o;
            }
        }
        return null;
    }

    public void setPrimaryMolecule(Molecule m) {
        Molecule old = getPrimaryMolecule();
        if (old != null) {
            objects.set(objects.indexOf(old), m);
        } else {
            objects.add(0, m);
        }
        m.setDocument(this);
    }

    public void addObject(Object o) {
        objects.add(o);
    }

    public void addObject(Object o, int i) {
        objects.add(i, o);
    }

    public void removeObject(Object o) {
        objects.remove(o);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public Object getObject(int i) {
        return objects.get(i);
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGB.put(set, rgb);
    }

    public int getAtomSetRGB(int set) {
        Integer c = atomSetRGB.get(set);
        return c == null ? 0 : c;
    }

    public Color getAtomSetColor(int set) {
        return new Color(getAtomSetRGB(set));
    }

    public void setAtomSetColorMode(int set, int mode) {
        atomSetColorMode.put(set, mode);
    }

    public int getAtomSetColorMode(int set) {
        Integer c = atomSetColorMode.get(set);
        return c == null ? COLOR_DEFAULT : c;
    }

    public void setAtomSetFont(int set, MFont font) {
        atomSetFont.put(set, font);
    }

    public MFont getAtomSetFont(int set) {
        return atomSetFont.get(set);
    }

    /**
     * Sets the primary molecule.
     */
    public void setMainMoleculeGraph(Molecule m) {
        setPrimaryMolecule(m);
    }

    public Molecule getMainMoleculeGraph() {
        return getPrimaryMolecule();
    }

    /**
     * Returns the number of atom sets: one more than the highest set number used by an atom of
     * the primary molecule or given a colour or font (set 0 is the default set).
     */
    public int getAtomSetSize() {
        int max = 0;
        Molecule m = getPrimaryMolecule();
        if (m != null) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                max = Math.max(max, m.getAtom(i).getSetSeq());
            }
        }
        for (Integer k : atomSetRGB.keySet()) {
            max = Math.max(max, k);
        }
        for (Integer k : atomSetColorMode.keySet()) {
            max = Math.max(max, k);
        }
        for (Integer k : atomSetFont.keySet()) {
            max = Math.max(max, k);
        }
        return max + 1;
    }

    public void setBondSetRGB(int set, int rgb) {
        bondSetRGB.put(set, rgb);
    }

    public int getBondSetRGB(int set) {
        Integer c = bondSetRGB.get(set);
        return c == null ? 0 : c;
    }

    public void setBondSetColorMode(int set, int mode) {
        bondSetColorMode.put(set, mode);
    }

    public int getBondSetColorMode(int set) {
        Integer c = bondSetColorMode.get(set);
        return c == null ? COLOR_DEFAULT : c;
    }

    public void setBondSetThickness(int set, double t) {
        bondSetThickness.put(set, t);
    }

    public double getBondSetThickness(int set) {
        Double d = bondSetThickness.get(set);
        return d == null ? 0 : d;
    }
}
