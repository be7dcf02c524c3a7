package beldetia.alchemist;

/**
 * A long job of a wizard, run in its own thread: {@link #initializeTask()} returns the length of
 * the job, {@link #calculate()} does it while updating {@link #current}, and {@link #finished()}
 * sets the summary in {@link #statMessage}. The progress page clones the task for each run.
 */
public abstract class AlchemistTask implements Cloneable {

    /** Set to stop the job. */
    protected volatile boolean canceled = false;
    /** Set by the job when it has nothing more to do. */
    protected volatile boolean done = false;
    /** The amount of work done, out of {@link #lengthOfTask}. */
    protected volatile long current = 0;
    /** The amount of work. */
    protected long lengthOfTask = 0;
    /** The summary shown when the job has ended. */
    protected String statMessage = "";

    private volatile boolean running = false;
    private volatile boolean ended = false;
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Prepares the job.
     *
     * @return the amount of work
     */
    protected abstract long initializeTask();

    /**
     * Does the job.
     */
    protected abstract void calculate();

    /**
     * Sets the summary after the job.
     */
    protected abstract void finished();

    /**
     * Runs the job in a new thread of the given priority.
     */
    public void go(int priority) {
        running = true;
        ended = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                startTime = System.currentTimeMillis();
                try {
                    lengthOfTask = initializeTask();
                    if (!canceled) {
                        calculate();
                    }
                } finally {
                    done = true;
                    endTime = System.currentTimeMillis();
                    try {
                        finished();
                    } finally {
                        running = false;
                        ended = true;
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setPriority(priority);
        thread.start();
    }

    /**
     * Asks the job to stop.
     */
    public void stop() {
        canceled = true;
    }

    public long getLengthOfTask() {
        return lengthOfTask;
    }

    public long getCurrent() {
        return current;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * @return true while the job's thread runs
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return true once the job's thread has ended and the summary is set
     */
    public boolean isEnded() {
        return ended;
    }

    /**
     * @return the summary of the ended job
     */
    public String getMessage() {
        return statMessage;
    }

    /**
     * @return the time the job took (or takes so far) as h:mm:ss
     */
    public String calcTime() {
        long end = endTime >= startTime && !running ? endTime : System.currentTimeMillis();
        long seconds = Math.max(0, end - startTime) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AlchemistTask task = (AlchemistTask) super.clone();
        task.canceled = false;
        task.done = false;
        task.current = 0;
        task.running = false;
        task.ended = false;
        return task;
    }
}
