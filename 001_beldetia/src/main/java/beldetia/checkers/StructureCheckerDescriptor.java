package beldetia.checkers;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

/**
 * Names, messages and fix settings of a structure checker. Changes of the editable settings are
 * reported to the registered listeners.
 */
public class StructureCheckerDescriptor implements Cloneable {

    public static final String PROPERTY_KEY_NAME = "name";
    public static final String PROPERTY_KEY_CUSTOM_NAME = "customName";
    public static final String PROPERTY_KEY_FIX_MODE = "fixMode";
    public static final String PROPERTY_KEY_FIXER_CLASS_NAME = "fixerClassName";

    private String name;
    private String localMenuName;
    private String description;
    private String noErrorMessage;
    private String oneErrorMessage;
    private String moreErrorMessage;
    private CheckerSeverity severity = CheckerSeverity.WARNING;
    private String actionStringToken;
    private String editorClassName;
    private Icon icon;
    private String customName;
    private String fixerClassName;
    private FixMode fixMode = FixMode.ASK;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Creates a descriptor from the annotation of a checker class; a class without annotation gets
     * its simple name.
     */
    public StructureCheckerDescriptor(Class<?> checkerClass) {
        CheckerInfo info = checkerClass.getAnnotation(CheckerInfo.class);
        if (info != null) {
            name = info.name();
            localMenuName = info.localMenuName();
            description = info.description();
            noErrorMessage = info.noErrorMessage();
            oneErrorMessage = info.oneErrorMessage();
            moreErrorMessage = info.moreErrorMessage();
            severity = info.severity();
            actionStringToken = info.actionStringToken();
            editorClassName = info.editorClassName().isEmpty() ? null : info.editorClassName();
        } else {
            name = checkerClass.getSimpleName();
            localMenuName = name;
            description = name;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_NAME, old, name);
    }

    public String getLocalMenuName() {
        return localMenuName;
    }

    public String getDescription() {
        return description;
    }

    public String getNoErrorMessage() {
        return noErrorMessage;
    }

    public String getOneErrorMessage() {
        return oneErrorMessage;
    }

    public String getMoreErrorMessage() {
        return moreErrorMessage;
    }

    public CheckerSeverity getSeverity() {
        return severity;
    }

    public String getActionStringToken() {
        return actionStringToken;
    }

    public String getEditorClassName() {
        return editorClassName;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        String old = this.customName;
        this.customName = customName;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CUSTOM_NAME, old, customName);
    }

    public String getFixerClassName() {
        return fixerClassName;
    }

    public void setFixerClassName(String fixerClassName) {
        String old = this.fixerClassName;
        this.fixerClassName = fixerClassName;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_FIXER_CLASS_NAME, old, fixerClassName);
    }

    public FixMode getFixMode() {
        return fixMode;
    }

    public void setFixMode(FixMode fixMode) {
        FixMode old = this.fixMode;
        this.fixMode = fixMode;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_FIX_MODE, old, fixMode);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public StructureCheckerDescriptor clone() {
        try {
            StructureCheckerDescriptor copy = (StructureCheckerDescriptor) super.clone();
            copy.propertyChangeSupport = new PropertyChangeSupport(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
