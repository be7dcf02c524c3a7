package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Base of the structure checkers. The names and messages come from the {@link CheckerInfo}
 * annotation of the subclass. Two checkers are equal when they are of the same class and their
 * {@link Persistent} fields and fix settings are equal.
 */
public abstract class AbstractStructureChecker implements StructureChecker, Cloneable {

    /**
     * The type of problem detected by this checker.
     */
    protected final StructureCheckerErrorType errorType;

    /**
     * Reports changes of the checker's settings.
     */
    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private StructureCheckerDescriptor descriptor;

    /**
     * Creates a checker of the given error type.
     *
     * @param errorType the type of problem detected
     */
    public AbstractStructureChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
        this.descriptor = new StructureCheckerDescriptor(getClass());
    }

    /**
     * Returns null for a null molecule, otherwise the result of {@link #check1(Molecule)}.
     */
    @Override
    public StructureCheckerResult check(Molecule molecule) {
        if (molecule == null) {
            return null;
        }
        return check1(molecule);
    }

    /**
     * Checks a molecule that is not null.
     *
     * @param molecule the molecule
     * @return the result, or null if no problem is found
     */
    protected abstract StructureCheckerResult check1(Molecule molecule);

    @Override
    public StructureCheckerDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getLocalMenuName() {
        return descriptor.getLocalMenuName();
    }

    public String getHelpText() {
        return descriptor.getDescription();
    }

    public Icon getIcon() {
        return descriptor.getIcon();
    }

    /**
     * Returns the message for the given number of errors: the no-error message for 0, otherwise
     * the count followed by the one- or more-error message.
     */
    public String getErrorDescription(int errorCount) {
        if (errorCount <= 0) {
            return descriptor.getNoErrorMessage();
        }
        return errorCount + " "
                + (errorCount == 1 ? descriptor.getOneErrorMessage() : descriptor.getMoreErrorMessage());
    }

    @Override
    public StructureChecker cloneItem() {
        try {
            AbstractStructureChecker copy = (AbstractStructureChecker) super.clone();
            copy.propertyChangeSupport = new PropertyChangeSupport(copy);
            copy.descriptor = descriptor.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns the fields marked {@link Persistent} of a checker class and its superclasses.
     */
    public static List<Field> getPersistentFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Persistent.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * Returns the name under which a persistent field is stored.
     */
    public static String getPersistentName(Field field) {
        String alias = field.getAnnotation(Persistent.class).alias();
        return alias.isEmpty() ? field.getName() : alias;
    }

    private List<Object> persistentValues() {
        List<Object> values = new ArrayList<Object>();
        for (Field f : getPersistentFields(getClass())) {
            try {
                values.add(f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        values.add(descriptor.getFixMode());
        values.add(descriptor.getFixerClassName());
        values.add(descriptor.getCustomName());
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return persistentValues().equals(((AbstractStructureChecker) obj).persistentValues());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), persistentValues());
    }

    @Override
    public String toString() {
        return getName();
    }
}
