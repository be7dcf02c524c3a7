/*
 * Dialog that hosts a SQLStatementTable for a TableDescriptor, titled with the descriptor's name,
 * with Ok, Cancel and Edit SQL buttons below it. Closing records RETURN_OK or RETURN_CANCEL in
 * returnStatus, then hides and disposes the dialog. A caller showing it modally gets control back
 * after that and reads the outcome with getReturnStatus.
 */
package beldetia.jchem.db.create;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * 	Dialog for the create table SQLStatementTable component.
 * 
 */
public class SQLStatementTableDialog extends JDialog {

    public static final int RETURN_CANCEL = 0;
    public static final int RETURN_OK = 1;    
    /**
     * Starts as cancel, so any close other than Ok reports RETURN_CANCEL.
     */
    private int returnStatus = RETURN_CANCEL;
    
    private SQLStatementTable sqlTable;
    

    public SQLStatementTableDialog(JFrame parent, boolean modal, TableDescriptor descriptor) throws IOException{
        super(parent, descriptor.getName(), modal);
        initComponents(descriptor);
        // pack runs after initComponents so it sizes the dialog to the table and buttons.
        pack();
    }
    
    public int getReturnStatus() {
        // Meaningful once the dialog has closed through doClose.
        return returnStatus;
    }
    
    /** Initialization. 
     * @throws IOException */
    private void initComponents(TableDescriptor descriptor) throws IOException {        
        // The window's close button counts as Cancel.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });

        Container pane=getContentPane();        
        pane.setLayout(new GridBagLayout());
        GridBagConstraints c=new GridBagConstraints();
        
        sqlTable=new SQLStatementTable(descriptor);
        sqlTable.setToolTipText("SQL statement table for table creation. Add new columns if needed");
        
		c.fill=GridBagConstraints.BOTH;					
		c.weightx=0.9;
		c.weighty=0.9;
		c.gridwidth=3;
		c.gridx=0;
		c.gridy=0;
        
		pane.add(sqlTable,c);
		
		//*** Accept button
        JButton okButton=new JButton();
        okButton.setText("Ok");
        okButton.setToolTipText("Accept SQL statement");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed();
            }
        });	        
        
		// The same constraints object is reused for all three buttons, which then differ only in
		// gridx (0, 1, 2).
		c.fill=GridBagConstraints.NONE;							
		c.gridwidth=1;
		c.ipady=0;
		c.insets=new Insets(10,10,10,10);
		c.weightx=0.1;
		c.weighty=0.1;
        c.gridx=0;
        c.gridy=1;        
		pane.add(okButton,c);
		
		c.gridx=1;
        c.gridy=1;
		//*** Cancel button
        JButton cancelButton=new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });	
		pane.add(cancelButton,c);

		//*** EditSQLButton
        JButton editSQLButton=new JButton();
        editSQLButton.setText("Edit SQL");
        editSQLButton.setToolTipText("Edit SQL statement");
        editSQLButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editSQLButtonActionPerformed();
            }
        });	                
        
        c.gridx=2;
        c.gridy=1;                
		pane.add(editSQLButton,c);
    }


    //Event actions
    //Ok
    private void okButtonActionPerformed() {    	  	
    	// Ok prints the descriptor's current state before closing.
    	this.sqlTable.printData();
    	doClose(RETURN_OK);
    }

    //Cancel
    private void cancelButtonActionPerformed() {
        doClose(RETURN_CANCEL);
    }
    
    //EditSQL   
    private void editSQLButtonActionPerformed() {
    }
    
    
    private void closeDialog() {
        doClose(RETURN_CANCEL);
    }        
    
    private void doClose(int retStatus) {
        // The status is stored before hiding, so a caller returning from a modal setVisible(true)
        // already sees it.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
                
}
