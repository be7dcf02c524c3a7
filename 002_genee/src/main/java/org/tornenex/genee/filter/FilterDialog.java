/*
 * Wraps a FilterUI in a dialog with OK, Cancel and Apply buttons. Applying asks the FilterUI for
 * an IndexedFilter, binds it to the supplied vector, and replaces the results collector's contents
 * with every index the filter accepts, then calls the notifyChanged hook so subclasses can react.
 * OK applies and then hides the dialog. Cancel calls FilterUI.cancel and hides it without touching
 * the collector.
 */
package org.tornenex.genee.filter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.matrix.Vector;

public class FilterDialog {

    protected FilterResultsCollector filterResultsCollector;
    private GENEEWindow dialog;
    private FilterUI filterUI;
    private Vector filterValueSupplier;

    public FilterDialog(Container parent, final FilterUI filterUI, Vector filterValueSupplier, FilterResultsCollector filterResultsCollector) {

        this.filterValueSupplier = filterValueSupplier;
        this.filterResultsCollector = filterResultsCollector;
        this.filterUI = filterUI;

        dialog = Application.createDialog(parent, filterUI.getFilterName());

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        JButton applyBtn = new JButton("Apply");

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply();
                dialog.setVisible(false);
            }
        });

        applyBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    apply();
                }
        } );

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterUI.cancel();
                dialog.setVisible(false);
            }
        });



        dialog.getContentPane().add(filterUI.getUserInterfaceComponent());
        dialog.getContentPane().add(UIUtil.buildOKCancelApplyBar(okButton, cancelButton, applyBtn), BorderLayout.SOUTH);
        // Pressing Enter triggers OK, so it applies and closes.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();

    }

    public void apply(){
        // A fresh IndexedFilter is obtained on each apply, so it reflects the controls' current
        // state.
        IndexedFilter indexedFilter = filterUI.apply();
        indexedFilter.setVector(filterValueSupplier);
        // Clearing first keeps only the latest results; for a vector of size 4 where indices 1 and
        // 3 pass, the collector ends up holding exactly 1 and 3.
        filterResultsCollector.clear();
        int size = filterValueSupplier.size();
        for (int i = 0; i < size; i++) {
            if (indexedFilter.accept(i)) {
                filterResultsCollector.add(i);
            }
        }
        // Runs only after the collector is fully refilled.
        notifyChanged();
    }

    /**
     * Empty hook for subclasses, called at the end of each apply.
     */
    protected void notifyChanged() {
    }

    public void dispose() { dialog.dispose(); }

    public FilterUI getFilterUI() {
        return filterUI;
    }

    public void show() {
        dialog.setVisible(true);
    }
}
