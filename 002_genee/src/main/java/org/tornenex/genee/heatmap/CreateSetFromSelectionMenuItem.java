/*
 * A menu item that opens a NewSetInputDialog to build a named set from the current row or column
 * selection of a heat map's project. The row flag chooses, in each branch, between the row and
 * column selection model and metadata. A selection listener keeps the item enabled only while at
 * least one row or column is selected.
 */
package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;

import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.VectorUtil;

public class CreateSetFromSelectionMenuItem extends JMenuItem
{
  public CreateSetFromSelectionMenuItem(final boolean row, String text, final HeatMapPanel heatMapPanel)
  {
    super(text);
    
    addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Selected indices and the project are fetched when the item is clicked, not when it is
          // built.
          int[] indices;
          
          if (row)
          {
            // These are model indices, as the set is written into the original dataset's
            // annotations, read when the item is clicked rather than when it is built.
            indices = heatMapPanel.getProject().getRowSelectionModel().getSelectedModelIndices();
          }
          else
          {
            indices = heatMapPanel.getProject().getColumnSelectionModel().getSelectedModelIndices();
          }
   
          Project project = heatMapPanel.getProject();
          
          // The callback handed to the dialog does nothing and returns null.
          Callable<Void> c = new Callable<Void>()
            {
              public Void call() throws Exception
              {
                return null;
              }
            };
            
            // Fallback name used when the metadata has no category columns.
            String setName = "Set 1";
            
            MetadataModel metadata;
            if (row)
            {
              // Metadata comes from the original dataset rather than the sorted, filtered one, to
              // match the model indices read above.
              metadata = project.getOriginalDataset().getRowMetadata();
            }
            else
            {
              metadata = project.getOriginalDataset().getColumnMetadata();
            }
            
            // Name the new set after the number of values in the last category column
            MetadataModel categoryColumns = MetadataUtil.getCategoryColumns(metadata);
            if (categoryColumns.getMetadataCount() > 0)
            {
              // E.g. if the values of the last category column number 2, the name passed to the
              // dialog is "Set 3".
              setName = "Set " + (1 + VectorUtil.getValues(categoryColumns.get(categoryColumns.getMetadataCount()-1)).size());
            }
            
            new NewSetInputDialog(project, indices, row, setName, c);
         }
      });
    
    if (row)
    {
      // Each event rereads the count from the selection model, not from the event, so the item
      // follows the selection after every change.
      heatMapPanel.getProject().getRowSelectionModel().addSelectionListener(new SelectionListener()
        {
          public void valueChanged(SelectionEvent e)
          {
            CreateSetFromSelectionMenuItem.this.setEnabled(heatMapPanel.getProject().getRowSelectionModel().getSelectionCount() > 0);
          }
        });
    }
    else
    {
      SelectionListener columnSelectionListener = new SelectionListener()
        {
          public void valueChanged(SelectionEvent e)
          {
            CreateSetFromSelectionMenuItem.this.setEnabled(heatMapPanel.getProject().getColumnSelectionModel().getSelectionCount() > 0);
          }
        };
        
        heatMapPanel.getProject().getColumnSelectionModel().addSelectionListener(columnSelectionListener);
    }
        
    // The item starts out matching the selection that exists when it is built; selection events
    // keep it up to date afterwards.
    if (row)
    {
      setEnabled(heatMapPanel.getProject().getRowSelectionModel().getSelectionCount() > 0);
    }
    else
    {
      setEnabled(heatMapPanel.getProject().getColumnSelectionModel().getSelectionCount() > 0);
    }
  }
}
