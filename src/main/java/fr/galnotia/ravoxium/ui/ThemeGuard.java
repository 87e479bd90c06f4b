package fr.galnotia.ravoxium.ui;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/** Recreates an activity whose theme no longer matches the one saved in settings. */
public final class ThemeGuard {
    private static final Map<Activity, Boolean> APPLIED = new WeakHashMap<>();

    private ThemeGuard() {}

    static synchronized void remember(Activity activity, boolean dark) {
        APPLIED.put(activity, dark);
    }

    public static synchronized void refreshIfStale(Activity activity) {
        Boolean dark = APPLIED.get(activity);
        if (dark != null && dark != SettingsActivity.isDarkTheme(activity)) activity.recreate();
    }
}
