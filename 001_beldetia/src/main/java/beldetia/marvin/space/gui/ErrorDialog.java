package beldetia.marvin.space.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error: where it happened and its message, closed by an OK button.
 */
public class ErrorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public ErrorDialog(Frame owner, String title, String context, String message, boolean modal) {
        super(owner, title, modal);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(new JLabel(context == null ? "" : context), BorderLayout.NORTH);
        JTextArea text = new JTextArea(message == null ? "" : message, 5, 40);
        text.setEditable(false);
        text.setLineWrap(true);
        p.add(new JScrollPane(text), BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        p.add(buttons, BorderLayout.SOUTH);
        setContentPane(p);
        pack();
        setLocationRelativeTo(owner);
    }
}
