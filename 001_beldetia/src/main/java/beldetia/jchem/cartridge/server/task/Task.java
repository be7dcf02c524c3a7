/*
 * Base class for server jobs; every instance is kept in a static map under a sequential id, so a
 * job can be listed, looked up, disposed or killed from anywhere. Each task is a TimedResource, so
 * an idle timeout can dispose it, and disposal always removes its map entry. Killing a task
 * disposes it and registers a ZombieTask under the same id. Until the zombie is removed or its own
 * timeout disposes it, get throws KilledTaskException for that id.
 */
package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.KilledTaskException;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Task extends TimedResource {
    private static final Logger logger = Logger.getLogger(Task.class.getName());

    /**
     * incrementAndGet makes the first id 1 and keeps ids unique across threads.
     */
    private static AtomicLong taskCounter = new AtomicLong();
    /**
     * Holds live tasks and zombies. The map is concurrent, so the static queries can iterate while
     * tasks are added or removed.
     */
    private static final ConcurrentHashMap<Long, Task> taskList = new ConcurrentHashMap<Long, Task>();

    private long id;
    private String jccSessionId;
    private String userName;
    private String userAssignedOp;
    private Date startTime;
    private String description;

    protected Task(SessionInfo sessionInfo, String userAssignedOp, String description,
            int timeOutInSeconds) throws IOException {
        // A value of -1 makes TimedResource read the timeout from configuration, and an effective
        // value of zero or less gives a timer that never fires. The timer is already counting
        // before this constructor registers the task.
        super(timeOutInSeconds);

        // A null session (a local call) leaves the task without session id and user.
        this.jccSessionId = sessionInfo == null ? null : sessionInfo.getSessionId();
        this.userName = sessionInfo == null ? null : sessionInfo.getUserName();
        this.userAssignedOp = userAssignedOp;
        this.description = description;
        id = taskCounter.incrementAndGet();
        startTime = GregorianCalendar.getInstance().getTime();
        taskList.put(id, this);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Task is created: " + this);
        }
    }

    /**
     * The zombie keeps the killed task's id, owner and start time. put restores the map entry that
     * the killed task's dispose just removed.
     */
    private Task(Task task, int timeOutInSeconds) throws IOException {
        super(timeOutInSeconds);

        this.id = task.id;
        this.jccSessionId = task.jccSessionId;
        this.userName = task.userName;
        this.userAssignedOp = task.userAssignedOp;
        this.description = "*** Zombie *** of " + task.description;
        this.startTime = task.startTime;
        taskList.put(id, this);
    }

    @Override
    public void dispose() throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Called", new Exception("trace call stack"));
        }

        // finally removes the registry entry even if cancelling the timer throws.
        try {
            super.dispose();
        } finally {
            taskList.remove(id);
        }
    }

    public long getId() {
        return id;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public TaskInfo toTaskInfo() throws Exception {
        TaskInfo ti = new TaskInfo();
        ti.id = id;
        ti.jccSessionId = jccSessionId;
        ti.userName = userName;
        ti.userAssignedOpId = userAssignedOp;
        ti.startTime = startTime;
        // Zombies report 0. Timeout and reschedule date are null when the task has a no-op timer.
        ti.memoryUsed = getMemoryUsage();
        ti.description = getDescription();
        ti.timeout = getTimeout();
        ti.lastRescheduled = getLastRescheduleDate();
        return ti;
    }

    @Override
    public String toString() {
        try {
            return getClass().getName() + " [id=" + id + ", jccSessionId="
                    + jccSessionId + ", userName=" + userName
                    + ", userAssignedOp=" + userAssignedOp + ", startTime="
                    + startTime + ", description=" + getDescription()
                    + ", memoryUsed=" + getMemoryUsage() + "]";
        } catch (Throwable cause) {
            throw new RuntimeException(cause);
        }
    }

    public static String listActiveTasks() {
        StringBuffer sb = new StringBuffer();
        Iterator<Task> iter = taskList.values().iterator();

        while (iter.hasNext()) {
            sb.append(iter.next()).append("");
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info(sb.toString());
        }

        return sb.toString();
    }

    public static TaskInfo[] getTaskInfos(String userId) throws Exception {
        ArrayList<TaskInfo> infos = new ArrayList<TaskInfo>();
        Task task;
        Iterator<Task> iter = taskList.values().iterator();

        while (iter.hasNext()) {
            task = iter.next();

            // A null userId selects every task, zombies included. Otherwise only tasks with a
            // matching userName are selected, so a task created without a session never matches.
            if ((userId == null) || (userId.equals(task.userName))) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Adding " + task.getClass().getName() + "@"
                            + task.id);
                }

                infos.add(task.toTaskInfo());
            }
        }

        TaskInfo[] taskInfos = new TaskInfo[infos.size()];
        infos.toArray(taskInfos);
        return taskInfos;
    }

    /**
     * Returns 0 when no task has this id and 1 otherwise; a null userId skips the owner check. The
     * method shares the class lock with get, so get cannot run between this disposal and the
     * zombie's registration.
     */
    public static synchronized int killTask(String userId, Long taskId) throws Exception {
        Task task = taskList.get(taskId);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Found " + task + " for taskId=" + taskId);
        }

        if (task == null) {
            return 0;
        }

        if ((userId != null) && !userId.equals(task.userName)) {
            throw new JccSecurityException(userId
                    + " is not allowed to kill tasks of " + task.userName);
        }

        // Killing an id a second time removes its zombie instead of creating another.
        if (task instanceof ZombieTask) {
            taskList.remove(taskId);
            return 1;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Killing " + task.getClass().getName() + ": " + task.toString());
        }

        task.dispose();

        new ZombieTask(task, userId);

        return 1;
    }

    public static int removeZombies(String userId) {
        int count = 0;
        Task task;
        Iterator<Task> iter = taskList.values().iterator();

        while (iter.hasNext()) {
            task = iter.next();

            // Only zombies are counted and removed. Removal through the iterator deletes the map
            // entry.
            if ((userId == null) || userId.equals(task.userName)) {
                if (task instanceof ZombieTask) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Removing " + task.getClass().getName()
                                + "@" + task.id + " as zombie");
                    }

                    iter.remove();
                    count++;
                }
            }
        }

        return count;
    }

    public static synchronized Task get(long id) throws KilledTaskException {
        Task task = taskList.get(id);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Found " + task + " for id=" + id);
        }

        // tryToCatchMe always throws, so a killed id yields KilledTaskException naming the killer
        // and the kill time. An unknown id yields null.
        if ((task != null) && (task instanceof ZombieTask)) {
            ZombieTask zombie = (ZombieTask) task;
            zombie.tryToCatchMe();
        }

        return task;
    }

    public static void dispose(long id) throws Exception {
        Task task = taskList.get(id);

        if (task != null) {
            task.dispose();
        }
    }

    /**
     * Estimates an int array's size in bytes, for example 1000 ints give 1000 * 4 * 1.01 = 4040.
     */
    public static long intArrayMemory(int size) {
        // 4 bytes per int + 1%
        return (long) (size * 4 * 1.01);
    }
    
    public static class ZombieTask extends Task {
        /**
         * Set when the zombie is built, right after the kill.
         */
        private Date deathDate = new Date();
        private String killerUserId;

        protected ZombieTask(Task task, String killerUserId) throws IOException {
            // The zombie's lifetime defaults to 86400 seconds. When that timer fires, dispose
            // drops the zombie from the registry.
            super(task, JccConfig.getInstance().getInt("beldetia.jchem.cartridge.zombie.task.timeout", 86400));
            this.killerUserId = killerUserId;
        }
        
        @Override
        public Long getMemoryUsage() throws Exception {
            return 0L;
        }

        private void tryToCatchMe() throws KilledTaskException {
            throw new KilledTaskException("Task killed by " + killerUserId
                    + " on " + deathDate);
        }
    }    
}
