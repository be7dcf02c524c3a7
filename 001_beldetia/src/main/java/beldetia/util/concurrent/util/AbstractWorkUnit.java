package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

/**
 * Base of work units.
 */
public abstract class AbstractWorkUnit implements WorkUnit {

    public abstract Object process(Object input) throws Exception;
}
