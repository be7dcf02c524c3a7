package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * One page of a wizard. The wizard shows the page's top panel (a title and a description) above
 * and its bottom panel (a status line) below the page. {@link #getNotifier()} reports changes of
 * the page's settings; the controller then asks {@link #isCorrect()} again.
 */
public abstract class AlchemistPage extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Fired on the notifier when the page wants its correctness checked again.
     */
    public static final String PROPERTY_KEY_PAGE_CHANGED = "AlchemistPage_Changed";

    private final PropertyChangeSupport notifier = new PropertyChangeSupport(this);
    private JPanel topPanel = null;
    private JLabel topTitle = null;
    private JTextArea topText = null;
    private JPanel bottomPanel = null;
    private JLabel bottomText = null;

    /**
     * Called when the wizard shows the page.
     *
     * @param state the shared properties of the wizard
     */
    public abstract void enterPage(AlchemistState state);

    /**
     * Called when the wizard leaves the page; the page stores its settings in the state.
     *
     * @param state the shared properties of the wizard
     */
    public abstract void leavePage(AlchemistState state);

    /**
     * @return true if the settings of the page allow going on
     */
    public boolean isCorrect() {
        return true;
    }

    /**
     * Called when the wizard is closed while this page is shown. Pages that must keep their
     * settings then store them here.
     */
    public void performLeavePage() {
    }

    /**
     * @return the notifier of the page's changes
     */
    public PropertyChangeSupport getNotifier() {
        return notifier;
    }

    /**
     * Sets the title and description shown above the page.
     */
    public void setTopText(String title, String text) {
        getTopPanel();
        topTitle.setText(title);
        topText.setText(text);
    }

    public void setTopTextVisible(boolean visible) {
        getTopPanel().setVisible(visible);
    }

    /**
     * Sets the status line shown below the page.
     */
    public void setBottomText(String text) {
        getBottomPanel();
        bottomText.setText(text);
    }

    public void setBottomTextVisible(boolean visible) {
        getBottomPanel().setVisible(visible);
    }

    /**
     * @return the panel with the title and description, hidden until made visible
     */
    public JPanel getTopPanel() {
        if (topPanel == null) {
            topPanel = new JPanel(new BorderLayout(0, 4));
            topPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            topTitle = new JLabel();
            topTitle.setFont(topTitle.getFont().deriveFont(Font.BOLD, topTitle.getFont().getSize2D() + 2f));
            topText = new JTextArea();
            topText.setEditable(false);
            topText.setLineWrap(true);
            topText.setWrapStyleWord(true);
            topText.setOpaque(false);
            topText.setFocusable(false);
            topPanel.add(topTitle, BorderLayout.NORTH);
            topPanel.add(topText, BorderLayout.CENTER);
            topPanel.setVisible(false);
        }
        return topPanel;
    }

    /**
     * @return the label of the status line
     */
    public JLabel getBottomTextLabel() {
        getBottomPanel();
        return bottomText;
    }

    /**
     * @return the panel with the status line, hidden until made visible
     */
    public JPanel getBottomPanel() {
        if (bottomPanel == null) {
            bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            bottomText = new JLabel(" ");
            bottomPanel.add(bottomText, BorderLayout.CENTER);
            bottomPanel.setVisible(false);
        }
        return bottomPanel;
    }
}
