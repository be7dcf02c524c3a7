package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource with timeout for idle time.
 */
public abstract class TimedResource implements Resource {

    private static final Logger logger = Logger.getLogger(TimedResource.class.getName());

    public static final String GLOBAL_TIMEOUT_KEY = "scanresult.timeout";

    /**
     * Zero or a negative timeout means no idle timeout, and a timer that does nothing is used.
     */
    public static final int DEFAULT_GLOBAL_TIMEOUT = 0;

    /**
     * Used to keep track of idle time.
     */
    private ResourceTimer timer;

    /**
     * A timeOutInSeconds of -1 means the value comes from configuration. Any other value,
     * including 0, is used as is.
     */
    protected TimedResource(int timeOutInSeconds) throws IOException {
        this.timer = createTimer(timeOutInSeconds);
    }

    @Override
    public void dispose() throws Exception {
        timer.cancel();
    }

    private ResourceTimer createTimer(int optionTimeout) throws IOException {
        int effectiveTimeout = getTimeout(optionTimeout);

        // Non-positive values get the no-op timer, since ResourceTimerImpl rejects them.
        if (effectiveTimeout <= 0) {
            return createNullTimer();
        } else {
            return new ResourceTimerImpl(this, effectiveTimeout);
        }
    }

    /**
     * Returns the timeout value for this resource in the following order:
     * <ol>
     * <li>the given timeout if it is not -1,
     * <li>the "&lt;simple class name&gt;.timeout" setting,
     * <li>the "scanresult.timeout" global setting.
     * </ol> 
     * @param timeout the proposed timeout value to be used directly
     * 
     * @throws IOException 
     */
    private int getTimeout(int timeout) throws IOException {
        if (timeout != -1) {
            return timeout;
        }
        
        return getTimeoutFromConfig();
    }

    /**
     * Gets timeout from configuration.
     * 
     * @return timeout value for this resource based on configuration.
     * @throws IOException 
     */
    private int getTimeoutFromConfig() throws IOException {
        int resourceTimeout = getResourceSpecificTimeout();
        // A class-specific value of -1 or below falls back to the global setting. 0 disables the
        // timeout for this class.
        int timeout = (resourceTimeout > -1) ? resourceTimeout
                : getGlobalTimeout();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + timeout + "..." );
        }
        
        return timeout;
    }

    private int getGlobalTimeout() throws IOException {
        int timeout = 0;
        String value = JccConfig.getInstance().getProperty(GLOBAL_TIMEOUT_KEY);

        if (value != null) {
            // A non-numeric value throws NumberFormatException.
            timeout = Integer.parseInt(value);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + timeout + "...");
        }
        
        return timeout;
    }

    /**
     * Returns a resource specific property of this object
     * 
     * @return -1 if not set, the value otherwise
     * @throws IOException 
     */
    private int getResourceSpecificTimeout() throws IOException {
        // getClass() gives the runtime subclass, so the key follows the concrete class. For a
        // nested class the text after the last dot keeps the outer name, e.g.
        // Task$ZombieTask.timeout.
        String srName = getClass().getName();
        int lastDotPos = srName.lastIndexOf('.');
        String value = JccConfig.getInstance().getProperty(
                srName.substring(lastDotPos + 1) + ".timeout");

        if (value == null) {
            return -1;
        } else {
            return Integer.parseInt(value);
        }
    }

    private static ResourceTimer createNullTimer() {
        return new ResourceTimer() {
            @Override
            public void touch() {
            }

            @Override
            public void cancel() {
            }

            @Override
            public Integer getTimeout() {
                return null;
            }

            @Override
            public Date getLastRescheduleDate() {
                return null;
            }
        };
    }

    /**
     * Restarts the idle countdown. With a real timer this throws IllegalStateException after
     * dispose().
     */
    protected void touch() {
        timer.touch();
    }

    /**
     * Returns the timeout value for this resource.
     * 
     * @return <code>null</code> if global, resource specific, and
     *         options' timeouts are all unspecified or not positive.
     *         Otherwise <code>int</code> timeout value for this
     *         resource
     * 
     */
    public Integer getTimeout() {
        return timer.getTimeout();
    }


    public Date getLastRescheduleDate() {
        return timer.getLastRescheduleDate();
    }

    @Override
    public String toString() {
        // The null checks allow toString() before the constructor has assigned the timer. -1
        // stands for no timeout.
        long timeout = -1;

        if (timer != null) {
            Integer timeoutValue = timer.getTimeout();
            timeout = (timeoutValue == null) ? -1 : timeoutValue.intValue();
        }

        Date lastRescheduleDate = null;

        if (timer != null) {
            lastRescheduleDate = timer.getLastRescheduleDate();
        }

        return getClass().getName()
                + "[super=" + super.toString()
                + ",timeout=" + timeout
                + ",lastRescheduled=" + lastRescheduleDate + "]";
    }
}
