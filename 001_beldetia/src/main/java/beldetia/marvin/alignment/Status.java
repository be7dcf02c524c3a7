package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one optimization: the scores, the step count and time, the limits reached and the
 * status of each molecule.
 */
public class Status {

    private double volumeScore = 0;
    private double constraintScore = 0;
    private boolean converged = true;
    private int stepCount = 0;
    private long time = 0;
    private boolean stepLimitReached = false;
    private boolean timeLimitReached = false;
    private List<StatusMol> statusMols = new ArrayList<StatusMol>();

    /**
     * Adds the molecule's status; one already held for the same molecule ID is replaced.
     */
    void addStatusMol(StatusMol s) {
        for (int i = 0; i < statusMols.size(); i++) {
            if (statusMols.get(i).getMolID() == s.getMolID()) {
                statusMols.set(i, s);
                return;
            }
        }
        statusMols.add(s);
    }

    public StatusMol getStatusMol(int i) {
        return statusMols.get(i);
    }

    public int getStatusMolCount() {
        return statusMols.size();
    }

    public double getVolumeScore() {
        return volumeScore;
    }

    void setVolumeScore(double volumeScore) {
        this.volumeScore = volumeScore;
    }

    public double getConstraintScore() {
        return constraintScore;
    }

    void setConstraintScore(double constraintScore) {
        this.constraintScore = constraintScore;
    }

    public boolean isConverged() {
        return converged;
    }

    void setConverged(boolean converged) {
        this.converged = converged;
    }

    public int getStepCount() {
        return stepCount;
    }

    void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    public boolean isStepLimitReached() {
        return stepLimitReached;
    }

    void setStepLimitReached(boolean stepLimitReached) {
        this.stepLimitReached = stepLimitReached;
    }

    public boolean isTimeLimitReached() {
        return timeLimitReached;
    }

    void setTimeLimitReached(boolean timeLimitReached) {
        this.timeLimitReached = timeLimitReached;
    }

    /**
     * A copy whose molecule statuses are copies too.
     */
    @Override
    public Status clone() {
        Status s = new Status();
        s.volumeScore = volumeScore;
        s.constraintScore = constraintScore;
        s.converged = converged;
        s.stepCount = stepCount;
        s.time = time;
        s.stepLimitReached = stepLimitReached;
        s.timeLimitReached = timeLimitReached;
        for (StatusMol m : statusMols) {
            s.statusMols.add(m.clone());
        }
        return s;
    }

    @Override
    public String toString() {
        String s = "volume: " + volumeScore + " constraint: " + constraintScore + " steps: " + stepCount
                + " converged: " + converged + "\n";
        for (StatusMol m : statusMols) {
            s += m.detailedInfo() + "\n";
        }
        return s;
    }
}
