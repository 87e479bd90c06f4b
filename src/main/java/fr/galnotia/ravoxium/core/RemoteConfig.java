/*
 * Ad settings as last cached from the remote configuration, read by AdManager. Each value is
 * stored under its field name in the "ravoxium_remote_config" preferences; a value never cached
 * takes the plain default below.
 */
package fr.galnotia.ravoxium.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class RemoteConfig {
    public static final String PREFS = "ravoxium_remote_config";

    public boolean adsEnabled = true;
    public boolean adsAlternationEnabled = true;
    public boolean admobEnabled = true;
    public boolean adsterraEnabled = true;
    public boolean placementBanner = true;
    public boolean placementAppOpen = true;
    public boolean placementInterstitial = true;
    /** 0 leaves AdManager's default interval. */
    public long interstitialMinIntervalSeconds = 0L;

    public static RemoteConfig loadCached(Context context) {
        RemoteConfig c = new RemoteConfig();
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        c.adsEnabled = p.getBoolean("adsEnabled", c.adsEnabled);
        c.adsAlternationEnabled = p.getBoolean("adsAlternationEnabled", c.adsAlternationEnabled);
        c.admobEnabled = p.getBoolean("admobEnabled", c.admobEnabled);
        c.adsterraEnabled = p.getBoolean("adsterraEnabled", c.adsterraEnabled);
        c.placementBanner = p.getBoolean("placementBanner", c.placementBanner);
        c.placementAppOpen = p.getBoolean("placementAppOpen", c.placementAppOpen);
        c.placementInterstitial = p.getBoolean("placementInterstitial", c.placementInterstitial);
        c.interstitialMinIntervalSeconds = p.getLong("interstitialMinIntervalSeconds",
                c.interstitialMinIntervalSeconds);
        return c;
    }
}
