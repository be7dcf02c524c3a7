package org.tornenex.genee.cmap.scripts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;

/**
 * Output places and run reports of the command-line scripts.
 */
public class ScriptUtil {
    private ScriptUtil() {
    }

    /**
     * The directory a script writes to when no output file is given: the working directory.
     */
    public static File getOutputDir(Object args) {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Writes, next to the output file, "<output base name>_report.txt": the date, the script and
     * each option value of the parsed arguments (the getters of their interface), one per line.
     */
    public static void createReport(File outputFile, Object args) throws FileNotFoundException {
        File report = new File(outputFile.getAbsoluteFile().getParentFile(), IOUtil.getBaseFileName(outputFile) + "_report.txt");
        PrintWriter pw = new PrintWriter(report);
        try {
            pw.println("Date: " + Formatter.format(new Date()));
            pw.println("Output: " + outputFile.getPath());
            for (Class<?> c : args.getClass().getInterfaces()) {
                pw.println("Script: " + c.getName());
                Method[] methods = c.getMethods();
                Arrays.sort(methods, new Comparator<Method>() {
                    public int compare(Method m1, Method m2) {
                        return m1.getName().compareTo(m2.getName());
                    }
                });
                for (Method m : methods) {
                    if (m.getParameterTypes().length == 0 && m.getName().startsWith("get") && !m.getName().equals("getHelp")) {
                        Object value;
                        try {
                            value = m.invoke(args);
                        } catch (Exception e) {
                            value = null;
                        }
                        pw.println(m.getName().substring(3) + ": " + Formatter.toString(value));
                    }
                }
            }
        } finally {
            pw.close();
        }
    }
}
