/*
 * Fetches experiment files from an ArrayExpress FTP archive through one shared FTP client that is
 * opened on first use. An accession such as "E-GEOD-1234" is upper-cased, and its middle part
 * between the first and last '-' ("GEOD") picks the server directory. listBaseCelFileNames reads
 * the experiment's sample table to name the expected array files. downloadRawFiles fetches the raw
 * archives, unpacks them and leaves gzipped CEL files prefixed with the accession. The public
 * methods and init are static synchronized, so they lock the same class monitor and the shared
 * client serves one call at a time.
 */
package org.tornenex.genee.cmap.geo;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ArchiveUtil;
import org.tornenex.genee.io.util.IOUtil;

public class ArrayExpressUtil {

    /**
     * Shared FTP session, created by init and reused by later calls. It stays null while
     * connecting fails.
     */
    private static FTPClient ftp;

    /**
     * The settings that point the downloads at another server, such as one on this machine.
     */
    public static final String FTP_HOST_PROPERTY = "genee.arrayexpress.ftp.host";

    public static final String FTP_PORT_PROPERTY = "genee.arrayexpress.ftp.port";

    /**
     * Expects an accession and a destination directory. With fewer arguments it prints the usage
     * line and exits with status 0.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage array-express-id dest-dir");
            System.exit(0);
        }

        downloadRawFiles(args[0], new File(args[1]));
    }


    /**
     * Builds each name from the accession, a '-', and the base name taken from the "Array Data
     * File" column, for example "E-GEOD-1234-sample1". Any failure, including having no
     * connection, is swallowed and returns the names gathered before it, possibly none.
     */
    public synchronized static List<String> listBaseCelFileNames(String id) throws Exception {
        init();
        id = id.toUpperCase();
        String base = id.substring(id.indexOf('-') + 1, id.lastIndexOf('-'));

        String dir = "/pub/databases/microarray/data/experiment/" + base + "/" + id;
        List<String> names = new ArrayList<>();
        try {

            ftp.chdir(dir);
            String name = id + ".sdrf.txt";
            // The table is downloaded to a temporary file because the spreadsheet reader takes a
            // path. The finally block deletes that file whether parsing succeeds or not.
            File tmpFile = File.createTempFile("array_express", ".txt");
            String[][] data;
            try {
                ftp.get(tmpFile.getCanonicalPath(), name);
                data = ((Array2DContentHandler) new ExcelReader(tmpFile.getCanonicalPath(), new Array2DContentHandler()).getContentHandler()).getData();
            } finally {
                tmpFile.delete();
            }
            // Find the index for the array file
            int arrayIndex = Arrays.asList(data[0]).indexOf("Array Data File");
            int length = data.length;
            for(int i=1; i<length; i++) {
                String[] row = data[i];
                names.add(id + "-" + IOUtil.getBaseFileName(row[arrayIndex]));
            }
        }
        catch(Exception x) {

        }
        return names;
    }

    public synchronized static List<File> downloadRawFiles(String id, File destDir) throws Exception {

        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        init();
        id = id.toUpperCase();
        String base = id.substring(id.indexOf('-') + 1, id.lastIndexOf('-'));

        String dir = "/pub/databases/microarray/data/experiment/" + base + "/" + id;
        boolean listed = false;
        try {
            ftp.chdir(dir);
            // Only listed files whose lowercase name contains "raw" and ends in ".zip" are
            // fetched. A failed listing is swallowed and the local steps still run; a failed
            // transfer is thrown, so its partial archive is not unzipped.
            String[] files = ftp.dir();
            listed = true;
            if(files != null) {
                for( String f : files) {
                    String name = f.toLowerCase();
                    if(name.contains("raw") && name.endsWith(".zip")) {
                        ftp.get(new File(destDir, f).getCanonicalPath(), f);
                    }
                }
            }
        }
        catch(Exception x) {
            if (listed) {
                throw x;
            }
        }

        // Every entry of destDir is passed to unzip and then deleted, not only the archives
        // fetched above, so anything already in the directory is handled the same way.
        File[] zips = destDir.listFiles();
        for(File zip : zips) {
            ArchiveUtil.unzip(zip, destDir);
            zip.delete();
        }

        // Matches ".cel" anywhere in the name, so both "x.CEL" and "x.cel.gz" are kept.
        File[] celFiles = destDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().contains(".cel");
            }
        });

        List<File> files = new ArrayList<>();
        for(File cel : celFiles) {
            // For example, "a.CEL" becomes "E-GEOD-1234-a.CEL" here and then
            // "E-GEOD-1234-a.CEL.gz" below.
            File renamed = new File(cel.getParentFile(), id + "-" + cel.getName());
            cel.renameTo(renamed);
            // Compress to .gz unless already gzipped
            if(!renamed.getName().toLowerCase().endsWith(".gz")) {
                ArchiveUtil.gzip(renamed);
                // The list records the name with ".gz" appended, which is the name expected for
                // ArchiveUtil.gzip's output.
                renamed = new File(renamed.getParentFile(), renamed.getName() + ".gz");
            }
            files.add(renamed);
        }
        return files;
    }


    /**
     * Opens the shared client with a 2000 timeout, an anonymous login and binary transfers. Host
     * and port come from the system properties above, or default to the archive host and port 21.
     * A reconnect re-reads the host property but keeps the port set at creation. Failures are only
     * printed, so callers meet a null or disconnected client and fail inside their own try blocks.
     */
    private static synchronized void init() {
        if (ftp == null) {
            try {
                FTPClient _ftp = new FTPClient();
                _ftp.setTimeout(2000);
                _ftp.setRemoteHost(System.getProperty(FTP_HOST_PROPERTY, "ftp.ebi.ac.uk"));
                _ftp.setRemotePort(Integer.getInteger(FTP_PORT_PROPERTY, 21));
                _ftp.connect();
                _ftp.login("anonymous", "anonymous");
                _ftp.setType(FTPTransferType.BINARY);
                ftp = _ftp;
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else if (!ftp.connected()) {
            try {
                ftp.setRemoteHost(System.getProperty(FTP_HOST_PROPERTY, "ftp.ebi.ac.uk"));
                ftp.connect();
                ftp.login("anonymous", "anonymous");
                ftp.setType(FTPTransferType.BINARY);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
