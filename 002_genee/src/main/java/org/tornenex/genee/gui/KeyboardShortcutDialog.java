/*
 * Builds a dialog that lists each action's name beside its keystroke, one row per pair, with a
 * separator row between pairs. keys and actions are parallel arrays: actions[i] is shown with
 * keys[i], so actions must be at least as long as keys.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;

public class KeyboardShortcutDialog {

    private GENEEWindow dialog;
    private String acceleratorDelimiter = "-";

    public KeyboardShortcutDialog(KeyStroke[] keys, Action [] actions) {
        dialog = Application.createDialog("Keyboard Shortcuts");
        FormLayout fl = new FormLayout("pref, 8dlu, pref", "");
        CellConstraints cc = new CellConstraints();
        JPanel p = new JPanel(fl);
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Rows are appended one at a time, so fl.getRowCount() is always the row just added. Every
        // pair after the first is preceded by a separator spanning all three columns.
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                fl.appendRow(UIUtil.decodeRowSpec("pref"));               
                p.add(new JSeparator(), cc.xywh(1, fl.getRowCount(), 3, 1));
            }
            String acceleratorText = "";
            int modifiers = keys[i].getModifiers();
            // Modifier names come first, followed by a space. For Ctrl+Shift+S this typically
            // gives "Ctrl+Shift S", with the exact names depending on the platform.
            if (modifiers > 0) {
                acceleratorText = KeyEvent.getKeyModifiersText(modifiers);
                acceleratorText += " ";
            }
            int keyCode = keys[i].getKeyCode();
            // A key code of 0 marks a typed-character keystroke, so the character itself is shown
            // instead.
            if( keyCode != 0 ) {
                acceleratorText += KeyEvent.getKeyText(keyCode);
            } else {
                acceleratorText += keys[i].getKeyChar();
            }
            fl.appendRow(UIUtil.decodeRowSpec("pref"));
            // Each action must have a non-null NAME value, since toString is called on it.
            JLabel nameLabel = new JLabel(actions[i].getValue(Action.NAME).toString());
            JLabel value = new JLabel(acceleratorText);
            p.add(nameLabel, cc.xy(1, fl.getRowCount()));
            p.add(value, cc.xy(3, fl.getRowCount()));
        }
        dialog.getContentPane().add(p);
        dialog.pack();
    }

    /**
     * The dialog is already packed by the constructor, so it can be shown directly.
     */
    public void setVisible(boolean b) {
        dialog.setVisible(b);
    }
}
