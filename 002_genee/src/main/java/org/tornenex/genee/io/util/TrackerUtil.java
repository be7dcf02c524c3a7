package org.tornenex.genee.io.util;

import com.dmurph.tracking.AnalyticsConfigData;
import com.dmurph.tracking.JGoogleAnalyticsTracker;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.UserUtil;

public class TrackerUtil {

    private static boolean allowUsageStats;
    private static JGoogleAnalyticsTracker tracker;
    private static final String USAGE_STATS_PREF_KEY = "usage.stats";

    static {
        try {
            // The default is true when no preference is stored. If reading preferences throws, the
            // flag stays false.
            allowUsageStats = Preferences.userNodeForPackage(Application.class).getBoolean(USAGE_STATS_PREF_KEY, true);
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    private TrackerUtil() {
    }

    public static boolean isAllowUsageStats() {
        return allowUsageStats;
    }

    /**
     * Set the value of the boolean that indicates if the usage statistics are logged.
     *
     * @param b the new value
     */
    public static void setAllowUsageStats(boolean b) {
        // The new value takes effect for this run even when sync fails, because that failure is
        // only printed.
        allowUsageStats = b;
        Preferences p = Preferences.userNodeForPackage(Application.class);
        p.putBoolean(USAGE_STATS_PREF_KEY, b);
        try {
            p.sync();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String username, String name) {
        // Nothing is sent when the running version reports itself as latest.
        if (Application.getVersion().isLatest()) {
            return;
        }
        getTracker().trackEvent(name, name, username);
    }

    /**
     * Track an event that can be displayed in Google Analytics.
     *
     * @param name the name of the action to be logged
     */
    public static void trackPageView(String name) {
        logEvent(name);
    }

    /**
     * Track an event that can be displayed in Google Analytics.
     *
     * @param name the name of the action to be logged
     */
    public static void logEvent(String name) {
        if (Application.getVersion().isLatest()) {
            return;
        }
        if (!allowUsageStats) {
            return;
        }

        // remove trailing ellipses on menu items from logging, if present.
        if (name.endsWith("\u2026")) {
            // "Open…" is logged as "Open".
            name = name.substring(0, name.length() - "\u2026".length());
        }
        try {
            String username = UserUtil.getEmail();
            trackEvent(username, name);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    private static JGoogleAnalyticsTracker getTracker() {
        // Created on first use. The proxy comes from the http_proxy environment variable, read
        // only at that point.
        if (tracker == null) {
            JGoogleAnalyticsTracker.setProxy(System.getenv("http_proxy"));
            AnalyticsConfigData config = new AnalyticsConfigData("UA-00000000-0");
            tracker = new JGoogleAnalyticsTracker(config, JGoogleAnalyticsTracker.GoogleAnalyticsVersion.V_4_7_2);
        }
        return tracker;
    }
}
