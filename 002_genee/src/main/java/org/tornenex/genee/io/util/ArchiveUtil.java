/*
 * Extracts and creates archives by setting up a fresh Ant task for each call (Expand, Untar,
 * GUnzip, BUnzip2, GZip), each given its own new Project before execute. extract picks the task
 * from the lowercased file name suffix, and untar chooses its compression the same way.
 * zipRecursively works differently: it writes a directory tree into a ZipOutputStream that the
 * caller owns.
 */
package org.tornenex.genee.io.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.BUnzip2;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.GUnzip;
import org.apache.tools.ant.taskdefs.GZip;
import org.apache.tools.ant.taskdefs.Untar;

/**
 * Contains static methods for compressing and decompressing files/archives.
 * Currently, ant tools.jar is used to implement all the operations.
 *
 */
public class ArchiveUtil {

    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private ArchiveUtil() {
        
    }
    
    public static void extract(File src, File dest) {
    	// Suffixes are matched case-insensitively. The two-part tar suffixes are tested before
    	// plain .gz and .bz2, so "data.tar.gz" is untarred with gzip compression rather than only
    	// gunzipped to "data.tar".
    	String lcase = src.getName().toLowerCase();
    	if (lcase.endsWith(".zip")) unzip(src,dest);
    	else if (lcase.endsWith(".tar.gz") || lcase.endsWith(".tgz")) untar(src, dest);
    	else if (lcase.endsWith(".tar.bz2")) untar(src, dest);
    	else if (lcase.endsWith(".gz")) gunzip(src, dest);
    	else if (lcase.endsWith(".bz2")) bunzip2(src, dest);
        else unzip(src,dest);   // Sometimes no extension
    }

    // deflated to <toDir>/<fileNoExt>
    public static void bunzip2(File bzipFile, File outputDir) {
        BUnzip2 bunzip2 = new BUnzip2();
        bunzip2.setSrc(bzipFile);
        bunzip2.setDest(outputDir);
        // Ant tasks need a Project set before execute, and a new empty one is used for each call.
        bunzip2.setProject(new Project());
        bunzip2.execute();
    }

    // deflated to <toDir>/<fileNoExt>
    public static void gunzip(File gzipFile, File outputDir) {
        GUnzip ungzip = new GUnzip();
        ungzip.setSrc(gzipFile);
        ungzip.setDest(outputDir);
        ungzip.setProject(new Project());
        ungzip.execute();
    }
    
    public static void gzip(File file) {
        GZip gzip = new GZip();
        gzip.setSrc(file);
        // The output goes beside the input with ".gz" appended, e.g. "a/b.txt" becomes
        // "a/b.txt.gz".
        gzip.setDestfile(new File(file.getParentFile(), file.getName()+".gz"));
        gzip.setProject(new Project());
        gzip.execute();        
    }

    public static void untar(File tarFile, File outputDir) {
        Untar untarTask = new Untar();
        
        String lcase = tarFile.getName().toLowerCase();
        // The ".gz" test covers both ".tar.gz" and ".tgz" names. Any other name, such as a plain
        // ".tar", leaves the task's default compression in place.
        if (lcase.endsWith(".gz") || lcase.endsWith(".tgz")) {
            Untar.UntarCompressionMethod compression = new Untar.UntarCompressionMethod();
            compression.setValue("gzip");
            untarTask.setCompression(compression);
        }
        else if (lcase.toLowerCase().endsWith(".bz2")) {
            Untar.UntarCompressionMethod compression = new Untar.UntarCompressionMethod();
            compression.setValue("bzip2");
            untarTask.setCompression(compression);
        }
        
        untarTask.setSrc(tarFile);
        untarTask.setDest(outputDir);
        untarTask.setProject(new Project());
        untarTask.execute();
    }


    public static void unzip(File zipFile, File outputDir) {
        Expand unzip = new Expand();
        unzip.setSrc(zipFile);
        unzip.setDest(outputDir);            
        unzip.setProject(new Project());
        unzip.execute();
    }

    
	/**
	 * Walks dir depth first, adding one entry for each regular file and none for the directories
	 * themselves. Each entry name is the file's canonical path with rootPath and one separator
	 * stripped, so rootPath "/data" and file "/data/x/y.txt" give the entry "x/y.txt". The stream
	 * is not closed here, and the caller finishes it.
	 */
	public static void zipRecursively(String rootPath, File dir, ZipOutputStream out) throws IOException {
		File[] files = dir.listFiles();
		// One 4096-byte buffer is reused for every file at this level, and each recursive call
		// allocates its own.
		byte[] tmpBuf = new byte[4096];
		
		for (int i = 0; i < files.length; i++) {		    	
			if (files[i].isDirectory()) {		    		
				zipRecursively(rootPath, files[i], out);
				continue;
			}
			
			FileInputStream in = new FileInputStream(files[i].getAbsolutePath());	    			    		
			// The input file is closed in finally even if writing the entry throws.
			try {
			String path = files[i].getCanonicalPath();
			path = path.substring(rootPath.length()+1);
			
			out.putNextEntry(new ZipEntry(path));
			
			int len;
			while ((len = in.read(tmpBuf)) > 0) {
				out.write(tmpBuf, 0, len);
			}
			out.closeEntry();
			} finally {
				in.close();
			}
		}
	}    

}
