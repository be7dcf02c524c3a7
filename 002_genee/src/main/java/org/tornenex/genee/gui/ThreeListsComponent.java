package org.tornenex.genee.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Three lists side by side: items are moved from the centre list to the left or right one and
 * back with buttons.
 */
public class ThreeListsComponent {

    private final JList[] lists = new JList[3];

    private final DefaultListModel[] models = new DefaultListModel[3];

    private final JLabel[] titles = new JLabel[3];

    private final List<MultiListListener> listeners = new ArrayList<MultiListListener>();

    private final JPanel panel = new JPanel(new GridLayout(1, 5, 4, 0));

    private boolean removeFromCenter = true;

    /**
     * @param sorted whether the lists keep their items sorted
     */
    public ThreeListsComponent(String leftTitle, String centerTitle, String rightTitle, final boolean sorted) {
        String[] names = {leftTitle, centerTitle, rightTitle};
        JPanel[] listPanels = new JPanel[3];
        for (int i = 0; i < 3; i++) {
            models[i] = new DefaultListModel();
            lists[i] = new JList(models[i]);
            titles[i] = new JLabel(names[i]);
            listPanels[i] = new JPanel(new BorderLayout());
            listPanels[i].add(titles[i], BorderLayout.NORTH);
            listPanels[i].add(new JScrollPane(lists[i]), BorderLayout.CENTER);
        }
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(listPanels[0]);
        panel.add(createButtons(1, 0, "\u2190", 0, 1, "\u2192", sorted));
        panel.add(listPanels[1]);
        panel.add(createButtons(2, 1, "\u2190", 1, 2, "\u2192", sorted));
        panel.add(listPanels[2]);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    private JComponent createButtons(final int from1, final int to1, String text1, final int from2, final int to2,
            String text2, final boolean sorted) {
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        JButton b1 = new JButton(text1);
        JButton b2 = new JButton(text2);
        b1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(from1, to1, sorted);
            }
        });
        b2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(from2, to2, sorted);
            }
        });
        buttons.add(Box.createVerticalGlue());
        buttons.add(b1);
        buttons.add(b2);
        buttons.add(Box.createVerticalGlue());
        return buttons;
    }

    @SuppressWarnings("unchecked")
    private void move(int from, int to, boolean sorted) {
        List<Object> selected = lists[from].getSelectedValuesList();
        if (selected.isEmpty()) {
            return;
        }
        for (Object o : selected) {
            if (from != 1 || removeFromCenter) {
                models[from].removeElement(o);
            }
            if (to != 1 || !models[to].contains(o)) {
                models[to].addElement(o);
            }
        }
        if (sorted) {
            sort(models[to]);
        }
        MultiListEvent e = new MultiListEvent(this);
        for (MultiListListener l : new ArrayList<MultiListListener>(listeners)) {
            l.valueChanged(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void sort(DefaultListModel model) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < model.size(); i++) {
            items.add(String.valueOf(model.get(i)));
        }
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        model.clear();
        for (String s : items) {
            model.addElement(s);
        }
    }

    public void addMultiListSelection(MultiListListener l) {
        listeners.add(l);
    }

    /**
     * Whether items moved out of the centre list leave it.
     */
    public void setRemoveFromCenter(boolean removeFromCenter) {
        this.removeFromCenter = removeFromCenter;
    }

    public void setLeftListName(String name) {
        lists[0].setName(name);
    }

    public void setRightListName(String name) {
        lists[2].setName(name);
    }

    public JList getJList(int index) {
        return lists[index];
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<String> left, List<String> center, List<String> right) {
        List<String>[] items = new List[]{left, center, right};
        for (int i = 0; i < 3; i++) {
            models[i].clear();
            for (String s : items[i]) {
                models[i].addElement(s);
            }
        }
    }

    private List<String> getItems(int index) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < models[index].size(); i++) {
            items.add(String.valueOf(models[index].get(i)));
        }
        return items;
    }

    public List<String> getLeftItems() {
        return getItems(0);
    }

    public List<String> getRightItems() {
        return getItems(2);
    }

    public JComponent getComponent() {
        return panel;
    }
}
