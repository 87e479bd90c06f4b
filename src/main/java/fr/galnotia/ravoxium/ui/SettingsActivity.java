/*
 * The app's settings: one switch between the framework's light and dark themes. applyThemeTo
 * applies the saved choice to any activity before its content is set.
 */
package fr.galnotia.ravoxium.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import fr.galnotia.ravoxium.R;

public class SettingsActivity extends AppCompatActivity {
    static final String PREFS = "ravoxium_settings";
    static final String KEY_DARK_THEME = "dark_theme";

    static boolean isDarkTheme(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_DARK_THEME, false);
    }

    /** Sets the saved theme on the activity; call before setContentView. */
    public static void applyThemeTo(Activity activity) {
        boolean dark = isDarkTheme(activity);
        activity.setTheme(dark ? android.R.style.Theme_Material
                : android.R.style.Theme_Material_Light_DarkActionBar);
        ThemeGuard.remember(activity, dark);
    }

    @Override
    protected void onCreate(Bundle saved) {
        applyThemeTo(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        Switch dark = findViewById(R.id.switchDarkTheme);
        dark.setChecked(isDarkTheme(this));
        dark.setOnCheckedChangeListener((b, on) -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_DARK_THEME, on).apply();
            recreate();
        });
    }
}
