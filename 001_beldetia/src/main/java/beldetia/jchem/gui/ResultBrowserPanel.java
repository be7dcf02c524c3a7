/*
 * Pages through a list of integer structure ids, loading each page's structures from a database
 * table into a grid viewer with navigation buttons and a status bar. A background updater thread
 * does the loading: every 100 ms it polls the volatile flags newLayout, newHits, fetch and
 * statusChanged. On each pass it rebuilds the layout if asked, fetches the current page by id,
 * then refreshes the labels and button states. Navigation handlers and the public setters mostly
 * change page or set a flag and leave the work to the updater. Callers set a table name and then
 * call setHits, which starts the updater; close stops it and closes the connection.
 */
package beldetia.jchem.gui;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class ResultBrowserPanel extends JPanel {
    private final ConnectionHandler conh;
    /**
     * Connection of this panel's own handler; the page fetches run over it, while the delete
     * handler goes through conh instead.
     */
    private final Connection con;
    /**
     * Each pass runs in a fixed order: layout rebuild, viewer visibility, incremental fetch for a
     * growing list, status flag, full fetch, label refresh, then sleep.
     */
    class UpdateThread extends Thread {
        /**
         * Cleared by close; the loop exits only at the top of the next pass, so the current pass
         * and its sleep finish first.
         */
        private volatile boolean canRun = true;
        /**
         * Hit count seen on the previous pass; setHits sets it to -1 so the next pass sees a size
         * change and refreshes the status.
         */
        public volatile int lastSize = 0;
        UpdateThread() {
            super("updater");
        }
        public void run() {
            while (canRun) {
                // init if needed
                if (newLayout != null) {
                    try {
                        // Only whether newLayout is non-null matters here; init rebuilds the
                        // viewer from the rows and columns fields, not from the string.
                        init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The rebuilt viewer may have a different cell count, which changes the page
                    // size and so the page count.
                    cellCount = mpan.getCellCount();
                    newLayout = null;
                    // The new viewer starts empty, so the current page must be loaded again.
                    fetch = true;
                }
                // set visible/invisible
                int sizeNow = hits.size();
                if (sizeNow == 0) {
                    mpan.setVisible(false);
                } else {
                    mpan.setVisible(true);
                }
                // Runs only for a dynamic list that grew without a new setHits, and only when the
                // visible page may hold the new ids. Example: cellCount 4, page 2 (indices 4 to
                // 7), lastSize 6 and sizeNow 7: 8 >= 6 holds, so fetchStructures(5) reloads
                // indices 5 to 7, and index 7, past the end, is blanked.
                if (dynamicHitList && sizeNow != lastSize && !newHits && 
                ((page * cellCount) >= lastSize)) {

                    // hit list grew on the current page: fetch only the new structures
                    try {
                        fetchStructures(lastSize-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the full reload below runs later in this same pass.
                        fetch = true;
                    }
                }
                if (sizeNow != lastSize) {
                    updateStatus(null);
                }
                lastSize = sizeNow;
                // Cleared here so each setHits produces a single full reload.
                if (newHits) {
                    newHits = false;
                    fetch = true;
                }
                if (fetch) {
                    try {
                        fetchStructures();
                        // Cleared only after success, so a failed fetch is tried again on the next
                        // pass; the selection is dropped because the cells now show other
                        // structures.
                        fetch = false;
                        mpan.setSelectedIndex(-1);
                        mpan.repaint();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (statusChanged) {
                    if (hits != null) {
                        // Example: 10 hits and cellCount 4 give ceil(2.5) = 3 pages. With no hits
                        // maxPage is 0, so the label reads 1/0 and updateButtons disables next and
                        // last.
                        maxPage = (int)Math.ceil(
                            (double)hits.size()/(double)cellCount);
                        pageLabel.setText("Page: " + page + "/" + maxPage);
                        strucCountLabel.setText(hits.size() + " structures");
                    }
                    if (statusText != null) {
                        String text = new String(statusText);
                        statusLabel.setText(text);
                    }
                    updateButtons();
                    statusChanged = false;
                }
                try {
                    // The 100 ms sleep sets the polling rate; an interrupt is swallowed, so only
                    // canRun ends the loop.
                    sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    private String tableName = null;
    /**
     * Display order is list order: page p shows indices (p-1)*cellCount up to p*cellCount-1.
     */
    private beldetia.common.util.IntVector hits = null;
    private MViewPane mpan = null;
    /**
     * Page number, starting at 1.
     */
    private int page = 1;
    /**
     * Cells per page, read from the viewer; it serves as the page size everywhere.
     */
    private int cellCount = 1;
    private JLabel pageLabel = null;
    private JLabel strucCountLabel = null;
    private JLabel statusLabel = null;
    /**
     * Each group holds the panel's built-in button plus any passed to the matching add...Button
     * method; updateButtons switches each group with one setEnabled call.
     */
    private final LinkedButtons nextPageButtons = new LinkedButtons();
    private final LinkedButtons prevPageButtons = new LinkedButtons();
    private final LinkedButtons firstPageButtons = new LinkedButtons();
    private final LinkedButtons lastPageButtons = new LinkedButtons();
    private final LinkedButtons goToButtons = new LinkedButtons();
    private final LinkedButtons layoutButtons = new LinkedButtons();
    private int maxPage = 1;
    private boolean statusPanelEnabled = true;
    private boolean buttonPanelEnabled = true;
    private boolean deleteButtonEnabled = false;
    private boolean deleteButtonAdded = false;
    private JPanel buttonPanel = null;
    private boolean dynamicHitList = false;
    private UpdateThread updateThread = null;
    /**
     * Grid size chosen in the layout dialog, 2 by 2 at first; both feed getMarvinLayout.
     */
    private int rows = 2;
    private int columns = 2;
    
    /**
     * These flags are written by callers and button handlers and read by the updater thread;
     * volatile makes the writes visible to it.
     */
    volatile boolean statusChanged = false;
    volatile boolean fetch = false;
    volatile boolean newHits = false;
    volatile String statusText = null;
    volatile String newLayout = null;
    
    public ResultBrowserPanel(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }
    
    public ResultBrowserPanel(ConnectionHandler conh, boolean dynamicHitList) 
                                                        throws SQLException {
        // Builds a new handler from the given one and connects it; a connect failure is rethrown
        // as an SQLException that carries only the message.
        this.conh = new ConnectionHandler(conh);
        try {
            this.conh.connect();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
        this.dynamicHitList = dynamicHitList;
        con = this.conh.getConnection();
        try {
            // A failed layout here is only printed, so construction still succeeds.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The given hits are not cloned, use clone() if needed before calling
     * this function.
     */
    public void setHits(beldetia.common.util.IntVector hits) {
        this.hits = hits;
        // A new list always starts on the first page.
        page = 1;
        // The updater loads every list, static or dynamic, and is started only here; later calls
        // reuse it.
        if (updateThread == null) {
            updateThread = new UpdateThread();
            updateThread.setPriority(Thread.MIN_PRIORITY);
            updateThread.start();
        } else {
            // Forces the next pass to treat the size as changed.
            updateThread.lastSize = -1;
        }
        updateStatus(null);
        // Set last, after the list and the page are in place, so the updater reloads with both.
        newHits = true;
    }

    public void setStatusPanelEnabled(boolean value) {
        statusPanelEnabled = value;
    }
    
    public void setButtonPanelEnabled(boolean value) {
        buttonPanelEnabled = value;
    }
    
    public void setDeleteButtonEnabled(boolean value) {
        deleteButtonEnabled = value;
    }

    public void addNextPageButton(JButton button) {
        nextPageButtons.add(button);
    }

    public void addPrevPageButton(JButton button) {
        prevPageButtons.add(button);
    }

    public void addFirstPageButton(JButton button) {
        firstPageButtons.add(button);
    }

    public void addLastPageButton(JButton button) {
        lastPageButtons.add(button);
    }

    public void addGoToButton(JButton button) {
        goToButtons.add(button);
    }

    public void addLayoutButton(JButton button) {
        layoutButtons.add(button);
    }

    /**
     * Example: on page 3 of 3, next and last are disabled while prev and first are enabled; go-to
     * also needs a list and more than one page.
     */
    private void updateButtons() {
        if (page >= maxPage) {
            nextPageButtons.setEnabled(false);
            lastPageButtons.setEnabled(false);
        } else {
            nextPageButtons.setEnabled(true);
            lastPageButtons.setEnabled(true);
        }

        if (page > 1) {
            prevPageButtons.setEnabled(true);
            firstPageButtons.setEnabled(true);
        } else {
            prevPageButtons.setEnabled(false);
            firstPageButtons.setEnabled(false);
        }

        if ((hits != null) && (maxPage > 1)) {
            goToButtons.setEnabled(true);
        } else {
            goToButtons.setEnabled(false);
        }
    }
    
    public JPanel getButtonPanel() {
        // Built once and cached; later calls, including those from init, return the same panel.
        // A delete button enabled after the panel was built is added to the cached panel.
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            
            gc.fill = GridBagConstraints.BOTH;
            gc.gridx = 0;
            gc.gridy = 0;
            buttonPanel.add(getButtonFirstPage(), gc);
            gc.gridy ++;
            buttonPanel.add(getButtonPrevPage(), gc);
            gc.gridy ++;
            buttonPanel.add(getButtonGoTo(), gc);
            gc.gridy ++;
            buttonPanel.add(getButtonNextPage(), gc);
            gc.gridy ++;
            buttonPanel.add(getButtonLastPage(), gc);
            gc.gridy ++;
            buttonPanel.add(getButtonLayout(), gc);
            gc.gridy ++;
            if (deleteButtonEnabled) {
                buttonPanel.add(getButtonDelete(), gc);
                deleteButtonAdded = true;
            }
            // A far row with all the vertical weight takes the spare height, which keeps the
            // buttons at the top.
            gc.gridy = 99;
            gc.weighty = 1.0;
            buttonPanel.add(Box.createVerticalBox(), gc);
            buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        }
        if (deleteButtonEnabled && !deleteButtonAdded) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.BOTH;
            gc.gridx = 0;
            // Row 6 is the slot after the layout button (rows 0 to 5), the same row the first
            // build would use.
            gc.gridy = 6;
            buttonPanel.add(getButtonDelete(), gc);
            deleteButtonAdded = true;
        }
        return buttonPanel;
    }

    /**
     * Removes every child and rebuilds the panel: the cached button panel on the left spanning two
     * rows, a new status panel top right, and a new viewer below. Each call replaces the viewer
     * and the count and page labels.
     */
    public void init() throws Exception {
        this.removeAll();
        this.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.NORTH;
        gc.weightx = 0;
        gc.weighty = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        buttonPanel = getButtonPanel();
        // Must run before the viewer is added, because it replaces mpan and resets cellCount.
        setMarvin();
        gc.gridheight = 2;
        if (buttonPanelEnabled) {
            this.add(buttonPanel, gc);
        }
        
        gc.gridheight = 1;
        gc.gridx = 1; 
        gc.weightx = 1.0;
        // A tiny vertical weight keeps the status row near its preferred height while the viewer
        // row takes the rest.
        gc.weighty = 0.01;
        gc.fill = GridBagConstraints.HORIZONTAL;
        if (statusPanelEnabled) {
            this.add(getStatusPanel(), gc);
        }

        gc.gridy = 1;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        this.add(mpan, gc);
        // Kept hidden until the updater sees a non-empty list.
        mpan.setVisible(false);
        updateButtons();
    }

    
    /**
     * Stops the updater and closes this panel's connection; the polling thread may finish one more
     * pass before it ends.
     */
    public void close() {
        if (updateThread != null) {
            updateThread.canRun = false;
        }
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the parameter text for the viewer: a rows by columns grid in which each cell holds
     * one molecule and two labels, which is why fetchStructures addresses labels as 2*i.
     */
    private String getMarvinLayout(int rows, int columns) {
        String layout =
            "rows=" + rows + "\n" +
            "cols=" + columns + "\n" +
            "border=1\n" +

            "layout0=" +
            ":2:2:" + // borders

            // molecule
            "M:1:0:1:2:c:b:1:1:" +

            // label 1
            "L:0:0:1:1:w:n:0:1:" +

            // label 2
            "L:0:1:1:1:e:n:0:1\n" +

            "param0="+
            ":M:100:100:L:10b:L:10b\n";
        return layout;
    }

    /**
     * Null keeps the previous status text but still requests a label refresh.
     */
    private void updateStatus(String text) {
        statusChanged = true;
        if (text != null) {
            statusText = text;
        }
    }
        

    private synchronized void fetchStructures() 
            throws Exception {
        fetchStructures(-1);
    }
    
        
    /**
     * Loads the cells of the current page whose hit index is at least minIndex; -1 loads all of
     * them. Example: page 3 with cellCount 4 covers indices 8 to 11. Exceptions reach the updater,
     * which leaves fetch set and tries again.
     */
    private synchronized void fetchStructures(int minIndex) 
            throws Exception {
        updateStatus(null);
        updateButtons();
        // One statement serves every query on the page; each result set is closed in its own
        // finally and the statement in the outer one, even on error.
        Statement stmt = con.createStatement();

        try {
            // id list for this page
            int start = (page-1) * cellCount; // first cell index
            for (int i = 0; i < cellCount; i ++) {
                int index = start+i;    // index in hitlist
                if (index >= minIndex) {
                    // Cells past the end of the list are blanked, which matters on the last page.
                    if (hits.size() <= index) {
                        mpan.setM(i, "");
                        mpan.setL(2*i, "");
                    } else {
                        int id = hits.elementAt(index);
        
                        Molecule  mol = null;
                        String    sql = "SELECT cd_structure FROM " + 
                                        tableName + 
                                        " WHERE " +
                                        "cd_id = " + id;
                        ResultSet rs = stmt.executeQuery(sql);
                        try {
                            if (rs.next()) {
                                // The structure column is read as raw bytes, decoded as ASCII and
                                // parsed into a molecule.
                                String structure = new String(DatabaseTools.
                                    readBytes(rs, 1), "ASCII");
                                mol = new MolHandler(structure).getMolecule();
                            }
                            if (mol != null) {
                                mpan.setM(i, mol);
                                String label = "ID: " + id;
                                mpan.setL(2*i, label);
                            } else {
                                // No row or no molecule for this id gives an empty cell labelled
                                // DELETED with the id, so a deleted id stays visible in the list.
                                mpan.setM(i, "");
                                mpan.setL(2*i, "DELETED" + id);
                            }
                        } finally {
                            rs.close();
                        }
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * An overload taking a String, so it does not replace the panel's layout manager; it only
     * records a request that the updater turns into an init call.
     */
    public void setLayout(String layout) {
        newLayout = layout;
    }

    /**
     * Returns -1 when nothing is selected or when the selected cell lies past the end of the list.
     */
    public int getSelectedID() {
        int index = mpan.getSelectedIndex();
        if (index != -1) {
            index = getIDByCellIndex(index);
        }
        return index;
    }

    /**
     * Creates a fresh viewer from the current rows and columns and takes its cell count as the
     * page size.
     */
    private void setMarvin() {
        mpan = new MViewPane();
        mpan.setParams(getMarvinLayout(rows, columns));
        cellCount = mpan.getCellCount();
    }

    private JButton getButtonNextPage() {
        JButton button = new JButton("Next Page");
        nextPageButtons.add(button);
        nextPageButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // The page changes on the event thread; the updater reloads within one
                        // polling interval.
                        if (page < maxPage) {
                            page++;
                            page();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    private JButton getButtonPrevPage() {
        JButton button = new JButton("Prev. Page");
        prevPageButtons.add(button);
        prevPageButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        if (page > 1) {
                            page--;
                            page();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    /**
     * Only requests a reload; the updater fetches the page and refreshes the status.
     */
    private void page() throws Exception {
        fetch = true;
    }

    private JButton getButtonFirstPage() {
        JButton button = new JButton("First Page");
        firstPageButtons.add(button);
        firstPageButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        if (page > 1) {
                            page = 1;
                            page();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    private JButton getButtonLastPage() {
        JButton button = new JButton("Last Page");
        lastPageButtons.add(button);
        lastPageButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        if (page < maxPage) {
                            page = maxPage;
                            page();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    private JButton getButtonGoTo() {
        JButton button = new JButton("Go to ...");
        goToButtons.add(button);
        goToButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        goToPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }
        
    private JButton getButtonLayout() {
        JButton button = new JButton("Layout");
        layoutButtons.add(button);
        layoutButtons.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        layoutPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    /**
     * Example: page 2, cellCount 4, cell 1 gives hit index 5; -1 when that index is past the end
     * of the list.
     */
    private int getIDByCellIndex(int cellIndex) {
        int index = (page-1) * cellCount + cellIndex;
        if (index >= hits.size()) {
            return -1;
        }
        return hits.elementAt(index);
    }

    private JButton getButtonDelete() {
        JButton button = new JButton("Delete");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Blank cells past the end of the list count as no selection.
                        int index = mpan.getSelectedIndex();
                        if (index == -1 || getIDByCellIndex(index) == -1) {
                            MessageDialog.showMessage(mpan, 
                                "No structure is selected");
                        } else {
                            int id = getIDByCellIndex(index);
                            // The row is removed through the handler on the event thread, but the
                            // id stays in the hit list, so the reload shows the cell as DELETED.
                            UpdateHandler.deleteRows(conh, tableName, 
                                "WHERE cd_id=" + id);
                            page();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

    private JLabel getStatusLabel() {
        if (statusLabel == null) {
            statusLabel = new JLabel();
        }
        return statusLabel;
    }
    
    public void setStatus(String text) {
        updateStatus(text);
    }
    
    /**
     * Each call makes new count and page labels, the count on the left and the page on the right,
     * while the status label, created once, sits in the middle and takes the spare width.
     */
    private JPanel getStatusPanel() {
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.insets = new Insets(0, 5, 0, 5);
        statusPanel.add(strucCountLabel = new JLabel(" "), gc);
            gc.gridx = 2; 
        statusPanel.add(pageLabel = new JLabel(), gc);
            gc.gridx = 1;
            gc.weightx = 1.0;
            gc.anchor = GridBagConstraints.CENTER;
        statusPanel.add(getStatusLabel(), gc);
        statusPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        return statusPanel;
    }

    /**
     * Picks the dialog variant by the java.version prefix; the modal show blocks until the dialog
     * closes, and a result of 0 means no page was chosen.
     */
    void goToPressed() throws Exception {
        String javaVer = System.getProperty("java.version");
        int sPage = 0;
        
        if (javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
            SelectPageDialog13 spd = new SelectPageDialog13(hits, cellCount, page);
            spd.setModal(true);
            spd.setLocationRelativeTo(this);
            spd.show();
            sPage = spd.getSelectedPage();
        } else {
            SelectPageDialog spd = new SelectPageDialog(hits, cellCount, page);
            spd.setModal(true);
            spd.setLocationRelativeTo(this);
            spd.show();
            sPage = spd.getSelectedPage();
        }
        
        if (sPage != 0) {
            page = sPage;
            page();
        }
    }
    
    /**
     * After the modal dialog, the new grid size is stored and a rebuild is requested; page and
     * status refresh later on the updater.
     */
    public void layoutPressed() throws Exception {
        String javaVer = System.getProperty("java.version");

        if (javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
            LayoutDialog13 ld = new LayoutDialog13(rows, columns);
            ld.setModal(true);
            ld.setLocationRelativeTo(this);
            ld.show();
            rows = ld.getRows();
            columns = ld.getColumns();        
        } else {
            LayoutDialog ld = new LayoutDialog(rows, columns);
            ld.setModal(true);
            ld.setLocationRelativeTo(this);
            ld.show();
            rows = ld.getRows();
            columns = ld.getColumns();
        }

        
        // The rebuild changes cellCount; the fetch that follows marks the status, so maxPage and
        // the buttons are recomputed.
        setLayout(getMarvinLayout(rows, columns));
        // Without hits there is nothing to page, so the page is left as it is.
        if (hits != null) {
            page = 1;
            page();
        }
    }

    /**
     * Demo entry point that opens the panel in a modal dialog over a JDBC connection and closes
     * everything once the dialog is dismissed.
     */
    public static void main(String[] args) throws Exception {
        try {
            ConnectionHandler ch = new ConnectionHandler();
            ch.setDriver("org.gjt.mm.mysql.Driver");
            ch.setUrl("jdbc:mysql://localhost/cdexample");
            ch.setLoginName("cduser");
            ch.setPassword("secret");
            ch.connect();

            JFrame nullframe = null;
            JDialog resultFrame = new JDialog(nullframe, true);
            resultFrame.getContentPane().setLayout(new BorderLayout());
            ResultBrowserPanel resultPanel = new ResultBrowserPanel(ch);
            resultPanel.setTableName("3D");
            resultPanel.setStatusPanelEnabled(true);
            resultPanel.setButtonPanelEnabled(true);
            resultPanel.setDeleteButtonEnabled(true);
            // Runs init again so the layout reflects the enabled options set above; the
            // constructor's init ran with the defaults, and the cached button panel picks up the
            // delete button here.
            resultPanel.init();
            resultFrame.getContentPane().add(resultPanel);
            resultFrame.setSize(500, 400);
            resultFrame.setTitle("Search results");
            resultFrame.show();
            // The modal show returns only after the dialog closes, so the panel and the handler
            // are closed afterwards.
            resultPanel.close();
            ch.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
