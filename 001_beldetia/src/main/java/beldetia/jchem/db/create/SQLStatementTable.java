/*
 * Shows the fields of a TableDescriptor as editable rows (name, data type, null allowed, indexed,
 * size, scale, default value) inside a panel with Insert and Delete buttons. MyTableModel reads
 * and writes each cell through the FieldDescriptor at the same row index and uses that field's
 * editable flags both to allow editing and, through prepareRenderer, to grey out cells. The Type
 * column uses a label renderer and a combo-box editor filled with the row's allowed types.
 * Choosing a type resets that field's size, scale and indexed state. The buttons and the Insert
 * and Delete keys add a field or remove the selected fields that are not fixed.
 */
package beldetia.jchem.db.create;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table showing the database table description and letting the user to edit 
 * the data. When a selected row is deleted it pops out from the <code>descriptor</code>.  
 * 
 */
public class SQLStatementTable extends JPanel  {

	/**
	 * Column indexes used by the model's switches, by editor setup and by columnNames, whose order
	 * must match them.
	 */
	public final static int NAME=0;
    public final static int TYPE=1;
    public final static int NULL_ALLOWED=2;
    public final static int INDEXED=3;
    public final static int SIZE=4;
    public final static int SCALE=5;
    public final static int DEFAULT_VALUE=6;

	/**
	 * Must equal the length of columnNames, since getColumnName indexes that array for each of
	 * columns 0 to 6.
	 */
	private final static int COLUMN_COUNT=7;	
    /**
     * Every cell reads from and writes to this descriptor in place; table row i is field i of
     * getFields().
     */
    private TableDescriptor descriptor;
	private JTable table;
	private MyTableModel model;    
	
	/** Create the SQLStatementTable for the given descriptor. */
	public SQLStatementTable(TableDescriptor tableDescriptor) throws IOException {        
		// Order matters: the model is set before the Type, Size and Scale columns get their
		// renderers and editors, and before packColumns measures cells, because JTable builds its
		// columns when the model is set.
		super(new GridBagLayout());
        GridBagConstraints c=new GridBagConstraints();
        
        this.descriptor=tableDescriptor;		
                
        // A cell is greyed, and its checkbox disabled, when its field is not editable there. In
        // the Indexed column (index 3), a stored value of false greys the cell too. The JCheckBox
        // cast is only made for the two Boolean columns, which JTable draws with a checkbox
        // because getColumnClass reports Boolean for them.
        table=new JTable() {
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c= super.prepareRenderer(renderer, rowIndex, vColIndex);  
            	boolean indexable=true;
            	// Cast relies on column 3 being INDEXED, which always holds a Boolean.
            	if(vColIndex==3) indexable=(Boolean)model.getTableValueAt(rowIndex,vColIndex);
                if (model.isEditableValue(rowIndex,vColIndex) && indexable) {
                	c.setForeground(Color.BLACK);
                	if(model.isBooleanColumn(vColIndex)) ((JCheckBox)c).setEnabled(true);
                }
                else {
                	c.setForeground(Color.LIGHT_GRAY);
                	if(model.isBooleanColumn(vColIndex)) ((JCheckBox)c).setEnabled(false);
                }                	
                return c;              
            }
        };        
                
                
        model=new MyTableModel();
        table.setModel(model);		
        table.addKeyListener(new MyKeyListener());                                                                
		table.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);	        
                        
                                              
        //Columns with predefined values
        checkForComboBoxColumns();
                
        //Setup cell editors
        table.getColumnModel().getColumn(SIZE).setCellEditor(new IntegerEditor(model.getSizeMin(), model.getSizeMax(), table, descriptor));
        // Size and Scale editors receive the model's limits, 0 to 10 unless changed, together with
        // the table and the descriptor.
        table.getColumnModel().getColumn(SCALE).setCellEditor(new IntegerEditor(model.getScaleMin(), model.getScaleMax(), table, descriptor));
                        
        packColumns(2);
        
		//*** Add the scroll pane               		
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, table.getRowHeight()*table.getRowCount()));                                                		               		                
		// The viewport set above is tall enough for every row without scrolling: row height times
		// row count, for example 5 rows of 16 px give 80 px.
		JScrollPane scrollPane=new JScrollPane(table);

		c.fill=GridBagConstraints.BOTH;					
		// The scroll pane spans all three grid columns and takes most extra space (weight 0.9
		// against 0.1 for the buttons).
		c.weightx=0.9;
		c.weighty=0.9;
		c.gridwidth=3;
		c.gridx=0;
		c.gridy=0;						
		add(scrollPane,c);
		
        //*** Insert row button
        JButton insertRowButton=new JButton();
        insertRowButton.setText("Insert row");
        insertRowButton.setToolTipText("Insert row above the selected rows");
        insertRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertRowButtonActionPerformed();
            }
        });	

        // The same constraints object is reused, so these settings carry over to the Delete
        // button, which only changes gridx.
        c.fill=GridBagConstraints.NONE;							
		c.gridwidth=1;
		c.ipady=0;
		c.insets=new Insets(10,10,10,10);
		c.weightx=0.1;
		c.weighty=0.1;        
        c.gridx=0;
        c.gridy=1;        
        add(insertRowButton, c);
        
        //*** Delete row button
        JButton deleteRowButton=new JButton();
        deleteRowButton.setText("Delete rows");
        deleteRowButton.setToolTipText("Delete the selected rows");
        deleteRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteRowButtonActionPerformed();
            }
        });	


        c.gridx=1;
        c.gridy=1;        
        add(deleteRowButton, c);
	}
	
    //Event actions    
    private void insertRowButtonActionPerformed() {
        insertAfterSelectedRows();
    }        

    private void deleteRowButtonActionPerformed() {
        deleteSelectedRows();
    }   
    
    private void insertAfterSelectedRows() {
        // This holds the number of selected rows, not a row index. The new row is requested after
        // the last, highest selected index, and nothing happens with no selection.
        int selectedRow=table.getSelectedRowCount();
        if(selectedRow > 0) {
            int[] selectedIndex=table.getSelectedRows();
            ((MyTableModel)table.getModel()).insertRow(selectedIndex[selectedRow-1]+1);
        }        
    }   
    
    private void deleteSelectedRows() {
        // Passes each selected row to the model, from the bottom up.
        int selectedRow=table.getSelectedRowCount();
        if(selectedRow > 0) {
            int[] selectedIndex=table.getSelectedRows();
            // getSelectedRows is ascending, so removing from the highest index down keeps the
            // lower indexes pointing at the same fields; each removal shifts only the rows after
            // it.
            for(int i=selectedRow-1;i>=0;i--)
                ((MyTableModel)table.getModel()).removeRowSelectionInterval(selectedIndex[i], selectedIndex[i]);
        }        
    }      
    
    
	private void checkForComboBoxColumns() {
		// Only the Type column gets a custom renderer and a combo-box editor.
		TableColumn col=table.getColumnModel().getColumn(TYPE);
		col.setCellRenderer(new MyComboBoxRenderer());
		col.setCellEditor(new MyTableCellEditor());
	}	
		
	
	/** Sets the optimal width to the columns depending on their contents. */
	private void packColumns(int margin) {
		// margin is added on each side of every column.
		for(int i=0; i < table.getColumnCount(); i++) packColumn(i, margin);
	}	
	
	/** Sets the optimal width to a column depending on its contents. */
    private void packColumn(int vColIndex, int margin) {
    	 // The cast assumes JTable's default column model.
    	 DefaultTableColumnModel colModel=(DefaultTableColumnModel)table.getColumnModel();
    	 TableColumn col=colModel.getColumn(vColIndex);
    	 int width = 0;

    	 //Get width of column header
    	 TableCellRenderer renderer = col.getHeaderRenderer();
    	 if (renderer == null) {
    	 	renderer = table.getTableHeader().getDefaultRenderer();
    	 }
    	 Component comp = renderer.getTableCellRendererComponent(
    	 	table, col.getHeaderValue(), false, false, 0, 0);
    	 // The header's preferred width is the starting minimum.
    	 width = comp.getPreferredSize().width;

    	 //Get maximum width of column data
    	 for (int r=0; r<table.getRowCount(); r++) {
    	  	renderer = table.getCellRenderer(r, vColIndex);
    	  	comp = renderer.getTableCellRendererComponent(
    	  		table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
    	  	// Final width is the widest of header and cells plus the margin on both sides. For
    	  	// example, a 70 px header, a widest cell of 90 px and margin 2 give 94 px.
    	  	width = Math.max(width, comp.getPreferredSize().width);
    	 }

    	 //Add margin
    	 width+=2*margin;

    	 //Set the width
    	 col.setPreferredWidth(width);
    }


	
    //Inner classes  
    /** 
     * Listen to the table
     */
    private class MyKeyListener extends KeyAdapter {
        /**
         * The Delete and Insert keys run the same actions as the buttons, on the current
         * selection.
         */
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_DELETE) deleteSelectedRows();
            if (evt.getKeyCode() == KeyEvent.VK_INSERT) insertAfterSelectedRows();            
        }
    }

    //ComboBox
    private class MyComboBoxRenderer extends JLabel implements TableCellRenderer {
    	
    	public MyComboBoxRenderer() { }
    	
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
    		setBackground(Color.WHITE);   		
    		// The passed value is ignored; the type name is read from the model and cast to
    		// String. One JLabel instance is reused for every cell.
    		super.setText( (String) model.getTableValueAt(row, column) );
    		return this;
        }
    }
    
    private class MyTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    	//Components that are used as editors 
    	JComboBox editorComboBox=new JComboBox();
    	/**
    	 * Set while the editor rebuilds and preselects its items, so ComboBoxAction can tell those
    	 * events from a user's choice.
    	 */
    	boolean filling=false;
    		
    	public MyTableCellEditor() {
    		editorComboBox.addActionListener(new ComboBoxAction());
    	}
    		
        public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
    		// The list is rebuilt from the descriptor only when the cell is editable. Otherwise
    		// the combo box keeps the items from the last edit.
    		ArrayList allowedTypes=descriptor.getAllowedDataTypes(row);
    		if(model.isEditableValue(row, column)) {
    			filling=true;
    			editorComboBox.removeAllItems();    			
    			for(int i=0;i<allowedTypes.size();i++)
    				editorComboBox.addItem(((DataType)allowedTypes.get(i)).getName());	  	        	
    			// Repopulating and preselecting fire ComboBoxAction, which ignores them while
    			// filling is set.
    			editorComboBox.setSelectedItem(model.getTableValueAt(row,column));
    			filling=false;
    		}    		
    		return editorComboBox;
    	}

    	public Object getCellEditorValue() {
    		// The selected type name goes to setValueAt, which resolves it against the field's
    		// allowed types.
    		return editorComboBox.getSelectedItem();
    	}
    	
        /** Indexable checking    
         * Check if indexable checkbox should be enabled 
         */
        private class ComboBoxAction implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                if (filling) return;
                int row = table.getSelectedRow();
                // getSelectedRow returns -1 with no selection. This condition also leaves the
                // first row untouched.
                if (row>0) {                	
                	FieldDescriptor fieldDescriptor=(FieldDescriptor)descriptor.getFields().get(row);
                	//Indexable checkbox should be disabled
                	if(!(fieldDescriptor.getType().isIndexable())) {
                		fieldDescriptor.setIndexed(false);
                        // The Indexed cell is redrawn right after the field's indexed value is
                        // cleared.
                        model.fireTableCellUpdated(row,INDEXED);
                		fieldDescriptor.setIndexedEditable(false);
                	}
                	else {
                		fieldDescriptor.setIndexedEditable(true);                		                		
                	}
                	
                	//Set scale and size                	
                	DataType dataType=findTypeByName(descriptor.getDataTypes(),(String)editorComboBox.getSelectedItem());                	
                	// The type is looked up by the combo's name in the descriptor's full type
                	// list. With no match, size and scale are left as they are.
                	if(dataType != null) {
                		fieldDescriptor.setScale(dataType.getDefaultScale());
                		model.fireTableCellUpdated(row,SCALE);
                		fieldDescriptor.setSize(dataType.getDefaultSize());
                        model.fireTableCellUpdated(row,SIZE);
                	}                	
                	                	                	
                }
            }
        }
        
    }
    
    /**
     * Linear search returning the first DataType in list whose name matches name, or null when
     * none does, so callers must check for null.
     */
    private DataType findTypeByName(ArrayList list, String name) {
    	for(int i=0;i<list.size();i++)
    		if(((DataType)list.get(i)).getName()==name) 
    			return (DataType)list.get(i);
    	return null;
    }
    
    private class MyTableModel extends AbstractTableModel {
    	public String[] columnNames={ "Field Name", "Data Type", "Null Allowed", "Indexed", "Size", "Scale", "Default Value" };
    	/**
    	 * These limits are only read by the constructor when it builds the Size and Scale editors,
    	 * so later setter calls do not reach the installed editors.
    	 */
    	private int sizeMin=0,sizeMax=10,scaleMin=0,scaleMax=10;
    	
		public int getColumnCount() {
			return COLUMN_COUNT;
		}
		
		public int getRowCount() {			
			return descriptor.fieldCount();
		}
		
		public Object getValueAt(int row, int col) {
			Object result=null;
			// A row past fieldCount or a column past 6 yields null rather than an exception.
			if(row < descriptor.fieldCount() && col < columnCount()) 
				result=getTableValueAt(row, col);
			return result;
		}
		
		public Class getColumnClass(int c) {
			// The class comes from row 0. With no rows getValueAt gives null and the column falls
			// back to String.
			if(getValueAt(0, c)==null) return "".getClass();    			
			return getValueAt(0, c).getClass();
		}
		
		public boolean isCellEditable(int row, int col) {  
			return isEditableValue(row,col);
		}
		
		public void setValueAt(Object value, int row, int col) {
			if(row < descriptor.fieldCount() && col < columnCount()) {
				setTableValueAt(value,row,col);
				// The whole table is refreshed because a Type change also rewrites the row's
				// Indexed, Size and Scale values.
				fireTableDataChanged();
			}        		 
		} 


		public void insertRow(int index) {

		    // The new field is not fixed, so it can later be deleted. It is offered all of the
		    // descriptor's types and defaults to the first one with that type's default scale and
		    // size. With no types, these setters are skipped.
		    FieldDescriptor emptyRow = new FieldDescriptor();
		    emptyRow.setFixField(false);
		    emptyRow.addAllowedTypes(descriptor.getDataTypes());
		    if(descriptor.getDataTypes().size()>0) {
                emptyRow.setType((DataType)descriptor.getDataTypes().get(0));
                emptyRow.setScale(emptyRow.getType().getDefaultScale());
                emptyRow.setSize(emptyRow.getType().getDefaultSize());
            }

		    // The field is added to the descriptor, and the insert notice names the last index as
		    // the new row.
		    descriptor.addField(emptyRow);            
		    int last=descriptor.fieldCount()-1;
		    fireTableRowsInserted(last, last);

		}
		
		public void removeRowSelectionInterval(int fromIndex, int toIndex) {
		    for(int i=toIndex;i>=fromIndex;i--) {
		        ArrayList field=descriptor.getFields();
		        // Fixed fields are skipped, so a selection that contains them removes only the
		        // other rows.
		        if(! ((FieldDescriptor)field.get(i)).isFixField()) {
		            descriptor.removeField(i);
		            fireTableRowsDeleted(i, i);
		        }
		    }
		}
        
        public boolean isEditableValue(int row, int col) {  
        	// row must be a valid index into getFields(); ArrayList.get throws
        	// IndexOutOfBoundsException otherwise.
        	FieldDescriptor fieldDescriptor=(FieldDescriptor)descriptor.getFields().get(row);
        	switch(col) {
        		case NAME: return fieldDescriptor.isNameEditable();
        		case TYPE: return fieldDescriptor.isTypeEditable();
        		case NULL_ALLOWED: return fieldDescriptor.isNullAllowedEditable();
        		case INDEXED: return fieldDescriptor.isIndexedEditable();
        		case SIZE: return fieldDescriptor.isSizeEditable();
        		case SCALE: return fieldDescriptor.isScaleEditable();
        		case DEFAULT_VALUE: return fieldDescriptor.isDefaultValueEditable();
        		default: return false;  
        	} 
		}        
        
        public Object getTableValueAt(int row, int col) { 
        	FieldDescriptor fieldDescriptor=(FieldDescriptor)descriptor.getFields().get(row);
        	switch(col) {
        		case NAME: return (Object)(fieldDescriptor.getName());
        		// getType() must not be null here, or rendering this row fails.
        		case TYPE: return (Object)(fieldDescriptor.getType().getName());
        		// Values are boxed so that getColumnClass sees Boolean and Integer and JTable
        		// chooses checkbox and number rendering.
        		case NULL_ALLOWED: return new Boolean(fieldDescriptor.getNullAllowed());
        		case INDEXED: return new Boolean(fieldDescriptor.getIndexed());		
        		case SIZE: return new Integer(fieldDescriptor.getSize());
        		case SCALE: return new Integer(fieldDescriptor.getScale());
        		case DEFAULT_VALUE: return fieldDescriptor.getDefaultValue();
        		default: return null;  
        	} 
        }
    	     	
    	/**
    	 * Used for the TableHeader
    	 */
        public String getColumnName(int col) {
        	// Supplies the header text; col must be within 0 to 6.
        	return columnNames[col];
        }        
        
        
        
        
        
        //Implementation

        public int columnCount() {
        	return COLUMN_COUNT;
        }        
 
        public void setTableValueAt(Object value, int row, int col) {
			FieldDescriptor fieldDescriptor=(FieldDescriptor)descriptor.getFields().get(row);
        	switch(col) {        		
			case NAME: 
				// value must be a non-null String; a null throws NullPointerException in the
				// String constructor.
				String newName=new String((String)value);
				fieldDescriptor.setName(newName); 
				break;
			case TYPE: 
				ArrayList allowedTypes=fieldDescriptor.getAllowedTypes();
				
				// The loop has no break, so the last allowed type whose name matches wins. If none
				// matches, the type is unchanged but the indexed state, scale and size are still
				// reset below.
				for(int i=0; i<allowedTypes.size();i++) {
					if(((DataType)allowedTypes.get(i)).getName() == value) {
						fieldDescriptor.setType(((DataType)allowedTypes.get(i)));						
					}
				}
				
                //Indexable
				if(!(fieldDescriptor.getType().isIndexable())) {
					fieldDescriptor.setIndexed(false);
					fieldDescriptor.setIndexedEditable(false);                	
				}
				else {
					fieldDescriptor.setIndexedEditable(true);                		                		
				}
				// Any type change resets scale and size to the type's defaults, discarding earlier
				// edits in those columns.
				fieldDescriptor.setScale(fieldDescriptor.getType().getDefaultScale());
				fieldDescriptor.setSize(fieldDescriptor.getType().getDefaultSize());
				break;
			case NULL_ALLOWED: 
				// The value must be a Boolean here and an Integer for Size and Scale, otherwise
				// the casts throw ClassCastException.
				fieldDescriptor.setNullAllowed(((Boolean)value).booleanValue());
				break;
			case INDEXED: 
				fieldDescriptor.setIndexed(((Boolean)value).booleanValue());
				break;
			case SIZE: 							
				fieldDescriptor.setSize(((Integer)value).intValue());
				break;
			case SCALE: 							
				fieldDescriptor.setScale(((Integer)value).intValue());
				break;
			case DEFAULT_VALUE: 
				String newDefaultValue=new String((String)value);
				fieldDescriptor.setDefaultValue(newDefaultValue);
				break;  
			}        
        }

		public int getScaleMax() {
			return scaleMax;
		}

		public void setScaleMax(int scaleMax) {
			this.scaleMax = scaleMax;
		}

		public int getScaleMin() {
			return scaleMin;
		}

		public void setScaleMin(int scaleMin) {
			this.scaleMin = scaleMin;
		}

		public int getSizeMax() {
			return sizeMax;
		}

		public void setSizeMax(int sizeMax) {
			this.sizeMax = sizeMax;
		}

		public int getSizeMin() {
			return sizeMin;
		}

		public void setSizeMin(int sizeMin) {
			this.sizeMin = sizeMin;
		}


		public boolean isBooleanColumn(int column) {
			// These two columns hold Booleans and render as checkboxes, which prepareRenderer
			// enables or disables.
			return (column==INDEXED || column==NULL_ALLOWED);
		}

		public String[] getColumnNames() {
			return columnNames;
		}

		public void setColumnNames(String[] columnNames) {
			this.columnNames = columnNames;
		}


   }




    public void printData() {
    	// Passes straight to the descriptor's own print.
    	this.descriptor.print();
    }

    

}
