package beldetia.sss.screen.handler;

/**
 * A screening method beside the fingerprints.
 */
public interface ScreenHandler {

    /**
     * Returns the handler of the descriptors in byte form.
     */
    ScreenHandlerBytes getBytesHandler();
}
