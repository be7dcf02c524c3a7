package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Wizard page listing the input files. Leaving the page stores the files (as an array of
 * {@link File}) in the state under {@link #PROPERTY_KEY_INPUT_FILE_LIST}; the page is correct
 * when the list has files that exist.
 */
public class FileListHandlerPanel extends AlchemistPage {

    private static final long serialVersionUID = 1L;

    /**
     * State key of the input files.
     */
    public static final String PROPERTY_KEY_INPUT_FILE_LIST = "FileListHandlerPanel_InputFileList";

    /**
     * Persistent state key of the folder files were last added from.
     */
    public static final String PROPERTY_KEY_LAST_USED_DIR = "FileListHandlerPanel_LastUsedDir";

    private final boolean multipleFiles;
    private final DefaultListModel fileModel = new DefaultListModel();
    private final JList fileList = new JList(fileModel);
    private AlchemistFileChooserForJChem chooser = null;

    /**
     * @param multipleFiles whether more than one file may be listed
     */
    public FileListHandlerPanel(boolean multipleFiles) {
        this.multipleFiles = multipleFiles;
        setLayout(new BorderLayout(6, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(new JScrollPane(fileList), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
        buttons.add(new JButton(new AbstractAction("Add...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                addFiles();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Remove") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                int[] selected = fileList.getSelectedIndices();
                for (int i = selected.length - 1; i >= 0; i--) {
                    fileModel.remove(selected[i]);
                }
                changed();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Clear") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                fileModel.clear();
                changed();
            }
        }));
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    private AlchemistFileChooserForJChem getChooser() {
        if (chooser == null) {
            chooser = new AlchemistFileChooserForJChem();
            chooser.addDefaultOpenFileFilters();
            chooser.setFileFilter(chooser.getAcceptAllFileFilter());
            chooser.setMultiSelectionEnabled(multipleFiles);
            chooser.setDialogTitle("Add input files");
        }
        return chooser;
    }

    private void addFiles() {
        if (getChooser().showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = multipleFiles ? getChooser().getSelectedFiles() : new File[] {getChooser().getSelectedFile()};
        for (File file : files) {
            addFile(file);
        }
    }

    /**
     * Adds a file to the list; without multiple files it replaces the listed one.
     */
    public void addFile(File file) {
        if (file == null || fileModel.contains(file)) {
            return;
        }
        if (!multipleFiles) {
            fileModel.clear();
        }
        fileModel.addElement(file);
        changed();
    }

    private void changed() {
        getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, fileModel.size());
    }

    @Override
    public boolean isCorrect() {
        if (fileModel.isEmpty()) {
            return false;
        }
        for (int i = 0; i < fileModel.size(); i++) {
            if (!((File) fileModel.get(i)).isFile()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void enterPage(AlchemistState state) {
        Object dir = state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
        if (dir != null) {
            getChooser().setCurrentDirectory(new File(dir.toString()));
        }
        Object[] files = (Object[]) state.getProperty(PROPERTY_KEY_INPUT_FILE_LIST);
        if (files != null && fileModel.isEmpty()) {
            for (Object file : files) {
                fileModel.addElement(file);
            }
        }
        changed();
    }

    @Override
    public void leavePage(AlchemistState state) {
        File[] files = new File[fileModel.size()];
        fileModel.copyInto(files);
        state.setProperty(PROPERTY_KEY_INPUT_FILE_LIST, files);
        if (chooser != null && chooser.getCurrentDirectory() != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, chooser.getCurrentDirectory().getAbsolutePath());
        }
    }
}
