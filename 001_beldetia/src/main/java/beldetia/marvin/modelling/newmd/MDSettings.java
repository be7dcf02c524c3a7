package beldetia.marvin.modelling.newmd;

/**
 * Settings of a molecular dynamics run.
 */
public class MDSettings {

    /**
     * Force field type: Dreiding.
     */
    public static final int DREIDING = 0;
    /**
     * Force field type: MMFF94.
     */
    public static final int MMFF94 = 2;

    private int forceFieldType = DREIDING;
    private boolean naturals = true;
    private boolean coolInternals = true;
    private double stepSize = 0.5;
    private double temperature = 300;
    private double thermostatTimeConstant = 10.0;
    private int stepsPerStructure = 200;
    private long seed = 12345L;

    public int getForceFieldType() {
        return forceFieldType;
    }

    public void setForceFieldType(int forceFieldType) {
        this.forceFieldType = forceFieldType;
    }

    /**
     * Cool along the bond lengths and angles of the molecule (true) or along the bond lengths and
     * the angles not centered in rings (false).
     */
    public boolean isNaturals() {
        return naturals;
    }

    public void setNaturals(boolean naturals) {
        this.naturals = naturals;
    }

    /**
     * Whether the velocities along the stiff internal coordinates are removed at each step.
     */
    public boolean isCoolInternals() {
        return coolInternals;
    }

    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    /**
     * Time step in femtoseconds.
     */
    public double getStepSize() {
        return stepSize;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Target temperature in Kelvin.
     */
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * Coupling time of the Berendsen thermostat in femtoseconds.
     */
    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    public void setThermostatTimeConstant(double thermostatTimeConstant) {
        this.thermostatTimeConstant = thermostatTimeConstant;
    }

    /**
     * MD steps between two structures handed out.
     */
    public int getStepsPerStructure() {
        return stepsPerStructure;
    }

    public void setStepsPerStructure(int stepsPerStructure) {
        this.stepsPerStructure = stepsPerStructure;
    }

    /**
     * Seed of the initial velocities.
     */
    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }
}
