/*
 * Static helpers for finding data files on disk: a plate directory by name, a single GCT or GCTX
 * file inside it by data type, and the column and row counts encoded in such a file name. Both
 * root directories come from the plate.dir and brew.dir system properties and fall back to fixed
 * paths when those are unset. The DataFile constants supply the name fragment that getGctFile
 * matches.
 */
package org.tornenex.genee.cmap;

import java.io.File;
import java.io.FileFilter;

public class L1000Util {

    public static final String PLATE_DIR =
            System.getProperty("plate.dir") != null ?
                    System.getProperty("plate.dir") : "/xchip/cogs/data/plates/processed";
    public static final String BREW_DIR =
            System.getProperty("brew.dir") != null ?
                    System.getProperty("brew.dir") : "/xchip/cogs/data/brew";

    private L1000Util() {}

    public static int getColumnCount(final String filename) {
        // Parses the text between the last 'n' and the last 'x' before the last '.'. For
        // "P_n384x978.gct" this gives 384. No 'n' may follow the size part.
        String s = filename.substring(filename.lastIndexOf('n') + 1, filename.lastIndexOf('x', filename.lastIndexOf('.')));
        return Integer.parseInt(s);
    }

    public static File getGctFile(final DataFile dataFileType, File dir, final boolean isPlateDir) {
        final String s = dataFileType.toString();
        // Z-score data types, whose constant names start with ZS, live in a zs subfolder of a
        // plate directory.
        if (isPlateDir && s.startsWith("ZS")) {
            dir = new File(dir, "zs");
        }
        if (dir.exists()) {
            final String text = dataFileType.text;
            final File[] gct = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    final String name = pathname.getName();
                    return (name.endsWith(".gct") || name.endsWith(".gctx")) && name.contains(text);
                }
            });
            // Zero or several matching files give null, so the caller never gets an arbitrary pick
            // among candidates.
            if (gct.length == 1) {
                return gct[0];
            }
        }

        return null;
    }

    public static File getPlateDir(final String plateName) {
        final File topLevelDir = new File(PLATE_DIR);
        if (!topLevelDir.exists()) {
            return null;
        }

        final File[] secondLevelDirs = topLevelDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return pathname.isDirectory();
            }
        });

        // Searches two levels below PLATE_DIR and returns the first entry, in listing order, whose
        // name equals plateName; gives null when the root or a match is missing.
        for (final File secondLevelDir : secondLevelDirs) {
            final File[] plateDirs = secondLevelDir.listFiles();
            for (final File plateDir : plateDirs) {
                if (plateDir.getName().equals(plateName)) {
                    return plateDir;
                }
            }
        }

        return null;
    }

    public static int getRowCount(final String filename) {
        // Parses the text between the last '.' and the last 'x' before it. For "P_n384x978.gct"
        // this gives 978.
        String s = filename.substring(filename.lastIndexOf('x', filename.lastIndexOf('.')) + 1, filename.lastIndexOf('.'));
        return Integer.parseInt(s);
    }

    /**
     * Each constant carries the text that must appear in a data file's name for getGctFile to
     * select it.
     */
    public enum DataFile {
        GEX("_GEX_"),
        INF("_INF_"),
        NORM("_NORM_"),
        QNORM("_QNORM_"),
        ZSQNORM("_ZSQNORM_"),
        ZSINF("_ZSINF_"),
        COMPZ_MODZ_RANK("_COMPZ.MODZ_RANK_"),
        COMPZ_MODZ_SCORE("_COMPZ.MODZ_SCORE_n");

        private String text;

        DataFile(final String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
