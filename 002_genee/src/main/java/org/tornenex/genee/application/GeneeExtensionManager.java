/*
 * A single instance, built when the class is first loaded, does all its loading work in the
 * constructor. It lists the .jar files of the extensions folder and first brings each up to date
 * against the server. It then builds one class loader over all of them and records the entry class
 * named in each jar's manifest. install later walks those records, so it sees only jars loaded at
 * construction. listFromWeb only reads the server's catalogue, and its holders carry no class.
 */
package org.tornenex.genee.application;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.apache.commons.io.IOUtils;
import org.tornenex.genee.io.util.IOUtil;

/**
 * Loads extension jars from the extensions folder, updates them from the server
 * when a newer version is available, and installs them into the menu bar and tool bar.
 */
public class GeneeExtensionManager {

    private static final GeneeExtensionManager instance = new GeneeExtensionManager();

    /**
     * Shared by every extension jar; it stays null when the folder cannot be listed, and then
     * nothing is loaded.
     */
    private ClassLoader classLoader;
    private List<ExtensionHolder> installedExtensions = new ArrayList<ExtensionHolder>();
    /**
     * Base address: an extension's version is read from base + name + "/version" and its jar from
     * base + jar file name.
     */
    private String url = "https://apps.example/GENE-E/extensions/";

    private GeneeExtensionManager() {

        System.setSecurityManager(null);

        // Look in the extensions folder, creating it if not already present
        File pluginRootDir = new File(Application.getGENEEDir(), "extensions");
        if (!pluginRootDir.exists()) {
            pluginRootDir.mkdirs();
        }

        File[] jars = pluginRootDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().endsWith(".jar");
            }
        });

        if (jars != null) {

            // Updating runs before the loader is built, so the loader and the loaded classes see
            // the replaced jars. An exception escaping any step skips the steps after it and is
            // only printed.
            try {
                // Check and update if necessary
                for (File jar : jars) {
                    update(jar);
                }

                // Create the class loader for the extension jars
                classLoader = createClassLoader(jars);

                // Load jars
                for (File jar : jars) {
                    loadPluginJar(jar);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the static install(JMenuBar, JToolBar) method of each loaded extension.
     */
    public void install(JMenuBar menuBar, JToolBar toolBar) {
        for (ExtensionHolder holder : installedExtensions) {
            Class c = holder.plugin;
            try {
                // The method is looked up by its exact parameter types and invoked with a null
                // target, so each entry class must declare it public and static. A failure is
                // reported by extension name, and the remaining extensions still install.
                Method m = c.getMethod("install", JMenuBar.class, JToolBar.class);
                m.setAccessible(true);
                m.invoke(null, menuBar, toolBar);
            }
            catch (Throwable x) {
                System.err.println("Unable to create extension " + holder.name);
            }
        }
    }

    /**
     * @return extensions listed on the server, keyed by name.
     * Each line has the form name=version:description.
     */
    public Map<String, ExtensionHolder> listFromWeb() {
        Map<String, ExtensionHolder> map = new HashMap<String, ExtensionHolder>();
        try {
            // Example: the line "foo=1.2:Plots data" yields name "foo", version "1.2" and
            // description "Plots data". The name ends at the first '=' and the version at the
            // first ':' after it. Blank lines are skipped, a later line with the same name
            // replaces the earlier one, and a failed download returns an empty map.
            String text = IOUtils.toString(new URL(url));
            String[] lines = text.split("\n");
            for (String line : lines) {
                if (!line.equals("")) {
                    int index = line.indexOf('=');
                    String name = line.substring(0, index);
                    String desc = line.substring(index + 1);
                    int index2 = desc.indexOf(':');
                    String version = desc.substring(0, index2);
                    desc = desc.substring(index2 + 1);
                    map.put(name, new ExtensionHolder(null, version, name, desc));
                }
            }
        }
        catch (IOException x) {
            x.printStackTrace();
        }
        return map;
    }

    private ClassLoader createClassLoader(File[] files) throws Exception {
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            // The jar: form with a trailing "!/" addresses the root inside each jar. The parent is
            // this class's loader, so extension classes can resolve the application's own classes.
            String path = "jar:file:" + IOUtil.getPath(files[i]) + "!/";
            URL url = new URL(path);
            urls[i] = url;
        }
        ClassLoader loader = getClass().getClassLoader();
        return new URLClassLoader(urls, loader);
    }

    /**
     * Compares the manifest version with the server's version as major.minor integers. When the
     * server's is newer, it downloads the jar to a .tmp file beside it, deletes the old jar and
     * renames the download into its place.
     */
    private void update(File jar) {

        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            Attributes attrs = manifest.getMainAttributes();
            String version = attrs.getValue("GENE-E-App-Version");
            String name = attrs.getValue("GENE-E-App-Name");

            // Check remote server for updates.
            try {
                String webVersionString = IOUtil.getUrl(new URL(url + name + "/version")).trim();
                // Example: server "2.3" against local "2.1" gives 2 == 2 and 3 > 1, so the jar is
                // out of date, and a local "2" is read as 2.0. A server version without a dot
                // makes parsing throw; that is caught below and the jar is left as it is.
                int webMajor = Integer.parseInt(webVersionString.substring(0, webVersionString.indexOf('.')));
                int webMinor = Integer.parseInt(webVersionString.substring(webVersionString.indexOf('.') + 1));
                int idx = version.indexOf('.');
                int major = 0;
                int minor = 0;
                if (idx != -1) {
                    major = Integer.parseInt(version.substring(0, version.indexOf('.')));
                    minor = Integer.parseInt(version.substring(version.indexOf('.') + 1));
                }
                else {
                    major = Integer.parseInt(version);
                }
                boolean isOutOfDate = webMajor > major || (webMajor == major && webMinor > minor);
                if (isOutOfDate) {
                    System.out.println("updating " + name);
                    File pluginRootDir = new File(Application.getGENEEDir(), "extensions");
                    // The jar is closed before it is deleted and replaced, so this method no
                    // longer holds it open.
                    jarFile.close();
                    File tmpFile = new File(pluginRootDir, jar.getName() + ".tmp");
                    // A failed download removes the .tmp file and keeps the existing jar.
                    if (!IOUtil.download(url + jar.getName(), tmpFile)) {
                        tmpFile.delete();
                        return;
                    }
                    // Delete and rename failures are only printed, and loading later uses whatever
                    // jars the folder then holds.
                    if (!jar.delete()) {
                        System.out.println("unable to delete jar");
                    }
                    File destFile = new File(pluginRootDir, jar.getName());
                    if (!tmpFile.renameTo(destFile)) {
                        System.out.println("unable to rename jar");
                    }
                }
            }
            catch (Exception x) {
                x.printStackTrace();
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        finally {
            if (jarFile != null) {
                try { jarFile.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Only jars whose manifest names an entry class are recorded. The class is loaded through the
     * shared loader, so createClassLoader must have run first.
     */
    private void loadPluginJar(File jar) {

        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            Attributes attrs = manifest.getMainAttributes();
            String version = attrs.getValue("GENE-E-App-Version");
            String name = attrs.getValue("GENE-E-App-Name");
            String main = attrs.getValue("GENE-E-App");

            if (main != null) {
                Class plugin = classLoader.loadClass(main);
                installedExtensions.add(new ExtensionHolder(plugin, version, name, null));
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        finally {
            if (jarFile != null) {
                try { jarFile.close(); } catch (IOException e) {}
            }
        }
    }

    public static GeneeExtensionManager getInstance() {
        return instance;
    }

    /**
     * Equality and hash use the name alone, so two holders for the same extension with different
     * versions or classes count as equal.
     */
    private static class ExtensionHolder {
        Class   plugin;
        String  version;
        String  name;
        String  desc;

        public ExtensionHolder(Class plugin, String version, String name, String desc) {
            this.plugin = plugin;
            this.version = version;
            this.name = name;
            this.desc = desc;
        }

        @Override
        public boolean equals(Object obj) {
            return name.equals(((ExtensionHolder)obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
