/*
 * Wraps one FTP connection. The constructor connects, logs in, switches to binary transfers and
 * lists a directory, and the names stay cached until setDir runs again. Downloads and directory
 * queries reuse that connection, so the caller must call quit when finished. Each static helper
 * opens its own connection for one download or listing and quits it afterwards. System properties
 * can replace the default host and the port.
 */
package org.tornenex.genee.gui;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

public class FTPFileModel {
	public static final String GSEA_CHIP_DIR = "/pub/gsea/annotations";
	public static final String GSEA_FTP_URL = "downloads.example";
	public static final String GSEA_GENE_SETS_DIR = "/pub/gsea/gene_sets";
	public static final String GSEA_USER="<username>";  
	public static final String GSEA_PASSWORD="<password>";

	/**
	 * The settings that point the GSEA downloads at another server, such as one on this machine.
	 */
	public static final String FTP_HOST_PROPERTY = "genee.gsea.ftp.host";

	public static final String FTP_PORT_PROPERTY = "genee.gsea.ftp.port";

	private FTPClient ftp;

	private String[] filenames;

	public FTPFileModel(String host, String dir, String username, String password)
			throws FTPException, IOException {
		this.ftp = new FTPClient();
		ftp.setRemoteHost(host);
		// Integer.getInteger reads the port property and falls back to 21 when it is unset or not
		// a number.
		ftp.setRemotePort(Integer.getInteger(FTP_PORT_PROPERTY, 21));
		ftp.connect();
		// ready stays false if login, the type change or the listing throws. The finally block
		// then quits the connection opened by connect before the exception propagates. Errors from
		// that quit are swallowed so they don't hide the first one.
		boolean ready = false;
		try {
			ftp.login(username, password);
			ftp.setType(FTPTransferType.BINARY);
			setDir(dir);
			ready = true;
		} finally {
			if (!ready) {
				try {
					ftp.quit();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public FTPFileModel(String host, String dir) throws FTPException, IOException {
		this(host, dir, "anonymous", "");
	}

	public void downloadFile(File dest, String selectedFilename) throws Exception {
		if (selectedFilename == null) throw new IllegalArgumentException("No file selected");

		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(dest));
			ftp.get(os, selectedFilename);
			// Copies the server's modification time onto the local file once the transfer has
			// finished.
			Date time = ftp.modtime(selectedFilename);
			dest.setLastModified(time.getTime());
		}
		finally {
			// Closing the buffered stream flushes it, so the local file is complete only after
			// this close.
			if (os != null) os.close();
		}
	}

	/**
	 * The caller owns os; it is neither flushed nor closed here.
	 */
	public void downloadFile(OutputStream os, String selectedFilename) throws FTPException, IOException {
		if (selectedFilename == null) throw new IllegalArgumentException("No file selected");
		ftp.get(os, selectedFilename);
	}

	public String getDir() throws IOException, FTPException {
		return ftp.pwd();
	}

	public String[] getFileNames() {
		return filenames;
	}

	public String getHost() {
		return ftp.getRemoteHost();
	}

	public void quit() throws IOException, FTPException {
		ftp.quit();
	}

	public void setDir(String dir) throws IOException, FTPException {
		ftp.chdir(dir);
		// The listing is sorted ignoring case, so "B.gmt" falls between "a.gmt" and "c.gmt". A
		// null listing stays null.
		this.filenames = ftp.dir();
		if (filenames != null) {
			Arrays.sort(filenames, String.CASE_INSENSITIVE_ORDER);
		}
	}

	public static FTPFileModel createChipInstance() throws FTPException, IOException {
		return new FTPFileModel(System.getProperty(FTP_HOST_PROPERTY, GSEA_FTP_URL), GSEA_CHIP_DIR, "anonymous", "anonymous");
	}

	public static void mSigDBDownload(File dest, String file) throws Exception {
		FTPFileModel model = createMSigDBInstance();
		try {
			model.downloadFile(dest,file);
		} finally {
			model.quit();
		}
	}

	public static void chipFileDownload(File dest, String file) throws Exception {
		FTPFileModel model = createChipInstance();
		try {
			model.downloadFile(dest,file);
		} finally {
			model.quit();
		}
	}

	public static FTPFileModel createMSigDBInstance() throws FTPException, IOException {
		FTPFileModel model = new FTPFileModel(System.getProperty(FTP_HOST_PROPERTY, GSEA_FTP_URL), GSEA_GENE_SETS_DIR, GSEA_USER,GSEA_PASSWORD);
		return model;
	}

	/**
	 * Connects, lists and quits. The names were cached by the constructor, so they can still be
	 * returned after the connection is closed.
	 */
	public static String[] dir(String host, String dir, String username, String password) throws FTPException, IOException {
		FTPFileModel model = null;
		try {
			model = new FTPFileModel(host, dir, username, password);
		} finally {
			if (model != null) model.quit();
		}
		return model.getFileNames();
	}
}
