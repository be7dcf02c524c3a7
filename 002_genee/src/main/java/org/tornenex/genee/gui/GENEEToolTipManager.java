/*
 * Shows the key/value tips of the component under the mouse in one shared "Info" tool window
 * rather than in a popup. A component joins through registerComponent, which adds this object as
 * its mouse listener. Entering the component attaches the motion and focus listeners, each mouse
 * move rebuilds the panel's rows from that component's tip list, and leaving the component or
 * losing focus detaches them and clears the panel. sharedInstance creates the one instance that
 * owns the window, the panel and the focus listener, and the window is built only when a display
 * is present and a window manager exists.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.DockableFrameWindow;
import org.tornenex.genee.application.GENEEWindow;

public class GENEEToolTipManager extends MouseAdapter implements MouseMotionListener {
    private static GENEEToolTipManager manager;
    /**
     * Client-property key under which a component stores its List of Map.Entry tips; mouseMoved
     * reads it for every component that is not a TableToolTip.
     */
    public static final Object KEY = new Object();

    private static final Color FOREGROUND = Color.decode("#777777");

    private FocusListener focusChangeListener;
    private boolean initted;
    private JPanel tipPanel = new JPanel();
    private GENEEWindow window;

    /**
     * In a headless environment, or with no window manager, both window and focusChangeListener
     * stay null and nothing is wired.
     */
    GENEEToolTipManager() {
        // the tool window is only created when the graphics environment is not headless
        if (!GraphicsEnvironment.isHeadless()) {
            if (Application.getWindowManager() != null) {
                window = Application.getWindowManager().createToolWindow("Info", 4, 1);
                window.getContentPane().setBackground(Color.WHITE);

                // One listener is shared by every registered component; on focus loss it undoes
                // what initiateToolTip added to that component and empties the panel.
                focusChangeListener = new FocusAdapter() {
                    public void focusLost(FocusEvent evt) {
                        JComponent c = (JComponent) evt.getSource();
                        c.removeFocusListener(focusChangeListener);
                        c.removeMouseMotionListener(GENEEToolTipManager.this);
                        setToolTipText(null);
                    }
                };

                if (window != null) {
                    tipPanel.setBackground(Color.WHITE);
                    window.getContentPane().add(UIUtil.createScrollPane(tipPanel));
                    ((Component) window).addKeyListener(new KeyListener() {
                        public void keyPressed(KeyEvent e) {
                            // The menu-shortcut key plus 'i' toggles the window, and the modifiers
                            // must equal the mask exactly, so an extra Shift or Alt does not
                            // match; the event is then consumed so listeners that check isConsumed
                            // skip it.
                            if (!e.isConsumed() && e.getKeyChar() == 'i' && e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {
                                if (!sharedInstance().isShowing()) {
                                    sharedInstance().show();
                                } else {
                                    sharedInstance().hide();
                                }
                                e.consume();
                            }
                        }

                        public void keyReleased(KeyEvent e) {
                        }

                        public void keyTyped(KeyEvent e) {
                        }
                    });
                }
            }
        }
    }

    public GENEEWindow getWindow() {
        return window;
    }

    public void hide() {
        window.setVisible(false);
    }

    public boolean isShowing() {
        return ((Component) window).isShowing();
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
        initiateToolTip(event);
    }

    public void mouseExited(MouseEvent event) {
        JComponent component = (JComponent) event.getSource();
        component.removeMouseMotionListener(this);
        component.removeFocusListener(focusChangeListener);
        setToolTipText(null);
    }

    /**
     * Tips are fetched on every move rather than on entry, so a TableToolTip can return different
     * entries for the cell under the pointer; for other components a missing KEY property yields
     * null, which clears the panel.
     */
    public void mouseMoved(MouseEvent event) {
        JComponent component = (JComponent) event.getSource();

        if (component instanceof TableToolTip) {
            List<Map.Entry> tips = ((TableToolTip) component).getTableToolTipText(event);
            setToolTipText(tips);
        } else {
            List<Map.Entry> tips = (List<Map.Entry>) component.getClientProperty(KEY);
            setToolTipText(tips);
        }
    }

    public void mousePressed(MouseEvent event) {
    }

    /**
     * Removing before adding leaves exactly one copy of this listener even when a component is
     * registered twice, so events are not handled twice.
     */
    public void registerComponent(JComponent component) {
        component.removeMouseListener(this);
        component.addMouseListener(this);
    }

    public void show() {
        if (window != null) {
            window.activate();
            // The revalidate runs only on the first show that finds a window; later shows just
            // activate it.
            if (!initted) {
                ((DockableFrameWindow) window).revalidate();
                initted = true;
            }
        }
    }

    /**
     * Also drops the motion and focus listeners in case the pointer is inside the component now;
     * the panel itself is not cleared here.
     */
    public void unregisterComponent(JComponent component) {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeFocusListener(focusChangeListener);
    }

    /**
     * Remove-then-add keeps a single copy of each listener even if mouseEntered fires again
     * without a matching mouseExited.
     */
    private void initiateToolTip(MouseEvent event) {
        JComponent component = (JComponent) event.getSource();
        component.removeMouseMotionListener(this);
        component.addMouseMotionListener(this);
        component.removeFocusListener(focusChangeListener);
        component.addFocusListener(focusChangeListener);
    }

    /**
     * Anything other than a List, null included, leaves the panel empty; a list of three entries
     * gives a one-column FormLayout with one row per entry, with entry i placed in row i + 1.
     */
    private void setToolTipText(Object tip) {
        tipPanel.removeAll();
        if (tip instanceof List) {
            CellConstraints cc = new CellConstraints();
            List<Map.Entry> list = (List<Map.Entry>) tip;
            tipPanel.setLayout(new FormLayout("p", UIUtil.rep("p", list.size(), ",")));
            for (int i = 0, size = list.size(); i < size; i++) {
                Map.Entry e = list.get(i);
                JLabel key = new JLabel(e.getKey() + ":");
                key.setForeground(FOREGROUND);
                JLabel value = new JLabel(String.valueOf(e.getValue()));
                value.setFont(value.getFont().deriveFont(Font.BOLD));
                value.setForeground(FOREGROUND);
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
                row.setBackground(Color.WHITE);
                row.add(key);
                row.add(value);
                tipPanel.add(row, cc.xy(1, i + 1));
            }
        }
        // The children were replaced after layout, so without revalidate and repaint the old rows
        // could stay on screen.
        tipPanel.revalidate();
        tipPanel.repaint();
    }

    /**
     * The first call builds the instance together with its tool window; later calls return that
     * same object.
     */
    public static GENEEToolTipManager sharedInstance() {
        if (manager == null) {
            manager = new GENEEToolTipManager();
        }
        return manager;
    }
}
