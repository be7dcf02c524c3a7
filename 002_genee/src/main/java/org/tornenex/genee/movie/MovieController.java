/*
 * Plays a sequence of frames over the current project's original dataset and hands each frame to a
 * drawer to paint. setMovieGenerator must run before start, goToFrame or getNumberOfFrames, since
 * they all read movieFrames. Showing a frame slices the full dataset by that frame's row and
 * column indices and asks the drawer to build chart datasets from the slice. When interpolation is
 * on, each chart is wrapped in an interpolated dataset whose source is the previous frame's
 * destination. The animator's begin and repeat callbacks advance the frame, and each timing tick
 * sets the fraction and repaints.
 */
package org.tornenex.genee.movie;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.chart.DefaultXYInterpolatedChartDataset;
import org.tornenex.genee.chart.XYChartDataset;
import org.tornenex.genee.chart.XYInterpolatedChartDataset;
import org.tornenex.genee.chart.XYInterpolatedChartDatasetSupplier;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.XYChartDatasetCollection;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class MovieController
{
    private Animator animator;
    /**
     * A value of -1 means no frame is shown yet; repeat adds one before showing, so playback from
     * -1 shows frame 0 first.
     */
    private int frameIndex = -1;
    private MovieFrame[] movieFrames;
    private TimingTarget internalTimingTarget;
    private XYInterpolatedChartDataset[] interpolatedChartDatasets;
    private MovieDrawer movieDrawer;
    private MovieGenerator movieGenerator;
    private Project project;
    private Dataset fullDataset;
    private List<TimingTarget> timingTargets = new ArrayList<TimingTarget>();
    /**
     * This is the length of one animator cycle, and one cycle covers one frame transition.
     */
    private int transitionTime = 1000; //ms
    private boolean doInterpolation = true;
    private XYChartDatasetCollection chartDatasetCollection;

    public MovieController(MovieDrawer movieDrawer)
    {
        setMovieDrawer(movieDrawer);
    }

    public void addTimingTarget(TimingTarget t) {
        timingTargets.add(t);
    }

    public int getFrameIndex() {return frameIndex;}
    /**
     * Throws NullPointerException until setMovieGenerator has filled movieFrames.
     */
    public int getNumberOfFrames() {return movieFrames.length;}

    public void goToFrame(int frameIndex)
    {
        stop();
        setFrame(frameIndex);
    }

    public boolean isRunning()
    {
        return animator != null ? animator.isRunning() : false;
    }

    public void setFrameIndex(int frameIndex) {this.frameIndex = frameIndex;}

    /**
     * Rebuilds the frames from the application's current project, rewinds to -1 and returns the
     * new frame count.
     */
    public int setMovieGenerator(MovieGenerator movieGenerator)
    {
        this.movieGenerator = movieGenerator;
        project = Application.getProject();
        fullDataset = project.getOriginalDataset();
        movieFrames = movieGenerator.generate(project);
        frameIndex = -1;
        return movieFrames.length;
    }

    public void start()
    {
        stop();
        // At the last frame, rewinding lets start replay from frame 0 instead of sitting on the
        // end.
        if (frameIndex == movieFrames.length-1) frameIndex = -1;
        // The cycle count is the number of frames after the current one, at least 1. With 5 frames
        // and frameIndex 1 there are 3 cycles: begin shows frame 2, and the two cycle boundaries
        // show frames 3 and 4.
        animator = new Animator(transitionTime, Math.max(1, movieFrames.length-frameIndex-1),
                Animator.RepeatBehavior.LOOP, internalTimingTarget);
        // Each call makes a new animator, so the external targets are attached again every time.
        for (TimingTarget t : timingTargets) animator.addTarget(t);
        animator.start();
    }

    public void stop()
    {
        if (animator != null && animator.isRunning()) animator.stop();
    }

    public void reset()
    {
        stop();
        // Regenerates the frames and rebuilds the internal timing target, which also drops the
        // cached interpolated datasets.
        setMovieGenerator(movieGenerator);
        setMovieDrawer(movieDrawer);
    }

    private void setFrame(int frameIndex)
    {
        // Clamps into 0..count-1; for example 7 with 5 frames becomes 4, so a repeat past the end
        // shows the last frame again.
        if (frameIndex >= getNumberOfFrames()) {
            frameIndex = getNumberOfFrames()-1;
        }
        else if (frameIndex < 0) {
            frameIndex = 0;
        }

        MovieController.this.frameIndex = frameIndex;
        final int[] modelRowIndices = movieFrames[frameIndex].getRowModelIndices();
        final int[] modelColumnIndices = movieFrames[frameIndex].getColumnModelIndices();
        Dataset currentDataset = DatasetUtil.sliceView(fullDataset, modelRowIndices, modelColumnIndices);
        chartDatasetCollection = movieDrawer.createChartDatasets(currentDataset);
        chartDatasetCollection.setText(movieFrames[frameIndex].getName());

        if (doInterpolation) {
            // The wrappers are reused across frames and rebuilt only when the chart count changes
            // or after setMovieDrawer clears them. The cast requires every chart dataset to
            // implement XYInterpolatedChartDatasetSupplier.
            if (interpolatedChartDatasets == null ||
                    interpolatedChartDatasets.length != chartDatasetCollection.size()) {
                interpolatedChartDatasets = new DefaultXYInterpolatedChartDataset[chartDatasetCollection.size()];
                for (int i=0; i<interpolatedChartDatasets.length; i++) {
                    interpolatedChartDatasets[i] = ((XYInterpolatedChartDatasetSupplier)chartDatasetCollection.getChartDataset(i)).createXYInterpolatedChartDataset(null);
                }
            }
            for (int i=0; i<interpolatedChartDatasets.length; i++) {
                XYChartDataset previousDest = interpolatedChartDatasets[i].getDestination();
                // Using the previous destination as the source makes the motion start from what is
                // on screen. A fresh wrapper has no destination yet, so source and destination are
                // the same chart and that frame shows no motion.
                interpolatedChartDatasets[i].setSource(previousDest != null ? previousDest : chartDatasetCollection.getChartDataset(i));
                interpolatedChartDatasets[i].setDestination(chartDatasetCollection.getChartDataset(i));
                // The raw chart is swapped for its wrapper so the drawer paints the interpolated
                // values.
                chartDatasetCollection.setChartDataset(i,interpolatedChartDatasets[i]);
            }
            movieDrawer.setFrameData(chartDatasetCollection);
        }
        else {
            movieDrawer.setFrameData(chartDatasetCollection);
        }

        // Only the axis the generator steps along is written to the project as the selection.
        if (movieGenerator.isByRow()) {
            project.setSelectedModelRowIndices(modelRowIndices);
        }
        else {
            project.setSelectedModelColumnIndices(modelColumnIndices);
        }
        movieDrawer.paintFrame();
    }

    private void setMovieDrawer(MovieDrawer _movieDrawer)
    {
        this.movieDrawer = _movieDrawer;
        this.interpolatedChartDatasets = null;
        // The anonymous target reads the controller's fields when each callback runs, so it always
        // sees the current frameIndex, datasets and doInterpolation.
        internalTimingTarget = new TimingTarget()
        {
            @Override public void begin()
            {
                movieDrawer.setMovieRunning(true);
                // The first frame is shown right away here, because repeat is otherwise only
                // called between cycles.
                repeat();
            }

            @Override public void end()
            {
                // Setting the fraction to 1 leaves the destination frame fully shown even when
                // playback is stopped part-way through a transition.
                if (doInterpolation) {
                    for (int i=0; i<interpolatedChartDatasets.length; i++) {
                        interpolatedChartDatasets[i].setFraction(1f);
                        chartDatasetCollection.setChartDataset(i,interpolatedChartDatasets[i]);
                    }
                    movieDrawer.setFrameData(chartDatasetCollection);
                }
                movieDrawer.setMovieRunning(false);
                movieDrawer.paintFrame();
            }

            @Override public void repeat()
            {
                // Because setFrame clamps, running past the last frame holds that frame.
                setFrame(frameIndex+1);
            }

            @Override public void timingEvent(float fraction)
            {
                // The fraction runs from 0 to 1 over the current cycle and moves every wrapper
                // from its source toward its destination.
                if (doInterpolation) {
                    for (XYInterpolatedChartDataset d : interpolatedChartDatasets) {
                        d.setFraction(fraction);
                    }
                }
                movieDrawer.paintFrame();
            }

        };
    }

    public MovieFrame[] getMovieFrames() {
        return movieFrames;
    }

    public MovieDrawer getMovieDrawer() {
        return movieDrawer;
    }

    public Dataset getDataset() {
        return fullDataset;
    }

    public void setDoInterpolation(boolean _doInterpolation) {
        this.doInterpolation = _doInterpolation;
    }

    public int getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
        // A running animator keeps its duration; start always builds a new Animator with the
        // current transitionTime anyway.
        if (animator != null && !animator.isRunning()) animator.setDuration(transitionTime);
    }
}
