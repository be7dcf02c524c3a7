/*
 * Wraps a StandardizerAlchemistController for callers that launch or embed the Standardizer, and
 * passes visibility queries and changes to the controller's application frame. A standalone start
 * runs `createAndShowGUI` on the event-dispatch thread. That method shows a splash screen, builds
 * the controller on a single-thread executor, and disposes of the splash whether or not
 * construction succeeded. `launch` takes the same path through `main`.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.util.SplashScreenUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Standardizer Alchemist.
 *
 */
public class StandardizerAlchemist implements AlchemistLaunchable {
    /**
     * Set by whichever constructor runs, so it is never null on a constructed instance.
     */
    private StandardizerAlchemistController controller = null;

    //** constructors **************************************************************

    public StandardizerAlchemist() {
        // Uses the controller's default title together with the standard element configuration
        // resource.
        this(StandardizerAlchemistController.DEFAULT_TITLE);
    }

    public StandardizerAlchemist(String title) {
        this(title, "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
    }

    /**
     * The controller, and with it the whole wizard, is built at construction time. The frame stays
     * hidden until `setVisible(true)` is called.
     */
    public StandardizerAlchemist(String title, String elementConfigurationPath) {
        controller = new StandardizerAlchemistController(title, elementConfigurationPath);
    }

    //** public functions **********************************************************

    public void setVisible(boolean visible) {
        controller.getAlchemist().getApplicationFrame().setVisible(visible);
    }

    public boolean isVisible() {
        return controller.getAlchemist().getApplicationFrame().isVisible();
    }

    public Alchemist getAlchemist() {
        return controller.getAlchemist();
    }

    public StandardizerAlchemistController getController() {
        return controller;
    }

    //** private functions **********************************************************

    private static void createAndShowGUI() {
        MarvinBasedAlchemistApplication.setLookAndFeel(); 
        
        SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.Standardizer, StandardizerAlchemist.class.getResource("/beldetia/alchemist/images/standardizer_splash.jpg"));
        // The controller is constructed and shown on a worker thread instead of the event-dispatch
        // thread that runs this method, while the splash is on screen.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    StandardizerAlchemistController controller = new StandardizerAlchemistController();
                    controller.getAlchemist().getApplicationFrame().setVisible(true);
                } catch (Exception ex) {
                    AlchemistErrorDialog.showError(ex);
                } finally {
                    // The `finally` block removes the splash after both a successful start and a
                    // construction failure.
                    MarvinSplashScreen.disposeSplash();
                }
            }
        });
        // Lets the one submitted task finish, then the worker thread ends. The executor accepts no
        // more tasks after this call.
        executor.shutdown();
    }

    //** main **********************************************************************

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    //** AlchemistLaunchable *******************************************************

    public void launch() {
        // `main` never reads its arguments, so passing null is enough.
        main(null);
    }
}
