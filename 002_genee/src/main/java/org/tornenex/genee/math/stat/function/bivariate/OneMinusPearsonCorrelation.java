package org.tornenex.genee.math.stat.function.bivariate;

/**
 * One minus the Pearson correlation; the computation is PearsonCorrelationDistance's.
 */
public class OneMinusPearsonCorrelation extends PearsonCorrelationDistance {
}
