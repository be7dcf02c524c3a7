package org.tornenex.genee.heatmap;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import gnu.trove.list.array.TLongArrayList;

/**
 * A table over a tab-delimited text file too large to read into memory: the offset of each line
 * is indexed once, and lines are read when their cells are asked for (the last lines read are
 * kept).
 */
public class SeekableLineInputStreamTableModel extends AbstractTableModel implements Closeable {

    private static final int CACHE_SIZE = 1000;

    private final RandomAccessFile file;

    private final TLongArrayList offsets = new TLongArrayList();

    private final int columnCount;

    private final Map<Integer, String[]> cache = new LinkedHashMap<Integer, String[]>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String[]> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public SeekableLineInputStreamTableModel(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            long length = file.length();
            try (InputStream in = new BufferedInputStream(new FileInputStream(path), 1 << 16)) {
                long offset = 0;
                int c;
                boolean lineStart = true;
                while ((c = in.read()) != -1) {
                    if (lineStart) {
                        offsets.add(offset);
                        lineStart = false;
                    }
                    offset++;
                    if (c == '\n') {
                        lineStart = true;
                    }
                }
            }
            columnCount = offsets.isEmpty() || length == 0 ? 0 : getLine(0).length;
        } catch (IOException | RuntimeException e) {
            try {
                file.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    public synchronized void close() throws IOException {
        file.close();
    }

    private synchronized String[] getLine(int row) {
        String[] tokens = cache.get(row);
        if (tokens == null) {
            try {
                long start = offsets.get(row);
                long end = row + 1 < offsets.size() ? offsets.get(row + 1) : file.length();
                byte[] bytes = new byte[(int) (end - start)];
                file.seek(start);
                file.readFully(bytes);
                String line = new String(bytes, StandardCharsets.UTF_8);
                int cut = line.length();
                while (cut > 0 && (line.charAt(cut - 1) == '\n' || line.charAt(cut - 1) == '\r')) {
                    cut--;
                }
                tokens = line.substring(0, cut).split("\t", -1);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            cache.put(row, tokens);
        }
        return tokens;
    }

    @Override
    public int getRowCount() {
        return columnCount == 0 ? 0 : offsets.size();
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Object getValueAt(int row, int column) {
        String[] tokens = getLine(row);
        return column < tokens.length ? tokens[column] : null;
    }
}
