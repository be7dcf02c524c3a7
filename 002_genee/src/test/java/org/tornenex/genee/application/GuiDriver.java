package org.tornenex.genee.application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.tornenex.genee.heatmap.HeatMapPanel;

/**
 * Drives the program's windows from a test: runs code on the event thread, finds the components
 * of showing dialogs by title, clicks buttons and menu items, answers file dialogs and waits for
 * conditions (20 s at most each).
 */
final class GuiDriver {

    private GuiDriver() {
    }

    static <T> T edt(final Callable<T> c) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    error.set(e);
                }
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * The showing dialog whose title starts with the text, waited for.
     */
    static Dialog waitForDialog(final String title) throws Exception {
        return waitFor(new Callable<Dialog>() {
            public Dialog call() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle() != null
                            && ((Dialog) w).getTitle().startsWith(title)) {
                        return (Dialog) w;
                    }
                }
                return null;
            }
        }, "a dialog " + title);
    }

    /**
     * The showing components of the type in the container, in tree order.
     */
    static <T extends Component> java.util.List<T> findAll(Component c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        collect(c, type, found);
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(c) && c.isShowing()) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    static <T extends Component> T find(Component c, Class<T> type) {
        java.util.List<T> all = findAll(c, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Clicks the showing button of that text in the dialog, later on the event thread (the click
     * may open a modal dialog).
     */
    static void click(final Dialog dialog, final String text) throws Exception {
        final AbstractButton b = waitFor(new Callable<AbstractButton>() {
            public AbstractButton call() {
                for (AbstractButton b : findAll(dialog, AbstractButton.class)) {
                    if (text.equals(b.getText()) && b.isEnabled()) {
                        return b;
                    }
                }
                return null;
            }
        }, "a button " + text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Waits until the call, run on the event thread, answers something other than null or false.
     */
    static <T> T waitFor(Callable<T> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = edt(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /**
     * A menu item of the current document's menu bar, found by its text in the menus.
     */
    static JMenuItem menuItem(final String text) throws Exception {
        return GuiDriver.edt(new Callable<JMenuItem>() {
            public JMenuItem call() {
                HeatMapPanel panel = (HeatMapPanel) ((ViewableGENEETreeNode) Application.getWindowManager().getNode())
                        .getDisplayInfo().getComponent();
                JMenuBar bar = javax.swing.SwingUtilities.getRootPane(panel).getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    JMenuItem item = find(bar.getMenu(i), text);
                    if (item != null) {
                        return item;
                    }
                }
                throw new AssertionError("no menu item " + text);
            }
        });
    }

    private static JMenuItem find(JMenuItem item, String text) {
        if (text.equals(item.getText())) {
            return item;
        }
        if (item instanceof JMenu) {
            for (Component c : ((JMenu) item).getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    JMenuItem found = find((JMenuItem) c, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    static void clickLater(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Answers the program's file dialog with the file.
     */
    static void chooseFile(final File file) throws Exception {
        final JFileChooser chooser = GuiDriver.waitFor(new Callable<JFileChooser>() {
            public JFileChooser call() {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).isModal()) {
                        JFileChooser c = GuiDriver.find(w, JFileChooser.class);
                        if (c != null) {
                            return c;
                        }
                    }
                }
                return null;
            }
        }, "a file dialog");
        GuiDriver.edt(new Callable<Void>() {
            public Void call() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
                return null;
            }
        });
    }
}
