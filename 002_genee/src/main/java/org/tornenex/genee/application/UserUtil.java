/*
 * Reads the user's email address from the Java preferences node of the application package, under
 * the application name plus ".email".
 */
package org.tornenex.genee.application;

import java.util.prefs.Preferences;

public class UserUtil {

    private UserUtil() {
    }


    public static String getEmail() {
        Preferences p = Preferences.userNodeForPackage(Application.class);
        String email = p.get(Application.getName() + ".email", null);
        // Null when no address has been stored.
        return email;
    }


    public static boolean isBroadUser() {
        try {
            Preferences p = Preferences.userNodeForPackage(Application.class);
            String email = p.get(Application.getName() + ".email", null);
            // An unset address or any failure reading preferences gives false; the suffix test
            // ignores case.
            return email != null && email.toLowerCase().endsWith("apps.example");
        } catch(Throwable x) {
            return false;
        }
    }

}
