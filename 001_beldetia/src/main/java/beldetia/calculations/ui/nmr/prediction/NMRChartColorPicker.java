/*
 * Lets the user recolour three parts of an NMR result chart: the predicted spectrum, the reference
 * spectrum and the selection highlight. Each row has a small colour swatch, a label and a Select
 * button, and all rows share one colour chooser shown below them. The user first picks a colour in
 * the chooser and then presses a row's Select button. That copies the chooser's colour into the
 * row's swatch and into the matching setter of the result view. Each swatch starts with the colour
 * the result view currently reports.
 */
package beldetia.calculations.ui.nmr.prediction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NMRChartColorPicker extends JPanel {

	private JColorChooser chooser;

	private JPanel selectionColorPanel;

	private JPanel spectrumColorPanel;

	private JPanel referenceColorPanel;

	/**
	 * The result view supplies each swatch's starting colour and receives every new choice; the
	 * button listeners capture it.
	 */
	private final NMRResultView resultView;

	public NMRChartColorPicker(final NMRResultView resultView) {
		this.resultView = resultView;
		chooser = new JColorChooser();
		setSize(400, 450);
		setPreferredSize(new Dimension(400, 450));
		setLayout(new BorderLayout());
		// The order of the adds sets the rows from top to bottom: predicted spectrum, reference
		// spectrum, then selection.
		JPanel selectedColorPanel = new JPanel(new GridLayout(4, 1));
		selectedColorPanel.add(getSpectrumColorPanel());
		selectedColorPanel.add(getReferenceColorPanel());
		selectedColorPanel.add(getSelectionColorPanel());
		add(selectedColorPanel, BorderLayout.NORTH);
		// In the centre the chooser takes all the space left below the rows.
		add(chooser, BorderLayout.CENTER);
	}

	private JPanel getSelectionColorPanel() {
		// Built once on the first call, which the constructor makes.
		if (selectionColorPanel == null) {
			selectionColorPanel = new JPanel();
			selectionColorPanel.setLayout(new BoxLayout(selectionColorPanel, BoxLayout.X_AXIS));
			// Declared final so the button listener can set this swatch's colour.
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			selectionColorPanel.add(Box.createHorizontalStrut(5));
			selectionColorPanel.add(colorLabel);
			selectionColorPanel.add(Box.createHorizontalStrut(5));
			selectionColorPanel.add(new JLabel("Selection color"));
			selectionColorPanel.add(Box.createHorizontalGlue());
			JButton colorPickerButton = new JButton("Select");
			// Starts with the highlight colour the result view currently reports.
			colorLabel.setBackground(resultView.getHighlightColor());
			colorPickerButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// A null colour leaves both the swatch and the result view unchanged.
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						// The swatch and the result view get the same colour, so the row shows
						// what the chart now uses.
						resultView.setHighlightColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			selectionColorPanel.add(colorPickerButton);
		}
		return selectionColorPanel;
	}

	private JPanel getReferenceColorPanel() {
		if (referenceColorPanel == null) {
			referenceColorPanel = new JPanel();
			referenceColorPanel.setLayout(new BoxLayout(referenceColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			referenceColorPanel.add(Box.createHorizontalStrut(5));
			referenceColorPanel.add(colorLabel);
			referenceColorPanel.add(Box.createHorizontalStrut(5));
			referenceColorPanel.add(new JLabel("Reference spectrum color"));
			referenceColorPanel.add(Box.createHorizontalGlue());
			JButton colorPickerButton = new JButton("Select");
			// The reference row works like the selection row but reads and writes the reference
			// colour.
			colorLabel.setBackground(resultView.getReferenceColor());
			colorLabel.setOpaque(true);
			colorPickerButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						// Only the reference colour changes; the other two rows keep their
						// colours.
						resultView.setReferenceColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			referenceColorPanel.add(colorPickerButton);
		}
		return referenceColorPanel;
	}

	private JPanel getSpectrumColorPanel() {
		if (spectrumColorPanel == null) {
			spectrumColorPanel = new JPanel();
			spectrumColorPanel.setLayout(new BoxLayout(spectrumColorPanel, BoxLayout.X_AXIS));
			final ColorRectangle colorLabel = new ColorRectangle();
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			spectrumColorPanel.add(Box.createHorizontalStrut(5));
			spectrumColorPanel.add(colorLabel);
			spectrumColorPanel.add(Box.createHorizontalStrut(5));
			spectrumColorPanel.add(new JLabel("Predicted spectrum color"));
			spectrumColorPanel.add(Box.createHorizontalGlue());
			JButton colorPickerButton = new JButton("Select");
			// The predicted-spectrum row reads and writes the spectrum colour of the result view.
			colorLabel.setBackground(resultView.getSpectrumColor());
			colorLabel.setOpaque(true);
			colorPickerButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if (chooser.getSelectionModel().getSelectedColor() != null) {
						colorLabel.setBackground(chooser.getSelectionModel().getSelectedColor());
						// Each press reads the chooser again, so picking another colour needs a
						// second press to take effect.
						resultView.setSpectrumColor(chooser.getSelectionModel().getSelectedColor());
					}
				}
			});
			spectrumColorPanel.add(colorPickerButton);
		}
		return spectrumColorPanel;

	}

	private class ColorRectangle extends JPanel {

		/**
		 * A swatch is SIZE * 2 by SIZE, so 24 by 12 pixels.
		 */
		private static final int SIZE = 12;

		public ColorRectangle() {
			// Preferred, minimum and maximum sizes are all set to this size so the row's BoxLayout
			// does not stretch the swatch.
			setSize(SIZE * 2, SIZE);
			setPreferredSize(getSize());
			setMaximumSize(getSize());
			setMinimumSize(getSize());
			// Opaque, so its background colour fills the swatch and shows the current choice.
			setOpaque(true);
		}
	}
}
