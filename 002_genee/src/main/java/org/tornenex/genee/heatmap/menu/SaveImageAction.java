/*
 * A Swing "Save Image…" action that stays disabled until a drawable or component is set, and keeps
 * both through weak references so it does not keep the view reachable. On first use it builds and
 * caches an options dialog for format, tiling, opening, version and history. OK closes the dialog
 * and shows a file chooser, and the save then runs in a BlockingThread through saveImage.
 * saveImage prefers the drawable, otherwise wraps the component, can add the history panel, and
 * writes either a tiled PDF or a single image, setting a Spotlight comment on macOS.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEETreeNode;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.HistoryPanel;
import org.tornenex.genee.application.ViewableGENEETreeNode;
import org.tornenex.genee.gui.BlockingThread;
import org.tornenex.genee.gui.BrowserLauncher;
import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.DrawableWrapper;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.mac.AppleScript;
import org.jdesktop.swingx.util.OS;

public class SaveImageAction extends AbstractAction {	
	private WeakReference<JComponent> componentWeakRef;

	/**
	 * Built once on first use and reused, so later invocations show the options as the user last
	 * left them.
	 */
	private GENEEWindow dialog;

	private WeakReference<Drawable> drawableWeakRef;

	private JButton okButton;

	public SaveImageAction() {
		super("Save Image…");

		// The same key stroke is bound on the component in setJComponent, so the shortcut works
		// while focus is in that window.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtil.getMenuShortcutKeyMask()));
		// Disabled until setDrawable or setJComponent receives a non-null target.
		setEnabled(false);
		putValue(SMALL_ICON, IconManager.loadIcon("16x16/26630.sc_save.png"));
		putValue(SHORT_DESCRIPTION, "Save Image");
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	    if (dialog == null) {
	      dialog = Application.createDialog("Save Image");

	      final JComboBox fileFormat = UIUtil.createComboBox(new String[] { "bmp", "jpeg", "pdf", "png", "tiff" });
	      fileFormat.setSelectedItem("pdf");

	      final FormBuilder formBuilder = new FormBuilder();

	      formBuilder.nextRow();
	      formBuilder.addLabel("File format:");
	      formBuilder.add(fileFormat);

	      final JCheckBox tileColumns = new JCheckBox("Tile horizontally", false);

	      formBuilder.nextRow();
	      formBuilder.add(tileColumns);

	      final JCheckBox tileRows = new JCheckBox("Tile vertically", false);

	      formBuilder.nextRow();
	      formBuilder.add(tileRows);

	      // Tiling is offered only for PDF, and vertical tiling follows the enabled state of
	      // horizontal tiling.
	      fileFormat.addActionListener(new ActionListener() {
	        public void actionPerformed(final ActionEvent e) {
	          tileColumns.setEnabled("pdf".equals(fileFormat.getSelectedItem()));
	          tileRows.setEnabled(tileColumns.isEnabled());
	        }
	      });

	      // "pdf" was selected before this listener existed, so the listener never fired for it
	      // and the enabled state is synced by hand here.
	      tileColumns.setEnabled("pdf".equals(fileFormat.getSelectedItem()));
	      tileRows.setEnabled(tileColumns.isEnabled());

	      final JCheckBox openFile = new JCheckBox("View file after save completes", false);

	      formBuilder.nextRow();
	      formBuilder.add(openFile);

	      final JCheckBox programVersionCheckBox = new JCheckBox("Include program version", false);

	      formBuilder.nextRow();
	      formBuilder.add(programVersionCheckBox);

	      final JCheckBox historyCheckBox = new JCheckBox("Include history", false);

	      formBuilder.nextRow();
	      formBuilder.add(historyCheckBox);

	      formBuilder.nextRow();

	      okButton = new JButton("OK");

	      final JButton cancelButton = new JButton("Cancel");

	      // One listener serves both buttons, told apart by source; any source other than OK just
	      // closes the dialog.
	      final ActionListener l = new ActionListener() {
	        public void actionPerformed(final ActionEvent e) {
	          if (e.getSource() == okButton) {
	            TrackerUtil.trackPageView((String) getValue(NAME));

	            final String format = (String) fileFormat.getSelectedItem();

	            final boolean buildInfo = programVersionCheckBox.isSelected();
	            final boolean history = historyCheckBox.isSelected();
	            // The Spotlight comment is not a user option; it is set only when running on
	            // macOS.
	            final boolean spotlight = OS.isMacOSX();
	            final boolean open = openFile.isSelected();

	            // The dialog is closed before the file chooser opens.
	            dialog.dispose();

	            // Tile flags count only while enabled: checking "Tile horizontally" and then
	            // switching to png passes false.
	            showSaveImageDialog(format, buildInfo, history, spotlight, open, tileColumns.isEnabled() && tileColumns.isSelected(), tileRows.isEnabled() && tileRows.isSelected());
	          } 
	          else {
	            dialog.dispose();
	          }
	        }
	      };

	      final JPanel okCancelPanel = UIUtil.buildOKCancelBar(okButton, cancelButton);

	      okButton.addActionListener(l);
	      cancelButton.addActionListener(l);

	      dialog.getContentPane().add(formBuilder.getPanel(), BorderLayout.CENTER);
	      dialog.getContentPane().add(okCancelPanel, BorderLayout.SOUTH);

	      dialog.pack();
	    }

	    // Set on every showing so that Enter triggers OK.
	    dialog.getRootPane().setDefaultButton(okButton);

	    dialog.setVisible(true);
	}

	public void setDrawable(final Drawable drawable) {
		// A null drawable clears the reference. A drawable that is not a JComponent leaves any
		// earlier component reference in place, but saveImage uses the drawable first.
		drawableWeakRef = drawable == null ? null : new WeakReference<Drawable>(drawable);
		
	    if (drawable instanceof JComponent) {
	    	setJComponent((JComponent) drawable);
	    }
	    
	    setEnabled(drawable != null);
	}

	public void setJComponent(final JComponent component) {
		componentWeakRef = component == null ? null : new WeakReference<JComponent>(component);
    
		// The binding goes into the WHEN_IN_FOCUSED_WINDOW map under the action's name and is
		// skipped when no display is available.
		if (component != null && !GraphicsEnvironment.isHeadless()) {
			final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_S, UIUtil.getMenuShortcutKeyMask());
	    
			component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, getValue(NAME));
			component.getActionMap().put(getValue(NAME), this);
		}
	    
		// When called from setDrawable, this enabled state is overwritten right afterwards by
		// setDrawable's own check.
		setEnabled(component != null);
	}

	protected void saveImage(final ViewableGENEETreeNode node, final File file, final String format, final boolean buildInfo, final boolean includeHistoryInImage,
			final boolean setSpotlighComment, final boolean tileColumns, final boolean tileRows) throws Exception {
		Drawable d = null;
		
		// Either reference may have been cleared by garbage collection, so each get can return
		// null.
		final Drawable drawable = drawableWeakRef != null ? drawableWeakRef.get() : null;
		final JComponent c = componentWeakRef == null ? null : componentWeakRef.get();

		if (drawable != null) {
			d = drawable;
		}
		else if (c != null) {
			// A component that is not itself Drawable is wrapped in a DrawableWrapper.
			d = c instanceof Drawable ? (Drawable) c : new DrawableWrapper(c);
		}
	    
		// History is added only for a viewable node, combined with the image in a
		// VerticalDrawableArray with the image first.
		if (includeHistoryInImage && node != null) {
	    	final HistoryPanel historyPanel = new HistoryPanel(node, buildInfo, null);
	    	
	    	historyPanel.setBackground(Color.WHITE);
	    
	    	final Drawable history = includeHistoryInImage ? new DrawableWrapper(historyPanel) : null;
    	
	    	d = new VerticalDrawableArray(d, history);
	    }
	    
		// Either tile flag produces a tiled PDF and the chosen format is not used.
		if (tileRows || tileColumns) {
			ImageUtil.saveTiledPdf(d, file, tileColumns, tileRows);
		}
		else {
			ImageUtil.saveImage(d, format, file, false);
		}
	    	
		if (setSpotlighComment) {
			// The comment text comes from the node's history, with the application version
			// included only when buildInfo is set.
			AppleScript.setSpotlightComment(HistoryPanel.toString(node, buildInfo ? Application.getVersion() : null), file);
		}
	}

	private void showSaveImageDialog(final String format, final boolean buildInfo, final boolean includeHistoryInImage, final boolean setSpotlighComment, final boolean open,
			final boolean tileColumns, final boolean tileRows) {
		// The chooser is limited to the format's extensions and titled in upper case, for example
		// "Save PDF Image".
		final File file = FileChooserUtil.showSaveDialog(UIUtil.getCurrentFrame(), ImageUtil.getExtensions(format), "Save " + format.toUpperCase() + " Image");
	    
		if (file != null) {
			// The node is read before the background work starts, so the image matches the window
			// that was active when the file was chosen.
			final GENEETreeNode node = Application.getWindowManager().getNode();
    	
			new BlockingThread("Save Image", true) {
				@Override
				public void doInBackground() throws Exception {
		    		// Nodes that are not viewable are passed as null, so no history is drawn for
		    		// them.
		    		saveImage(node instanceof ViewableGENEETreeNode ? (ViewableGENEETreeNode) node : null, file, format, buildInfo, includeHistoryInImage, setSpotlighComment, tileColumns, tileRows);
	    		
					// The file is opened only after saveImage returns; if it throws, this step is
					// not reached.
					if (open) {
						BrowserLauncher.openFile(file);
					}
				}
			};
		}
	}
}
