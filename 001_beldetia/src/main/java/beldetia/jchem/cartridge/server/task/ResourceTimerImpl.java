/*
 * Disposes a Resource once it has been idle for a fixed number of seconds. The constructor
 * schedules one TimerTask on a daemon Timer. touch cancels that task and schedules a fresh one,
 * which restarts the countdown and the reschedule date. cancel drops the task and stops the Timer
 * for good. When the task fires, it calls dispose on the resource and logs any failure instead of
 * rethrowing it.
 */
package beldetia.jchem.cartridge.server.task;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A timer for {@link Resource}s.
 */
public class ResourceTimerImpl implements ResourceTimer {
    
    private static final Logger logger = Logger.getLogger(ResourceTimerImpl.class.getName());
    
    /**
     * Used to schedule timeout of a Resource.
     */
    private Timer timer = new Timer(true);

    /**
     * Resource this timer disposes on timeout.
     */
    private Resource resource;
    

    /**
     * The last date of rescheduling (cancelling not included).
     */
    private Date lastRescheduleDate;

    /**
     * Timeout in seconds.
     */
    private int idleTimeout;
    
    /**
     * Non-null while a countdown is pending. touch relies on it to tell a live timer from a
     * cancelled one, and scheduleForTimeout refuses to run unless it is null.
     */
    private volatile TimerTask currentTask;
    
    public ResourceTimerImpl(Resource resource, int idleTimeout) throws IOException {
        this.resource = resource;

        // Zero or negative values are refused; TimedResource builds this class only for positive
        // timeouts and uses a no-op timer otherwise.
        if (idleTimeout <= 0) {
            throw new IllegalArgumentException("Invalid timeout value: " + idleTimeout);
        }

        this.idleTimeout = idleTimeout;

        scheduleForTimeout();
    }
    
    /**
     * Precondition: no task is pending. Callers must null currentTask first, as touch does, or
     * this throws IllegalStateException.
     */
    private void scheduleForTimeout() {
        if (currentTask != null) {
            throw new IllegalStateException(this + " has a pending timer task");
        }
                
        currentTask = new TimerTask() {
            @Override
            public void run() {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Timer (timeout=" + idleTimeout + " for "
                            + resource + " expired!");
                }

                // Any Throwable from dispose is logged rather than rethrown, so it never escapes
                // into the Timer thread. For a TimedResource, dispose calls cancel here, which
                // also stops this Timer.
                try {
                    resource.dispose();

                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(resource + " disposed as a result of timeout.");
                    }

                } catch (Throwable cause) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE,
                                "Error while disposing " + resource, cause);
                    }

                }
            }
        };
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Scheduling timer task for " + resource
                    + " for " + idleTimeout + " seconds...");
        }
                
        // Schedule the timeout TimerTask.
        timer.schedule(currentTask, idleTimeout * 1000L);
        // Taken after scheduling, so it marks when the current countdown began; cancelling leaves
        // it unchanged.
        lastRescheduleDate = GregorianCalendar.getInstance().getTime();
    }
    
    /**
     * Synchronized so concurrent cancels and reschedules cannot interleave between clearing
     * currentTask and scheduling its replacement.
     */
    private synchronized void touch(boolean reschedule) {        
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Trying to cancel timer task for " + resource
                    + " (reschedule=" + reschedule + ")...");
        }
        
        if (currentTask == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(this + " has no pending timer tasks anymore");
            }
            
            if (reschedule) {
                throw new IllegalStateException("Results are already unavailable (possibly due to idle timeout)");
            } else {
                return;
            }
        }
        
        currentTask.cancel();
        currentTask = null;
                
        if (reschedule) {
            scheduleForTimeout();

        } else {
            // Stopping the Timer ends its thread, and nothing more can be scheduled on it.
            // currentTask stays null, so a later touch throws and a later cancel returns early.
            timer.cancel();
            return;
        }
    }
    
    @Override
    public void touch() {
        touch(true);
    }
    
    @Override
    public void cancel() {
        touch(false);
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("lastRescheduled=").append(lastRescheduleDate);
        sb.append(", timeout=").append(idleTimeout);
        return sb.toString();
    }

    @Override
    public Integer getTimeout() {
        return idleTimeout;
    }
    
    @Override
    public synchronized Date getLastRescheduleDate() {
        return lastRescheduleDate;
    }
}
