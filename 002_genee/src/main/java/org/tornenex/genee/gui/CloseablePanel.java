/*
 * Builds a bordered card that shows a header above a given component: the title is centred, a
 * close button sits at the right, and an optional Enable checkbox sits at the left. Close and
 * checkbox clicks go to listeners registered by the owner, and the panel's own enabled state is
 * read from the checkbox.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class  CloseablePanel extends JPanel {

    private JButton closeButton = new JButton();
    private JLabel headerLabel;
    private JPanel headerPanel;
    private JPanel wrapPanel;
    /**
     * Created even when it is not shown, so isEnabled always has a state to report.
     */
    private JCheckBox enabledCheckBox;

    public CloseablePanel(Component c, String text) {
        this(c, text, false, false);
    }

    public CloseablePanel(Component c, String title, boolean showEnabled, boolean isEnabled) {

        closeButton.setOpaque(false);
        closeButton.setIcon(new XIcon());
        closeButton.setHorizontalAlignment(SwingConstants.RIGHT);
        closeButton.setContentAreaFilled(false);
        // Starts ticked when isEnabled is true, whether or not the checkbox is placed in the
        // header.
        enabledCheckBox = new JCheckBox("Enable", isEnabled);
        enabledCheckBox.setOpaque(false);

        headerLabel = new JLabel();
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerLabel.setText(title);

        headerPanel = new JPanel();
        headerPanel.setOpaque(false);
        UIUtil.setLabelProperties(closeButton);

        CellConstraints cc = new CellConstraints();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(headerLabel, BorderLayout.SOUTH);
        headerPanel.add(closeButton, BorderLayout.EAST);
        if (showEnabled) {
            headerPanel.add(enabledCheckBox, BorderLayout.WEST);
        }

        // One growing column and three rows: the header, a fixed 10-pixel gap, then the content at
        // its preferred height.
        wrapPanel = new JPanel(new FormLayout("p:g", "p:g, 10px, p"));
        Border border = new RoundedBorder(UIUtil.LIGHT_BLUE, UIUtil.LIGHT_BLUE, Color.LIGHT_GRAY, 5, 0);
        wrapPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(4,4,4,4)));
        wrapPanel.add(headerPanel, cc.xy(1,1));
        wrapPanel.add(c, cc.xy(1,3));

        setLayout(new BorderLayout());
        add(wrapPanel);
        // Six pixels of vertical padding separate this card from its neighbours when cards are
        // stacked.
        setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
    }

    public void addCloseActionListener(ActionListener listener) {
        closeButton.addActionListener(listener);
    }

    public void addEnabledActionListener(ActionListener listener) {
        enabledCheckBox.addActionListener(listener);
    }

    public JButton getCloseButton() {
        return closeButton;
     }

    /**
     * Returns the Swing component to add or remove, which is this panel itself.
     */
    public Component getComponent() {
        return this;
    }

    public JCheckBox getEnabledCheckBox() {
        return enabledCheckBox;
    }

    /**
     * Reports the checkbox state instead of the component's enabled flag. With the checkbox hidden
     * it keeps the value passed to the constructor, and setEnabled does not change what this
     * returns.
     */
    @Override
    public boolean isEnabled() {
        return enabledCheckBox.isSelected();
    }

}
