/*
 * Holds a straight line y = m*x + b as a float function, with its text form built once when the
 * line is made.
 */
package org.tornenex.genee.math.stat;

import java.text.NumberFormat;

import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;

public class Line implements UnivariateFloatFunction
{
    final float m;
    final float b;
    final String string;

    public Line(float m, float b)
    {
        this.m = m;
        this.b = b;

        // Uses the default locale with at most two fraction digits. For example, m = 0.5 and b = 2
        // read "y = 0.5*x  + 2", with the two spaces coming from the joined parts.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        string = "y = " + nf.format(m) + "*x " + " + " + nf.format(b);
    }

    public float evaluate(float x)
    {
        return m * x + b;
    }

    public float getB()
    {
        return b;
    }

    public float getM()
    {
        return m;
    }

    public String toString()
    {
        return string;
    }
}
