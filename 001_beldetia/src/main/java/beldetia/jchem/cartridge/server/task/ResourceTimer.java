package beldetia.jchem.cartridge.server.task;

import java.util.Date;

public interface ResourceTimer {
    
    /**
     * Creates a new scheduled task cancelling previous tasks.
     */
    public void touch();

    /**
     * Cancels current task.
     */
    public void cancel();

    /**
     * Seconds, or null when the resource has no idle timeout.
     */
    Integer getTimeout();
    Date getLastRescheduleDate();
}
