/*
 * Lists every nonzero coupling constant of the given multiplets as a read-only, sortable table row
 * of two 1-based atom numbers, the value formatted with the spectrum's unit, and the multiplet's
 * shift error class. setSpectrum counts the rows in a first pass, then fills a model of exactly
 * that size in a second pass over the same nested loops. A renderer on the Quality column colors
 * each class.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient;
import beldetia.calculations.nmr.NMRSpectrum;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Table showing the coupling constants of the spectrum.
 */

public class NMRCouplingInfo extends JTable{           
        
    /**
     * One renderer instance is shared by every cell of the Quality column.
     */
    private QualityCellRenderer renderer = new QualityCellRenderer();    
    /**
     * Four decimals with grouping: 1234.5 becomes "1,234.5000".
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#,##0.0000");
    
    /**
     * Creates a new coupling info table.
     */
    public NMRCouplingInfo(){
        setAutoCreateRowSorter(true);
        // Only one row can be selected at a time.
        getSelectionModel().setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);                          
    }
    
    /**
     * Sets the spectrum of the molecule to be processed into table.
     * @param spectrum the NMR spectrum
     * @param multiplets array of multiplets
     */
    public void setSpectrum(NMRSpectrum spectrum, Multiplet[] multiplets){  
        // First pass only counts rows; each coupling array is indexed over every atom of the
        // molecule, so it must be at least that long.
        int count = 0;                         
        for(int i=0; i < multiplets.length; i++)
            for(int j=0; j < multiplets[i].getAtomCount(); j++)
                for(int k=0; k < spectrum.getMolecule().getAtomCount(); k++)
                    if(multiplets[i].getCouplingConstants(j)[k] != 0)
                        count++;
        // A new model is created on each call, dropping old rows and the column renderer, which is
        // why the renderer is reassigned right after.
        setModel(new NotEditableModel(new String[] {"Atom 1","Atom 2", "Value", "Quality"}, count));
        getColumnModel().getColumn(3).setCellRenderer(renderer);
        int index = 0;
        for(int i=0; i < multiplets.length; i++)
            for(int j=0; j < multiplets[i].getAtomCount(); j++)
                for(int k=0; k < spectrum.getMolecule().getAtomCount(); k++)
                    if(multiplets[i].getCouplingConstants(j)[k] != 0){
                        // Indices are 0-based, so 1 is added: atom index 0 is shown as 1.
                        getModel().setValueAt(multiplets[i].getAtomIndex(j)+1, index, 0); 
                        getModel().setValueAt(k+1, index, 1);
                        getModel().setValueAt(FORMATTER.format(multiplets[i].getCouplingConstants(j)[k])+" "+spectrum.getUnit().toString(), index, 2);
                        // Quality belongs to the whole multiplet, so each row of that multiplet
                        // repeats the same class.
                        getModel().setValueAt(multiplets[i].getShiftErrorClassification(), index, 3);
                        index++;
                    }                        
    }            
    
    
    private class NotEditableModel extends DefaultTableModel{        
        public NotEditableModel(Object[] headers, int rowcount){
            super(headers, rowcount);
        }      
        
        /**
         * No cell can be edited in place.
         */
        public boolean isCellEditable(int row, int column){
            return false;
        }
    }   
    
    private class QualityCellRenderer extends DefaultTableCellRenderer{
                
        private final Color DEFAULT_COLOR = Color.black;
        private final Color DEFAULT_BACKGROUND = Color.white;
        
        private final Color GOOD_COLOR = new Color(0,150,50);        
        private final Color MEDIUM_COLOR = new Color(200,150,50);
        private final Color BAD_COLOR = new Color(200,50,50);        
       
        public QualityCellRenderer(){                
            setFont(getFont().deriveFont(Font.PLAIN));
        }
        
        public Component getTableCellRendererComponent(JTable table, Object object, boolean selected, boolean focused, int row, int column){
            
            // Only the background follows selection; the foreground stays the quality color.
            if(selected){   
                setBackground(NMRCouplingInfo.this.getSelectionBackground());               
            }else
                setBackground(DEFAULT_BACKGROUND);                 
            
            if(object != null)
                switch((NMRCoefficient.ErrorClassification)object){
                    case good:
                        setForeground(GOOD_COLOR);
                        break;
                    case medium:
                        setForeground(MEDIUM_COLOR);
                        break;
                    case poor:
                        setForeground(BAD_COLOR);
                        break;
                    default:
                        setForeground(DEFAULT_COLOR);  
                        break;
                }                
                                    
            // A null cell shows empty text.
            setText(object != null ? object.toString() : "");
                            
            return this;
        }        
    }    
}
