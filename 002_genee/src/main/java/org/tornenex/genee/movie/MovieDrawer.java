/*
 * Callback interface the controller uses to build chart datasets from a dataset slice, take them
 * back for display, repaint, and learn when playback starts or stops.
 */
package org.tornenex.genee.movie;

import java.io.File;
import java.io.IOException;

import org.tornenex.genee.heatmap.XYChartDatasetCollection;
import org.tornenex.genee.matrix.Dataset;

public interface MovieDrawer
{
    void setFrameData(XYChartDatasetCollection chartDatasets);
    XYChartDatasetCollection createChartDatasets(Dataset dataset);
    void paintFrame();
    void saveFrameImage(Dataset dataset, String text, File file, String format) throws IOException;
    void setMovieRunning(boolean movieRunning);
}
