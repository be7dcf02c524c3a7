/*
 * Lists each file name cached by an FTP file model as an FTPFile entry in a combo box. It
 * downloads the chosen entry over that model's open connection, which quit closes.
 */
package org.tornenex.genee.gui;

import com.enterprisedt.net.ftp.FTPException;

import java.io.File;
import java.io.IOException;

import javax.swing.JComboBox;

public class FTPComboBox extends JComboBox {
	private FTPFileModel model;

	public FTPComboBox(FTPFileModel model) throws FTPException, IOException {
		this.model = model;
		
		String[] filenames = model.getFileNames();
		if (filenames != null) {
			for (int i = 0, length = filenames.length; i < length; i++) {
				// Host and directory are read again for each entry, and getDir asks the server
				// each time.
				addItem(new FTPFile(model.getHost(), model.getDir(), filenames[i]));
			}
		}
	}
	
	public void downloadSelectedItem(File dest) throws Exception {
		String selectedFilename=((FTPFile)getSelectedItem()).getName();
		model.downloadFile(dest, selectedFilename);
	}
	
	public void quit() throws IOException, FTPException {
		model.quit();
	}
}
