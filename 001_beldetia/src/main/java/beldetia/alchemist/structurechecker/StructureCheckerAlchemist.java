/*
 * Wraps a structure-checking wizard controller so it can be started as a standalone application or
 * through the launch hook, forwarding visibility and frame access to the controller's application
 * frame. The entry point queues GUI creation on the event dispatch thread. That step sets the look
 * and feel and shows a splash image, then builds a new controller on a single background thread
 * and shows its frame. The splash is disposed whether or not construction succeeds.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

public class StructureCheckerAlchemist implements AlchemistLaunchable {

    /**
     * Assigned by every constructor (all chain to the three-argument one), so the forwarding
     * methods never see it null.
     */
    private StructureCheckerController controller = null;

    public StructureCheckerAlchemist() {
        this(StructureCheckerController.DEFAULT_TITLE);
    }

    public StructureCheckerAlchemist(String title) {

        // Falls back to the bundled default checker configuration resource on the classpath.
        this(title, "/beldetia/checkers/resource/defaultcheckerconfig.xml");
    }

    public StructureCheckerAlchemist(String title, String elementConfigurationPath) {
        controller = new StructureCheckerController(title, elementConfigurationPath);
    }

    public void setVisible(boolean visible) {
        controller.getAlchemist().getApplicationFrame().setVisible(visible);
    }

    public boolean isVisible() {
        return controller.getAlchemist().getApplicationFrame().isVisible();
    }

    public Alchemist getAlchemist() {
        return controller.getAlchemist();
    }

    public StructureCheckerController getController() {

        return controller;
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event dispatch thread.
     */
    private static void createAndShowGUI() {

        MarvinBasedAlchemistApplication.setLookAndFeel();
        SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.Structure_Checker,
                StructureCheckerAlchemist.class.getResource("/beldetia/alchemist/images/structurechecker_splash.jpg"));

        // Controller construction runs off the event dispatch thread, which stays free to keep
        // painting the splash meanwhile.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    StructureCheckerController controller = new StructureCheckerController();
                    controller.getAlchemist().getApplicationFrame().setVisible(true);
                } catch (Exception e) {
                    AlchemistErrorDialog.showError(e);
                } finally {
                    // Runs even when construction throws, so the splash is removed after the error
                    // dialog as well.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
        // Accepts no further jobs; the single queued job still runs, and the worker thread ends
        // after it.
        executor.shutdown();

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Schedule a job for the event dispatching thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    public void launch() {
        // main never reads its arguments, so null is enough here.
        main(null);
    }
}
