/*
 * Holds the fragment-removal settings: a method that picks which fragments to keep or remove, and
 * a measure by which fragments are compared, written as attributes of a Removal element. The
 * setters check values against lowercase allow-lists, so the check ignores case, but the value is
 * stored and written exactly as given.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class RemoveFragmentElement extends ConfigElement {
    
    public static final String PROPERTY_KEY_METHOD = "Method";
    public static final String PROPERTY_KEY_MEASURE = "Measure";
    
    public static final String PROPERTY_VALUE_KEEPLARGEST = "keepLargest";
    public static final String PROPERTY_VALUE_KEEPSMALLEST = "keepSmallest";
    public static final String PROPERTY_VALUE_REMOVELARGEST = "removeLargest";
    public static final String PROPERTY_VALUE_REMOVESMALLEST = "removeSmallest";

    public static final String PROPERTY_VALUE_ATOMCOUNT = "atomCount";
    public static final String PROPERTY_VALUE_MOLMASS = "molMass";
    
    /**
     * Stored lowercase so that contains() on a lowercased input works as a case-insensitive check.
     */
    private static final Collection<String> VALID_METHOD = Arrays.asList(new String[] {
            PROPERTY_VALUE_KEEPLARGEST.toLowerCase(), PROPERTY_VALUE_KEEPSMALLEST.toLowerCase(), 
            PROPERTY_VALUE_REMOVELARGEST.toLowerCase(), PROPERTY_VALUE_REMOVESMALLEST.toLowerCase()});

    private static final Collection<String> VALID_MEASURE = Arrays.asList(new String[] {
            PROPERTY_VALUE_ATOMCOUNT.toLowerCase(), PROPERTY_VALUE_MOLMASS.toLowerCase()});
    
    private String method;
    private String measure;
    
    public RemoveFragmentElement() {
        method = PROPERTY_VALUE_KEEPLARGEST;
        measure = PROPERTY_VALUE_ATOMCOUNT;
    }
    
    @Override
    public boolean isDefault() {
        // Compares case-sensitively, so after setMethod("KEEPLARGEST") the element is valid yet
        // not default.
        return (method.equals(PROPERTY_VALUE_KEEPLARGEST) && 
                measure.equals(PROPERTY_VALUE_ATOMCOUNT));
    }

    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "Removal");
        // <Removal Method="removeLargest" Measure="atomCount" />
        e.addAttribute(PROPERTY_KEY_METHOD, method);
        e.addAttribute(PROPERTY_KEY_MEASURE, measure);
    }

    @Override
    protected void validate() {
        // Both values must be allowed; a null field would throw NullPointerException from
        // toLowerCase().
        setValid(VALID_MEASURE.contains(measure.toLowerCase()) && 
                VALID_METHOD.contains(method.toLowerCase()));
    }
    
    // ========= Getters/Setters =========
    
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) throws IllegalArgumentException {
        // The input is not normalized, so the stored value keeps the caller's casing; a null
        // argument throws NullPointerException here.
        if (!VALID_METHOD.contains(method.toLowerCase())) throw new IllegalArgumentException("Invalid value '" + 
                method + "'" + "\nAllowed values: " + VALID_METHOD.toString());
        String oldValue = this.method;
        this.method = method;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_METHOD, oldValue, method);
        validate();
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) throws IllegalArgumentException {
        // Same rule as setMethod: the case-insensitive check happens first, and a rejected value
        // leaves the measure and listeners untouched.
        if (!VALID_MEASURE.contains(measure.toLowerCase())) throw new IllegalArgumentException("Invalid value '" + 
                measure + "'" + "\nAllowed values: " + VALID_MEASURE.toString());
        String oldValue = this.measure;
        this.measure = measure;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_MEASURE, oldValue, measure);
        validate();
    }
    
    @Override
    public RemoveFragmentElement clone() throws CloneNotSupportedException {
        // Both fields are Strings, so nothing further is copied.
        RemoveFragmentElement c = (RemoveFragmentElement) super.clone();
        return c;
    }
}
