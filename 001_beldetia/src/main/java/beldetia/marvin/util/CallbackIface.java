package beldetia.marvin.util;

/**
 * Receives named callbacks with one argument and gives a result.
 */
public interface CallbackIface {

    Object callback(String name, Object arg);
}
