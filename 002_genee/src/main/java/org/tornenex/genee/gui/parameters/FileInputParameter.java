package org.tornenex.genee.gui.parameters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.gui.FileChooserUtil;

/**
 * A path field with a button to choose a file, several files or a directory. Several paths are
 * separated by ";". The value is the chosen files.
 */
public class FileInputParameter extends JPanel implements InputParameter<File[]> {

    public static final int OPEN_FILE = 0;

    public static final int OPEN_FILES = 1;

    public static final int OPEN_DIRECTORY = 2;

    private static final String SEPARATOR = ";";

    private final JTextField textField = new JTextField(20);

    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    private int mode;

    public FileInputParameter(int mode) {
        this("", mode);
    }

    public FileInputParameter(String text, int mode) {
        super(new BorderLayout(4, 0));
        this.mode = mode;
        textField.setText(text == null ? "" : text);
        JButton browse = new JButton("Browse\u2026");
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed();
            }
        });
        add(textField, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
    }

    private void browse() {
        File[] files = null;
        if (mode == OPEN_DIRECTORY) {
            File dir = FileChooserUtil.showSelectDirectoryDialog(this, null);
            files = dir == null ? null : new File[]{dir};
        } else if (mode == OPEN_FILES) {
            files = FileChooserUtil.showMultiSelectOpenDialog(this, null);
        } else {
            File f = FileChooserUtil.showOpenDialog(this, null);
            files = f == null ? null : new File[]{f};
        }
        if (files != null && files.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (File f : files) {
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(f.getPath());
            }
            textField.setText(sb.toString());
            fireActionPerformed();
        }
    }

    private void fireActionPerformed() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
            l.actionPerformed(e);
        }
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getText() {
        return textField.getText();
    }

    /**
     * The first file given, or null.
     */
    public File getFile() {
        File[] files = getFiles();
        return files.length == 0 ? null : files[0];
    }

    /**
     * The files given, none when the field is empty.
     */
    public File[] getFiles() {
        List<File> files = new ArrayList<File>();
        for (String s : textField.getText().split(SEPARATOR)) {
            if (s.trim().length() > 0) {
                files.add(new File(s.trim()));
            }
        }
        return files.toArray(new File[0]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        for (Component c : getComponents()) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public File[] getParameterValue() {
        File[] files = getFiles();
        return files.length == 0 ? null : files;
    }

    @Override
    public Class<?> getValueClass() {
        return File[].class;
    }

    @Override
    public void init(Object value) {
        if (value instanceof String) {
            textField.setText((String) value);
        }
    }

    @Override
    public void setValueFromString(String s) {
        textField.setText(s);
    }
}
