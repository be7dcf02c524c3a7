package org.tornenex.genee.application;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.tornenex.genee.chart.*;
import org.tornenex.genee.heatmap.*;
import org.tornenex.genee.heatmap.visualization.ChartAction;
public class ChartScratchTest {
  @Test public void t() throws Exception {
    GeneeTestApplication.start();
    File gct = new File(Files.createTempDirectory("ch").toFile(), "ch.gct");
    Files.write(gct.toPath(), "#1.2\n3\t3\nName\tDescription\ta\tb\tc\ng1\td\t1\t2\t30\ng2\td\t2\t4\t10\ng3\td\t3\t8\t20\n".getBytes());
    java.util.Set<ProjectGENEEResultTreeNode> before = GeneeTestApplication.documents("ch.gct");
    Application.open(gct.getPath());
    final Project project = GeneeTestApplication.waitForNewDocument("ch.gct", before).getProject();
    GuiDriver.edt(new Callable<Void>() { public Void call() {
      project.setRowSortOrder(java.util.Arrays.asList(new SortKeys.VectorSortKey("id", SortOrder.DESCENDING, true)));
      project.setColumnSortOrder(java.util.Arrays.asList(new SortKeys.VectorSortKey("id", SortOrder.DESCENDING, false)));
      System.out.println("ROWS " + java.util.Arrays.toString(project.getModelRowIndices(false,false)) + " COLS " + java.util.Arrays.toString(project.getModelColumnIndices(false,false)));
      project.setSelectedModelRowIndices(new int[]{0, 2});
      project.setSelectedModelColumnIndices(new int[]{0, 1});
      System.out.println("SELROWS " + java.util.Arrays.toString(project.getModelRowIndices(true,true)) + " SELCOLS " + java.util.Arrays.toString(project.getModelColumnIndices(true,true)));
      return null; }});
    for (String name : new String[]{"Histogram", "Box Plot", "Row Profiles", "Column Profiles", "Dot Plot"}) {
      GuiDriver.clickLater(GuiDriver.menuItem(name));
      final Dialog w = GuiDriver.waitForDialog(name);
      GuiDriver.edt(new Callable<Void>() { public Void call() {
        GENEEChart c = GuiDriver.find(w, ChartAction.ChartPanel.class).getChart();
        for (XYChartDataset d : c.getDatasets()) for (int s = 0; s < d.getSeriesCount(); s++) {
          StringBuilder sb = new StringBuilder(name + " series " + d.getSeriesName(s) + ":");
          for (int i = 0; i < d.getItemCount(s); i++) sb.append(" (" + d.getX(s, i) + "," + d.getY(s, i) + ")");
          System.out.println(sb);
        }
        w.dispose();
        return null; }});
    }
  }
}
