/*
 * Shows a 1024 by 800 dialog with a quick-help HTML page, loaded from a classpath resource into a
 * scrollable editor pane.
 */
package beldetia.calculations.ui.nmr.prediction;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class QuickHelp extends JDialog{
    
    private JEditorPane helpPane;
    
    public QuickHelp(){        
        setSize(1024, 800);
        setTitle("Quick help");
        this.setLayout(new BorderLayout());
        this.add(new JScrollPane(getHelpPane()), BorderLayout.CENTER);
    }

    /**
     * Loads the page on first use. If reading fails, the error is printed and helpPane stays null,
     * so the next call tries again.
     */
    private JEditorPane getHelpPane() {
        if(helpPane ==  null){
            URL helpURL = QuickHelp.class.getResource("/beldetia/calculations/ui/nmr/resources/nmr_quickhelp.html");
            try {
                helpPane = new JEditorPane(helpURL);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return helpPane;
    }
    
}
