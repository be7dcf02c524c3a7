package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistInnerDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * The window of a wizard: the list of steps on the left, the current page with its top and
 * bottom text in the middle and the buttons of the controller at the bottom.
 */
public class Alchemist {

    private final AlchemistController controller;
    private final JFrame frame;
    private final JList stepList = new JList();
    private final JPanel pagePanel = new JPanel(new CardLayout());
    private final JPanel topHolder = new JPanel(new BorderLayout());
    private final JPanel bottomHolder = new JPanel(new BorderLayout());
    private JButton nextButton;
    private JButton finishButton;
    private List<AlchemistPage> pages;

    public Alchemist(String title, Image image, AlchemistController controller) {
        this.controller = controller;
        frame = new JFrame(title);
        if (image != null) {
            frame.setIconImage(image);
        }
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (Alchemist.this.controller.DONE_ACTION.isEnabled()) {
                    Alchemist.this.controller.DONE_ACTION.actionPerformed(null);
                } else if (Alchemist.this.controller.CANCEL_ACTION.isEnabled()) {
                    Alchemist.this.controller.CANCEL_ACTION.actionPerformed(null);
                }
            }
        });
        stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepList.setEnabled(false);
        stepList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, (index + 1) + ". " + value, index,
                        false, false);
                c.setForeground(index == list.getSelectedIndex() ? Color.BLACK : Color.GRAY);
                c.setFont(c.getFont().deriveFont(index == list.getSelectedIndex() ? Font.BOLD : Font.PLAIN));
                return c;
            }
        });
        stepList.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        stepList.setBackground(new Color(235, 238, 245));

        JPanel center = new JPanel(new BorderLayout());
        center.add(topHolder, BorderLayout.NORTH);
        center.add(pagePanel, BorderLayout.CENTER);
        center.add(bottomHolder, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        Action[] actions = controller.getNavigationActions();
        buttons.add(new JButton(actions[0]), BorderLayout.WEST);
        right.add(new JButton(actions[1]));
        nextButton = new JButton(actions[2]);
        finishButton = new JButton(actions[3]);
        right.add(nextButton);
        right.add(finishButton);
        right.add(new JButton(actions[4]));
        right.add(new JButton(actions[5]));
        buttons.add(right, BorderLayout.EAST);
        buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(stepList, BorderLayout.WEST);
        frame.getContentPane().add(center, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setMinimumSize(new Dimension(getMinimumWindowWidth(), getMinimumWindowHeight()));
        frame.setSize(getMinimumWindowWidth(), getMinimumWindowHeight());
        frame.setLocationRelativeTo(null);
    }

    /**
     * @return the minimum height of the window
     */
    protected int getMinimumWindowHeight() {
        return 560;
    }

    /**
     * @return the minimum width of the window
     */
    protected int getMinimumWindowWidth() {
        return 760;
    }

    void setPages(List<String> titles, List<AlchemistPage> pages) {
        this.pages = pages;
        stepList.setListData(titles.toArray());
        pagePanel.removeAll();
        for (int i = 0; i < pages.size(); i++) {
            pagePanel.add(pages.get(i), String.valueOf(i));
        }
    }

    void showPage(int index) {
        AlchemistPage page = pages.get(index);
        stepList.setSelectedIndex(index);
        topHolder.removeAll();
        topHolder.add(page.getTopPanel(), BorderLayout.CENTER);
        bottomHolder.removeAll();
        bottomHolder.add(page.getBottomPanel(), BorderLayout.CENTER);
        ((CardLayout) pagePanel.getLayout()).show(pagePanel, String.valueOf(index));
        frame.getContentPane().validate();
        frame.repaint();
    }

    void setFinishVisible(boolean visible) {
        finishButton.setVisible(visible);
        nextButton.setVisible(!visible);
    }

    /**
     * Closes the window; the program ends when no other window is open.
     */
    void close() {
        frame.dispose();
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable()) {
                return;
            }
        }
        System.exit(0);
    }

    /**
     * @return the window
     */
    public JFrame getApplicationFrame() {
        return frame;
    }

    /**
     * Shows a message box over the window.
     *
     * @param type a JOptionPane message type
     */
    public void showMessageBox(String title, String message, int type) {
        JOptionPane.showMessageDialog(frame, message, title, type);
    }

    /**
     * Adds a dialog shown inside the window.
     */
    public void addInnerDialog(AlchemistInnerDialog dialog) {
        frame.getLayeredPane().add(dialog, JLayeredPane.MODAL_LAYER);
    }

    /**
     * Enables or disables the window's content, e.g. while an inner dialog is shown.
     */
    public void setEnabled(boolean enabled) {
        AlchemistInnerDialog.setContentBlocked(frame, !enabled);
    }
}
