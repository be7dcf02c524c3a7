/*
 * Builds a Swing editor for the heat map's conditional drawing rules, where each rule pairs a
 * two-sided float range test on one dataset with a shape, border, fill and optional mark. The
 * outer panel wraps a scrollable FilterPanel, fills it from the conditions already in the heat
 * map's color scheme, and lets rebuild() refresh every rule's dataset list. Each
 * BetweenFilterPanel edits its Condition object in place, then hands the current element painter
 * back to the heat map panel. FilterPanel stacks the rule panels in a one-column form that gains a
 * row each time a rule is added.
 */
package org.tornenex.genee.chart;

import com.google.common.base.Function;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.ColorComboBox;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornenex.genee.filter.AbstractFloatFilter;
import org.tornenex.genee.filter.BetweenFloatFilter;
import org.tornenex.genee.filter.GT;
import org.tornenex.genee.filter.GTE;
import org.tornenex.genee.filter.LT;
import org.tornenex.genee.filter.LTE;
import org.tornenex.genee.gui.CloseablePanel;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.heatmap.DefaultElementPainter;
import org.tornenex.genee.heatmap.ElementPainter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;

public class ConditionalDrawingOptionsPanel extends JPanel
{
    private HeatMapPanel heatMapPanel;
    private FilterPanel filterPanel;

    public ConditionalDrawingOptionsPanel(HeatMapPanel heatMapPanel)
    {
        this.heatMapPanel = heatMapPanel;

        // The FilterPanel must exist before the loop below, because each stored condition is
        // appended through its add control.
        filterPanel = new FilterPanel(heatMapPanel);

        setLayout(new BorderLayout());
        // Only the FilterPanel's scroll pane is shown; FilterPanel itself is a plain holder, not a
        // component.
        add(UIUtil.createNoBorderScrollPane(filterPanel.getComponent()));

        // add the current set of predicate and shapes
        Collection<DefaultElementPainter.Condition> predicates = heatMapPanel.getColorScheme().getPredicateAndShapes();
        // These conditions already belong to the color scheme, so they are only given panels here;
        // unlike the Add Condition button, this path does not call addCondition again.
        for (DefaultElementPainter.Condition p : predicates)
            filterPanel.addFilterControl.add(new BetweenFilterPanel(heatMapPanel, p));
    }

    public void rebuild()
    {
        // Walks the whole component tree under the filter scroll pane and reloads the dataset
        // combo box of every BetweenFilterPanel it meets, using the heat map's current project;
        // other components are left untouched.
        UIUtil.applyRecursively(filterPanel.getComponent(), new Function<Component, Void>()
        {
            public Void apply(Component c)
            {
                if (c instanceof BetweenFilterPanel)
                    UIUtil.rebuildDatasetCombobox(heatMapPanel.getProject(), ((BetweenFilterPanel) c).datasetComboBox);
                return null;
            }
        });
    }

    /**
     * Editor for one Condition whose predicate must be a BetweenFloatFilter; the constructor and
     * listeners cast it without checking, so any other predicate type fails with a
     * ClassCastException. The panel holds no copy of the settings: each control writes straight
     * into predicateAndShape.
     */
    public static class BetweenFilterPanel extends JPanel
    {
        /**
         * These codes are the values stored in the comparison combo boxes and are fed back into
         * createAbstractFloatFilter; they do not equal the combo indices, since the entries are
         * ordered >, >=, <, <=.
         */
        public static final int GREATER_THAN = 0;
        public static final int LESS_THAN = 1;
        public static final int GREATER_THAN_OR_EQUAL = 2;
        public static final int LESS_THAN_OR_EQUAL = 3;

        private HeatMapPanel heatMapPanel;
        private ShapeComboBox shapeComboBox;
        private JComboBox datasetComboBox;

        private DefaultElementPainter.Condition predicateAndShape;

        /**
         * Maps a comparison code to a fresh filter object with its default value; any code outside
         * 0 to 3 yields null.
         */
        public static AbstractFloatFilter createAbstractFloatFilter(int comparison)
        {
            if (comparison == GREATER_THAN)
                return new GT();
            else if (comparison == LESS_THAN)
                return new LT();
            else if (comparison == GREATER_THAN_OR_EQUAL)
                return new GTE();
            else if (comparison == LESS_THAN_OR_EQUAL)
                return new LTE();

            return null;
        }

        /**
         * Starts a new rule with an empty BetweenFloatFilter and a null dataset name, so the main
         * constructor picks the first dataset in the list.
         */
        public BetweenFilterPanel(HeatMapPanel heatMapPanel)
        {
            this(heatMapPanel, new DefaultElementPainter.Condition(new BetweenFloatFilter(), ShapeUtil.getShape(1, 12.0F), -1, null));
        }

        // indices follow the order of the combo box entries: >, >=, <, <=
        private static void selectRangeComboBox(JComboBox comboBox, Object filter)
        {
            // A filter of any other type leaves the combo box on whatever entry it already shows.
            if (filter instanceof GT)
                comboBox.setSelectedIndex(0);
            else if (filter instanceof GTE)
                comboBox.setSelectedIndex(1);
            else if (filter instanceof LT)
                comboBox.setSelectedIndex(2);
            else if (filter instanceof LTE)
                comboBox.setSelectedIndex(3);
        }

        /**
         * Each control is set from the condition before its listener is attached, so the
         * setSelected calls that Swing reports as action events do not write back into the
         * condition or redraw during construction.
         */
        public BetweenFilterPanel(final HeatMapPanel heatMapPanel, final DefaultElementPainter.Condition predicateAndShape)
        {
            super();

            this.heatMapPanel = heatMapPanel;
            this.predicateAndShape = predicateAndShape;

            this.datasetComboBox = UIUtil.createComboBox();
            UIUtil.rebuildDatasetCombobox(heatMapPanel.getProject(), datasetComboBox);

            // With no stored dataset the first list entry is written into the condition;
            // JComboBox.getItemAt returns null when the list is empty, so the name can stay null.
            if (predicateAndShape.getDatasetName() != null)
                datasetComboBox.setSelectedItem(predicateAndShape.getDatasetName());
            else
                predicateAndShape.setDatasetName((String) datasetComboBox.getItemAt(0));  // select the first one by default

            // Stores the newly chosen dataset name, then re-applies the painter only when it is a
            // DefaultElementPainter.
            datasetComboBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        String dataset = (String) datasetComboBox.getSelectedItem();
                        predicateAndShape.setDatasetName(dataset);
                        ElementPainter painter = heatMapPanel.getElementPainter();
                        if (painter instanceof DefaultElementPainter) {
                            heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                        }

                    }
                });

            // Each entry pairs the shown symbol with its comparison code; the listener below reads
            // that code from the selected BasicMapEntry.
            final JComboBox lowerComboBox = UIUtil.createComboBox(new BasicMapEntry[]{
                new BasicMapEntry(">", GREATER_THAN),
                new BasicMapEntry(">=", GREATER_THAN_OR_EQUAL),
                new BasicMapEntry("<", LESS_THAN),
                new BasicMapEntry("<=", LESS_THAN_OR_EQUAL)
            });

            // f1 is the lower bound's comparison and f2 the upper one's; both are read here to
            // preset the two combo boxes.
            BetweenFloatFilter filter = (BetweenFloatFilter) predicateAndShape.getPredicate();
            selectRangeComboBox(lowerComboBox, filter.f1);
            // Swapping the comparison replaces f1 with a new filter object, so the old threshold
            // is saved first and copied across; for example a GT holding 2.5 switched to "<="
            // becomes an LTE holding 2.5.
            lowerComboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    BetweenFloatFilter filter = (BetweenFloatFilter) predicateAndShape.getPredicate();
                    float val = filter.f1.getValue();
                    filter.f1 = createAbstractFloatFilter((Integer) ((BasicMapEntry) lowerComboBox.getSelectedItem()).getValue());
                    filter.f1.setValue(val);
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            });

            final JComboBox upperComboBox = UIUtil.createComboBox(new BasicMapEntry[]{
                new BasicMapEntry(">", GREATER_THAN),
                new BasicMapEntry(">=", GREATER_THAN_OR_EQUAL),
                new BasicMapEntry("<", LESS_THAN),
                new BasicMapEntry("<=", LESS_THAN_OR_EQUAL)
            });

            selectRangeComboBox(upperComboBox, filter.f2);
            // Same swap as for the lower bound, applied to f2 while keeping its threshold.
            upperComboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    BetweenFloatFilter filter = (BetweenFloatFilter) predicateAndShape.getPredicate();
                    float val = filter.f2.getValue();
                    filter.f2 = createAbstractFloatFilter((Integer) ((BasicMapEntry) upperComboBox.getSelectedItem()).getValue());
                    filter.f2.setValue(val);
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            });

            CellConstraints cc = new CellConstraints();

            // A NaN threshold is shown as an empty field instead of the text "NaN".
            TimerTextField lowerValueTextField = new TimerTextField(Float.isNaN(filter.f1.getValue()) ? "" : Formatter.toString(filter.f1.getValue()))
            {
                // Trims and parses the field text; null text or text that fails to parse stores
                // NaN as the lower threshold rather than keeping the last good value.
                public void update()
                {
                    try
                    {
                        String text = getText();
                        if (text != null)
                            setLowerValue(ParserHelper.parseFloat(text.trim()));
                        else
                            setLowerValue(Float.NaN);
                    }
                    catch (NumberFormatException nfe)
                    {
                        setLowerValue(Float.NaN);
                    }
                }
            };

            // Mirrors the lower field for f2, again showing NaN as an empty field.
            TimerTextField upperValueTextField = new TimerTextField(Float.isNaN(filter.f2.getValue()) ? "" : Formatter.toString(filter.f2.getValue()))
            {
                public void update()
                {
                    // Null or unparsable text stores NaN as the upper threshold, in the same way
                    // as the lower field.
                    try
                    {
                        String text = getText();
                        if (text != null)
                            setUpperValue(ParserHelper.parseFloat(text.trim()));
                        else
                            setUpperValue(Float.NaN);
                    }
                    catch (NumberFormatException nfe)
                    {
                        setUpperValue(Float.NaN);
                    }
                }
            };

            // The five controls sit in the odd columns 1 to 9 of this single-row form, reading as
            // "op value and op value".
            JPanel topPanel = new JPanel(new FormLayout(UIUtil.createColumnStringForFormLayout(5), "p"));
            topPanel.add(lowerComboBox, cc.xy(1, 1));
            topPanel.add(lowerValueTextField, cc.xy(3, 1));
            topPanel.add(new JLabel("and"), cc.xy(5, 1));
            topPanel.add(upperComboBox, cc.xy(7, 1));
            topPanel.add(upperValueTextField, cc.xy(9, 1));

            FormBuilder bottomPanel = new FormBuilder();
            bottomPanel.nextRow();
            bottomPanel.addLabel("Shape:");
            shapeComboBox = new ShapeComboBox();
            // The condition's stored shape index is used to preselect the shape list.
            shapeComboBox.setSelectedItem(predicateAndShape.getShapeIndex());
            shapeComboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Both the Shape object and its list index are stored, so a later panel built
                    // from this condition can preselect the same entry.
                    Shape shape = shapeComboBox.getSelectedShape();
                    predicateAndShape.setShape(shape, shapeComboBox.getSelectedIndex());
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            });
            bottomPanel.add(shapeComboBox);

            bottomPanel.nextRow();
            bottomPanel.addLabel("Border Color:");
            final ColorComboBox borderColorComboBox = new ColorComboBox();
            borderColorComboBox.setSelectedColor(predicateAndShape.getBorderColor());
            borderColorComboBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Color color = borderColorComboBox.getSelectedColor();
                        predicateAndShape.setBorderColor(color);
                        heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                    }
                });
            bottomPanel.add(borderColorComboBox);

            bottomPanel.nextRow();
            bottomPanel.addLabel("Border Thickness:");
            // Shows the current line width when the stroke is a BasicStroke; any other stroke type
            // is shown as "1".
            TimerTextField borderThicknessTextField = new TimerTextField(predicateAndShape.getBorderStroke() instanceof BasicStroke ? Formatter.format(((BasicStroke) predicateAndShape.getBorderStroke()).getLineWidth()) : "1")
            {
                public void update()
                {
                    // Width falls back to 1 when the text is null or fails to parse, so typing
                    // "abc" sets a 1-wide BasicStroke; unlike the range fields, there is no NaN
                    // case here.
                    float border = 1;
                    try
                    {
                        String text = getText();
                        if (text != null)
                            border = ParserHelper.parseFloat(text.trim());

                    }
                    catch (NumberFormatException nfe)
                    {
                    }

                    predicateAndShape.setBorderStroke(new BasicStroke(border));
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            };
            bottomPanel.add(borderThicknessTextField);

            bottomPanel.nextRow();
            bottomPanel.addLabel("Fill Color:");
            final ColorComboBox fillColorComboBox = new ColorComboBox();
            fillColorComboBox.setSelectedColor(predicateAndShape.getFillColor());
            fillColorComboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Color color = fillColorComboBox.getSelectedColor();
                    predicateAndShape.setFillColor(color);
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            });
            bottomPanel.add(fillColorComboBox);

            bottomPanel.nextRow();
            // A mark value of -1 means no mark; any other value is the index of the Circle/Line
            // entry, so the box starts checked only when a mark is stored.
            final JCheckBox markCheckBox = new JCheckBox("Mark", predicateAndShape.getMark() != -1);
            bottomPanel.addFirstColumn(markCheckBox);
            final JComboBox markWithComboBox = UIUtil.createComboBox(new String[]{"Circle", "Line"});
            // With no mark stored, the shape list still shows Circle (index 0) so that checking
            // the box has a valid choice ready.
            markWithComboBox.setSelectedIndex(predicateAndShape.getMark() != -1 ? predicateAndShape.getMark() : 0);
            bottomPanel.add(markWithComboBox);
            // One listener serves both controls: checked with "Line" stores mark 1, checked with
            // "Circle" stores 0, and unchecked stores -1 whatever the list shows.
            ActionListener l = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    predicateAndShape.setMark(markCheckBox.isSelected() ? markWithComboBox.getSelectedIndex() : -1);
                    heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                }
            };
            markCheckBox.addActionListener(l);
            markWithComboBox.addActionListener(l);

            FormBuilder datasetFormBuilder = new FormBuilder();
            datasetFormBuilder.nextRow();
            datasetFormBuilder.addLabel("Dataset:");
            datasetFormBuilder.add(datasetComboBox);

            // Dataset chooser on top, range row in the center, and the drawing style rows below.
            setLayout(new BorderLayout());
            add(datasetFormBuilder.getPanel(), BorderLayout.NORTH);
            add(topPanel);
            add(bottomPanel.getPanel(), BorderLayout.SOUTH);
        }

        /**
         * The result becomes the CloseablePanel title in AddFilterControl.add, so every rule panel
         * has an empty title.
         */
        public String toString()
        {
            return "";
        }

        /**
         * Updates only the threshold of the current f1 object; a comparison change made later
         * keeps this value, because the combo listener copies it across.
         */
        protected void setLowerValue(float value)
        {
            BetweenFloatFilter filter = (BetweenFloatFilter) predicateAndShape.getPredicate();
            filter.f1.setValue(value);
            heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
        }

        /**
         * Same as setLowerValue, for the upper bound f2.
         */
        private void setUpperValue(float value)
        {
            BetweenFloatFilter filter = (BetweenFloatFilter) predicateAndShape.getPredicate();
            filter.f2.setValue(value);
            heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
        }
    }

    /**
     * Owns the scrollable column of rule panels: an empty FormBuilder panel on top, filtersPanel
     * in the middle, and the Add Condition control at the bottom, scrolling only vertically.
     */
    private static class FilterPanel
    {
        private CellConstraints cc;
        private JPanel filtersPanel;
        private JScrollPane filtersScrollPane;
        /**
         * The single-column layout of filtersPanel; add() appends one row per new rule and uses
         * the row count as the new cell's row.
         */
        private FormLayout formLayout;
        private HeatMapPanel heatMapPanel;
        private AddFilterControl addFilterControl;

        public FilterPanel(HeatMapPanel heatMapPanel)
        {
            cc = new CellConstraints();

            this.heatMapPanel = heatMapPanel;

            FormBuilder topPanel = new FormBuilder();

            formLayout = new FormLayout("p", "");
            filtersPanel = new JPanel(formLayout);
            filtersPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));


            JPanel filtersPanelPlusAddButton = new JPanel(new BorderLayout());
            filtersPanelPlusAddButton.add(topPanel.getPanel(), BorderLayout.NORTH);
            filtersPanelPlusAddButton.add(filtersPanel, BorderLayout.CENTER);
            addFilterControl = new AddFilterControl();
            filtersPanelPlusAddButton.add(addFilterControl.getComponent(), BorderLayout.SOUTH);

            filtersScrollPane = new JScrollPane(filtersPanelPlusAddButton, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            filtersScrollPane.setBorder(null);
        }

        public Component getComponent()
        {
            return filtersScrollPane;
        }

        /**
         * Inner, non-static class, so its listeners and add() reach the enclosing FilterPanel's
         * formLayout, filtersPanel, cc and heatMapPanel.
         */
        private class AddFilterControl
        {
            private JPanel mainPanel;
            private JComponent panel;

            public AddFilterControl()
            {
                final JButton addConditionButton = new JButton("Add Condition");
                addConditionButton.setOpaque(false);

                panel = new JPanel();
                panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                panel.setLayout(new GridBagLayout());
                // Button in cell (0,0) anchored west at its natural size.
                panel.add(addConditionButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                // Glue below the button spans two columns with weight 1.0 in both directions and
                // takes up any extra space, so the button stays in the top-left corner.
                panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                addConditionButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Nothing happens unless the painter is a DefaultElementPainter; otherwise
                        // the click creates no panel and no condition.
                        ElementPainter painter = heatMapPanel.getElementPainter();
                        if (painter instanceof DefaultElementPainter)
                        {
                            final BetweenFilterPanel filterPanel = new BetweenFilterPanel(heatMapPanel);
                            add(filterPanel);
                            // The new panel's own Condition object is the one registered with the
                            // color scheme, so later edits in the panel change the scheme's rule
                            // directly.
                            heatMapPanel.getColorScheme().addCondition(filterPanel.predicateAndShape);
                            heatMapPanel.setElementPainter(heatMapPanel.getElementPainter());
                        }
                    }
                });

                mainPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
                mainPanel.add(panel);
            }

            public JComponent getComponent()
            {
                return mainPanel;
            }

            /**
             * Shared by startup loading and the Add Condition button; it wraps the panel in a
             * CloseablePanel, wires enable and delete, and places it in a new last row.
             */
            private void add(final BetweenFilterPanel filterPanel)
            {
                // The row must be appended before the add below, because the cell position is read
                // from the row count; with two rules present the count becomes 3 and the third
                // goes in row 3.
                formLayout.appendRow(UIUtil.decodeRowSpec("p"));

                // The closeable wrapper starts with the condition's stored enabled state, so
                // reloaded disabled rules show as disabled.
                final CloseablePanel closeablePanel = new CloseablePanel(filterPanel, filterPanel.toString(), true, filterPanel.predicateAndShape.isEnabled());

                ActionListener enabledActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Copies the wrapper's enabled flag into the condition and invalidates the
                        // heat map image without re-applying the painter.
                        boolean enabled = closeablePanel.isEnabled();
                        filterPanel.predicateAndShape.setEnabled(enabled);
                        System.out.println(filterPanel.predicateAndShape.isEnabled());
                        heatMapPanel.invalidateImage();
                    }
                };
                closeablePanel.addEnabledActionListener(enabledActionListener);

                ActionListener deleteActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The panel is taken out of the UI first; the condition leaves the color
                        // scheme only when the painter is still a DefaultElementPainter.
                        filtersPanel.remove(closeablePanel.getComponent());

                        ElementPainter painter = heatMapPanel.getElementPainter();
                        if (painter instanceof DefaultElementPainter)
                        {
                            heatMapPanel.getColorScheme().removeCondition(filterPanel.predicateAndShape);
                            heatMapPanel.invalidateImage();
                        }

                        // Swing does not re-lay out after a removal on its own, so revalidate and
                        // repaint are needed to close the gap left by the removed panel.
                        filtersPanel.revalidate();
                        filtersPanel.repaint();
                    }
                };

                closeablePanel.addCloseActionListener(deleteActionListener);

                // The new panel goes in column 1 of the row that was just appended, then the same
                // revalidate and repaint make it appear at once.
                filtersPanel.add(closeablePanel.getComponent(), cc.xy(1, formLayout.getRowCount()));
                filtersPanel.revalidate();
                filtersPanel.repaint();
            }
        }
    }
}
