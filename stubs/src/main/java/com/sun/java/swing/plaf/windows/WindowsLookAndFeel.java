package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

/**
 * Stand-in for the JDK's Windows look and feel, which exists only in the JDK for Windows. JIDE's
 * styled label asks whether the current look and feel is this class each time it paints; on other
 * systems the class must be loadable for that test to answer no. It is never installed.
 */
public class WindowsLookAndFeel extends BasicLookAndFeel {

    /**
     * Whether mnemonics are hidden until the Alt key is pressed: never here.
     */
    public static boolean isMnemonicHidden() {
        return false;
    }

    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    public String getID() {
        return "Windows";
    }

    @Override
    public String getDescription() {
        return "Stand-in for the Windows look and feel";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return false;
    }
}
