package beldetia.alchemist.metabolizer;

import beldetia.alchemist.MarvinBasedAlchemistApplication;

import javax.swing.Action;

/**
 * Hands the application to each action of the menu configuration under
 * "AlchemistApplication_AppInstance", where the actions look for it.
 */
public class DefaultActionConfigurer implements MarvinBasedAlchemistApplication.ActionConfigurer {

    private final MarvinBasedAlchemistApplication application;

    public DefaultActionConfigurer(MarvinBasedAlchemistApplication application) {
        this.application = application;
    }

    public void configure(String id, Action action) {
        action.putValue(MarvinBasedAlchemistApplication.APP_INSTANCE_KEY, application);
    }
}
