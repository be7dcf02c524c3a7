/*
 * Builds the menu that loads example datasets and adds each one to the application tree as a new
 * project. Each menu action starts a BackgroundTask. HTTP items go through openFromHttpSite, which
 * downloads .gctx files to a temporary file first and otherwise hands the URL straight to
 * ProjectIO. Archive items go through openFromFtpSite, which fetches a zip over FTP and unpacks it
 * with createNodeFromArchive. Optional callbacks let a caller adjust the Project and then its
 * result node before the task returns it, and succeeded wraps the node in an "Example Dataset"
 * folder. Server locations come from system properties, with built-in defaults when they are
 * unset.
 */
package org.tornenex.genee.heatmap;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.google.common.base.Function;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import org.apache.commons.io.FileUtils;
import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.actions.AnnotateAction;
import org.tornenex.genee.io.excel.AddToMetadataContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.cls.ClsReader;
import org.tornenex.genee.io.util.ArchiveUtil;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DefaultClassVector;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Menu for opening example datasets.
 */
public class ExampleDatasetsMenu extends JMenu {

    /**
     * The two archive actions are created here but added last, because menu order follows the
     * order of the add calls, so they appear after the HTTP items.
     */
    public ExampleDatasetsMenu() {
        super("Open Example Data");

        AbstractAction science1999 = new AbstractAction("Doe, Roe et al. [Science 1999]") {
            public void actionPerformed(ActionEvent e) {
                openFromFtpSite("Doe, Roe et al. Science 1999.zip");
            }
        };

        AbstractAction pnas2008 = new AbstractAction("Miller, Baker, Carter et al. [PNAS 2008]") {
            public void actionPerformed(ActionEvent e) {
                openFromFtpSite("Miller, Baker, Carter et al. PNAS 2008.zip");
            }
        };

        // The ATARiS item is added only when UserUtil.isBroadUser returns true; otherwise it never
        // appears in the menu.
        if (UserUtil.isBroadUser()) {
            add(new AbstractAction("Project Achilles ATARiS Scores") {
                public void actionPerformed(ActionEvent e) {
                    // create new Project for a .gctx file
                    openFromHttpSite("Achilles ATARiS Scores", getDatasetsUrl() + "Achilles_QC_v2.4.rnai.Gs.gctx");
                }
            });
        }

        add(new AbstractAction("ASG001 PC3 24H (LINCS)") {
            public void actionPerformed(ActionEvent e) {
                // create new Project for a .gctx file
                openFromHttpSite("ASG001 PC3 24H (LINCS)", getDatasetsUrl() + "ASG001_PC3_24H_X2_B7_DUO52HI53LO_INF_mlr12k_n378x22268.gctx");
            }
        });

        // This one item opens two datasets, and each openFromHttpSite call starts its own
        // BackgroundTask, so each dataset gets its own task and its own folder in the tree.
        add(new AbstractAction("CCLE") {
            public void actionPerformed(ActionEvent e) {
                // create new Project for a .gct.gz file
                openFromHttpSite("CCLE Expression", getDatasetsUrl() + "CCLE_Expression.gct.gz",
                        new Function<Project,Void>(){
                            @Override
                            public Void apply(Project p) {
                                // Clears "Color Visible" on every column metadata field and then
                                // sets it only on Site Primary, so only that field is shown in
                                // color. This assumes the file has a Site Primary column field.
                                MetadataModel model = p.getOriginalDataset().getColumnMetadata();
                                int count = model.getMetadataCount();
                                for (int i=0; i<count; i++)
                                    model.get(i).removeProperty("Color Visible");
                                model.get("Site Primary").setProperty("Color Visible", true);
                                return null;
                            }
                        },
                        new Function<ProjectGENEEResultTreeNode,Void>(){
                            @Override
                            public Void apply(ProjectGENEEResultTreeNode n) {
                                // The expression dataset needs no node changes, so this callback
                                // does nothing and the heat map keeps its default color scheme.
                                return null;
                            }
                        }
                );

                openFromHttpSite("CCLE CN", getDatasetsUrl() + "CCLE_copynumber_byGene.gct.gz",
                        new Function<Project,Void>(){
                            @Override
                            public Void apply(Project p) {
                                MetadataModel model = p.getOriginalDataset().getColumnMetadata();
                                int count = model.getMetadataCount();
                                for (int i=0; i<count; i++)
                                    model.get(i).removeProperty("Color Visible");
                                model.get("Site Primary").setProperty("Color Visible", true);
                                return null;
                            }
                        },
                        new Function<ProjectGENEEResultTreeNode,Void>(){
                    @Override
                    public Void apply(ProjectGENEEResultTreeNode n) {
                        // Casts the node's display component to HeatMapPanel and loads the
                        // predefined "cn" scheme into the panel's current color scheme, so the
                        // copy-number map uses it instead of the default.
                        HeatMapPanel heatMap = (HeatMapPanel) n.getDisplayInfo().getComponent();
                        HeatMapColorScheme cs = heatMap.getColorScheme();
                        HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(cs, "cn");
                        return null;
                    }
                });
            }
        });

        add(science1999);
        add(pnas2008);
    }

    private static void configureCCLE(ProjectGENEEResultTreeNode node) {
    }

    /**
     * The settings that point the example data at another server, such as one on this machine.
     */
    public static final String DATASETS_URL_PROPERTY = "genee.datasets.url";

    /**
     * System property naming the FTP host that downloadZipFromFtpSite connects to; a built-in host
     * is used when it is unset.
     */
    public static final String DATASETS_FTP_HOST_PROPERTY = "genee.datasets.ftp.host";

    /**
     * Dataset file names are appended directly to this value, so a property value must end with a
     * slash; for example, a base ending in /datasets/ plus CCLE_Expression.gct.gz gives
     * .../datasets/CCLE_Expression.gct.gz.
     */
    private static String getDatasetsUrl() {
        return System.getProperty(DATASETS_URL_PROPERTY, "https://datasets.example/GENE-E/datasets/");
    }

    /**
     * Opens a dataset without any project or node callbacks.
     */
    public static void openFromHttpSite(String name, String url) {
        openFromHttpSite(name, url, null, null);
    }

    /**
     * Records the page view, then loads and names the project in a background task. When they are
     * non-null, the project callback runs first and the node callback second, both inside
     * doInBackground, so an exception in either one fails the task and no folder is added.
     */
    public static void openFromHttpSite(String name, String url,
                                        final Function<Project,Void> projectCallback,
                                        final Function<ProjectGENEEResultTreeNode,Void> nodeCallback) {
        TrackerUtil.trackPageView(name);
        new BackgroundTask<ProjectGENEEResultTreeNode>(name) {
            @Override
            protected void succeeded(final ProjectGENEEResultTreeNode node) {
                // The folder label is the last audit trail entry of the node, which is the "Opened
                // <name>" History created in doInBackground.
                Application.add(new GENEEFolderNode("Example Dataset", node.getAuditTrail().last(), node));
            }

            @Override
            protected ProjectGENEEResultTreeNode doInBackground() throws Exception {
                File tmpFile = null;
                try {
                    // Only .gctx URLs are downloaded to a temporary file first; other URLs, such
                    // as .gct.gz, are passed to ProjectIO.readProject unchanged.
                    if (url.endsWith(".gctx")) {
                        tmpFile = File.createTempFile("tmpFile", ".gctx");
                        if (!IOUtil.download(url, tmpFile)) {
                            throw new RuntimeException("Unable to download file");
                        }
                    }
                    final Project project = ProjectIO.readProject(tmpFile != null ? tmpFile.getCanonicalPath() : url);
                    // Overrides the dataset name with the caller's name, so the dataset carries
                    // the same label as the menu item and the History.
                    project.getOriginalDataset().setName(name);
                    if (projectCallback != null) {
                        projectCallback.apply(project);
                    }

                    final ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(project, new History("Opened " + name));
                    if (nodeCallback != null) {
                        nodeCallback.apply(node);
                    }

                    return node;
                } finally {
                    // The temporary download is deleted whether reading succeeded or threw.
                    if (tmpFile != null) {
                        tmpFile.delete();
                    }
                }
            }
        }.execute();
    }

    // Creates a ProjectGENEEResultTreeNode By expanding the provided archiveFile and looking for a .gct, .cls, and .chip
    public static ProjectGENEEResultTreeNode createNodeFromArchive(String nodeName, String archiveFile)
            throws IOException {
        // Both temporaries start as null, so the finally block cleans up only what was actually
        // created.
        File extractToDir = null;
        File tmpArchiveFile = null;
        try {

            // if the non-existing archiveFile is a URL, download the archive to a tmp file before extracting
            if (!new File(archiveFile).exists()) {
                // A path that is not an existing file is treated as a URL. The lowercased suffix
                // picks the temp file extension: x.tar.gz or x.tgz gives .tgz, x.tar.bz2 gives
                // .tar.bz2, and anything else gives .zip.
                final String archiveName = archiveFile.toLowerCase();
                String extension = ".zip";
                if (archiveName.endsWith(".tar.gz") || archiveName.endsWith(".tgz")) {
                    extension = ".tgz";
                } else if (archiveName.endsWith(".tar.bz2")) {
                    extension = ".tar.bz2";
                }
                tmpArchiveFile = File.createTempFile("archive", extension);
                if (!IOUtil.download(archiveFile, tmpArchiveFile)) {
                    throw new RuntimeException("Unable to download file");
                }
                // From here on, archiveFile names the downloaded local copy, and the download is
                // deleted in the finally block.
                archiveFile = IOUtil.getPath(tmpArchiveFile);
            }

            // Create a tmp directory to extract the zip file to.
            // We'll create a Project using the .gct inside, if any,
            // and an annotation for each .cls found.
            extractToDir = File.createTempFile("dir", ".tmp");
            // createTempFile reserves a unique name as a file. Deleting that file and creating a
            // directory with the same name yields a fresh extraction directory.
            extractToDir.delete();
            extractToDir.mkdir();
            ArchiveUtil.extract(new File(archiveFile), extractToDir);
            Project project = null;
            // If the listing is interrupted, the interrupt flag is restored and the method ends
            // with an InterruptedIOException.
            File[] files = new File[0];
            try {
                files = IOUtil.listFiles(extractToDir, null, null, null, true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while listing extracted files");
            }
            // Reads every .gct and .gctx file found. If several load, the last non-null one in
            // listing order becomes the project. Each dataset file is deleted after it is read,
            // whether or not it loaded.
            for (final File f : files) {
                final String name = f.getName().toLowerCase();
                if (name.endsWith(".gct") || name.endsWith(".gctx")) {
                    final Project tmp = ProjectIO.readProject(f.getCanonicalPath(), false);
                    if (tmp != null) {
                        project = tmp;
                    }
                    f.delete();
                }
            }
            // An archive with no readable .gct or .gctx file fails with "No dataset found", and
            // the finally block still removes the temporaries.
            if (project == null) {
                throw new RuntimeException("No dataset found");
            }
            final Dataset dataset = project.getOriginalDataset();
            // A second pass over the same listing annotates the chosen dataset. .cls files become
            // column class vectors, .chip files add row metadata, and .xls, .xlsx or .csv files
            // add column metadata. Dataset files already deleted in the first pass match none of
            // these branches and are deleted again harmlessly.
            for (final File f : files) {
                final String filename = f.getName().toLowerCase();
                if (filename.endsWith(".cls")) {
                    final DefaultClassVector cls = new ClsReader().read(IOUtil.getPath(f));
                    AnnotateAction.loadClassVector(dataset.getColumnMetadata(), cls);
                } else if (filename.endsWith(".chip")) {
                    // Chip rows are matched to dataset rows by the values of the first row
                    // metadata field, so the dataset needs at least one row metadata field. The
                    // new properties go into the row metadata and the row color model.
                    new ExcelReader(
                            f.getCanonicalPath(),
                            new AddToMetadataContentHandler(
                                    dataset.getRowMetadata(),
                                    project.getRowColorModel(),
                                    null,
                                    VectorUtil.createStringValueToIndicesMap(dataset.getRowMetadata().get(0)),
                                    true));
                } else if (filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".csv")) {
                    // Works like the chip branch but targets the column metadata and column color
                    // model, keyed by the values of the first column metadata field.
                    new ExcelReader(
                            f.getCanonicalPath(),
                            new AddToMetadataContentHandler(
                                    dataset.getColumnMetadata(),
                                    project.getColumnColorModel(),
                                    null,
                                    VectorUtil.createStringValueToIndicesMap(dataset.getColumnMetadata().get(0)),
                                    false));
                }
                f.delete();
            }

            final ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(project, new History("Opened " + nodeName));
            return node;

        } finally {
            // deleteQuietly removes the whole extraction tree even if a step above threw, and does
            // nothing when the directory was never created.
            FileUtils.deleteQuietly(extractToDir);
            if (tmpArchiveFile != null) {
                tmpArchiveFile.delete();
            }
        }
    }

    public void openFromFtpSite(final String zipFileName) {
        // The name from IOUtil.getBaseFileName labels the tracker view and the task, while the
        // full zip name goes into the History.
        final String name = IOUtil.getBaseFileName(zipFileName);
        TrackerUtil.trackPageView(name);

        new BackgroundTask<ProjectGENEEResultTreeNode>(name) {

            protected void succeeded(final ProjectGENEEResultTreeNode node) {
                Application.add(new GENEEFolderNode("Example Dataset", node.getAuditTrail().last(), node));
            }

            protected ProjectGENEEResultTreeNode doInBackground() throws Exception {
                File tmpFile = null;
                try {
                    tmpFile = downloadZipFromFtpSite(zipFileName);
                    // The downloaded zip is an existing local file, so createNodeFromArchive
                    // extracts it directly without downloading again. The finally block then
                    // deletes it.
                    return createNodeFromArchive(zipFileName, IOUtil.getPath(tmpFile));
                } finally {
                    if (tmpFile != null) {
                        tmpFile.delete();
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches the named file from /pub/GENE-E/ on the configured host into a new temp .zip file
     * and returns it, and the caller must delete that file. Any failure is printed and rethrown as
     * a RuntimeException that does not carry the original exception as its cause.
     */
    private static File downloadZipFromFtpSite(final String filename) {
        FTPClient ftp = null;
        try {
            ftp = new FTPClient();
            ftp.setRemoteHost(System.getProperty(DATASETS_FTP_HOST_PROPERTY, "ftp.datasets.example"));
            ftp.connect();
            ftp.login("<ftp-user>", "<ftp-password>");
            // Binary mode transfers the zip bytes unchanged, which ASCII mode does not guarantee.
            ftp.setType(FTPTransferType.BINARY);
            ftp.chdir("/pub/GENE-E/");
            final File file = File.createTempFile("tmp", ".zip");
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                ftp.get(bos, filename);
            } finally {
                // The stream is closed before the file is returned, so all buffered bytes are
                // written to disk first.
                if (bos != null) {
                    bos.close();
                }
            }
            return file;
        } catch (final Exception x) {
            x.printStackTrace();
            throw new RuntimeException("Unable to connect to FTP server.");
        } finally {
            try {
                // quit runs on success and failure alike. Any exception from it is ignored, so it
                // cannot replace the returned file or the RuntimeException thrown above.
                ftp.quit();
            } catch (final Exception x) { }
        }
    }

}
