package org.tornenex.genee.table;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.tornenex.genee.gui.UIUtil;

/**
 * An action to select all rows in whichever table has focus. This class handles
 * any number of tables, but only one can have focus at a time, of course. If
 * none has focus, then the first table in the tables list is the one to act upon.
 * 
 */
public class SelectAllActionTableInFocus extends AbstractAction {
  private JTable focusedTable;

  public SelectAllActionTableInFocus(JTable... tables) {
    this("Select All", tables);
  }

  public SelectAllActionTableInFocus(String text, JTable... tables) {
    super(text);
    KeyStroke ks = null;
    // In a headless environment there is no key stroke, so no key binding or accelerator is
    // installed.
    if (!GraphicsEnvironment.isHeadless()) {
      ks = KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtil.getMenuShortcutKeyMask());
    }
    // The action's name doubles as the action-map key that links the key stroke to this action.
    final String selectAllCommand = (String) getValue(Action.NAME);
    FocusListener l = new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        // Losing focus is ignored, so the last focused table stays the target after focus leaves
        // all tables.
        focusedTable = (JTable) e.getComponent();
      }

      @Override
      public void focusLost(FocusEvent e) {
      }
    };
    for (JTable table : tables) {
      table.getActionMap().put(selectAllCommand, this);
      if (ks != null) {
        table.getInputMap(JComponent.WHEN_FOCUSED).put(ks, selectAllCommand);
      }
      table.addFocusListener(l);
    }
    if (ks != null) {
      putValue(ACCELERATOR_KEY, ks);
    }
    // The first table is the target until any table gains focus. With no tables, the action does
    // nothing.
    focusedTable = (tables.length > 0 ? tables[0] : null);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (focusedTable != null) {
      focusedTable.selectAll();
    }
  }
}
