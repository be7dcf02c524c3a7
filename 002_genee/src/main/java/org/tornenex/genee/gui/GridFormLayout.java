/*
 * Lays out components in a JGoodies FormLayout grid and can let the user swap two grid cells by
 * dragging one onto another. layoutGrid places the components row by row and pads the grid with
 * blank panels. When dragDrop is set, it constructs a GridFormLayout for each cell, which
 * registers that cell as both a drag source and a drop target. A drag carries the cell component
 * itself. On drop, the target cell exchanges its CellConstraints with the dragged cell's in their
 * parent's FormLayout. While a drag hovers, the target's border turns green or red to show whether
 * the move is accepted, and it is cleared on exit or drop.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridFormLayout {

    /**
     * Set by DTListener just before each showBorder(true): green when the drop action includes a
     * move, red otherwise.
     */
    private Color borderColor;
    private DragSource dragSource;
    private DragGestureListener dgListener;
    private DragSourceListener dsListener;
    private DropTarget dropTarget;
    private DropTargetListener dtListener;
    /**
     * Both source and target deal only in moves: acceptableActions copies dragAction, so copy or
     * link gestures are ignored or rejected.
     */
    private int dragAction = DnDConstants.ACTION_MOVE;
    private int acceptableActions = dragAction;
    /**
     * The grid cell this instance manages: it is the drag payload when it is the source and the
     * cell whose constraints are swapped when it is the target.
     */
    private Component c;


    /**
     * The instance need not be stored by callers, because the gesture recognizer and the active
     * DropTarget created here hold its listeners on the component.
     */
    public GridFormLayout(Component panel) {
        c = panel;
        if (panel instanceof JComponent) {
            ((JComponent) panel).setOpaque(true);
        }
        dragSource = DragSource.getDefaultDragSource();
        dgListener = new DGListener();
        dsListener = new DSListener();

        dragSource.createDefaultDragGestureRecognizer(panel, dragAction, dgListener);
        dtListener = new DTListener();

        dropTarget = new DropTarget(panel, acceptableActions, dtListener, true);
    }

    /**
     * Shows a 1-pixel line in the current borderColor, or an empty border. It then validates the
     * parent and repaints. Non-JComponent cells get no border but are still validated, and the
     * component must already have a parent.
     */
    private void showBorder(boolean b) {
        if (c instanceof JComponent) {

            if (b) {
                ((JComponent) c).setBorder(BorderFactory.createLineBorder(borderColor,
                        1));
            } else {
                ((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
            }
        }
        c.getParent().validate();
        c.repaint();
    }

    class DGListener implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent e) {

            // Drag origin is in the component's own coordinates, so a press at y = 10 can start a
            // drag and one at y = 25 cannot.
            if (e.getDragOrigin().y > 20) {
                // Only initiate drags if they originate from the top of the panel
                return;
            }

            // The gesture's action must include a move, or no drag starts.
            if ((e.getDragAction() & dragAction) == 0) {
                return;
            }
            // The live component is handed over, so the target can look up its current constraints
            // in the shared layout.
            Transferable transferable = new MyTransferable(c);
            try {
                e.startDrag(DragSource.DefaultMoveDrop, transferable, dsListener);

            } catch (InvalidDnDOperationException idoe) {
                // startDrag fails with this exception when a drag cannot be started, for example
                // while another is in progress; the gesture is then simply dropped.
                System.err.println(idoe);
            }
        }
    }

    /**
     * Source side gives cursor feedback only. dragDropEnd does nothing on success or failure,
     * because the swap happens entirely in the target's drop handler.
     */
    class DSListener implements DragSourceListener {

        public void dragDropEnd(DragSourceDropEvent e) {
            if (!e.getDropSuccess()) {
                return;
            }
        }

        public void dragEnter(DragSourceDragEvent e) {
            DragSourceContext context = e.getDragSourceContext();

            // The move-drop cursor is shown only if the current drop action includes a move, e.g.
            // a copy gesture gets the no-drop cursor.
            int myaction = e.getDropAction();
            if ((myaction & dragAction) != 0) {
                context.setCursor(DragSource.DefaultMoveDrop);
            } else {
                context.setCursor(DragSource.DefaultMoveNoDrop);
            }
        }

        public void dragExit(DragSourceEvent e) {
        }

        public void dragOver(DragSourceDragEvent e) {
        }

        /**
         * Any change of drop action mid-drag switches to the no-drop cursor, whatever the new
         * action is.
         */
        public void dropActionChanged(DragSourceDragEvent e) {
            DragSourceContext context = e.getDragSourceContext();
            context.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    /**
     * Target side. dragEnter always sets a border colour, while dragOver only turns it red on
     * failure, so an accepted drag keeps the green border from dragEnter.
     */
    class DTListener implements DropTargetListener {

        public void dragEnter(DropTargetDragEvent e) {
            if (!isDragOk(e)) {
                borderColor = Color.red;
                showBorder(true);
                e.rejectDrag();

                return;
            }
            borderColor = Color.green;
            showBorder(true);
            e.acceptDrag(e.getDropAction());
        }

        public void dragExit(DropTargetEvent e) {
            // Colour is reset to green while the border is hidden, so only the next
            // showBorder(true) colour matters.
            borderColor = Color.green;
            showBorder(false);
        }

        public void dragOver(DropTargetDragEvent e) {
            if (!isDragOk(e)) {
                borderColor = Color.red;
                showBorder(true);
                e.rejectDrag();
                return;
            }
            e.acceptDrag(e.getDropAction());
        }

        public void drop(DropTargetDropEvent e) {
            // chooseDropFlavor ignores what the transferable offers and always names the JVM-local
            // object reference flavor; null means that flavor could not be constructed.
            DataFlavor chosen = chooseDropFlavor(e);
            if (chosen == null) {
                System.err.println("No flavor match found");
                e.rejectDrop();
                return;
            }
            System.err.println("Chosen data flavor is " + chosen.getMimeType());
            int da = e.getDropAction();

            // Acceptance here tests the source's allowed actions, not the user's current drop
            // action.
            int sa = e.getSourceActions();
            if ((sa & acceptableActions) == 0) {
                System.err.println("No action match found");
                e.rejectDrop();
                showBorder(false);
                return;
            }
            Component draggedData = null;
            try {
                // A drop must be accepted before getTransferData may be called, so this comes
                // first inside the try.
                e.acceptDrop(acceptableActions);
                draggedData = (Component) e.getTransferable().getTransferData(chosen);
                if (draggedData == null) {
                    throw new NullPointerException();
                }
            } catch (Throwable t) {
                System.err.println("Couldn't get transfer data: " + t.getMessage());
                t.printStackTrace();
                e.dropComplete(false);
                showBorder(false);
                return;
            }


            // The dragged component's parent must use FormLayout, and this cell must be in that
            // same layout. Example: dragged cell at (1,1), target at (3,1); afterwards the dragged
            // cell is at (3,1) and the target at (1,1). Dropping a cell on itself changes nothing.
            FormLayout fl = (FormLayout) draggedData.getParent().getLayout();
            CellConstraints cc = fl.getConstraints(draggedData);
            CellConstraints cc2 = fl.getConstraints(c);

            fl.setConstraints(draggedData, cc2);
            fl.setConstraints(c, cc);

            e.dropComplete(true);
            // showBorder also validates the parent, which lays out the swapped cells.
            showBorder(false);
        }

        public void dropActionChanged(DropTargetDragEvent e) {
            if (!isDragOk(e)) {
                e.rejectDrag();
                return;
            }
            e.acceptDrag(e.getDropAction());
        }

        /**
         * The event is not consulted; the same flavor is returned for every drop.
         */
        private DataFlavor chooseDropFlavor(DropTargetDropEvent e) {
            try {
                return new DataFlavor("application/x-java-jvm-local-objectref");
            } catch (ClassNotFoundException e1) {
                return null;
            }
        }

        /**
         * Always true, so isDragOk depends only on the drop action.
         */
        private boolean isDragFlavorSupported(DropTargetDragEvent e) {
            return true;
        }

        /**
         * True exactly when the current drop action includes a move.
         */
        private boolean isDragOk(DropTargetDragEvent e) {
            if (!isDragFlavorSupported(e)) {
                return false;
            }

            int da = e.getDropAction();

            if ((da & acceptableActions) == 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Wraps one Component as a JVM-local object reference. The flavor array is built once per
     * class load; if building it throws, flavors and flavorList stay null.
     */
    static class MyTransferable implements Transferable {

        private Component component;

        static private DataFlavor[] flavors;

        static private List<DataFlavor> flavorList;

        static {
            try {
                flavors = new DataFlavor[]{
                        new DataFlavor("application/x-java-jvm-local-objectref")
                };
                flavorList = Arrays.asList(flavors);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }

        public MyTransferable(Component component) {
            super();
            this.component = component;
        }

        /**
         * Returns the component for any requested flavor; the flavor argument is not checked.
         */
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {

            return component;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        /**
         * Membership uses DataFlavor.equals, which compares MIME types.
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavorList.contains(flavor);
        }
    }


    /**
     * Clears panel and builds a grid of `columns` columns. Components go at odd column and row
     * indices (1, 3, 5…), since both counters step by two, so each component lands on every other
     * column and row of the layout's row and column specifications. Invisible components are
     * skipped, and the filled FormLayout is returned to the caller.
     */
    public static FormLayout layoutGrid(JComponent panel, Collection<? extends Component> panels, int columns, boolean dragDrop) {

        panel.removeAll();
        // Rows count every component, visible or not: 7 components in 3 columns give ceil(2.33) =
        // 3 rows.
        int rows = (int) Math.ceil((float) panels.size() / columns);
        FormLayout layout = new FormLayout(UIUtil.createColumnStringForFormLayout(columns), UIUtil.createStringForFormLayout(null, "pref", rows));
        // Makes FormLayout lay out invisible components as if visible, keeping cell sizes stable
        // when a cell is hidden.
        layout.setHonorsVisibility(false);
        panel.setLayout(layout);
        CellConstraints cc = new CellConstraints();
        int col = 1;
        int row = 1;
        int columnCount = 0;
        for (Component p : panels) {

            if (!p.isVisible()) continue;

            if (dragDrop) {
                GridFormLayout gridLayout = new GridFormLayout(p);
            }

            panel.add(p, cc.xy(col, row));

            // Advance to the next cell; after `columns` cells wrap to column 1 and move two rows
            // down.
            col += 2;
            columnCount++;
            if (columnCount == columns) {
                col = 1;
                row += 2;
                columnCount = 0;
            }
        }

        // Cells in the grid minus cells filled, where (row-1)/2 is the number of completed rows.
        // Example: 7 visible, 3 columns ends at row 5 with columnCount 1, so filled = 2*3+1 = 7
        // and diff = 9-7 = 2. With one of them invisible, it ends at row 5 with columnCount 0, so
        // 6 are filled and diff = 3.
        int diff = rows * columns - ((row - 1) / 2 * columns + columnCount);
        //Pad out remaining columns
        for (int i = 0; i < diff; i++) {
            // Blank fillers match the panel background and, with dragDrop, are drop targets too,
            // so a cell can be moved into an empty slot.
            JPanel p = new JPanel();
            p.setBackground(panel.getBackground());

            if (dragDrop) {
                GridFormLayout gridLayout = new GridFormLayout(p);
            }

            panel.add(p, cc.xy(col, row));
            col += 2;
            columnCount++;
            if (columnCount == columns) {
                col = 1;
                row += 2;
                columnCount = 0;
            }
        }
        // Needed after removeAll and add so the new layout is applied.
        panel.revalidate();

        return layout;

    }


}
