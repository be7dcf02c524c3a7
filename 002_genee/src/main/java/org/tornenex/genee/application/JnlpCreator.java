/*
 * Generates Java Web Start launch files: main calls createJnlpFile for each of three maximum heap
 * sizes, once for the dev site and once for production, writing six files. Each file is built as
 * one XML string listing the application jar, every jar in a local library folder, per-platform
 * native library jars and the main class. The string is then written to a local website folder.
 */
package org.tornenex.genee.application;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class JnlpCreator {
    
    public static void main(String[] args) throws Exception {
        // These are the only three values createJnlpFile accepts; any other value throws
        // IllegalArgumentException.
        String[] mems = new String[] {"1100m", "2048m", "10240m"};
        for (String m : mems) {
            createJnlpFile(true, m); // dev
            createJnlpFile(false, m); // prod
        }
    }

    public static void createJnlpFile(boolean isDev, String maxMem) throws FileNotFoundException {
        File[] jars = new File("C:\\Users\\developer\\workspace\\client\\lib").listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".jar");
            }
            });
        String memFilePart;
        // The heap size picks the file name suffix: "1100m" gives "-1g", "2048m" gives none and
        // "10240m" gives "-10g".
        if (maxMem.equals("1100m")) {
            memFilePart = "-1g";
        }
        else if (maxMem.equals("2048m")) {
            memFilePart = "";
        }
        else if (maxMem.equals("10240m")) {
            memFilePart = "-10g";
        }
        else {
            throw new IllegalArgumentException();
        }
        String cb = "https://apps.example/GENE-E/";
        String title = "GENE-E";
        String jnlp;
        // Example: dev with "1100m" gives codebase base + "dev/", title "GENE-E Dev" and file
        // "GENE-E-dev-1g.jnlp" in the dev subfolder. Production with "2048m" gives "GENE-E.jnlp"
        // in the site folder itself.
        if (isDev) {
            cb = cb + "dev/";
            title = title + " Dev";
            jnlp = "GENE-E-dev"+memFilePart+".jnlp";
        }
        else {
            jnlp = "GENE-E"+memFilePart+".jnlp";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The href names this same file, so the launcher can fetch it again from the codebase.
        sb.append("<jnlp spec=\"1.0+\" codebase=\""+cb+"\" href=\""+jnlp+"\">");
        sb.append("<information>\n");
        sb.append("<title>");
        sb.append(title);
        sb.append("</title>\n");
        sb.append("    <vendor>Example Labs</vendor>\n");
        sb.append("    <homepage href=\""+cb+"\"/>\n");
        sb.append("    <description>GENE-E Software</description>\n");
        sb.append("    <description kind=\"short\">GENE-E</description>\n");
        sb.append("    <icon href=\"img/GENE-E-64.gif\"/>\n");
        sb.append("    <icon kind=\"splash\" href=\"img/GENE-E-splash.gif\"/>\n");
        sb.append("    <shortcut online=\"true\">\n");
        sb.append("	  <desktop/>\n");
        sb.append("	  <menu submenu=\"" + title + "\"/>\n");
        sb.append("	</shortcut>\n");
        sb.append("  </information>\n");
        sb.append("  <security>\n");
        sb.append("      <all-permissions/>\n");
        sb.append("  </security>\n");
        sb.append("  <resources>\n");
        // maxMem is copied verbatim into max-heap-size, while the initial heap stays at 256m.
        sb.append("    <j2se version=\"1.7+\" initial-heap-size=\"256m\" max-heap-size=\""+maxMem+"\" href=\"http://java.sun.com/products/autodl/j2se\"/>\n");
        sb.append("    <jar href=\"GENE-E.jar\" main=\"true\" />\n");
        // Each library jar is listed by file name only, so the same files must be published beside
        // GENE-E.jar under the codebase.
        for (File jar : jars) {
            sb.append("    <jar href=\""+jar.getName()+"\" />\n");
        }
        sb.append("    <property name=\"apple.laf.useScreenMenuBar\" value=\"true\"/>\n");
        sb.append("   </resources>\n");
        // Each resources block selects the native library jar for one pair of system and
        // architecture names; every pair points to a 32-bit or 64-bit jar for that system.
        sb.append("   <resources os=\"Mac OS X\" arch=\"x86_64\">\n");
        sb.append("      <nativelib href=\"macosx/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Mac OS X\" arch=\"amd64\">\n");
        sb.append("      <nativelib href=\"macosx/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Mac OS X\" arch=\"x86\">\n");
        sb.append("      <nativelib href=\"macosx/32/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("   <resources os=\"Windows\" arch=\"x86_64\">\n");
        sb.append("      <nativelib href=\"windows/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Windows\" arch=\"x86\">\n");
        sb.append("      <nativelib href=\"windows/32/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Windows\" arch=\"amd64\">\n");
        sb.append("      <nativelib href=\"windows/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Windows\" arch=\"amd\">\n");
        sb.append("      <nativelib href=\"windows/32/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Linux\" arch=\"x86_64\">\n");
        sb.append("      <nativelib href=\"linux/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Linux\" arch=\"amd64\">\n");
        sb.append("      <nativelib href=\"linux/64/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("    <resources os=\"Linux\" arch=\"x86\">\n");
        sb.append("      <nativelib href=\"linux/32/njhdf.jar\" />\n");
        sb.append("    </resources>\n");
        sb.append("  <application-desc name=\""+title+"\"");
        sb.append(" main-class=\"org.tornenex.genee.application.Application\">\n");
        sb.append("</application-desc>\n");
        // With check and policy both "always", the launcher looks for a newer version at each
        // start and applies it without asking.
        sb.append("<update check=\"always\" policy=\"always\" />");
        sb.append("</jnlp>");
        File file = new File("C:\\Users\\developer\\workspace\\website" + (isDev ? "\\dev" : ""), jnlp);
        // PrintWriter replaces any existing file of that name.
        PrintWriter pw = new PrintWriter(file);
        pw.print(sb.toString());
        pw.close();
    }

}
