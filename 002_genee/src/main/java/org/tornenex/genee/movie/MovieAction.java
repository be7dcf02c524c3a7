package org.tornenex.genee.movie;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;

/**
 * Plays a movie of the current heat map: asks for the row or column field whose values make the
 * frames, then shows the frames one after another, blending each into the next, with controls to
 * play, stop, go to a frame and save the frames as images.
 */
public class MovieAction extends AbstractAction {

    private static final String ROWS = "Rows: ";

    private static final String COLUMNS = "Columns: ";

    public MovieAction() {
        super("Movie\u2026");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Project project = Application.getProject();
        if (project == null) {
            UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please open a heat map first.");
            return;
        }
        List<String> fields = new ArrayList<String>();
        for (String name : MetadataUtil.getNames(project.getOriginalDataset().getColumnMetadata())) {
            fields.add(COLUMNS + name);
        }
        for (String name : MetadataUtil.getNames(project.getOriginalDataset().getRowMetadata())) {
            fields.add(ROWS + name);
        }
        final JComboBox fieldComboBox = UIUtil.createComboBox(fields.toArray());
        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("One frame per value of:");
        formBuilder.add(fieldComboBox);
        final GENEEWindow dialog = Application.createDialog("Movie");
        dialog.getContentPane().add(formBuilder.getPanel());
        dialog.getContentPane().add(UIUtil.buildOKCancelBar(dialog, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String field = (String) fieldComboBox.getSelectedItem();
                dialog.dispose();
                if (field != null) {
                    boolean byRow = field.startsWith(ROWS);
                    showMovie(project, new MovieGenerator(field.substring((byRow ? ROWS : COLUMNS).length()), byRow));
                }
            }
        }), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
    }

    private static void showMovie(final Project project, MovieGenerator generator) {
        final MoviePanel moviePanel = new MoviePanel(generator.isByRow(), project.getSortedFilteredDataset());
        final MovieController controller = new MovieController(moviePanel);
        int frames = controller.setMovieGenerator(generator);

        final JSlider slider = new JSlider(0, Math.max(0, frames - 1), 0);
        final boolean[] adjusting = new boolean[1];
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!adjusting[0] && !controller.isRunning()) {
                    controller.goToFrame(slider.getValue());
                }
            }
        });
        // The slider follows the frames while the movie plays.
        controller.addTimingTarget(new TimingTargetAdapter() {
            @Override
            public void repeat() {
                adjusting[0] = true;
                slider.setValue(Math.max(0, controller.getFrameIndex()));
                adjusting[0] = false;
            }

            @Override
            public void begin() {
                repeat();
            }
        });

        final JButton play = new JButton("Play");
        play.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.start();
            }
        });
        final JButton stop = new JButton("Stop");
        stop.setEnabled(false);
        stop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.stop();
            }
        });
        moviePanel.addPropertyChangeListener("movieRunning", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                play.setEnabled(!moviePanel.isMovieRunning());
                stop.setEnabled(moviePanel.isMovieRunning());
            }
        });
        JButton save = new JButton("Save Frames\u2026");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File dir = FileChooserUtil.showSelectDirectoryDialog(moviePanel, "Save Frames");
                if (dir != null) {
                    try {
                        saveFrames(controller, dir);
                    } catch (Exception x) {
                        UIUtil.showErrorDialog(moviePanel, x.getMessage());
                    }
                }
            }
        });

        JPanel controls = new JPanel();
        controls.add(play);
        controls.add(stop);
        controls.add(slider);
        controls.add(save);
        GENEEWindow window = Application.createViewWindow("Movie - " + generator.getField());
        window.getContentPane().add(moviePanel, BorderLayout.CENTER);
        window.getContentPane().add(controls, BorderLayout.SOUTH);
        controller.goToFrame(0);
        window.pack();
        window.setVisible(true);
    }

    /**
     * Writes each frame to a PNG file named after its number and name, such as "1-t0.png".
     */
    static void saveFrames(MovieController controller, File dir) throws Exception {
        MovieFrame[] frames = controller.getMovieFrames();
        for (int i = 0; i < frames.length; i++) {
            controller.getMovieDrawer().saveFrameImage(
                    DatasetUtil.sliceView(controller.getDataset(), frames[i].getRowModelIndices(), frames[i].getColumnModelIndices()),
                    frames[i].getName(), new File(dir, (i + 1) + "-" + frames[i].getName() + ".png"), "png");
        }
    }
}
