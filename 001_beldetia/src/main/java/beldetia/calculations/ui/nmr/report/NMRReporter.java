/*
 * Contract for report writers: set a prediction name and a template, given as a path or as text,
 * then write the report to a file path.
 */
package beldetia.calculations.ui.nmr.report;

import java.io.IOException;

public interface NMRReporter {

  public void setPredictionName(String predictionName);

  public void setTemplatePath(String path);

  public void setTemplate(String template);

  public void report(String path) throws IOException;

}
