/*
 * Loads a project from a GCTX or HDF5 file through GctxReader.readProject, optionally limited to
 * row and column subsets. A path that does not name an existing local file is first downloaded
 * into a temporary .gctx file, which is deleted once reading returns or fails.
 */
package org.tornenex.genee.io.matrix.gctx;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.util.IOUtil;

public class GctxProjectReader implements ProjectReader {

    private static final List<String> SUFFIXES = Arrays.asList("h5", "gctx");

    @Override
    public List<String> getFileSuffixes() {
        return SUFFIXES;
    }

    @Override
    public String getFormatName() {
        return "gctx";
    }

    @Override
    public Project read(String path) throws IOException {
        // Passes no row or column subsets and marks both as sorted.
        return read(path, null, null, true, true);
    }

    public Project read(
            String path,
            int[] rowIndices,
            int[] columnIndices,
            boolean rowIndicesAreSorted,
            boolean columnIndicesAreSorted) throws IOException {
        File tmpFile = null;
        // Anything not found on disk, such as a remote address, is downloaded before reading.
        if (!new File(path).exists()) {
            try {
                tmpFile = File.createTempFile(IOUtil.getBaseFileName(path), ".gctx");
            } catch (IOException | IllegalArgumentException x) {
                // the name may not be usable as a temp file prefix (such as one shorter than three
                // characters), so fall back to a default name
                tmpFile = File.createTempFile("download", ".gctx");
            }
            IOUtil.download(path, tmpFile);
            // The temporary file's canonical path replaces the given path, so readProject opens
            // the local copy.
            path = tmpFile.getCanonicalPath();
        }
        try {
            return GctxReader.readProject(path, rowIndices, columnIndices, rowIndicesAreSorted, columnIndicesAreSorted);
        } catch (Exception e) {
            // Any failure from the reader is wrapped so callers only handle IOException.
            throw new IOException(e);
        } finally {
            // Runs on both success and failure; a file given as a local path is never deleted
            // because tmpFile stays null.
            if (tmpFile != null) {
                // Clean up temp file if it was used
                tmpFile.delete();
            }
        }
    }
}
