package org.tornenex.genee.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modal dialog showing that work is in progress, optionally with a Stop button. Once hidden it
 * cannot be shown again, so work that ends before the dialog appears does not leave it open.
 */
public class ProgressDialog extends JDialog {

    private final JButton stopButton = new JButton("Stop");

    private volatile boolean closed;

    public ProgressDialog(String title, boolean indeterminate, boolean showStopButton) {
        super(UIUtil.getCurrentFrame(), title, true);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(indeterminate);
        panel.add(bar, BorderLayout.CENTER);
        if (showStopButton) {
            panel.add(UIUtil.buildOKBar(stopButton), BorderLayout.SOUTH);
        }
        getContentPane().add(panel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(getOwner());
    }

    public void addStopActionListener(ActionListener l) {
        stopButton.addActionListener(l);
    }

    /**
     * Hiding may be asked from the worker thread: it is done on the event thread, which may be
     * showing the dialog at that moment (holding no lock the worker needs).
     */
    @Override
    public void setVisible(final boolean visible) {
        if (!visible) {
            closed = true;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(visible);
                }
            });
            return;
        }
        if (visible && closed) {
            return;
        }
        super.setVisible(visible);
    }
}
