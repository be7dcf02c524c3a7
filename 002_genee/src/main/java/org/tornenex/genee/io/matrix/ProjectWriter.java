package org.tornenex.genee.io.matrix;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;

/**
 * Writes a project in a file format.
 */
public interface ProjectWriter {
    /**
     * @return the path name, with the format's extension added when it lacks one
     */
    String checkFileExtension(String pathname);

    String getFormatName();

    void write(Project project, PrintWriter pw) throws IOException;
}
