package beldetia.clustering.backend.oa;

import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The inputs and settings of a chemical clustering: input locations (files,
 * URLs, "-" for the standard input, or structures given inline as SMILES or
 * names), the descriptor, and what is kept of the structures read.
 */
public class ChemFormatFactory extends FormatFactory {

    /** Changes each structure as it is read. */
    public interface Decorator {
        Molecule decorate(Molecule mol);
    }

    /** Keeps the largest fragment (most atoms) of each structure. */
    public static class LFin implements Decorator {
        public Molecule decorate(Molecule mol) {
            if (mol.getFragCount() <= 1) {
                return mol;
            }
            Molecule best = null;
            for (Molecule f : mol.convertToFrags()) {
                if (best == null || f.getAtomCount() > best.getAtomCount()) {
                    best = f;
                }
            }
            best.setName(mol.getName());
            return best;
        }
    }

    private final List<String> inputs = new ArrayList<String>();
    private final List<Decorator> decorators = new ArrayList<Decorator>();
    private ComparableDescriptor descriptor = null;
    private boolean leavesRequired = false;
    private boolean storeIntermediate = false;
    private boolean storeDescriptors = false;
    private int batchSize = 1000;

    public void setLeavesRequired() {
        leavesRequired = true;
    }

    /** Whether the structures read are kept. */
    public boolean isLeavesRequired() {
        return leavesRequired || storeIntermediate;
    }

    public void setStoreIntermediate() {
        storeIntermediate = true;
    }

    public void setStoreDescriptors() {
        storeDescriptors = true;
    }

    public boolean isStoreDescriptors() {
        return storeDescriptors;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void addRawDecorator(Decorator d) {
        decorators.add(d);
    }

    /** Applies the decorators to a structure read. */
    public Molecule decorate(Molecule mol) {
        for (Decorator d : decorators) {
            mol = d.decorate(mol);
        }
        return mol;
    }

    public void setDescriptor(ComparableDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The descriptor; the chemical fingerprint with Tanimoto metric by default. */
    public ComparableDescriptor getDescriptor() {
        if (descriptor == null) {
            descriptor = new CFPDFactory().getDescriptor(null);
        }
        return descriptor;
    }

    public void addInputLocation(String location) {
        inputs.add(location);
    }

    public int getInputCount() {
        return inputs.size();
    }

    /**
     * Iterates the inputs, each one an iterator of its structures.
     */
    public IteratorWithException<IteratorWithException<Molecule, IOException>, IOException>
            iterateMultipleInputs() {
        final Iterator<String> it = inputs.iterator();
        return new IteratorWithException<IteratorWithException<Molecule, IOException>, IOException>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public IteratorWithException<Molecule, IOException> next() throws IOException {
                return open(it.next());
            }
        };
    }

    private static IteratorWithException<Molecule, IOException> open(final String location)
            throws IOException {
        InputStream is = null;
        if (location.equals("-")) {
            is = System.in;
        } else if (new File(location).isFile()) {
            is = new FileInputStream(location);
        } else if (location.indexOf("://") > 0) {
            is = new URL(location).openStream();
        }
        if (is == null) {
            // a structure given inline
            final Molecule mol = MolImporter.importMol(location);
            return new IteratorWithException<Molecule, IOException>() {
                private boolean done = false;

                public boolean hasNext() {
                    return !done;
                }

                public Molecule next() {
                    done = true;
                    return mol;
                }

                @Override
                public String toString() {
                    return location;
                }
            };
        }
        final MolImporter importer = new MolImporter(is);
        return new IteratorWithException<Molecule, IOException>() {
            private Molecule next = null;
            private boolean end = false;

            public boolean hasNext() throws IOException {
                if (next == null && !end) {
                    next = importer.read();
                    if (next == null) {
                        end = true;
                        if (!location.equals("-")) {
                            importer.close();
                        }
                    }
                }
                return next != null;
            }

            public Molecule next() throws IOException {
                hasNext();
                Molecule m = next;
                next = null;
                return m;
            }

            @Override
            public String toString() {
                return location;
            }
        };
    }
}
