package beldetia.alchemist.configbuilder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor of the settings of one kind of configuration element. The configuration editor creates
 * one editor per editor class and hands it the selected element with
 * {@link #setElement(ConfigElement)}. The components are added to {@link #mainPanel} once, the
 * first time an element is set; {@link #initialize()} then shows the element's settings.
 */
public abstract class AbstractConfigElementEditor {

    /**
     * The panel holding the editor's components, laid out by {@link #getMainLayout()}.
     */
    protected final JPanel mainPanel = new JPanel();

    private ConfigElement element = null;
    private boolean componentsAdded = false;

    /**
     * Adds the editor's components to {@link #mainPanel}.
     */
    protected abstract void addComponents();

    /**
     * @return the layout of {@link #mainPanel}
     */
    protected LayoutManager getMainLayout() {
        return new BorderLayout();
    }

    /**
     * Shows the settings of the element in the components.
     */
    protected void initialize() {
    }

    /**
     * Sets the element to edit.
     */
    public void setElement(ConfigElement element) {
        this.element = element;
        if (!componentsAdded) {
            componentsAdded = true;
            mainPanel.setLayout(getMainLayout());
            addComponents();
        }
        if (element != null) {
            initialize();
        }
    }

    public ConfigElement getElement() {
        return element;
    }

    /**
     * @return the component showing the editor
     */
    public JComponent getEditorComponent() {
        return mainPanel;
    }

    /**
     * Creates a bold title label.
     */
    protected JLabel getTitle(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }
}
