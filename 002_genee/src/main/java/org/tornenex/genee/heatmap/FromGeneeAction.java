package org.tornenex.genee.heatmap;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;

/**
 * Takes the data out of the program: copies the selected rows and columns of the active heat map
 * (all when none are selected) to the clipboard as tab-delimited text, with the first row and
 * column annotations as names.
 */
public class FromGeneeAction extends AbstractAction {

    public FromGeneeAction() {
        super("Copy Data");
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.COPY));
        putValue(SHORT_DESCRIPTION, "Copy the selected data to the clipboard");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Project project = Application.getProject();
        if (project == null) {
            return;
        }
        Dataset dataset = DatasetUtil.sliceView(project.getOriginalDataset(), project.getModelRowIndices(true, true),
                project.getModelColumnIndices(true, true));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(toText(dataset)), null);
    }

    static String toText(Dataset dataset) {
        MetadataModel rows = dataset.getRowMetadata();
        MetadataModel columns = dataset.getColumnMetadata();
        StringBuilder sb = new StringBuilder();
        sb.append(rows.getMetadataCount() > 0 ? rows.getColumnName(0) : "");
        for (int j = 0; j < dataset.getColumnCount(); j++) {
            sb.append('\t').append(columns.getMetadataCount() > 0 ? Formatter.toString(columns.getValue(j, 0)) : String.valueOf(j + 1));
        }
        sb.append('\n');
        for (int i = 0; i < dataset.getRowCount(); i++) {
            sb.append(rows.getMetadataCount() > 0 ? Formatter.toString(rows.getValue(i, 0)) : String.valueOf(i + 1));
            for (int j = 0; j < dataset.getColumnCount(); j++) {
                sb.append('\t').append(Formatter.format(dataset.getValue(i, j)));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
