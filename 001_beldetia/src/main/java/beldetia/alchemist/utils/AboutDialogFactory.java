package beldetia.alchemist.utils;

import beldetia.marvin.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates the About dialogs of the tools.
 */
public final class AboutDialogFactory {

    private AboutDialogFactory() {
    }

    /**
     * Creates an About dialog with the toolkit's version.
     */
    public static JDialog createAboutDialog(String productName, String iconPath) {
        return createAboutDialog(productName, iconPath, VersionInfo.MARVIN_VERSION);
    }

    /**
     * Creates an About dialog showing the product's icon, name and version.
     */
    public static JDialog createAboutDialog(String productName, String iconPath, String version) {
        final JDialog dialog = new JDialog();
        dialog.setTitle("About " + productName);
        dialog.setModal(true);
        JPanel panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Icon icon = AlchemistIconFactory.getIcon(iconPath);
        if (icon != null) {
            panel.add(new JLabel(icon), BorderLayout.WEST);
        }
        JLabel name = new JLabel("<html><b>" + productName + "</b><br>Version " + version + "</html>");
        name.setFont(name.getFont().deriveFont(Font.PLAIN, 14f));
        panel.add(name, BorderLayout.CENTER);
        JButton close = new JButton(new AbstractAction("Close") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        panel.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        return dialog;
    }
}
