/*
 * Carries a drag of heat map rows or columns inside the running JVM: it offers one local object
 * reference flavor and hands back itself as the transfer data, so the drop side reads the project,
 * model indices and field name directly. getItems turns the indices into display strings from the
 * original dataset's row or column metadata, and toString joins them with commas.
 */
package org.tornenex.genee.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.MetadataModel;

public class HeatMapDrag implements Transferable {

	private Project project;
	private int[] modelIndices;
	protected String metadataFieldName;
	private boolean isRows;
	private static List<DataFlavor> flavorList;
	private static DataFlavor[] flavors;
	
	static {
		try {
			// The DataFlavor constructor parses the MIME type and declares ClassNotFoundException,
			// hence the try block.
			flavors = new DataFlavor[] {
			    new DataFlavor("application/x-java-jvm-local-objectref")
			};
			flavorList = Arrays.asList(flavors);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	public HeatMapDrag(Project project, int[] modelIndices, String metadataFieldName, boolean isRows) {
		this.project = project;
		this.modelIndices = modelIndices;
		this.metadataFieldName = metadataFieldName;
		this.isRows = isRows;
	}

	public List<String> getItems() {
	    int[] indices = getModelIndices();
	    MetadataModel metadata = isRows ? getProject().getOriginalDataset().getRowMetadata() :
	    	getProject().getOriginalDataset().getColumnMetadata();
	    List<String> items = new ArrayList<String>();
	    // Without a field name each index is labelled by ToStringUtil over the whole metadata;
	    // with one, only that field's value is formatted.
	    if (metadataFieldName == null) {
	    	for (int i : indices) {
	    		items.add(ToStringUtil.toString(metadata, i));
	    	}
	    } else {
        	for (int i : indices) {
        		items.add(Formatter.toString(metadata.get(metadataFieldName).getValue(i)));
        	}
	    }
	    return items;
	}
	
	public String getMetadataFieldName() {
		return metadataFieldName;
	}
	
	public int[] getModelIndices() {
		return modelIndices;
	}
	
	public Project getProject() {
		return project;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Returns this whatever flavor is asked for.
		return this;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavorList.contains(flavor);
	}

	@Override
	public String toString() {
		return ToStringUtil.toString(getItems(), ", ");
	}
}
