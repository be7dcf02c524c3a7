package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;

import com.google.common.base.Function;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.RowSpec;

/**
 * Shared helpers for building and showing Swing user interfaces.
 */
public class UIUtil {

    public static final Color HIGHLIGHT_COLOR = new Color(255, 153, 0);

    public static final Color SELECTION_COLOR = new Color(182, 213, 255);

    public static final Color LIGHT_BLUE = new Color(204, 222, 247);

    public static final int DEFAULT_FONT_SIZE = 12;

    public static final RenderingHints RENDERING_HINTS = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

    static {
        RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    private static Frame frame;

    private static boolean initted;

    private UIUtil() {
    }

    /**
     * Sets up the look and feel once for a program that runs on its own.
     */
    public static void standaloneInit() {
        if (initted) {
            return;
        }
        initted = true;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToolTipManager.sharedInstance().setDismissDelay(60000);
        }
    }

    /**
     * The plain-Swing stand-ins for JIDE's commercial classes need no licence; no key is known.
     */
    public static void verifyJideLicense() {
    }

    public static void setFrame(Frame f) {
        frame = f;
    }

    /**
     * The program's main frame, or the frame of the window in focus when none was set.
     */
    public static Frame getCurrentFrame() {
        if (frame != null) {
            return frame;
        }
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof Frame)) {
            w = w.getOwner();
        }
        return (Frame) w;
    }

    public static Window getWindowForComponent(Component c) {
        if (c == null) {
            return getCurrentFrame();
        }
        if (c instanceof Window) {
            return (Window) c;
        }
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * Runs on the event thread: at once when already there, else later.
     */
    public static void invokeLater(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public static int getMenuShortcutKeyMask() {
        if (GraphicsEnvironment.isHeadless()) {
            return ActionEvent.CTRL_MASK;
        }
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    public static String getFontName() {
        return Font.SANS_SERIF;
    }

    public static Insets getScreenInsets() {
        if (GraphicsEnvironment.isHeadless()) {
            return new Insets(0, 0, 0, 0);
        }
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration();
        return Toolkit.getDefaultToolkit().getScreenInsets(gc);
    }

    /**
     * The screen size less the task bars and menu bars.
     */
    public static Dimension getMaximumWindowSize() {
        if (GraphicsEnvironment.isHeadless()) {
            return new Dimension(1024, 768);
        }
        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Dimension(r.width, r.height);
    }

    /**
     * Shrinks a window that is larger than the screen.
     */
    public static void sizeToScreen(GENEEWindow window) {
        Dimension max = getMaximumWindowSize();
        window.setSize(Math.min(window.getWidth(), max.width), Math.min(window.getHeight(), max.height));
    }

    public static void showInFrame(Component c) {
        JFrame f = new JFrame();
        f.getContentPane().add(c);
        f.pack();
        f.setVisible(true);
    }

    // Dialogs

    public static void showErrorDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorDialog(Component parent, String message, String title, Throwable t) {
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            JTextArea details = new JTextArea(sw.toString(), 10, 60);
            details.setEditable(false);
            JPanel panel = new JPanel(new java.awt.BorderLayout(0, 8));
            panel.add(new JLabel(message), java.awt.BorderLayout.NORTH);
            panel.add(new JScrollPane(details));
            JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showMessageDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message);
    }

    public static String showInputDialog(Component parent, String message, String initialValue) {
        return (String) JOptionPane.showInputDialog(parent, message, null, JOptionPane.QUESTION_MESSAGE, null, null,
                initialValue);
    }

    public static boolean showOkCancelDialog(Component parent, Object message, String title) {
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }

    public static boolean showOkCancelDialog(Component parent, String title, Component content, String okText,
            String cancelText) {
        Object[] options = {okText, cancelText};
        return JOptionPane.showOptionDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]) == 0;
    }

    public static Color showColorDialog(Component parent, String title, Color initial) {
        return JColorChooser.showDialog(parent, title, initial);
    }

    // Components

    public static JScrollPane createScrollPane(Component c) {
        return new JScrollPane(c);
    }

    public static JScrollPane createNoBorderScrollPane(Component c) {
        JScrollPane sp = new JScrollPane(c);
        sp.setBorder(BorderFactory.createEmptyBorder());
        return sp;
    }

    /**
     * The scroll pane a scroll bar belongs to.
     */
    public static JScrollPane getScrollPane(JScrollBar scrollBar) {
        return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, scrollBar);
    }

    public static JTabbedPane createTabbedPane() {
        return new JTabbedPane();
    }

    public static JComboBox createComboBox() {
        return new JComboBox();
    }

    public static JComboBox createComboBox(Object[] items) {
        return new JComboBox(items);
    }

    public static JComboBox createComboBox(ComboBoxModel model) {
        return new JComboBox(model);
    }

    /**
     * Fills a combo box with the names of the project's datasets (the series of its matrix), keeping
     * the selection when its name is still there.
     */
    public static void rebuildDatasetCombobox(Project project, JComboBox comboBox) {
        Object selected = comboBox.getSelectedItem();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        Dataset dataset = project.getOriginalDataset();
        for (int i = 0, n = dataset.getSeriesCount(); i < n; i++) {
            model.addElement(dataset.getSeriesName(i));
        }
        comboBox.setModel(model);
        if (selected != null && model.getIndexOf(selected) != -1) {
            comboBox.setSelectedItem(selected);
        }
    }

    public static JLabel createSmallLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 2f));
        return label;
    }

    /**
     * Makes a text component or button look like a label: no border, background or focus.
     */
    public static void setLabelProperties(JComponent c) {
        c.setBorder(BorderFactory.createEmptyBorder());
        c.setOpaque(false);
        c.setFocusable(false);
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).setEditable(false);
            if (c instanceof JTextField) {
                c.setFont(UIManager.getFont("Label.font"));
            }
        }
        if (c instanceof JButton) {
            ((JButton) c).setContentAreaFilled(false);
            ((JButton) c).setBorderPainted(false);
        }
    }

    public static void setDialogBorder(JComponent c) {
        c.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    }

    public static void setChildrenEnabledRecursively(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof javax.swing.JMenu) {
            for (Component child : ((javax.swing.JMenu) c).getMenuComponents()) {
                setChildrenEnabledRecursively(child, enabled);
            }
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setChildrenEnabledRecursively(child, enabled);
            }
        }
    }

    public static void applyRecursively(Component c, Function<Component, Void> f) {
        f.apply(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                applyRecursively(child, f);
            }
        }
    }

    /**
     * The items of the list whose check boxes are checked.
     */
    public static Set<Object> getSelectedValues(ListSelectionModel selectionModel, FilterableListModel model) {
        Set<Object> values = new LinkedHashSet<Object>();
        for (int i = 0; i < model.getSize(); i++) {
            if (selectionModel.isSelectedIndex(i)) {
                values.add(model.getElementAt(i));
            }
        }
        return values;
    }

    /**
     * All items of the list, shown or filtered out, except those whose check boxes are checked.
     */
    public static Set<Object> getUnselectedValues(ListSelectionModel selectionModel, FilterableListModel model) {
        Set<Object> selected = getSelectedValues(selectionModel, model);
        Set<Object> values = new LinkedHashSet<Object>();
        for (int i = 0; i < model.getActualModel().size(); i++) {
            Object value = model.getActualModel().get(i);
            if (!selected.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    // Tool tips shown in the info window

    public static void registerToolTip(JComponent c) {
        GENEEToolTipManager.sharedInstance().registerComponent(c);
    }

    public static void unregisterToolTip(JComponent c) {
        GENEEToolTipManager.sharedInstance().unregisterComponent(c);
    }

    // Button bars

    public static JPanel buildOKBar(JButton ok) {
        return ButtonBarFactory.buildOKBar(ok);
    }

    public static JPanel buildOKCancelBar(JButton ok, JButton cancel) {
        return ButtonBarFactory.buildOKCancelBar(ok, cancel);
    }

    public static JPanel buildOKCancelApplyBar(JButton ok, JButton cancel, JButton apply) {
        return ButtonBarFactory.buildOKCancelApplyBar(ok, cancel, apply);
    }

    public static JPanel buildHelpOKCancelBar(JButton help, JButton ok, JButton cancel) {
        return ButtonBarFactory.buildHelpOKCancelBar(help, ok, cancel);
    }

    public static JPanel buildLeftBar(JButton button) {
        return ButtonBarFactory.buildLeftAlignedBar(button);
    }

    /**
     * OK runs the listener; Cancel hides the window.
     */
    public static JPanel buildOKCancelBar(final GENEEWindow window, ActionListener okListener) {
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(okListener);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
            }
        });
        return buildOKCancelBar(ok, cancel);
    }

    // FormLayout specifications

    public static RowSpec decodeRowSpec(String spec) {
        return RowSpec.decode(spec);
    }

    /**
     * The spec repeated n times, joined by the separator.
     */
    public static String rep(String spec, int n, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(spec);
        }
        return sb.toString();
    }

    /**
     * n copies of the spec with a gap between each (4dlu when none is given), so the specs sit at
     * the odd indices 1, 3, 5 and so on.
     */
    public static String createStringForFormLayout(String gap, String spec, int n) {
        return rep(spec, n, ", " + (gap == null ? "4dlu" : gap) + ", ");
    }

    public static String createColumnStringForFormLayout(int n) {
        return createColumnStringForFormLayout("left:p", n);
    }

    public static String createColumnStringForFormLayout(String spec, int n) {
        return createStringForFormLayout("4dlu", spec, n);
    }

    public static String createRowStringForFormLayout(int n) {
        return createStringForFormLayout("2dlu", "p", n);
    }

    /**
     * Cuts a string to at most the given number of characters, ending it with an ellipsis when cut.
     */
    public static String trim(String s, int maxCharacters) {
        if (s == null || s.length() <= maxCharacters) {
            return s;
        }
        if (maxCharacters <= 3) {
            return s.substring(0, Math.max(0, maxCharacters));
        }
        return s.substring(0, maxCharacters - 3) + "...";
    }
}
