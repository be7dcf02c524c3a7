/*
 * Stand-in for JIDE's commercial com.jidesoft.pane.CollapsiblePane (not in jide-oss): a plain-Swing
 * pane with a title bar (title text or a title component) that collapses and expands its content
 * pane when the title is clicked. Only the members the project calls are here.
 */
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollapsiblePane extends JPanel {

    private final JPanel titleBar = new JPanel(new BorderLayout());

    private final JLabel titleLabel = new JLabel();

    private final JPanel contentHolder = new JPanel(new BorderLayout());

    private JComponent contentPane = new JPanel();

    private boolean collapsed;

    public CollapsiblePane() {
        this(null);
    }

    public CollapsiblePane(String title) {
        super(new BorderLayout());
        titleLabel.setText(title);
        titleBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        titleBar.add(titleLabel, BorderLayout.WEST);
        titleBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    setCollapsed(!collapsed);
                } catch (PropertyVetoException ex) {
                    // stays as it is
                }
            }
        });
        contentHolder.add(contentPane, BorderLayout.CENTER);
        super.add(titleBar, BorderLayout.NORTH);
        super.add(contentHolder, BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /**
     * Shows the component in the title bar after the title.
     */
    public void setTitleComponent(JComponent component) {
        titleBar.add(component, BorderLayout.CENTER);
        titleBar.revalidate();
    }

    public void setTitleLabelGap(int gap) {
        titleLabel.setIconTextGap(gap);
    }

    /**
     * The number of animation steps when collapsing; this pane collapses at once.
     */
    public void setSteps(int steps) {
    }

    public JComponent getContentPane() {
        return contentPane;
    }

    public void setContentPane(JComponent contentPane) {
        contentHolder.remove(this.contentPane);
        this.contentPane = contentPane;
        contentHolder.add(contentPane, BorderLayout.CENTER);
        revalidate();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) throws PropertyVetoException {
        this.collapsed = collapsed;
        contentHolder.setVisible(!collapsed);
        revalidate();
        repaint();
    }
}
