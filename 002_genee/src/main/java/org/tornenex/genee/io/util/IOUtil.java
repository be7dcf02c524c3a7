package org.tornenex.genee.io.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import gnu.trove.list.array.TIntArrayList;

import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.io.matrix.cls.ClsReader;
import org.tornenex.genee.matrix.DefaultClassVector;

/**
 * File names, paths, streams, downloads and small array helpers.
 */
public class IOUtil {

    private IOUtil() {
    }

    public static <T> Map<T, Integer> buildIndexMap(List<T> list) {
        Map<T, Integer> map = new LinkedHashMap<T, Integer>();
        for (int i = 0, size = list.size(); i < size; i++) {
            map.put(list.get(i), i);
        }
        return map;
    }

    /**
     * Copies the URL (or local path) to the file.
     *
     * @return true if the copy was made
     */
    public static boolean download(String url, File dest) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = isUrl(url) ? new URL(url).openStream() : new FileInputStream(url);
            os = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException x) {
            x.printStackTrace();
            return false;
        } finally {
            close(is);
            close(os);
        }
    }

    /**
     * The file name without directories and without its last extension (and without a ".gz" ending
     * first). Example: "/a/b/data.gct.gz" gives "data".
     */
    public static String getBaseFileName(String path) {
        String name = getName(path);
        if (name.toLowerCase().endsWith(".gz")) {
            name = name.substring(0, name.length() - 3);
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getBaseFileName(File file) {
        return getBaseFileName(file.getName());
    }

    public static BufferedReader getBufferedReader(String path) throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(path)));
    }

    public static BufferedReader getBufferedReader(File file) throws IOException {
        return getBufferedReader(getPath(file));
    }

    /**
     * The lower-cased text after the last '.', after a ".gz" ending is dropped; "" if there is
     * none. Example: "Data.GCT.gz" gives "gct".
     */
    public static String getExtension(String path) {
        String name = getName(path).toLowerCase();
        if (name.endsWith(".gz")) {
            name = name.substring(0, name.length() - 3);
        }
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * Opens a URL (http, https, ftp or file) or a local file; a name ending in ".gz" is
     * decompressed.
     */
    public static InputStream getInputStream(String path) throws IOException {
        InputStream is = isUrl(path) ? new URL(path).openStream() : new FileInputStream(path);
        if (path.toLowerCase().endsWith(".gz")) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    /**
     * The last component of a path or URL; a directory given with a trailing separator ("plate1/")
     * is named by its last component.
     */
    public static String getName(String path) {
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
            path = path.substring(0, path.length() - 1);
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    public static String getName(File file) {
        return file.getName();
    }

    /**
     * The canonical path, or the absolute path when the canonical one can not be had.
     */
    public static String getPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException x) {
            return file.getAbsolutePath();
        }
    }

    /**
     * A file in the directory named prefix + suffix, or prefix-n + suffix for the first n that
     * does not exist yet.
     */
    public static File getUniqueFile(String dir, String prefix, String suffix) {
        File f = new File(dir, prefix + suffix);
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, prefix + "-" + n + suffix);
        }
        return f;
    }

    /**
     * The content of the URL as text.
     */
    public static String getUrl(URL url) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        try {
            StringBuilder buf = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                buf.append(s).append('\n');
            }
            return buf.toString();
        } finally {
            br.close();
        }
    }

    public static boolean isNumber(Class<?> c) {
        return Number.class.isAssignableFrom(c) || c == Float.TYPE || c == Double.TYPE || c == Integer.TYPE
                || c == Long.TYPE || c == Short.TYPE || c == Byte.TYPE;
    }

    /**
     * The files in the directory that the filter accepts (all when it is null), in name order.
     */
    public static File[] listFiles(File dir, FileFilter filter) {
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * The files under the directory in name order, walking into subdirectories when recursive is
     * set. A null file filter takes every file and a null directory filter enters every
     * directory.
     *
     * @throws InterruptedException if the thread is interrupted during the walk
     */
    public static File[] listFiles(File dir, FileFilter fileFilter, FileFilter directoryFilter,
            ProgressNotifier notifier, boolean recursive) throws InterruptedException {
        List<File> result = new ArrayList<File>();
        listFiles(dir, fileFilter, directoryFilter, recursive, result);
        return result.toArray(new File[0]);
    }

    /**
     * Ranges and single numbers separated by commas: "2-5" gives 2, 3, 4, 5 and "1,3-4" gives
     * 1, 3, 4.
     */
    public static int[] rangeToIntArray(String s) {
        TIntArrayList list = new TIntArrayList();
        for (String token : s.split(",")) {
            token = token.trim();
            if (token.equals("")) {
                continue;
            }
            int dash = token.indexOf('-', 1);
            if (dash == -1) {
                list.add(Integer.parseInt(token));
            } else {
                int start = Integer.parseInt(token.substring(0, dash).trim());
                int end = Integer.parseInt(token.substring(dash + 1).trim());
                for (int i = start; i <= end; i++) {
                    list.add(i);
                }
            }
        }
        return list.toArray();
    }

    /**
     * Reads a class vector from a cls file.
     */
    public static DefaultClassVector readCls(String path) throws IOException {
        return new ClsReader().read(path);
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(int[] array) {
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * 0, 1, ..., n - 1.
     */
    public static int[] seqInt(int n) {
        int[] seq = new int[n];
        for (int i = 0; i < n; i++) {
            seq[i] = i;
        }
        return seq;
    }

    /**
     * Splits a line at tabs.
     */
    public static String[] split(String line) {
        return line.split("\t", -1);
    }

    /**
     * Splits a line at the separator into the given array. Array entries past the last token are
     * set to null; tokens past the end of the array are dropped.
     *
     * @return the number of tokens put into the array
     */
    public static int split(String line, String[] tokens, char separator) {
        int count = 0;
        int start = 0;
        int length = line.length();
        while (count < tokens.length) {
            int end = line.indexOf(separator, start);
            if (end == -1) {
                end = length;
            }
            tokens[count++] = line.substring(start, end);
            if (end == length) {
                break;
            }
            start = end + 1;
        }
        for (int i = count; i < tokens.length; i++) {
            tokens[i] = null;
        }
        return count;
    }

    /**
     * Removes one pair of surrounding double quotes.
     */
    public static String stripQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static float[] toFloat(double[] values) {
        float[] f = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            f[i] = (float) values[i];
        }
        return f;
    }

    public static int[] toIntArray(Collection<Integer> values) {
        int[] array = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            array[i++] = value;
        }
        return array;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException x) {
            }
        }
    }

    private static boolean isUrl(String path) {
        String lc = path.toLowerCase();
        return lc.startsWith("http:") || lc.startsWith("https:") || lc.startsWith("ftp:") || lc.startsWith("file:");
    }

    private static void listFiles(File dir, FileFilter fileFilter, FileFilter directoryFilter, boolean recursive,
            List<File> result) throws InterruptedException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (f.isDirectory()) {
                if (recursive && (directoryFilter == null || directoryFilter.accept(f))) {
                    listFiles(f, fileFilter, directoryFilter, true, result);
                }
            } else if (fileFilter == null || fileFilter.accept(f)) {
                result.add(f);
            }
        }
    }
}
