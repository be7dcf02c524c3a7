package org.tornenex.genee.io.matrix;

import java.io.IOException;
import java.util.List;

import org.tornenex.genee.heatmap.Project;

/**
 * Reads a file format into a project.
 */
public interface ProjectReader {
    /**
     * @return the file name suffixes, without the dot, that this reader takes
     */
    List<String> getFileSuffixes();

    String getFormatName();

    Project read(String pathname) throws IOException;
}
