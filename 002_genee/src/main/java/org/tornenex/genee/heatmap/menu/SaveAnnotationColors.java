/*
 * Lets the user pick a file, then writes the project's discrete column annotation colors to it as
 * a Java properties file. Only column metadata kept by the "Color Visible" filter and not flagged
 * continuous is used. Each value that has a discrete color becomes a key of the form vector name,
 * dot, value, with the color text from ImageUtil.toString. The file is written inside a
 * BlockingThread.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.gui.BlockingThread;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class SaveAnnotationColors extends AbstractGenericInputAction<Void> {	
	public SaveAnnotationColors() {
		super("Save annotation colors");
		// The file chooser and the blocking save are shown from the event thread.
		setRunInBackground(false);
	}

	@Override
	protected Void execute(final Map<String, Object> inputs, final ProgressNotifier status) throws Exception {
		// A null file means the chooser was cancelled, and then nothing is written.
		final File file = FileChooserUtil.showSaveDialog(UIUtil.getCurrentFrame(), null, null);
		
		if (file == null) {
			return null;
		}
				
		// The project comes from the "project" entry of the inputs and is cast without a check.
		final Project project = (Project) inputs.get("project");
		
		new BlockingThread("Saving " + file.getName(), true) {
			@Override
			public void doInBackground() throws Exception {
				final VectorColorModel colorModel = project.getColumnColorModel();
				final MetadataModel model = MetadataUtil.filter(project.getOriginalDataset().getColumnMetadata(), "Color Visible");

				final Properties props = new Properties();
				
				final int size = model.getMetadataCount();
				
				for (int i = 0; i < size; i++) {
					final Vector vector = model.get(i);
					
					// Continuous annotations are skipped because their colors are not stored per
					// value.
					if (!MetadataUtil.getBoolean(vector, MetadataUtil.CONTINUOUS_KEY)) {
						final Set<Object> values = VectorUtil.getValues(vector);
						
						for (final Object value : values) {
							// Values with no explicit discrete color are left out rather than
							// written with a default.
							if (colorModel.containsDiscreteColor(vector, value)) {
								final Color color = colorModel.getMappedValue(vector, value);
								
								// For a vector named "Tissue" with value "liver" the key is
								// "Tissue.liver"; two pairs that give the same key leave only the
								// last color.
								props.setProperty(vector.getName() + "." + value, ImageUtil.toString(color));
							}
						}
					}
				}

				// try-with-resources closes the stream even when store throws.
				try (OutputStream out = new FileOutputStream(file)) {
					props.store(out, null);
				}
			}
		};
		
		// Returns null whether or not a file was chosen; the result type is Void.
		return null;
	}

	@Override
	protected void succeeded(final Map<String, Object> inputs, final MutableTreeNode activeNode, final Void result) {
	}
}
