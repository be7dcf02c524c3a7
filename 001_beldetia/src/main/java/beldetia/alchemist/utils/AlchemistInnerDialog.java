package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A dialog shown inside a tool's window: a content panel above a row of buttons, one for each
 * action. Closing it from its title bar runs the close action.
 */
public class AlchemistInnerDialog extends JInternalFrame {

    private static final long serialVersionUID = 1L;

    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private Action closeAction = null;

    protected AlchemistInnerDialog(String title, JComponent content) {
        super(title, true, true, false, false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        if (content != null) {
            main.add(content, BorderLayout.CENTER);
        }
        main.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(main);
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                if (closeAction != null) {
                    closeAction.actionPerformed(new ActionEvent(AlchemistInnerDialog.this,
                            ActionEvent.ACTION_PERFORMED, "close"));
                } else {
                    setVisible(false);
                }
            }
        });
    }

    /**
     * Creates a dialog with a content panel and a button for each action (none if null).
     */
    public static AlchemistInnerDialog createCustomBox(String title, JComponent content, Action[] actions) {
        AlchemistInnerDialog dialog = new AlchemistInnerDialog(title, content);
        dialog.setActions(actions);
        dialog.pack();
        return dialog;
    }

    /**
     * Sets the buttons of the dialog.
     */
    public void setActions(Action[] actions) {
        buttonPanel.removeAll();
        if (actions != null) {
            for (Action action : actions) {
                buttonPanel.add(new JButton(action));
            }
        }
        buttonPanel.revalidate();
    }

    /**
     * Sets the action run when the dialog is closed from its title bar; null only hides it.
     */
    public void setCloseAction(Action action) {
        this.closeAction = action;
        setClosable(true);
    }

    /**
     * Centers a dialog in the window it was added to.
     */
    public static void setCentered(AlchemistInnerDialog dialog) {
        Container parent = dialog.getParent();
        if (parent == null) {
            return;
        }
        Dimension size = dialog.getSize();
        if (size.width == 0 || size.height == 0) {
            dialog.pack();
            size = dialog.getSize();
        }
        dialog.setLocation(Math.max(0, (parent.getWidth() - size.width) / 2),
                Math.max(0, (parent.getHeight() - size.height) / 2));
    }

    /**
     * Shows the dialog in front; a dialog not yet placed is centered.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && getParent() != null && getX() == 0 && getY() == 0) {
            setCentered(this);
        }
        super.setVisible(visible);
        if (visible) {
            toFront();
            try {
                setSelected(true);
            } catch (java.beans.PropertyVetoException e) {
            }
        }
    }

    private static final String BLOCKER_KEY = "AlchemistInnerDialog_Blocker";

    /**
     * Blocks or unblocks the mouse and keyboard input of a window's content; inner dialogs stay
     * usable.
     */
    public static void setContentBlocked(final JFrame frame, final boolean blocked) {
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setContentBlocked(frame, blocked);
                }
            });
            return;
        }
        final JLayeredPane layers = frame.getLayeredPane();
        JPanel blocker = (JPanel) frame.getRootPane().getClientProperty(BLOCKER_KEY);
        if (blocker == null) {
            final JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.addMouseListener(new MouseAdapter() { });
            panel.addMouseMotionListener(new MouseAdapter() { });
            panel.setFocusable(true);
            layers.add(panel, JLayeredPane.PALETTE_LAYER);
            layers.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    panel.setBounds(0, 0, layers.getWidth(), layers.getHeight());
                }
            });
            frame.getRootPane().putClientProperty(BLOCKER_KEY, panel);
            blocker = panel;
        }
        blocker.setBounds(0, 0, layers.getWidth(), layers.getHeight());
        blocker.setVisible(blocked);
        if (blocked) {
            blocker.requestFocusInWindow();
        }
    }
}
