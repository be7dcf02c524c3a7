/*
 * Shows the files of one FTP directory as FTPFile rows in a JList. Both constructors first show a
 * placeholder row. connect then fills the list from the model's cached names, or shows an error
 * row if reading them fails. Downloads run one after another over the model's single connection,
 * and quit closes it.
 */
package org.tornenex.genee.gui;

import com.enterprisedt.net.ftp.FTPException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class FTPList extends JList {
	private FTPFileModel model;

	public FTPList(FTPFileModel model) {
		this.model = model;
		DefaultListModel tmp = new DefaultListModel();
		tmp.addElement("Connecting to FTP site…");
		setModel(tmp);
	}

	public FTPList(String host, String dir, String username, String password) {
		super();
		// Only this constructor allows several separate ranges of rows to be selected.
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		try {
			model = new FTPFileModel(host, dir, username, password);
			DefaultListModel tmp = new DefaultListModel();
			tmp.addElement("Connecting to FTP site…");
			setModel(tmp);
		}
		catch (Exception e) {
			e.printStackTrace();
			DefaultListModel listModel = new DefaultListModel();
			listModel.addElement("Unable to connect to FTP site");
			setModel(listModel);
		}
	}

	public void downloadFile(FTPFile file, OutputStream os) throws FTPException, IOException {
		model.downloadFile(os, file.getName());
	}

	/**
	 * Each destination is checked just before its own download. A rejected name stops the loop,
	 * and files earlier in the array are already written by then. A null array gives an empty
	 * result.
	 */
	public File[] downloadFiles(FTPFile[] values, File destinationDirectory) throws Exception {
		File[] files;
		if (values != null) {
			files = new File[values.length];
			for (int i = 0; i < values.length; i++) {
				FTPFile f = values[i];
				String selectedFilename = f.getName();
				File dest = resolveInDirectory(destinationDirectory, selectedFilename);
				files[i] = dest;
				model.downloadFile(dest,selectedFilename);
			}
		}
		else {
			files = new File[0];
		}
		return files;
	}

	/**
	 * Canonical paths resolve ".." and links, so a name such as "../x" that leads out of the
	 * directory is rejected. The added trailing separator keeps a sibling such as "dir2" from
	 * passing as inside "dir".
	 */
	private static File resolveInDirectory(File directory, String name) throws IOException {
		File dest = new File(directory, name);
		String basePath = new File(directory, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!dest.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return dest;
	}

	public void downloadSelectedItem(File dest) throws Exception {
		String selectedFilename=((FTPFile)getSelectedValue()).getName();
		model.downloadFile(dest, selectedFilename);
	}

	public String[] getFileNames() {
		return model.getFileNames();
	}

	public void quit() throws IOException, FTPException {
		model.quit();
	}

	public void connect()  {
		DefaultListModel listModel = new DefaultListModel();
		try {
			String[] filenames = model.getFileNames();
			if (filenames != null) {
				for (int i = 0, length = filenames.length; i < length; i++) {
					listModel.addElement(new FTPFile(model.getHost(), model.getDir(), filenames[i]));
				}
			}
			setModel(listModel);
		} catch (Exception e) {
			e.printStackTrace();
			// Drops any rows added before the failure so only the error row is shown.
			listModel.clear();
			listModel.addElement("Unable to connect to FTP site");
			setModel(listModel);
		}
	}
}
