package beldetia.marvin.util;

/**
 * A module that answers calls by name, as plug-ins loaded by class name do.
 */
public interface CallbackIface {

    /**
     * Calls the named function with its argument and returns its answer.
     */
    Object callback(String name, Object arg);
}
