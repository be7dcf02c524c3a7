package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * A labelled file path field with a Browse button that opens a file chooser. Each change of the
 * path is reported on the notifier under the given property name.
 */
public class AlchemistFileTextBox extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The chooser opens files. */
    public static final int OPEN = 0;
    /** The chooser saves files. */
    public static final int SAVE = 1;

    private final JTextField field = new JTextField(30);
    private final JFileChooser chooser;
    private final PropertyChangeSupport notifier;
    private final String propertyName;
    private String lastPath = "";

    /**
     * @param mode {@link #OPEN} or {@link #SAVE}
     * @param chooser the file chooser of the Browse button
     * @param notifier where path changes are reported
     * @param label the label of the field
     * @param directoriesOnly whether folders are chosen instead of files
     * @param propertyName the name under which changes are reported
     */
    public AlchemistFileTextBox(final int mode, final JFileChooser chooser, PropertyChangeSupport notifier,
            String label, final boolean directoriesOnly, String propertyName) {
        super(new BorderLayout(4, 4));
        this.chooser = chooser;
        this.notifier = notifier;
        this.propertyName = propertyName;
        add(new JLabel(label), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        JButton browse = new JButton(new AbstractAction("Browse...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                if (chooser == null) {
                    return;
                }
                if (directoriesOnly) {
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                }
                int answer = mode == SAVE ? chooser.showSaveDialog(AlchemistFileTextBox.this)
                        : chooser.showOpenDialog(AlchemistFileTextBox.this);
                if (answer == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                    setFilePath(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        add(browse, BorderLayout.EAST);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        String old = lastPath;
        lastPath = field.getText();
        // the chooser's filter follows the extension of the path, so its format is the file's
        if (chooser != null && !chooser.getFileFilter().accept(new File(lastPath))) {
            for (FileFilter filter : chooser.getChoosableFileFilters()) {
                if (filter != chooser.getAcceptAllFileFilter() && filter.accept(new File(lastPath))) {
                    chooser.setFileFilter(filter);
                    break;
                }
            }
        }
        if (notifier != null) {
            notifier.firePropertyChange(propertyName, old, lastPath);
        }
    }

    /**
     * @return the path typed or chosen, trimmed
     */
    public String getFilePath() {
        return field.getText().trim();
    }

    public void setFilePath(String path) {
        field.setText(path == null ? "" : path);
    }
}
