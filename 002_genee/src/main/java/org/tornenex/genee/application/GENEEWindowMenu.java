/*
 * Builds the Window menu again each time it opens, using the window manager's currently open
 * windows. menuSelected calls rebuild, which clears the old items and adds primary and secondary
 * windows in the manager's order. The first nine primary windows get numbered shortcuts, and tool
 * windows are added last, after a separator. Choosing an item reaches actionPerformed, which looks
 * the window up again by its key and activates it.
 */
package org.tornenex.genee.application;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.tornenex.genee.gui.UIUtil;

public class GENEEWindowMenu
        extends JMenu
        implements ActionListener, MenuListener {

    public GENEEWindowMenu() {
        super("Window");
        addMenuListener(this);
    }

    /**
     * Dispatches on the item type. A window item is resolved by its stored key at click time, so
     * it never holds the window itself. A document item asks the window manager to open its node.
     */
    public void actionPerformed(ActionEvent event) {
        Object src = event.getSource();
        if (src instanceof WindowMenuItem) {
            WindowMenuItem item = (WindowMenuItem) src;
            GENEEWindow window = Application.getWindowManager().getWindow(item.key);
            window.activate();
        }
        else if (src instanceof DocumentMenuItem) {
            DocumentMenuItem item = (DocumentMenuItem) src;
            Application.getWindowManager().open(item.node);
        }
    }

    public void menuCanceled(MenuEvent event) {
    }

    public void menuDeselected(MenuEvent event) {
    }

    public void menuSelected(MenuEvent event) {
        rebuild();
    }

    /**
     * Each old item is unhooked from this listener before removal, so a discarded item cannot
     * still call back into the menu.
     */
    public void rebuild() {
        Component[] menuComponents = getMenuComponents();
        int count = menuComponents.length;
        for (int i = 0; i < count; i++) {
            if (menuComponents[i] instanceof JMenuItem) {
                ((JMenuItem)menuComponents[i]).removeActionListener(this);
            }
            remove(menuComponents[i]);
        }

        // Tool windows are collected here and added only after the loop, so they end up below all
        // primary and secondary windows.
        List<WindowMenuItem> toolWindows = new ArrayList<WindowMenuItem>();
        // Next shortcut digit to hand out; it starts at 1 and stops being used once it reaches 10.
        int windowCount = 1;
        for (String key : Application.getWindowManager().getOpenedWindowKeys(null)) {
            GENEEWindow window = Application.getWindowManager().getWindow(key);
            if (window != null) {
                String title = window.getTitle();
                WindowMenuItem newItem = new WindowMenuItem(key, title, this);
                boolean isTool = false;
                boolean isPrimary = false;
                boolean isSecondary = false;
                // Windows not created by DefaultWindowManager keep all three flags false, so they
                // get no item at all.
                if (window instanceof DefaultWindowManager.WMWindow) {
                    int type = ((DefaultWindowManager.WMWindow)window).getWindowType();
                    isTool = DefaultWindowManager.TOOL == type;
                    isPrimary = DefaultWindowManager.PRIMARY == type;
                    isSecondary = DefaultWindowManager.SECONDARY == type;
                }
                // Add keyboard shortcuts for the first 9 primary windows
                if (isPrimary && windowCount < 10) {
                    // The key code is the digit character's code: with windowCount 3 it is '0'+3,
                    // the code of '3', so the third primary window gets menu-shortcut+3.
                    newItem.setAccelerator(KeyStroke.getKeyStroke('0'+windowCount,
                            UIUtil.getMenuShortcutKeyMask()));
                    windowCount++;
                }

                if (isSecondary || isPrimary) {
                    add(newItem);
                }
                else if (isTool) {
                    toolWindows.add(newItem);
                }
            }
        }

        // Add the tool windows at the end with an extra separator
        if (getMenuComponentCount() > 0 && !toolWindows.isEmpty()) {
            // The separator is skipped when the menu is still empty, so a menu holding only tool
            // windows does not start with a separator.
            addSeparator();
        }
        for (JMenuItem mi : toolWindows) {
            add(mi);
        }

        // Items were removed and added while the menu may be showing, so layout and painting are
        // refreshed.
        revalidate();
        repaint();
    }

    // Private classes

    private static class DocumentMenuItem extends JCheckBoxMenuItem {
        private ProjectGENEEResultTreeNode node;
        private DocumentMenuItem(ProjectGENEEResultTreeNode doc, ActionListener listener) {
            super(doc.toString(), false);
            addActionListener(listener);
            node = doc;
        }
    }

    /**
     * Holds only the window key; the title is copied at rebuild time and stays as it was until the
     * next rebuild.
     */
    private static class WindowMenuItem extends JMenuItem {
        private String key;
        private WindowMenuItem(String key, String title, ActionListener listener) {
            super(title);
            addActionListener(listener);
            this.key = key;
        }
    }
}
