/*
 * Draws a legend for the highlight track's colour-by vector and lets clicks change which colours
 * are highlighted. A listener on the track rebuilds the whole panel on each change. It hides the
 * panel when there is no colour-by vector or the track is empty. Otherwise it adds a bold title
 * and then either one label per distinct value or a continuous heat map legend. Rows are appended
 * to the FormLayout one at a time, and each component goes into the row just appended.
 */
package org.tornenex.genee.cmap.rankedlist;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.gui.ColorByIcon;
import org.tornenex.genee.gui.JLabelFaded;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorSchemeLegend;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.MetadataUtil;

public class ColorByLegend extends JPanel {
    private CellConstraints cc;
    private FormLayout formLayout;

    private HighlightTrack highlightTrack;

    public ColorByLegend(final HighlightTrack highlightTrack) {
        this.highlightTrack = highlightTrack;
        setFont(new Font(UIUtil.getFontName(), Font.PLAIN, UIUtil.DEFAULT_FONT_SIZE));
        setBackground(Color.WHITE);
        formLayout = new FormLayout("p", "");
        setLayout(formLayout);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        cc = new CellConstraints();

        highlightTrack.addHighlightTrackListener(
                new HighlightTrackListener() {
                    public void trackChanged(HighlightTrackEvent e) {
                        // Each rebuild only appends rows, so a fresh layout drops the rows left
                        // over from the previous legend.
                        formLayout = new FormLayout("p", "");
                        setLayout(formLayout);

                        removeAll();

                        setVisible(highlightTrack.getColorBy() != null && !highlightTrack.isEmpty());

                        if (highlightTrack.getColorBy() != null && !highlightTrack.isEmpty()) {
                            JLabel label = new JLabel(highlightTrack.getColorBy().getName());
                            label.setFont(label.getFont().deriveFont(Font.BOLD));
                            formLayout.appendRow(UIUtil.decodeRowSpec("p"));
                            add(label, cc.xy(1, formLayout.getRowCount()));
                            // A 6px gap row between the title and the entries.
                            formLayout.appendRow(UIUtil.decodeRowSpec("6px"));
                            createColorLegend();
                        }

                        // Children were replaced, so layout and painting must be refreshed.
                        revalidate();
                        repaint();
                    }
                }
        );

        addMouseListener(
                new MouseAdapter() {
                    // A click on the panel outside any label clears all highlighted colours.
                    public void mouseClicked(MouseEvent e) {
                        highlightTrack.clearHighlightedColors();
                    }
                }
        );

        // Stays hidden until the first track event shows it.
        setVisible(false);
        setMinimumSize(new Dimension());
    }

    private void createColorLegend() {
        boolean highlightedColorsEmpty = highlightTrack.isHighlightedColorsEmpty();

        IdSupplier colorByVector = highlightTrack.getColorBy();

        // The "Continuous Key" metadata flag chooses between discrete entries and a continuous
        // colour scale.
        if (!MetadataUtil.getBoolean(colorByVector, "Continuous Key")) {
            boolean first = true;
            // Each distinct value gets one label, in the order it first appears among the instance
            // ids. The set removes repeats, including repeated nulls.
            Collection ids = highlightTrack.getAllInstanceIds();
            Set values = new HashSet();

            for (Iterator it = ids.iterator(); it.hasNext();) {
                final Object id = it.next();
                final Object value = colorByVector.get(id);

                if (!values.contains(value)) {
                    values.add(value);

                    // With nothing highlighted, every label is plain. Once any colour is
                    // highlighted, labels for highlighted values are bold and all other labels are
                    // faded.
                    final boolean faded = !highlightedColorsEmpty && !highlightTrack.isColorHighlighted(value);
                    final boolean bolded = !highlightedColorsEmpty && highlightTrack.isColorHighlighted(value);

                    JLabel label = createLabel(faded, bolded, value);

                    label.setIcon(
                            new ColorByIcon(highlightTrack.getColorModel().getMappedValue(colorByVector, value))
                    );

                    // A 4px spacer goes between entries but not before the first one.
                    if (!first) {
                        formLayout.appendRow(UIUtil.decodeRowSpec("4px"));
                    }
                    formLayout.appendRow(UIUtil.decodeRowSpec("p"));
                    add(label, cc.xy(1, formLayout.getRowCount()));
                    first = false;
                }
            }
        } else {
            HeatMapColorScheme colorScheme = highlightTrack.getColorModel().getContinuousColorScheme(
                colorByVector
            );

            // The legend is sized to 200 by 100 and its scaling text is hidden.
            HeatMapColorSchemeLegend legend = (HeatMapColorSchemeLegend)colorScheme.getLegend();
            legend.setPreferredSize(new Dimension(200, 100));
            legend.setMinimumSize(new Dimension());
            legend.setScalingStringVisible(false);
            formLayout.appendRow(UIUtil.decodeRowSpec("p"));
            add(legend, cc.xy(1, formLayout.getRowCount()));
        }
    }

    private JLabel createLabel(boolean faded, final boolean bolded, final Object value) {
        JLabel label = null;

        if (faded) {
            label = new JLabelFaded(true);
        } else {
            label = new JLabel();
        }

        // A null value gives a label with an icon but no text.
        if (value != null) {
            label.setText(Formatter.toString(value));
        }

        if (bolded) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }

        // Bold reflects the highlight state at build time, which is valid because every track
        // change rebuilds the labels. On a plain label, a click adds the value, with the second
        // argument false only while shift is held. On a bold label, a click clears all highlights,
        // or with shift removes only this value.
        label.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        boolean additional = e.isShiftDown();

                        if (!bolded) {
                            highlightTrack.addHighlightedColor(
                                    value, !additional
                            );
                        } else {
                            if (!additional) {
                                highlightTrack.clearHighlightedColors();
                            } else {
                                highlightTrack.removeHighlightedColor(value);
                            }
                        }
                    }
                }
        );

        return label;
    }
}
