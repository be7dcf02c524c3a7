/*
 * Builds a two-tab Swing input that yields up/down gene set pairs: one tab lists files from a
 * remote FTP directory, the other takes local file paths typed in or picked with a file dialog.
 * getParameterValue checks which tab is selected and gathers file paths, downloading remote
 * selections to temp files first. It then parses each file with GeneSetIO and groups sets whose
 * names end in _up, _dn or _down under their shared base name. The remote browser connects and
 * lists files while it is being constructed, and its failures are printed rather than thrown.
 */
package org.tornenex.genee.gsea;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.InputParameter;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.matrix.geneset.GeneSetPair;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetPair;
import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

public class GeneSetMatrixParameterInput implements InputParameter<Collection<? extends GeneSetPair>> {
    /**
     * Created as a field initialiser, so the FTP connect and directory listing run whenever this
     * input is built.
     */
    private MSigDBSetBrowser browser = new MSigDBSetBrowser();
    private JTextArea selectedFilesTextArea;
    private JTabbedPane tabbedPane = new JTabbedPane();

    public GeneSetMatrixParameterInput() {
        // Tab 0 must stay the remote browser, because getParameterValue treats index 0 as the
        // remote source and any other index as local files.
        tabbedPane.addTab("MSigDB Website", browser.scrollPane);

        JButton browseButton = new JButton("Browse…");
        selectedFilesTextArea = new JTextArea(10, 20);
        UIUtil.setLabelProperties(selectedFilesTextArea);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null result, such as a cancelled dialog, leaves the current text alone; chosen
                // files replace it with one path per line.
                File[] files = FileChooserUtil.showMultiSelectOpenDialog(tabbedPane, "GMX/GMT File(s)");
                if (files != null)
                    selectedFilesTextArea.setText(ToStringUtil.toString(files, "\n"));
            }
        });
        CellConstraints cc = new CellConstraints();
        JPanel tmp = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tmp.add(browseButton);

        JPanel p = new JPanel(new BorderLayout());
        p.add(tmp, BorderLayout.NORTH);
        // The form has three rows with a 6px gap between them; only row 3 is filled, and it holds
        // the scrolling text area.
        JPanel localFilesPanel = new JPanel(new FormLayout("p:g", "p:g, 6px, p:g"));
        localFilesPanel.add(UIUtil.createNoBorderScrollPane(selectedFilesTextArea), cc.xy(1, 3));

        p.add(localFilesPanel);

        tabbedPane.addTab("Local GMT/GMX Files", p);
    }

    public JComponent getJComponent() {
        return tabbedPane;
    }

    public Collection<? extends GeneSetPair> getParameterValue() {
        // The selected tab decides the file source, so switching tabs after filling both changes
        // which files are read.
        int tabIndex = tabbedPane.getSelectedIndex();
        List<String> files;
        if (tabIndex == 0) {
            try {
                files = browser.getSelection();
            } catch (Exception e) {
                // Any failure while downloading the selection reaches the caller as an unchecked
                // exception.
                throw new RuntimeException("Unable to download gene sets from MSigDB");
            }
        } else {
            // Each non-blank line is one path, and lines are trimmed, so "a.gmt\n\n b.gmx " gives
            // [a.gmt, b.gmx].
            String[] text = selectedFilesTextArea.getText().trim().split("\n");
            files = new ArrayList<String>();
            for (String token : text) {
                token = token.trim();
                if (!token.equals("")) {
                    files.add(token);
                }
            }
        }
        // Keyed by base name, so up and down sets from different files merge into one pair; a
        // later set with the same base and direction replaces the earlier one.
        Map<String, DefaultGeneSetPair> nameToGeneSetPair = new HashMap<String, DefaultGeneSetPair>();
        for (String file : files) {
            try {
                GeneSetMatrix m = GeneSetIO.readGeneSetMatrix(file);
                int n = m.getNumGeneSets();
                for (int i=0; i<n; i++) {
                    GeneSet set = m.get(i);
                    String name = set.getName();
                    // Suffix matching ignores case but the base name keeps its original case, so
                    // "Foo_UP" and "Foo_dn" pair under "Foo", while "foo_dn" forms a separate
                    // pair.
                    String lc = name.toLowerCase();
                    String baseName = null;
                    boolean down = false;
                    if (lc.endsWith("_dn")) {
                        baseName = name.substring(0, name.length() - "_dn".length());
                        down = true;
                    } else if (lc.endsWith("_up")) {
                        baseName = name.substring(0, name.length() - "_up".length());
                    } else if (lc.endsWith("_down")) {
                        baseName = name.substring(0, name.length() - "_down".length());
                        down = true;
                    }
                    // Sets with no recognised suffix are dropped; a pair whose other side never
                    // appears keeps null for that side.
                    if (baseName != null) {
                        DefaultGeneSetPair pair = nameToGeneSetPair.get(baseName);
                        if (pair == null) {
                            pair = new DefaultGeneSetPair(baseName, null, null);
                            nameToGeneSetPair.put(baseName, pair);
                        }
                        if (down) pair.setDown(set);
                        else pair.setUp(set);
                    }
                }
            } catch (IOException e) {
                // An IOException on any one file aborts the whole read, and pairs already gathered
                // from earlier files are not returned.
                throw new RuntimeException("Error reading " + IOUtil.getName(file));
            }
        }
        // Returns the map's values view, so the order follows the HashMap rather than the file
        // order.
        return nameToGeneSetPair.values();
    }

    public Class<?> getValueClass() {
        return Collection.class;
    }

    /**
     * Does nothing; the file list can only be set through the dialog, by typing, or through
     * setValueFromString.
     */
    public void init(Object value) {
    }

    /**
     * Splits on newlines and rejoins the tokens one per line; an empty string leaves the current
     * text unchanged, because the builder stays empty.
     */
    public void setValueFromString(String s) {
        String[] tokens = s.split("\n");
        StringBuilder files = new StringBuilder();
        for (String token : tokens) {
            if (files.length() > 0) files.append("\n");
            files.append(token);
        }
        if (files.length() > 0) {
            selectedFilesTextArea.setText(files.toString());
        }
    }

    /**
     * Keeps one FTP session open for its lifetime, and both refresh and getSelection use it.
     */
    private static class MSigDBSetBrowser {
        private FTPClient ftp = new FTPClient();
        private JList list;
        private JScrollPane scrollPane;

        /**
         * Binary transfer mode makes downloaded files arrive byte for byte; any failure here is
         * printed, and refresh still runs.
         */
        private MSigDBSetBrowser() {
            try {
                ftp.setRemoteHost("geneset-ftp.example");
                ftp.connect();
                ftp.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD");
                ftp.setType(FTPTransferType.BINARY);
                ftp.chdir("/pub/gsea/gene_sets");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            list = new JList(new DefaultListModel());
            scrollPane = new JScrollPane(list);
            refresh();
        }

        /**
         * Downloads each selected remote name to a new temp file and returns the local canonical
         * paths in selection order; an empty selection gives an empty list.
         */
        public List<String> getSelection() throws Exception {
            Object[] selection = this.list.getSelectedValues();
            List<String> list = new ArrayList<String>();
            if (selection != null) {
                for (Object sel : selection) {
                    String name = (String) sel;
                    // Passing the remote extension as the temp-file suffix makes the local path
                    // end with the same extension as the remote name.
                    File dest = File.createTempFile(name, IOUtil.getExtension(name));
                    ftp.get(dest.getCanonicalPath(), name);
                    list.add(dest.getCanonicalPath());
                }
            }
            return list;
        }

        /**
         * Lists the remote directory, reads the text of the ".version" file, and keeps only names
         * containing that text, sorted without regard to case; with version "v3", "x.v3.gmt" is
         * kept and "x.v2.gmt" is dropped.
         */
        private void refresh() {
            try {
                String[] filenames = ftp.dir();
                String version = new String(ftp.get(".version")).trim();
                List<String> names = new ArrayList<String>();
                if (filenames != null) {
                    for (String name : filenames) {
                        if (name.contains(version)) names.add(name);
                    }
                    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                }
                // Replaces the whole list model, so any earlier selection is lost.
                this.list.setModel(new AbstractListModel() {
                    public Object getElementAt(int i) {
                        return names.get(i);
                    }

                    public int getSize() {
                        return names.size();
                    }
                });

            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
