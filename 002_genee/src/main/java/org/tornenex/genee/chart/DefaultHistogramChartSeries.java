/*
 * Counts float values into equal-width bins between a fixed minimum and maximum, and exposes each
 * bin as a chart item. An item's x span is the bin's range and its y is the bin's count, or its
 * share of the total when normalized. createInstance builds a series from every cell of a Dataset,
 * taking any NaN bound from the data, and add puts each non-NaN value in a bin while tracking the
 * largest count. Two static helpers suggest a bin count, one from the data's spread and one from a
 * value count.
 */
package org.tornenex.genee.chart;

import gnu.trove.list.array.TFloatArrayList;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.math.adjust.LogScaleUnivariateFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.TroveFloatList;

/**
 * Simple implementation of a {@link HistogramChartSeries}.
 */
public class DefaultHistogramChartSeries implements HistogramChartSeries {

  /**
   * Starting value of ymax, below any count, so the first add replaces it; getYMax returns it
   * while nothing has been added.
   */
  public static final int NaN_BIN = Integer.MIN_VALUE + 1;
  private int[] binNumberToOccurences;
  private float binSize = 1f;
  private String name;
  private float xmax;
  private float xmin;
  private int ymax;
  private boolean normalizedToOne = false;
  private long totalNumberOfOccurences;


  /**
   * Equal bounds are widened by 0.5 each way so the bins are not zero-width, e.g. 5 and 5 with 10
   * bins gives 4.5 to 5.5 and binSize 0.1; a bin count below 1 becomes 1.
   */
  public DefaultHistogramChartSeries(String name, int numberOfBins, float histogramMin, float histogramMax) {
    this.name = name;
    ymax = NaN_BIN;
    if (histogramMax == histogramMin) {
      histogramMin -= .5f;
      histogramMax += .5f;
    }
    xmax = histogramMax;
    xmin = histogramMin;
    numberOfBins = Math.max(numberOfBins, 1);
    binSize = ((xmax - xmin) / numberOfBins);
    binNumberToOccurences = new int[numberOfBins];
  }


  public float getBinSize() {
    return binSize;
  }

  public int getItemCount() {
    return binNumberToOccurences.length;
  }

  public String getName() {
    return name;
  }

  public float getX(int index) {
    return xmin + (index * binSize);
  }

  public float getXEnd(int index) {
    return xmin + (index * binSize) + binSize;
  }

  /**
   * The reported maximum lies one bin width past xmax.
   */
  public float getXMax() {
    return xmax + binSize;
  }

  public float getXMin() {
    return xmin;
  }

  public float getXStart(int index) {
    return xmin + (index * binSize);
  }

  /**
   * When normalized, the count is divided by the total taken at setNormalizedToOne(true), so
   * values added afterwards are not in that total.
   */
  public float getY(int index) {
    float val = binNumberToOccurences[index];
    return normalizedToOne ? val / totalNumberOfOccurences : val;
  }

  public float getYEnd(int index) {
    return getY(index);
  }

  public float getYMax() {
    return ymax;
  }

  public float getYMin() {
    return 0;
  }

  public float getYStart(int index) {
    return 0;
  }

  public void setNormalizedToOne(boolean normalizedToOne) {
    this.normalizedToOne = normalizedToOne;
    if (normalizedToOne) {
      totalNumberOfOccurences = 0;
      for (int i = 0, length = binNumberToOccurences.length; i < length; i++) {
        totalNumberOfOccurences += binNumberToOccurences[i];
      }
    }
  }

  /**
   * Truncates the offset from xmin to a bin index and clamps values out of range into the first or
   * last bin. With 0 to 10 in 4 bins of width 2.5, the value 7 maps to bin 2, and 10 gives index
   * 4, which is put in bin 3.
   */
  public int getBinForValue(float value) {
    int bin = (int) ((value - xmin) / binSize);
    if (bin < 0) {
      bin = 0;
    } else if (bin >= binNumberToOccurences.length) {
      bin = binNumberToOccurences.length - 1;
    }
    return bin;
  }

  public static DefaultHistogramChartSeries createInstance(
    Dataset dataset, int numberOfBins, float histogramMin, float histogramMax) {

    if (Float.isNaN(histogramMin)) {
      histogramMin = DatasetUtil.min(dataset);
    }
    if (Float.isNaN(histogramMax)) {
      histogramMax = DatasetUtil.max(dataset);
    }

    DefaultHistogramChartSeries series = new DefaultHistogramChartSeries(
      dataset.getName(), numberOfBins, histogramMin, histogramMax);
    for (int i = 0, rows = dataset.getRowCount(); i < rows; i++) {
      for (int j = 0, columns = dataset.getColumnCount(); j < columns; j++) {
        float value = dataset.getValue(i, j);
        series.add(value);
      }
    }

    return series;
  }

  public void add(float value) {
    if (!Float.isNaN(value)) {
      int bin = getBinForValue(value);
      binNumberToOccurences[bin]++;
      ymax = Math.max(ymax, binNumberToOccurences[bin]);
    }
  }


  /**
   * Gathers the non-NaN values, takes the width h = 3.5 * stdev / n^(1/3) and returns ceil(range /
   * h); e.g. 1000 values with stdev 2 give h = 0.7, and a range of 7 gives 10 bins.
   */
  public static int getNumberOfBinsScotts(Dataset dataset) {

    TFloatArrayList bin = new TFloatArrayList();

    for (int i = 0, rows = dataset.getRowCount(); i < rows; i++) {
      for (int j = 0, cols = dataset.getColumnCount(); j < cols; j++) {
        float d = dataset.getValue(i, j);
        if (!Float.isNaN(d)) {
          bin.add(d);
        }
      }
    }

    float stdev = FloatListStatUtils.stdev(new TroveFloatList(bin));
    float h = (float) (3.5f * stdev / Math.pow(bin.size(), (1.0 / 3.0)));
    return (int) Math.ceil((bin.max() - bin.min()) / h);
  }

  /**
   * One more than log2 of count, rounded up; for a count of 100, log2 is about 6.64, giving 8.
   */
  public static int getNumberOfBinsSturges(int count) {
    return (int) Math.ceil((LogScaleUnivariateFunction.log2(count) + 1f));
  }
}
