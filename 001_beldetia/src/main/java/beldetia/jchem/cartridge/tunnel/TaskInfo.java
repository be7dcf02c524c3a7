/*
 * Public fields describe one running task: numeric id, session id, user, caller-chosen operation
 * id, description, start time, memory used, timeout and last reschedule time.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;
import java.util.Date;

public class TaskInfo implements Serializable
{
    public long id;
    public String jccSessionId;
    public String userName;
    public String userAssignedOpId;
    public String description;
    public Date startTime;
    /**
     * These are boxed types, so memoryUsed and timeout may be null, and toString prints them as
     * "null".
     */
    public Long memoryUsed;
    public Integer timeout;
    public Date lastRescheduled;

    public String toString()
    {
        return "TaskInfo [id=" + id +
               ", jccSessionId=" + jccSessionId +
               ", userName=" + userName +
               ", userAssignedOpId=" + userAssignedOpId +
               ", description=" + description +
               ", startTime=" + startTime +
               ", memoryUsed=" + memoryUsed +
               ", timeout=" + timeout +
               ", lastRescheduled=" + lastRescheduled +
               "]";
    }
}
