/*
 * Lists the ways rows can be merged, each with a readable label that toString returns and
 * getByValue looks up.
 */
package org.tornenex.genee.math.stat;

public enum CollapseMethodOption
{
    MAX_ABS("absolute maximum"),
    MAX("maximum"),
    MEAN("mean"),
    MEDIAN("median"),
    TRIMMED_MEAN("trimmed mean"),
    MIN("minimum"),
    MEDIAN_POLISH("median polish"),
    MAX_AVERAGE_PROBE("maximum average probe"),
    MAX_MEDIAN_PROBE("maximum median probe"),
    STANDARD_DEVIATION("standard deviation"),
    SUM("sum");

    private String name;

    /**
     * Matches the label, not the constant name, and is case-sensitive. An unknown or null value
     * throws IllegalArgumentException.
     */
    public static CollapseMethodOption getByValue(String value)
    {
        for (CollapseMethodOption p : CollapseMethodOption.values())
        {
            if (p.name.equals(value))
                return p;
        }
        throw new IllegalArgumentException();
    }

    CollapseMethodOption(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
