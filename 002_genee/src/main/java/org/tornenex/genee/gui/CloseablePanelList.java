/*
 * Stacks closeable cards in a single-column form, one new row per supplier. Each card's content
 * comes from the supplier's get and its title from its toString. Closing a card removes it and
 * then calls notifyDeleted; adding a card calls notifyAdded, so subclasses can track the list.
 */
package org.tornenex.genee.gui;

import com.google.common.base.Supplier;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CloseablePanelList extends JPanel {

    private FormLayout formLayout;
    private CellConstraints cc;

    public CloseablePanelList() {
        formLayout = new FormLayout("p", "");
        setLayout(formLayout);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        cc = new CellConstraints();
    }

    public void addCloseable(final Supplier<Component> c) {

        // add a row
        formLayout.appendRow(UIUtil.decodeRowSpec("p"));

        // get is called once here; the component it returns is the one kept in the card.
        final CloseablePanel closeablePanel = new CloseablePanel(c.get(), c.toString());

        // add a delete action listener
        ActionListener deleteActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                remove(closeablePanel.getComponent());

                // notify subclasses that the action has been performed
                notifyDeleted(c);

                revalidate();
                repaint();
            }

        };

        // A supplier that owns its own close button has that button remove the card, and the
        // card's built-in close button is hidden.
        if (c instanceof CloseButtonSupplier) {
            CloseButtonSupplier s = (CloseButtonSupplier)c;
            s.getCloseButton().addActionListener(deleteActionListener);
            closeablePanel.getCloseButton().setVisible(false);
        }
        else {
            closeablePanel.addCloseActionListener(deleteActionListener);
        }

        // The card goes into the row just appended, which is the last one.
        add(closeablePanel.getComponent(), cc.xy(1, formLayout.getRowCount()));

        // notify subclasses that the action has been performed
        notifyAdded(c);

        revalidate();
        repaint();
    }

    /**
     * Empty by default; it runs after the card has been added and before the list is revalidated.
     */
    protected void notifyAdded(Supplier<Component> c) { }

    protected void notifyDeleted(Supplier<Component> c) { }

    public interface CloseButtonSupplier {
        JButton getCloseButton();
    }

}
