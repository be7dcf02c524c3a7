package beldetia.alchemist.utils;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The molecules a user gives a tool: drawn one by one or imported from a file. Each change
 * raises the revision and is reported on the notifier ("AlchemistMoleculeEditor_Changed");
 * while a file is read the notifier reports "Alchemist_Enable" false, then true.
 */
public abstract class AbstractAlchemistMoleculeEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_KEY_CHANGED = "AlchemistMoleculeEditor_Changed";
    public static final String PROPERTY_KEY_ENABLE = "Alchemist_Enable";

    private final List<Molecule> molecules = new ArrayList<Molecule>();
    private long revision = 0;
    private final PropertyChangeSupport notifier;

    protected AbstractAlchemistMoleculeEditor(PropertyChangeSupport notifier) {
        this.notifier = notifier != null ? notifier : new PropertyChangeSupport(this);
    }

    public PropertyChangeSupport getNotifier() {
        return notifier;
    }

    /**
     * Shows the molecules again after a change.
     */
    protected abstract void moleculesChanged();

    public synchronized Molecule[] getMolecules() {
        return molecules.toArray(new Molecule[molecules.size()]);
    }

    public synchronized int getMoleculeCount() {
        return molecules.size();
    }

    public synchronized Molecule getMolecule(int i) {
        return molecules.get(i);
    }

    /**
     * @return the number of changes so far
     */
    public synchronized long getRevision() {
        return revision;
    }

    public void addMolecule(Molecule molecule) {
        synchronized (this) {
            molecules.add(molecule);
        }
        changed();
    }

    public void setMolecule(int i, Molecule molecule) {
        synchronized (this) {
            molecules.set(i, molecule);
        }
        changed();
    }

    public void removeMolecule(int i) {
        synchronized (this) {
            molecules.remove(i);
        }
        changed();
    }

    public void clear() {
        synchronized (this) {
            molecules.clear();
        }
        changed();
    }

    private void changed() {
        synchronized (this) {
            revision++;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            moleculesChanged();
            notifier.firePropertyChange(PROPERTY_KEY_CHANGED, null, getMoleculeCount());
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    moleculesChanged();
                    notifier.firePropertyChange(PROPERTY_KEY_CHANGED, null, getMoleculeCount());
                }
            });
        }
    }

    /**
     * Reads the molecules of a file in the background and adds them.
     */
    public void importMolecules(final String path) {
        notifier.firePropertyChange(PROPERTY_KEY_ENABLE, null, Boolean.FALSE);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                Exception failure = null;
                try (MolImporter importer = new MolImporter(path)) {
                    Molecule m;
                    while ((m = importer.read()) != null) {
                        synchronized (AbstractAlchemistMoleculeEditor.this) {
                            molecules.add(m);
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final Exception error = failure;
                changed();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (error != null) {
                            AlchemistErrorDialog.showError(AbstractAlchemistMoleculeEditor.this,
                                    "Cannot read " + path, error);
                        }
                        notifier.firePropertyChange(PROPERTY_KEY_ENABLE, null, Boolean.TRUE);
                    }
                });
            }
        }, "AlchemistMoleculeEditor import");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return an iterator over the molecules held now
     */
    public MoleculeIteratorImpl iterator() {
        return new MoleculeIteratorImpl(getMolecules());
    }

    /**
     * Iterates over the molecules of an editor as they were when it was made; a clone goes on
     * from the same place on its own.
     */
    public static class MoleculeIteratorImpl implements Iterator<Molecule>, Cloneable {
        private final Molecule[] molecules;
        private int next = 0;

        public MoleculeIteratorImpl(Molecule[] molecules) {
            this.molecules = molecules;
        }

        public boolean hasNext() {
            return next < molecules.length;
        }

        public Molecule next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return molecules[next++];
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
