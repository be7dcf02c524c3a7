/*
 * Icon-only help button that shows the given text in a JidePopup while the mouse is over it and
 * hides it on exit.
 */
package org.tornenex.genee.gui;

import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public class HelpButton extends JButton {

    private JidePopup popup;

    public HelpButton(final String text) {
        super(IconManager.loadIcon(IconManager.HELP_ICON));
        // Sizes the button exactly to the help icon, which loadIcon must have found; a null icon
        // would make getIcon() fail here.
        setPreferredSize(new Dimension(getIcon().getIconWidth(), getIcon().getIconHeight()));                
        addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            // The popup is created once and reused. Its content is cleared before adding the
            // label, so repeated hovers never stack labels.
            public void mouseEntered(MouseEvent e) {
                if (popup == null) {
                    popup = new JidePopup();
                }
                popup.getContentPane().setLayout(new BorderLayout());
                popup.setOwner(HelpButton.this);
                popup.setResizable(true);
                popup.setMovable(true);
                popup.getContentPane().removeAll();
                popup.getContentPane().add(new JLabel(text));
                popup.showPopup();
            }

            // Before the first hover there is no popup, hence the null check.
            public void mouseExited(MouseEvent e) {
                if (popup != null) {
                    popup.hidePopup();
                }
            }
        });

    }

}
