/*
 * Lays out one GelView per added GelModel in a horizontal row and keeps the views in step.
 * Hovering an item highlights the same index in every view, and one shared popup menu changes the
 * reference instance, the reference model or the distance/rank mode for all views at once. The
 * first model added supplies theta ranks to each later one until a new reference model is chosen.
 * Reference changes run as two-second animations: begin wraps each view's model in an
 * InterpolatedGelModel, each timing event pushes the fraction, and end installs the final model,
 * so the casts in those callbacks depend on begin having run first.
 */
package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;

public class GelController {
    private JPanel panel;
    /**
     * Model whose ordering supplies theta ranks to the others; it is the first model added, later
     * replaced by changeReference.
     */
    private GelModel thetaRankSupplier;
    private MouseAdapter mouseListener;
    private List<GelView> views = new ArrayList<GelView>();
    private Animator animator;
    /**
     * Captured when the popup opens and read by the menu actions, which fire after that;
     * selectedIndex is -1 when no item was under the pointer.
     */
    private GelView selectedView;
    private int selectedIndex;

    public GelController() {
        // The HorizontalLayout argument of 20 sets the pixel gap between neighbouring views.
        panel = new JPanel(new org.jdesktop.swingx.HorizontalLayout(20)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
            }
        };

        panel.setBackground(Color.WHITE);

        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(new AbstractAction("Set as reference") {
            public void actionPerformed(ActionEvent e) {
                // Acts on the view captured when the popup opened, not on whatever is under the
                // pointer when the item is chosen.
                changeReference(selectedView.getModel());
            }
        });
        final AbstractAction setRefIndexAction = new AbstractAction("Set reference instance") {
            public void actionPerformed(ActionEvent e) {
                changeIndex(selectedIndex);
            }
        };

        popupMenu.add(setRefIndexAction);

        // Starts checked to match the initial true of useDistances; toggling it rewrites the mode
        // on every existing view, and add copies the same flag into views created later.
        final JCheckBoxMenuItem useDistanceCheckBox = new JCheckBoxMenuItem("Use distances", true);
        useDistanceCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                useDistances = useDistanceCheckBox.isSelected();
                for (GelView view : views) {
                    view.setUseDistance(useDistances);
                    view.revalidate();
                    view.repaint();
                }
            }
        });

        popupMenu.add(useDistanceCheckBox);

        // One listener instance serves every view, and the event source tells which view was hit.
        mouseListener = new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                GelView source = (GelView) e.getSource();
                // indexAt gives -1 off any item, and broadcasting that clears the highlight in
                // every view.
                int index = source.indexAt(e);

                for (GelView view : views) {
                    view.setSelectedIndex(index);
                    view.repaint();
                }
            }

            // The popup trigger can arrive on press or on release depending on the platform, so
            // both events are checked.
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    selectedView = (GelView) e.getSource();
                    selectedIndex = selectedView.indexAt(e);
                    // Disabled when the click missed every item, so changeIndex is never reached
                    // with -1.
                    setRefIndexAction.setEnabled(selectedIndex != -1);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
    }

    /**
     * Wires the new view to the shared listener and the current mode before showing it. Example:
     * adding A, B, C makes A the rank supplier and sets it on B and C; A itself gets none, because
     * the size check runs before views.add.
     */
    public void add(GelModel model) {
        GelView view = new GelView();
        view.setUseDistance(useDistances);
        view.addMouseListener(mouseListener);
        view.addMouseMotionListener(mouseListener);
        view.setModel(model);

        if (thetaRankSupplier == null) {
            thetaRankSupplier = model;
        }

        if (views.size() > 0) {
            view.getModel().setRankSupplier(thetaRankSupplier);
        }

        views.add(view);

        panel.add(view);
        panel.revalidate();
        panel.repaint();
    }

    private boolean useDistances = true;

    public Component getComponent() {
        return panel;
    }

    /**
     * Animates every view toward a copy of its model whose distances are measured from
     * referenceIndex, while the live model stays the start so distances slide from old to new.
     */
    private void changeIndex(final int referenceIndex) {
        // Only one animation may drive the views at a time, so the previous one is stopped
        // before it is replaced.
        if (animator != null && animator.isRunning()) {
            animator.stop();
        }

        // Duration is 2000 milliseconds.
        animator = new Animator(2000, new TimingTarget() {
            public void begin() {
                for (GelView view : views) {
                    InterpolatedGelModel interpolatedModel = new InterpolatedGelModel();
                    interpolatedModel.setInterpolateDistance(true);

                    interpolatedModel.setStart(view.getModel());
                    GelModel endModel = view.getModel().copy();

                    // move the rank supplier to the new reference instance as well
                    if (endModel.getRankSupplier() != null) {
                        endModel.getRankSupplier().setDistanceMatrixRefIndex(referenceIndex);
                    }

                    endModel.setDistanceMatrixRefIndex(referenceIndex);
                    interpolatedModel.setEnd(endModel);
                    view.setModel(interpolatedModel);
                    view.repaint();
                }
            }

            public void end() {
                for (GelView view : views) {
                    // Unwraps to the end copy so each view keeps the new reference index once the
                    // animation is over.
                    InterpolatedGelModel interpolatedModel = (InterpolatedGelModel) view.getModel();
                    GelModel model = interpolatedModel.getEnd();
                    view.setModel(model);
                    view.repaint();
                }
            }

            public void repeat() {
            }

            public void timingEvent(float fraction) {
                for (GelView view : views) {
                    ((InterpolatedGelModel) view.getModel()).setFraction(fraction);
                    view.repaint();
                }
            }
        });

        // Control points (0,0) and (1,1) with zero acceleration and deceleration make the fraction
        // advance at an even rate over the two seconds.
        animator.setInterpolator(new SplineInterpolator(0.0f, 0.0f, 1.0f, 1.0f));
        animator.setAcceleration(0.0f);
        animator.setDeceleration(0.0f);

        animator.start();
    }

    /**
     * Makes newReferenceModel the rank supplier and animates each view from its current theta
     * ranks to that model's ranks; distances do not move, because the end adapter forwards every
     * other call to the same model as the start.
     */
    private void changeReference(final GelModel newReferenceModel) {
        if (animator != null && animator.isRunning()) {
            animator.stop();
        }

        thetaRankSupplier = newReferenceModel;

        animator = new Animator(2000, new TimingTarget() {
            public void begin() {
                for (GelView view : views) {
                    InterpolatedGelModel interpolatedModel = new InterpolatedGelModel();
                    interpolatedModel.setStart(view.getModel());
                    GelModelAdapter endModel = new GelModelAdapter(view.getModel()) {
                        // rank taken from the new reference model's own ordering
                        public float getRankForTheta(int index) {
                            // Clearing and restoring the supplier around the call makes the
                            // reference answer without its current supplier, and leaves it as it
                            // was for later calls.
                            GelModel tmp = thetaRankSupplier.getRankSupplier();
                            thetaRankSupplier.setRankSupplier(null);
                            float rank = thetaRankSupplier.getRankForTheta(index);
                            thetaRankSupplier.setRankSupplier(tmp);
                            return rank;
                        }
                    };
                    interpolatedModel.setEnd(endModel);
                    view.setModel(interpolatedModel);

                    view.repaint();
                }
            }

            public void end() {
                for (GelView view : views) {
                    InterpolatedGelModel interpolatedModel = (InterpolatedGelModel) view.getModel();
                    // End keeps the start model rather than the adapter and attaches the new
                    // supplier to it, so the lasting change is the supplier; this includes the
                    // reference model itself.
                    GelModel model = interpolatedModel.getStart();
                    model.setRankSupplier(thetaRankSupplier);
                    view.setModel(model);
                    view.repaint();
                }
            }

            public void repeat() {
            }

            public void timingEvent(float fraction) {
                for (GelView view : views) {

                    ((InterpolatedGelModel) view.getModel()).setFraction(fraction);
                    view.repaint();
                }
            }
        });

        animator.setInterpolator(new SplineInterpolator(0.0f, 0.0f, 1.0f, 1.0f));
        animator.setAcceleration(0.0f);
        animator.setDeceleration(0.0f);

        animator.start();
    }

}
