/*
 * Decides whether the running Java VM is acceptable, and reports a problem either as an exception
 * or as a warning dialog. A static initializer copies the OS name, architecture, VM name and Java
 * version from system properties into static fields, and the version checks read those cached
 * values. getJavaVersionErrorString turns them into null or a message. checkJava throws that
 * message, while showWarningIfNeeded shows it in a MessageForm panel. That panel's checkbox writes
 * the disable flag back into the given settings or, when there are none, into the system
 * properties.
 */
package beldetia.util;

import beldetia.marvin.util.SwingUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 *
 * SupportedPlatform contains a list of Java bugs causing BeldeTia non operable.
 */

public class SupportedPlatform
{

    /**
     * Used for the finest-level log of a supported VM and for reporting a refused system property
     * write in MessageForm.
     */
    private static final Logger logger = Logger.getLogger(SupportedPlatform.class.getName());

    /**
     * Key read both as a JVM system property (at class load) and from a settings Properties
     * object; only the value "true", in any case, turns checking off.
     */
    public static final String BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY = "beldetia.disable.java.checking";

    /**
     * The primary ORACLE Java SE download page link.
     */
    public static final String JVM_DOWNLOAD_LINK = "http://www.oracle.com/technetwork/java/javase/downloads/index.html";

    /**
     * Full title of the {@link #JVM_DOWNLOAD_LINK} link.
     */
    public static final String JVM_DOWNLOAD_NAME = "ORACLE Java SE download page";

    /**
     * HTML body shown as the help pane of the warning dialog, embedding the download link and its
     * title.
     */
    private static final String JVM_DOWNLOAD_TEXT = "<html><body>SUN compatible JREs are available at the " +
            "<a href=\""+JVM_DOWNLOAD_LINK+"\">"+JVM_DOWNLOAD_NAME+"</a>.</body></html>";

    /**
     * Shown as the details pane under the error line in the warning dialog; the br tags keep it on
     * three lines.
     */
    private static final String SUPPORTED_JAVA_VERSION_INFO =
            "<html>SUN compatible and MAC OS Java VMs are fully supported.<br>"+
            "Others may also work well, but BeldeTia does not undertake full support<br>"+
            "for its products when running under other VMs.</html>";

    private static final String DO_NOT_PERFORM_AGAIN = "Do not perform this check again.";

    /**
     * Fixed once in the static initializer, so later changes to the system property do not alter
     * what isJavaCheckingEnabled() and checkJava see.
     */
    private static boolean BELDETIA_DISABLE_JAVA_CHECKING = false;
    private static String os;
    private static String arch;
    private static String vmname;
    private static String jver;

    private static boolean DEBUG = false;

    static {
        // These four values feed getJavaVersionErrorString; they are read once here rather than on
        // every check.
        os = System.getProperty("os.name");
        arch = System.getProperty("os.arch");
        vmname = System.getProperty("java.vm.name");
        jver = System.getProperty("java.version");
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case; absent or any other value leaves checking on.
        BELDETIA_DISABLE_JAVA_CHECKING = Boolean.getBoolean(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY);
        DEBUG = Boolean.getBoolean("beldetia.debug");
        // With -Dbeldetia.debug=true the platform description is printed to standard error as soon
        // as the class loads.
        if (DEBUG) {
            printPlatformInfo();
        }
    }

    /**
     * Returns true if java has_to be tested
     * @return true if java has_to be tested
     */
    public static boolean isJavaCheckingEnabled()
    {
        // Reflects the system property as it was when the class was initialized.
        return !BELDETIA_DISABLE_JAVA_CHECKING;
    }

    /**
     * Checks whether java version checking is enabled by the settings
     * @param settings properties
     * @return true if java version checking is enabled
     */
    public static boolean isJavaCheckingEnabled(Properties settings)
    {
        // A missing key defaults to "false", so checking stays on unless the value is exactly
        // "true" in any letter case.
        return !settings.getProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, "false").equalsIgnoreCase("true");
    }

    /**
     * @exception RuntimeException, if the platform is not supported by BeldeTia
     */
    public static void checkJava() throws RuntimeException {
        // When the disable flag was set at class load, this returns without checking anything.
        if (isJavaCheckingEnabled()) {
            String err = getJavaVersionErrorString();
            if (err != null) {
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Checks whether the java version is supported
     * @return the java version is supported
     */
    public static boolean isSupportedJava()
    {
        // Ignores the disable flag entirely, unlike checkJava and the Properties overloads.
        return getJavaVersionErrorString() == null;
    }
  
    /**
     * Diagnostic dump only; it reads the properties afresh instead of using the cached fields, and
     * also prints the OS version, Java vendor and VM vendor, which the checks themselves never
     * use.
     */
    private static void printPlatformInfo() {
        String os = System.getProperty("os.name");
        System.err.println("os:" + os);

        String arch = System.getProperty("os.arch");
        System.err.println("arch:" + arch);

        String osver = System.getProperty("os.version");
        System.err.println("os version:" + osver);

        String jver = System.getProperty("java.version");
        System.err.println("java version:" + jver);

        String jvendor = System.getProperty("java.vendor");
        System.err.println("java vendor:" + jvendor);

        System.err.println("java.vm.name:" + System.getProperty("java.vm.name"));
        System.err.println("java.vm.vendor:" + System.getProperty("java.vm.vendor"));

        System.err.println(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY + ":" + System.getProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY));
        System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:" + BELDETIA_DISABLE_JAVA_CHECKING);
    }


    /**
     * @return null if platform is supported, otherwise a string describing the problem
     */
    static public String getJavaVersionErrorString() {
        // Any VM whose name does not start with this prefix is rejected outright by the else
        // branch, whatever its version.
        if (vmname.startsWith("Java HotSpot(TM)")) {

            // special JVMs having bugs
            if (os.startsWith("Linux")) {

                // The two Linux cases use exact string equality; for example jver "1.6.0_03" with
                // arch "i386" or "386" returns the 32-bit message before the general version test
                // is reached.
                if (arch.equals("amd64") &&
                    jver.equals("1.6.0_06") &&
                    vmname.equals("Java HotSpot(TM) 64-Bit Server VM"))
                {
                    return "Buggy Java version: Java 1.6.0_06 64-bit Server VM for Linux amd64.";
                } else if (jver.equals("1.6.0_03") && (arch.equals("386") || arch.equals("i386"))) {
                    return "Buggy Java version: Java 1.6.0_03 for Linux x86 32bit.";
                }
            }

            // Prefix tests: a jver beginning with "1.5" gives "Deprecated Java version: " plus
            // jver, while one beginning with "1.4" passes unless the next part is ".0" or ".1".
            boolean supported = !jver.startsWith("1.0") && !jver.startsWith("1.1") && !jver.startsWith("1.2") &&
                    !jver.startsWith("1.3") && !jver.startsWith("1.4.0") && !jver.startsWith("1.4.1") &&
                    !jver.startsWith("1.5");

            if (supported) {
                return null;
            }

            return "Deprecated Java version: " + jver + '.';
        } else {
            return "Unsupported Java VM type: "+vmname+'.';
        }
    }

    /**
     * Returns null is the java version is supported by BeldeTia otherwise an appropriate housekeeping information.
     * @return null is the java version is supported by BeldeTia otherwise an appropriate housekeeping information.
     */
    static public String getJavaVersionErrorString(Properties settings) {
        // When the settings disable checking, the VM is treated as supported and null is returned
        // without inspecting it.
        return isJavaCheckingEnabled(settings) ? getJavaVersionErrorString() : null;
    }

    /**
     * Issues a warning message if the java version is not supported by BeldeTia.
     * @param parent parent container put the dialog in the centre of it
     * @param settings properties to specify the java version checking
     */
    static public void showWarningIfNeeded(Container parent, Properties settings) {
        
        // A null result means the VM is accepted or checking is disabled by these settings, and no
        // dialog appears.
        String err = getJavaVersionErrorString(settings);
        if (err != null) {
            // showMessageDialog is modal, so this call blocks until the user closes the warning;
            // the checkbox handler may already have updated settings by then.
            JOptionPane.showMessageDialog( parent,
                                           new MessageForm(err, SUPPORTED_JAVA_VERSION_INFO, JVM_DOWNLOAD_TEXT, settings),
                                           "Warning",
                                           JOptionPane.WARNING_MESSAGE);
        } else {
            // Logged only at FINEST level, so it is normally invisible.
            logger.finest("Supported JVM: " + jver);
        }
    }

    /*************************************************************************/
    /************************* Inner classes *********************************/
    /*************************************************************************/

    private static class MessageForm extends JPanel implements ActionListener {

        /**
         * Kept as a field so actionPerformed can recognise the event source and read its state.
         */
        private JCheckBox doNotPerformAgain;
        /**
         * Target for the checkbox result; when null the result goes to the system property
         * instead.
         */
        private Properties settings;

        public MessageForm(String message) {
            this(message, null, null, null);
        }

        /**
         * details and help may be null, in which case their panes and spacing struts are left out.
         */
        public MessageForm(String message, String details, String help, Properties settings) {
            this.settings = settings;
            initGUI(message, details, help);
        }

        private void initGUI(String message, String details, String help) {
            // Rows are stacked top to bottom: message, optional details, optional help, checkbox,
            // each followed by a vertical strut.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            BoxLayout boxLayout;

            // message
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
            JLabel label = new JLabel(message);
            labelPanel.add(label);
            labelPanel.add(Box.createHorizontalGlue());
            add(labelPanel);
            add(Box.createVerticalStrut(10));

            // details
            if (details != null) {
                // Uses the panel's default layout, with a 10-pixel strut indenting the details
                // relative to the message and help rows.
                JPanel detailsPanel = new JPanel();
                JEditorPane detailsPane = SwingUtil.createMessagePane(details);
                detailsPanel.add(Box.createHorizontalStrut(10));
                detailsPanel.add(detailsPane);
                detailsPanel.add(Box.createHorizontalGlue());
                add(detailsPanel);
                add(Box.createVerticalStrut(10));
            }

            // help
            if (help != null) {
                JPanel panel = new JPanel();
                boxLayout = new BoxLayout(panel, BoxLayout.X_AXIS);
                panel.setLayout(boxLayout);
                JEditorPane pane = SwingUtil.createMessagePane(help);
                panel.add(pane);
                panel.add(Box.createHorizontalGlue());
                add(panel);
                add(Box.createVerticalStrut(20));
            }

            // do not perform again
            JPanel checkboxPanel = new JPanel();
            boxLayout = new BoxLayout(checkboxPanel, BoxLayout.X_AXIS);
            checkboxPanel.setLayout(boxLayout);
            // The checkbox starts unchecked, and unchecking it later writes "false" back,
            // re-enabling the check.
            doNotPerformAgain = new JCheckBox(DO_NOT_PERFORM_AGAIN);
            doNotPerformAgain.addActionListener(this);
            checkboxPanel.add(doNotPerformAgain);
            checkboxPanel.add(Box.createHorizontalGlue());
            add(checkboxPanel);

            add(Box.createVerticalStrut(10));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Only events from the checkbox are handled, because this panel registers itself
            // solely as that checkbox's listener.
            if (ae.getSource() == doNotPerformAgain) {
                String value = doNotPerformAgain.isSelected() ? "true" : "false";
                // Writing into settings lets isJavaCheckingEnabled(settings) and
                // getJavaVersionErrorString(settings) honour the choice on their next call.
                if (settings != null) {
                    settings.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, value);
                } else {
                    // A security manager may refuse System.setProperty with SecurityException; the
                    // failure is logged and the dialog stays open.
                    try {
                        System.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, String.valueOf(doNotPerformAgain.isSelected()));
                    } catch (SecurityException e) {
                        logger.throwing("SupportedPlatform", "MessageForm.actionPerformed", e);
                        logger.severe("Could not store 'Do not ask again' status in System property.");
                    }
                }
            }
        }
    }
}
