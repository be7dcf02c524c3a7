package beldetia.alchemist.utils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The file chooser of the tools. Saving asks before a file is overwritten.
 */
public class AlchemistFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    public AlchemistFileChooser() {
        super();
    }

    /**
     * Removes every file filter, the "All files" filter too.
     */
    public void clearChoosableFileFilters() {
        for (javax.swing.filechooser.FileFilter filter : getChoosableFileFilters()) {
            removeChoosableFileFilter(filter);
        }
    }

    @Override
    public void approveSelection() {
        File file = getSelectedFile();
        if (getDialogType() == SAVE_DIALOG && file != null && file.exists()
                && JOptionPane.showConfirmDialog(this, file.getName() + " exists.\nDo you want to overwrite?",
                        "File exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        super.approveSelection();
    }
}
