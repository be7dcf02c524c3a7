package org.tornenex.genee.gui;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File dialogs that start in the directory last used.
 */
public class FileChooserUtil {

    private static final String LAST_DIRECTORY = "file.chooser.directory";

    private FileChooserUtil() {
    }

    private static JFileChooser createChooser(String title) {
        Preferences p = Preferences.userNodeForPackage(FileChooserUtil.class);
        String dir = p.get(LAST_DIRECTORY, null);
        JFileChooser chooser = new JFileChooser(dir != null && new File(dir).isDirectory() ? new File(dir) : null);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        return chooser;
    }

    private static void remember(File file) {
        if (file != null) {
            File dir = file.isDirectory() ? file : file.getParentFile();
            if (dir != null) {
                Preferences.userNodeForPackage(FileChooserUtil.class).put(LAST_DIRECTORY, dir.getPath());
            }
        }
    }

    public static File showOpenDialog(Component parent) {
        return showOpenDialog(parent, null);
    }

    public static File showOpenDialog(Component parent, String title) {
        JFileChooser chooser = createChooser(title);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            remember(file);
            return file;
        }
        return null;
    }

    public static File[] showMultiSelectOpenDialog(Component parent, String title) {
        JFileChooser chooser = createChooser(title);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            if (files.length > 0) {
                remember(files[0]);
            }
            return files;
        }
        return null;
    }

    public static File showSelectDirectoryDialog(Component parent, String title) {
        JFileChooser chooser = createChooser(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            remember(dir);
            return dir;
        }
        return null;
    }

    /**
     * Asks for a file to save to. When extensions are given, the dialog shows those files and the
     * first extension is appended to a name that has none of them. An existing file is replaced
     * only after confirmation.
     */
    public static File showSaveDialog(Component parent, String[] extensions, String title) {
        if (extensions != null) {
            // extensions may be given with or without their leading dot (".gct" or "gct")
            String[] names = new String[extensions.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = extensions[i].startsWith(".") ? extensions[i].substring(1) : extensions[i];
            }
            extensions = names;
        }
        JFileChooser chooser = createChooser(title);
        if (extensions != null && extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (extensions != null && extensions.length > 0) {
            String name = file.getName().toLowerCase();
            boolean hasExtension = false;
            for (String ext : extensions) {
                if (name.endsWith("." + ext.toLowerCase())) {
                    hasExtension = true;
                }
            }
            if (!hasExtension) {
                file = new File(file.getParentFile(), file.getName() + "." + extensions[0]);
            }
        }
        if (file.exists() && JOptionPane.showConfirmDialog(parent, file.getName() + " exists. Replace it?", "",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return null;
        }
        remember(file);
        return file;
    }
}
