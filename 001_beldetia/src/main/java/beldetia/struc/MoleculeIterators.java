package beldetia.struc;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterators over the atoms and bonds of a molecule graph.
 */
public final class MoleculeIterators {

    private MoleculeIterators() {
    }

    /**
     * Iterates over the atoms in index order.
     */
    public static Iterator<MolAtom> atomIterator(final MoleculeGraph g) {
        return new Iterator<MolAtom>() {
            private int i;

            public boolean hasNext() {
                return i < g.getAtomCount();
            }

            public MolAtom next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return g.getAtom(i++);
            }

            public void remove() {
                g.removeAtom(--i);
            }
        };
    }

    /**
     * Iterates over the bonds in index order.
     */
    public static Iterator<MolBond> bondIterator(final MoleculeGraph g) {
        return new Iterator<MolBond>() {
            private int i;

            public boolean hasNext() {
                return i < g.getBondCount();
            }

            public MolBond next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return g.getBond(i++);
            }

            public void remove() {
                g.removeBond(--i);
            }
        };
    }

    /**
     * The atoms as an Iterable (for use in for-each loops).
     */
    public static Iterable<MolAtom> atoms(final MoleculeGraph g) {
        return () -> atomIterator(g);
    }

    /**
     * The bonds as an Iterable.
     */
    public static Iterable<MolBond> bonds(final MoleculeGraph g) {
        return () -> bondIterator(g);
    }

    /**
     * A molecule seen by a 3D drawing: iterators over its atoms and bonds.
     */
    public interface MoleculeInterface {
        /**
         * @param withH if false, hydrogen atoms are skipped
         */
        AtomIteratorInterface getAtomIterator(boolean withH);

        /**
         * @param withH if false, bonds to hydrogen atoms are skipped
         */
        BondIteratorInterface getBondIterator(boolean withH);
    }

    /**
     * Cursor over atoms: the current atom's index, type and coordinates.
     */
    public interface AtomIteratorInterface {
        int getCount();

        /** One more than the largest atom index. */
        int getMaxIndex();

        void reset();

        boolean hasNext();

        void next();

        int getCurrentAtomId();

        int getAtomType();

        double getX();

        double getY();

        double getZ();
    }

    /**
     * Cursor over bonds: the current bond's type and its two ends (1 and 2).
     */
    public interface BondIteratorInterface {
        int getCount();

        void reset();

        boolean hasNext();

        void next();

        int getBondType();

        int getAtomIndex(int end);

        int getAtomType(int end);

        double getX(int end);

        double getY(int end);

        double getZ(int end);
    }

    /**
     * Returns the drawing view of a molecule graph.
     */
    public static MoleculeInterface forMolecule(final MoleculeGraph g) {
        return new MoleculeInterface() {
            public AtomIteratorInterface getAtomIterator(boolean withH) {
                return new GraphAtomIterator(g, withH);
            }

            public BondIteratorInterface getBondIterator(boolean withH) {
                return new GraphBondIterator(g, withH);
            }
        };
    }

    private static final class GraphAtomIterator implements AtomIteratorInterface {
        private final MoleculeGraph g;
        private final int[] ids;
        private int pos;

        GraphAtomIterator(MoleculeGraph g, boolean withH) {
            this.g = g;
            int n = 0;
            int[] t = new int[g.getAtomCount()];
            for (int i = 0; i < t.length; i++) {
                if (withH || g.getAtom(i).getAtno() != 1) {
                    t[n++] = i;
                }
            }
            ids = java.util.Arrays.copyOf(t, n);
        }

        public int getCount() {
            return ids.length;
        }

        public int getMaxIndex() {
            return g.getAtomCount();
        }

        public void reset() {
            pos = 0;
        }

        public boolean hasNext() {
            return pos < ids.length;
        }

        public void next() {
            pos++;
        }

        public int getCurrentAtomId() {
            return ids[pos];
        }

        public int getAtomType() {
            return g.getAtom(ids[pos]).getAtno();
        }

        public double getX() {
            return g.getAtom(ids[pos]).getX();
        }

        public double getY() {
            return g.getAtom(ids[pos]).getY();
        }

        public double getZ() {
            return g.getAtom(ids[pos]).getZ();
        }
    }

    private static final class GraphBondIterator implements BondIteratorInterface {
        private final MoleculeGraph g;
        private final int[] ids;
        private int pos;

        GraphBondIterator(MoleculeGraph g, boolean withH) {
            this.g = g;
            int n = 0;
            int[] t = new int[g.getBondCount()];
            for (int i = 0; i < t.length; i++) {
                MolBond b = g.getBond(i);
                if (withH || (b.getAtom1().getAtno() != 1 && b.getAtom2().getAtno() != 1)) {
                    t[n++] = i;
                }
            }
            ids = java.util.Arrays.copyOf(t, n);
        }

        private MolAtom end(int e) {
            MolBond b = g.getBond(ids[pos]);
            return e == 1 ? b.getAtom1() : b.getAtom2();
        }

        public int getCount() {
            return ids.length;
        }

        public void reset() {
            pos = 0;
        }

        public boolean hasNext() {
            return pos < ids.length;
        }

        public void next() {
            pos++;
        }

        public int getBondType() {
            return g.getBond(ids[pos]).getType();
        }

        public int getAtomIndex(int e) {
            return g.indexOf(end(e));
        }

        public int getAtomType(int e) {
            return end(e).getAtno();
        }

        public double getX(int e) {
            return end(e).getX();
        }

        public double getY(int e) {
            return end(e).getY();
        }

        public double getZ(int e) {
            return end(e).getZ();
        }
    }
}
