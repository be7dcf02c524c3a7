/*
 * Shared base for the ionization (pKa) calculators: it holds the user options annotated with
 * @Parameter and builds the calculation objects lazily. setMolecule validates the input and stores
 * the error list. Later calls pass through inputCheck, which throws until a valid molecule is set.
 * The chain runs from standardizer to calcMolecule to Ionizer to PKaLargeModel, each built on
 * first request from the one before. Each option setter passes through invalidate, which drops
 * every cached object whenever the value really changes, so the next request rebuilds the chain
 * with the new settings. Subclasses supply the tautomerization plugin used for standardization.
 */
package beldetia.calculations.pka;

import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorException;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.Result;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Parameter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains the options, which are common in all ionization based plugins.
 */
public abstract class IonizationBasedCalculator implements Calculator {

    public enum ModelType {
        @Parameter(name = "small", description = "optimized for at most 8 ionizable atoms")
        SMALL,
        @Parameter(name = "large", description = "optimized for a large number of ionizable atoms")
        LARGE;
        
        @Override
        public String toString() {
            // Lower-cases the constant name, so SMALL prints as "small", matching its @Parameter
            // name; the other enums below do the same.
            return super.toString().toLowerCase();
        }
    }
    
    public enum CalculationType {
        @Parameter(name = "pka")
        PKA,
        @Parameter(name = "acidic")
        ACIDIC,
        @Parameter(name = "basic")
        BASIC;
        
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }
    
    public enum CalculationMode {
        @Parameter(name = "micro")
        MICRO,
        @Parameter(name = "macro")
        MACRO;
        
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }
    
    public enum PKaPrefix {
        @Parameter(name = "static")
        STATIC,
        @Parameter(name = "dynamic")
        DYNAMIC;
        
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    @Parameter(name = "model", shortName = "d", description = "calculation model")
    protected ModelType model = ModelType.SMALL;
    
    @Parameter(name = "mode", shortName = "m", description = "")
    protected CalculationMode mode = CalculationMode.MACRO;
    
    @Parameter(name = "prefix", shortName = "P", description = "")
    protected PKaPrefix prefix = PKaPrefix.STATIC;
    
    @Parameter(name = "min", shortName = "i", description = "min basic pKa")
    protected double basicpKaLowerLimit = -10;
    
    @Parameter(name = "max", shortName = "x", description = "max acidic pKa")
    protected double acidicpKaUpperLimit = 20;
    
    @Parameter(name = "temperature", shortName = "T", description = "temperature in Kelvin")
    protected double temperature = 298;
    
    @Parameter(name = "considertautomerization", shortName = "M", description = "consider tautomerization and resonance")
    protected boolean considerTautomerization = false;
    
    @Parameter(name = "correctionlibrary", shortName = "L", description = "correction library ID")
    protected String correctionLibrary = "";
    
    /**
     * Passed to the Ionizer as its MspHCalc flag, and also required for getLargeModel to compute
     * the macro species distribution.
     */
    protected boolean mscalc = true;
    protected int maxIons = 8;
    protected Ionizer ionizer = null;
    protected PKaLargeModel proteinIonization = null;

    protected Molecule calcMolecule;
    protected Molecule molecule;

    protected StandardMoleculeCalculator standardizer;
    /**
     * Validation errors from the last setMolecule call; null means no molecule has been set yet,
     * and an empty list means the input passed.
     */
    protected List<Result> result;

    private String licenseEnvironment = "";

    private CalculatorLogger logger;

    
    @Override
    public boolean setMolecule(Molecule molecule) {
        // Runs before the field is replaced so any change of molecule discards the cached
        // standardizer, ionizer and large model; with no previous molecule it always discards
        // them.
        invalidate(this.molecule, molecule);
        this.molecule = molecule;
        List<Result> checkList = new ArrayList<>();
        // The checks are the validator defaults plus R-group and valence checks, and only the
        // first error found is logged.
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorInputValidator.Result.RGROUP);
        checkList.add(CalculatorInputValidator.Result.VALENCE);
        result = CalculatorInputValidator.getErrorList(molecule, checkList);
        if (!result.isEmpty()) {
            getLogger().log(molecule, getClass().getSimpleName(), new CalculatorException(result.get(0).getMessage()));
        }
        return result.isEmpty();
    }

    public ModelType getModel() {
        return model;
    }

    public void setModel(ModelType model) {
        invalidate(this.model, model);
        this.model = model;
    }

    public CalculationMode getMode() {
        return mode;
    }

    public void setMode(CalculationMode mode) {
        invalidate(this.mode, mode);
        this.mode = mode;
    }

    public PKaPrefix getPrefix() {
        return prefix;
    }

    public void setPrefix(PKaPrefix prefix) {
        invalidate(this.prefix, prefix);
        this.prefix = prefix;
    }

    public double getBasicpKaLowerLimit() {
        return basicpKaLowerLimit;
    }

    public void setBasicpKaLowerLimit(double minBasicPKa) {
        invalidate(this.basicpKaLowerLimit, minBasicPKa);
        this.basicpKaLowerLimit = minBasicPKa;
    }

    public double getAcidicpKaUpperLimit() {
        return acidicpKaUpperLimit;
    }

    public void setAcidicpKaUpperLimit(double maxAcidicPKa) {
        invalidate(this.acidicpKaUpperLimit, maxAcidicPKa);
        this.acidicpKaUpperLimit = maxAcidicPKa;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        invalidate(this.temperature, temperature);
        this.temperature = temperature;
    }

    public boolean isConsiderTautomerization() {
        return considerTautomerization;
    }

    public void setConsiderTautomerization(boolean considerTautomerization) {
        invalidate(this.considerTautomerization, considerTautomerization);
        this.considerTautomerization = considerTautomerization;
    }

    public String getCorrectionLibrary() {
        return correctionLibrary;
    }

    public void setCorrectionLibrary(String correctionLibrary) {
        invalidate(this.correctionLibrary, correctionLibrary);
        this.correctionLibrary = correctionLibrary;
    }

    public boolean isMscalc() {
        return mscalc;
    }

    public void setMscalc(boolean mscalc) {
        invalidate(this.mscalc, mscalc);
        this.mscalc = mscalc;
    }

    public int getMaxIons() {
        return maxIons;
    }

    public void setMaxIons(int maxIons) {
        invalidate(this.maxIons, maxIons);
        this.maxIons = maxIons;
    }


    /**
     * Built once per cache lifetime. setProperties reaches getIonizer for the correction library
     * path, so the Ionizer is created and calculated first. The species distribution step runs
     * only when the model is LARGE, the ionizer reports ion overflow and mscalc is true. It throws
     * CalculatorException through isOverflowCalculation when the input is invalid.
     */
    protected PKaLargeModel getLargeModel() throws CalculatorException {
        if (proteinIonization == null) {
            proteinIonization = new PKaLargeModel();
            proteinIonization.setMolecule(getCalcMolecule());
            setProperties(proteinIonization);
            proteinIonization.calcMacropKa();
            if (isOverflowCalculation() && mscalc) {
                proteinIonization.calcMacroSpeciesDistribution();
            }
        }
        return proteinIonization;
    }

    protected Ionizer getIonizer() {
        if (ionizer == null) {
            ionizer = new Ionizer();
            ionizer.setMolecule(getCalcMolecule());
            setProperties(ionizer);
            // The field is already set at this point, so this call returns the new instance and
            // calculatepKa runs once per cache lifetime.
            getIonizer().calculatepKa();
        }
        return ionizer;
    }

    protected StandardMoleculeCalculator getStandardizer() {
        if (standardizer == null) {
            standardizer = new StandardMoleculeCalculator(molecule, false);
        }
        return standardizer;
    }

    protected Molecule getCalcMolecule() {
        if (calcMolecule == null) {
            // Caches the standardized copy that the Ionizer and PKaLargeModel work on, so it is
            // recomputed only after invalidate clears it.
            calcMolecule = getStandardizer().calculate(getStandardizationPlugin(), true);
        }
        return calcMolecule;
    }
    
    /**
     * Compares by equals on the boxed values, so setting an option to its current value, such as
     * setTemperature(298) on a fresh object, keeps all caches and returns false. A null old value
     * always clears them. The validation result is not cleared here.
     */
    protected <T> boolean invalidate(T oldValue, T newValue) {
        if (oldValue == null || !oldValue.equals(newValue)) {
            calcMolecule = null;
            ionizer = null;
            proteinIonization = null;
            standardizer = null;
            return true;
        }
        return false;
    }
    
    protected void setProperties(Ionizer ionizer) {
        ionizer.setModelType(ModelType.LARGE.equals(model));
        ionizer.setmicropKaCalc(CalculationMode.MICRO.equals(mode));
        // The prefix is passed as an integer code: STATIC becomes 1 and DYNAMIC becomes 2.
        ionizer.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        ionizer.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        ionizer.setBasicpKaLowerLimit(basicpKaLowerLimit);
        ionizer.setTemperature(temperature);
        ionizer.setCorrectionLibrary(correctionLibrary);
        ionizer.setMspHCalc(mscalc);
        ionizer.setMaxIons(maxIons);
    }

    protected void setProperties(PKaLargeModel proteinIonization) {
        proteinIonization.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        proteinIonization.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        proteinIonization.setBasicpKaLowerLimit(basicpKaLowerLimit);
        proteinIonization.setCorrectionLibraryAbsolutePath(getIonizer().getCorrectionLibraryAbsolutePath());
    }
    
    
    public boolean isOverflowCalculation() throws CalculatorException {
        inputCheck();
        // Calls inputCheck first, so this throws instead of returning false when no valid molecule
        // is set.
        return ModelType.LARGE.equals(model) && getIonizer().getIonOverflowStatus();
    }
    
    protected final void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }
    
    
    public String getProductName() {
        return "Protonation Plugin Group";
    }
    
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }
    
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }
    
    protected final void inputCheck() throws CalculatorException {
        if (result == null) {
            // Before any setMolecule call, a NOINPUT error is stored and then thrown. It stays in
            // place until setMolecule replaces the list.
            result = Arrays.asList(new Result[]{Result.NOINPUT});
        }
        if (!result.isEmpty()) {
            throw new CalculatorException(result.get(0).getMessage());
        }
    }

    public List<Result> getErrorResultList() {
        return result;
    }
    
    protected abstract TautomerizationPlugin getStandardizationPlugin();

    protected CalculatorLogger getLogger() {
        if (logger == null) {
            logger = new CalculatorLogger();
            // The default logger is silent. Passing null to setLogger makes the next call create a
            // fresh silent one.
            logger.setLogLevel(CalculatorLogger.Level.OFF);
        }
        return logger;
    }

    @Override
    public void setLogger(CalculatorLogger logger) {
        this.logger = logger;
    }
    
}
