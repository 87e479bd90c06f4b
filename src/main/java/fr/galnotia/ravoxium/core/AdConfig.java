/*
 * Holds the AdMob app ID and the three ad unit IDs (banner, App Open, interstitial) as constants,
 * and returns each one through its own static getter.
 */
package fr.galnotia.ravoxium.core;

public final class AdConfig {
    public static final String REAL_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String REAL_BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String REAL_APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    public static final String REAL_INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * The private constructor means the class is never instantiated; all access goes through the
     * static getters.
     */
    private AdConfig() {
    }

    public static String appId() {
        return REAL_APP_ID;
    }

    public static String bannerAdUnitId() {
        return REAL_BANNER_AD_UNIT_ID;
    }

    public static String appOpenAdUnitId() {
        return REAL_APP_OPEN_AD_UNIT_ID;
    }

    public static String interstitialAdUnitId() {
        return REAL_INTERSTITIAL_AD_UNIT_ID;
    }
}
