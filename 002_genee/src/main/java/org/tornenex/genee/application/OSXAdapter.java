package org.tornenex.genee.application;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.File;
import java.lang.reflect.Method;

/**
 * Connects the application menu and the dock of Mac OS X to the program, through the desktop
 * integration of the JDK. Each handler calls the given method, statically when the target is a
 * class.
 */
public class OSXAdapter {

    private OSXAdapter() {
    }

    private static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target instanceof Class ? null : target, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setDockIconImage(Image image) {
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            Taskbar.getTaskbar().setIconImage(image);
        }
    }

    public static void setQuitHandler(final Object target, final Method method) {
        Desktop.getDesktop().setQuitHandler((e, response) -> {
            Object quit = invoke(target, method);
            if (Boolean.TRUE.equals(quit)) {
                response.performQuit();
            } else {
                response.cancelQuit();
            }
        });
    }

    public static void setAboutHandler(final Object target, final Method method) {
        method.setAccessible(true);
        Desktop.getDesktop().setAboutHandler(e -> invoke(target, method));
    }

    public static void setPreferencesHandler(final Object target, final Method method) {
        Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, method));
    }

    public static void setFileHandler(final Object target, final Method method) {
        Desktop.getDesktop().setOpenFileHandler(e -> {
            for (File f : e.getFiles()) {
                invoke(target, method, f.getPath());
            }
        });
    }
}
