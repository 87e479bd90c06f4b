/*
 * Decides whether and when AdMob banner, App Open and interstitial ads may appear, and connects
 * those decisions to the Mobile Ads and UMP consent SDKs. Pure static predicates turn a
 * RemoteConfig into yes/no answers. The Android-facing methods read the cached config, load ads
 * into shared static slots, and show them. One fullscreenShowing flag keeps at most one fullscreen
 * ad on screen, and timestamps kept in static fields and in SharedPreferences enforce the gaps
 * between shows. The public Android entry points catch every Throwable and log it, so SDK or
 * storage failures become a false result or a no-op.
 */
package fr.galnotia.ravoxium.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AdManager {

    /**
     * Logcat tag; log and logW prefix every message with "AdManager: ".
     */
    private static final String TAG = "Ravoxium";
    /**
     * Name of the private SharedPreferences file that holds the keys below.
     */
    private static final String PREFS = "ravoxium_ads";

    // A loaded App Open ad older than this is considered stale and is not shown.
    public static final long APP_OPEN_MAX_AGE_MS = 4L * 60L * 60L * 1000L;
    // Any fullscreen ad (AppOpen or interstitial) must be separated by this gap.
    public static final long FULLSCREEN_MIN_GAP_MS = 60L * 1000L;
    // Minimum time spent in background before an AppOpen may be shown.
    public static final long MIN_BACKGROUND_MS = 3_000L;
    // Interstitial freshness / default backend interval.
    public static final long INTERSTITIAL_MAX_AGE_MS = 60L * 60L * 1000L;
    /**
     * 300 s is 5 minutes; interstitialIntervalSeconds uses it when the config is null or its
     * interval is not positive.
     */
    public static final long DEFAULT_INTERSTITIAL_INTERVAL_SECONDS = 300L;

    /**
     * These keys persist across process restarts, unlike the volatile statics, which reset on each
     * process start.
     */
    private static final String KEY_APP_OPEN_FIRST_LAUNCH_DONE = "app_open_first_launch_done";
    private static final String KEY_INTERSTITIAL_PENDING = "interstitial_pending";
    private static final String KEY_INTERSTITIAL_LAST_SHOWN_MS = "interstitial_last_shown_ms";

    /**
     * Set before MobileAds.initialize is attempted, so initialization runs at most once per
     * process even when it throws.
     */
    private static final AtomicBoolean initDone = new AtomicBoolean(false);
    /**
     * Consumed on the first call with a usable activity; later calls in the same process do
     * nothing, even if that first request failed.
     */
    private static final AtomicBoolean consentRequested = new AtomicBoolean(false);
    /**
     * The loading flags stop overlapping loads. Every load callback and the catch path reset them,
     * so a failed load does not block later attempts.
     */
    private static final AtomicBoolean appOpenLoading = new AtomicBoolean(false);
    private static final AtomicBoolean interstitialLoading = new AtomicBoolean(false);
    // True while any fullscreen ad is on screen (or being shown).
    private static final AtomicBoolean fullscreenShowing = new AtomicBoolean(false);

    /**
     * A loaded ad stays in its slot until it is shown or replaced. Its paired timestamp is 0 when
     * the slot is empty. These fields are volatile so values written in SDK callbacks are visible
     * to the show paths.
     */
    private static volatile AppOpenAd appOpenAd;
    private static volatile long appOpenLoadedMs;
    private static volatile InterstitialAd interstitialAd;
    private static volatile long interstitialLoadedMs;
    /**
     * Shared by both fullscreen ad types, so an App Open and an interstitial count against the
     * same 60 s gap. It lives only in memory.
     */
    private static volatile long lastFullscreenShownMs;
    /**
     * 0 means no background time is pending. onAppBackgrounded sets it, and onAppForegrounded
     * reads it and clears it.
     */
    private static volatile long backgroundedAtMs;

    private AdManager() {
    }

    /**
     * Banner strategy: no banner, AdMob first with Adsterra as a possible fallback, or Adsterra
     * alone.
     */
    public enum BannerPlan {
        DISABLED,
        ADMOB_THEN_ADSTERRA,
        ADSTERRA_ONLY
    }

    // --- Pure decisions (no Android deps, fully unit-testable) ---

    public static BannerPlan bannerPlan(boolean adsEnabled,
                                        boolean alternationEnabled,
                                        boolean admobEnabled,
                                        boolean adsterraEnabled,
                                        boolean placementBanner) {
        // Both the global switch and the banner placement must be on. For example, adsEnabled=true
        // with placementBanner=false gives DISABLED whatever the other flags are.
        if (!adsEnabled || !placementBanner) {
            return BannerPlan.DISABLED;
        }
        // With alternation off, AdMob is never used for banners, even when admobEnabled is true;
        // Adsterra alone decides the plan.
        if (!alternationEnabled) {
            return adsterraEnabled ? BannerPlan.ADSTERRA_ONLY : BannerPlan.DISABLED;
        }
        // Alternation on but AdMob off ends the same way as alternation off: ADSTERRA_ONLY if
        // Adsterra is enabled, otherwise DISABLED.
        if (!admobEnabled) {
            return adsterraEnabled ? BannerPlan.ADSTERRA_ONLY : BannerPlan.DISABLED;
        }
        return BannerPlan.ADMOB_THEN_ADSTERRA;
    }

    public static BannerPlan bannerPlan(RemoteConfig remoteConfig) {
        // With no config, the banner still runs Adsterra-only. The fullscreen predicates return
        // false on null instead.
        if (remoteConfig == null) {
            return BannerPlan.ADSTERRA_ONLY;
        }
        return bannerPlan(remoteConfig.adsEnabled, remoteConfig.adsAlternationEnabled,
                remoteConfig.admobEnabled, remoteConfig.adsterraEnabled,
                remoteConfig.placementBanner);
    }

    /**
     * Tells whether a failed AdMob banner may fall back to Adsterra. Only the ads, Adsterra and
     * banner-placement flags matter here; the alternation and AdMob flags are ignored. A null
     * config gives false.
     */
    public static boolean bannerFallbackToAdsterra(RemoteConfig remoteConfig) {
        if (remoteConfig == null) {
            return false;
        }
        return remoteConfig.adsEnabled && remoteConfig.adsterraEnabled
                && remoteConfig.placementBanner;
    }

    public static boolean appOpenAllowed(RemoteConfig remoteConfig) {
        // All five conditions must hold, and a null config means no App Open ad.
        // interstitialAllowed below follows the same rule but checks the interstitial placement.
        return remoteConfig != null
                && remoteConfig.adsEnabled
                && remoteConfig.adsAlternationEnabled
                && remoteConfig.admobEnabled
                && remoteConfig.placementAppOpen;
    }

    public static boolean interstitialAllowed(RemoteConfig remoteConfig) {
        return remoteConfig != null
                && remoteConfig.adsEnabled
                && remoteConfig.adsAlternationEnabled
                && remoteConfig.admobEnabled
                && remoteConfig.placementInterstitial;
    }

    public static long interstitialIntervalSeconds(RemoteConfig remoteConfig) {
        // A zero or negative configured interval counts as unset. For example, 0 falls back to
        // 300, while 120 is used as is.
        if (remoteConfig != null && remoteConfig.interstitialMinIntervalSeconds > 0) {
            return remoteConfig.interstitialMinIntervalSeconds;
        }
        return DEFAULT_INTERSTITIAL_INTERVAL_SECONDS;
    }

    public static boolean interstitialDue(long lastShownMs, long nowMs, long intervalSeconds) {
        // A last-shown time of 0 or less means no interstitial was ever recorded, so one is due at
        // once.
        if (lastShownMs <= 0) {
            return true;
        }
        // The boundary is inclusive. With lastShownMs=1_000_000 and a 300 s interval,
        // now=1_299_999 gives 299_999 < 300_000, so not due; now=1_300_000 is due.
        return nowMs - lastShownMs >= intervalSeconds * 1000L;
    }

    public static boolean appOpenAdFresh(long loadedMs, long nowMs) {
        // The age limit is 4 h = 14_400_000 ms and is strict. An ad loaded at t=0 is fresh at
        // 14_399_999 and stale at 14_400_000. A loadedMs of 0 always counts as not fresh.
        return loadedMs > 0 && nowMs - loadedMs < APP_OPEN_MAX_AGE_MS;
    }

    public static boolean fullscreenGapElapsed(long lastShownMs, long nowMs) {
        if (lastShownMs <= 0) {
            return true;
        }
        // 60_000 ms, inclusive. A shown time of 0 or less means nothing has been shown yet in this
        // process.
        return nowMs - lastShownMs >= FULLSCREEN_MIN_GAP_MS;
    }

    // --- Android wiring (never throws out) ---

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means the preferences are keyed to the app and do
        // not depend on which activity is passed in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        // Logging failures are swallowed so the logging helpers never throw out of the callers
        // that use them.
        try {
            Log.i(TAG, "AdManager: " + message);
        } catch (Throwable ignored) {
        }
    }

    private static void logW(String message, Throwable error) {
        try {
            Log.w(TAG, "AdManager: " + message, error);
        } catch (Throwable ignored) {
        }
    }

    public static void ensureInitialized(Context context) {
        if (context == null) {
            return;
        }
        // The compare-and-set lets exactly one caller through, even under concurrent calls. A
        // failed initialize leaves the flag set, so it is not retried.
        if (!initDone.compareAndSet(false, true)) {
            return;
        }
        try {
            MobileAds.initialize(context.getApplicationContext(),
                    initializationStatus -> log("MobileAds initialized (production IDs)"));
        } catch (Throwable error) {
            logW("MobileAds.initialize failed, AdMob disabled for this run", error);
        }
    }

    /**
     * Sequences the consent form only when UMP says it is required (GDPR/ePrivacy).
     */
    public static void requestConsentIfRequired(Activity activity) {
        // Returning here does not consume the once-per-process flag, so a later call with a live
        // activity can still request consent.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!consentRequested.compareAndSet(false, true)) {
            return;
        }
        try {
            // Consent info is refreshed asynchronously. The first lambda runs on success and the
            // second on update failure; both only log or show the form.
            ConsentInformation consentInformation =
                    UserMessagingPlatform.getConsentInformation(activity);
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setAdMobAppId(AdConfig.appId())
                    .build();
            consentInformation.requestConsentInfoUpdate(activity, params, () -> {
                try {
                    if (consentInformation.isConsentFormAvailable()) {
                        // The SDK shows the form only when consent is actually required. The
                        // dismiss listener logs the result and does nothing more.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                formError -> {
                                    if (formError != null) {
                                        logW("consent form dismissed with error "
                                                + formError.getErrorCode(), null);
                                    } else {
                                        log("consent form dismissed");
                                    }
                                });
                    } else {
                        log("no consent form required (canRequestAds="
                                + consentInformation.canRequestAds() + ")");
                    }
                } catch (Throwable error) {
                    logW("consent form show failed", error);
                }
            }, formError -> logW("consent info update failed "
                    + formError.getErrorCode(), null));
        } catch (Throwable error) {
            logW("UMP consent request failed", error);
        }
    }

    /**
     * Preloads the fullscreen ads allowed by the cached remote config.
     */
    public static void preloadFullscreen(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Eligibility comes from the locally cached config, not from a network fetch.
            RemoteConfig cached = RemoteConfig.loadCached(context);
            if (appOpenAllowed(cached)) {
                // Loads receive the application context, so the SDK load requests do not hold on
                // to the caller's activity.
                loadAppOpen(context.getApplicationContext());
            }
            if (interstitialAllowed(cached)) {
                loadInterstitial(context.getApplicationContext());
            }
        } catch (Throwable error) {
            logW("preloadFullscreen failed", error);
        }
    }

    private static void loadAppOpen(Context appContext) {
        // A fresh ad already in the slot means there is nothing to do. A stale one falls through
        // and gets replaced.
        if (appOpenAd != null && appOpenAdFresh(appOpenLoadedMs, System.currentTimeMillis())) {
            return;
        }
        // Only one App Open load may be in flight; a concurrent call returns without waiting.
        if (!appOpenLoading.compareAndSet(false, true)) {
            return;
        }
        try {
            AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    appOpenLoadedMs = System.currentTimeMillis();
                    appOpenLoading.set(false);
                    log("App Open loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load empties the slot, so an older ad is not kept around as a
                    // fallback.
                    appOpenAd = null;
                    appOpenLoadedMs = 0L;
                    appOpenLoading.set(false);
                    log("App Open failed to load (" + loadAdError.getCode() + ")");
                }
            };
            AppOpenAd.load(appContext, AdConfig.appOpenAdUnitId(), new AdRequest.Builder().build(),
                    callback);
        } catch (Throwable error) {
            // Resets the flag if load throws synchronously, because no callback will reset it in
            // that case.
            appOpenLoading.set(false);
            logW("AppOpenAd.load threw", error);
        }
    }

    private static void loadInterstitial(Context appContext) {
        // Same pattern as loadAppOpen, but the one-hour freshness check is written inline rather
        // than through a helper.
        if (interstitialAd != null
                && System.currentTimeMillis() - interstitialLoadedMs < INTERSTITIAL_MAX_AGE_MS) {
            return;
        }
        if (!interstitialLoading.compareAndSet(false, true)) {
            return;
        }
        try {
            InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    interstitialLoadedMs = System.currentTimeMillis();
                    interstitialLoading.set(false);
                    log("interstitial loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    interstitialAd = null;
                    interstitialLoadedMs = 0L;
                    interstitialLoading.set(false);
                    log("interstitial failed to load (" + loadAdError.getCode() + ")");
                }
            };
            InterstitialAd.load(appContext, AdConfig.interstitialAdUnitId(),
                    new AdRequest.Builder().build(), callback);
        } catch (Throwable error) {
            interstitialLoading.set(false);
            logW("InterstitialAd.load threw", error);
        }
    }

    private static boolean activityUsable(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // The activity must be neither finishing nor destroyed. If the check itself throws,
            // the activity counts as not usable.
            return !activity.isFinishing() && !activity.isDestroyed();
        } catch (Throwable error) {
            // Any failure folds to a safe "not usable".
            return false;
        }
    }

    /** Shows a fresh App Open if every frequency/eligibility rule is satisfied. */
    public static boolean maybeShowAppOpen(Activity activity) {
        // The cheap checks run before the show flag is claimed, so failing them needs no cleanup.
        if (!activityUsable(activity)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (!fullscreenGapElapsed(lastFullscreenShownMs, now)) {
            return false;
        }
        // Claims the single fullscreen slot. If another ad is showing or being shown, this call
        // returns false.
        if (!fullscreenShowing.compareAndSet(false, true)) {
            return false;
        }
        try {
            // From here on, every exit path must release fullscreenShowing, or no fullscreen ad
            // could ever show again in this process.
            if (!appOpenAllowed(RemoteConfig.loadCached(activity))) {
                fullscreenShowing.set(false);
                return false;
            }
            SharedPreferences prefs = prefs(activity);
            // The marker is written only when the config allows App Open. The first eligible
            // foreground is skipped and the next one can show.
            if (!prefs.getBoolean(KEY_APP_OPEN_FIRST_LAUNCH_DONE, false)) {
                // Never shown on the very first launch: mark it and skip.
                try {
                    prefs.edit().putBoolean(KEY_APP_OPEN_FIRST_LAUNCH_DONE, true).apply();
                } catch (Throwable ignored) {
                }
                fullscreenShowing.set(false);
                return false;
            }
            AppOpenAd ad = appOpenAd;
            // A missing or stale ad releases the flag and starts a reload. The new ad can only be
            // shown on a later call, because loading is asynchronous.
            if (ad == null || !appOpenAdFresh(appOpenLoadedMs, System.currentTimeMillis())) {
                fullscreenShowing.set(false);
                loadAppOpen(activity.getApplicationContext());
                return false;
            }
            // Clearing the slot before showing means the ad is used once, and it lets the reloads
            // triggered from the callbacks pass the freshness check.
            appOpenAd = null;
            appOpenLoadedMs = 0L;
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The flag stays set from the claim until the ad is dismissed or fails to
                    // show; both outcomes release it and queue the next load.
                    fullscreenShowing.set(false);
                    log("App Open dismissed");
                    try {
                        loadAppOpen(activity.getApplicationContext());
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    fullscreenShowing.set(false);
                    log("App Open failed to show (" + adError.getCode() + ")");
                    try {
                        loadAppOpen(activity.getApplicationContext());
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    log("App Open shown");
                }
            });
            // The gap timestamp is set before show, so even an ad that fails to show starts the 60
            // s gap.
            lastFullscreenShownMs = System.currentTimeMillis();
            ad.show(activity);
            return true;
        } catch (Throwable error) {
            fullscreenShowing.set(false);
            logW("maybeShowAppOpen failed", error);
            return false;
        }
    }

    /** Marks the current game session as ended for the interstitial cadence. */
    public static void onGameSessionEnded(Context context) {
        if (context == null) {
            return;
        }
        try {
            // The pending flag is persisted, so an ended session survives a restart until
            // maybeShowInterstitial consumes it. Repeated calls just leave it true.
            prefs(context).edit().putBoolean(KEY_INTERSTITIAL_PENDING, true).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a fresh interstitial only when the config allows it AND at least one
     * game session ended AND the backend interval (default 5 min) elapsed since
     * the last interstitial.
     */
    public static boolean maybeShowInterstitial(Activity activity) {
        if (!activityUsable(activity)) {
            return false;
        }
        if (!fullscreenGapElapsed(lastFullscreenShownMs, System.currentTimeMillis())) {
            return false;
        }
        if (!fullscreenShowing.compareAndSet(false, true)) {
            return false;
        }
        try {
            SharedPreferences prefs = prefs(activity);
            // No game session has ended since the last interstitial, so nothing is shown.
            if (!prefs.getBoolean(KEY_INTERSTITIAL_PENDING, false)) {
                fullscreenShowing.set(false);
                return false;
            }
            RemoteConfig remoteConfig = RemoteConfig.loadCached(activity);
            if (!interstitialAllowed(remoteConfig)) {
                fullscreenShowing.set(false);
                return false;
            }
            long now = System.currentTimeMillis();
            // The interval is measured from the persisted last-shown time, so it holds across
            // restarts. The 60 s gap uses the in-memory time only.
            long lastShownMs = prefs.getLong(KEY_INTERSTITIAL_LAST_SHOWN_MS, 0L);
            if (!interstitialDue(lastShownMs, now, interstitialIntervalSeconds(remoteConfig))) {
                fullscreenShowing.set(false);
                return false;
            }
            InterstitialAd ad = interstitialAd;
            // An interstitial is stale after 1 h. A stale or missing one releases the flag and
            // starts a reload instead of being shown.
            if (ad == null
                    || now - interstitialLoadedMs >= INTERSTITIAL_MAX_AGE_MS) {
                fullscreenShowing.set(false);
                loadInterstitial(activity.getApplicationContext());
                return false;
            }
            interstitialAd = null;
            interstitialLoadedMs = 0L;
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    fullscreenShowing.set(false);
                    log("interstitial dismissed");
                    try {
                        loadInterstitial(activity.getApplicationContext());
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    fullscreenShowing.set(false);
                    log("interstitial failed to show (" + adError.getCode() + ")");
                    try {
                        loadInterstitial(activity.getApplicationContext());
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    log("interstitial shown");
                }
            });
            try {
                // Clears the pending session and records the show time before show, so an ad that
                // fails to show still consumes the session and restarts the interval.
                prefs.edit()
                        .putBoolean(KEY_INTERSTITIAL_PENDING, false)
                        .putLong(KEY_INTERSTITIAL_LAST_SHOWN_MS, now)
                        .apply();
            } catch (Throwable ignored) {
            }
            lastFullscreenShownMs = now;
            ad.show(activity);
            return true;
        } catch (Throwable error) {
            fullscreenShowing.set(false);
            logW("maybeShowInterstitial failed", error);
            return false;
        }
    }

    /**
     * Attaches an AdMob adaptive banner into {@code bannerAdView}.
     */
    public static void attachBannerAd(Activity activity,
                                      AdView bannerAdView,
                                      int containerWidthPx,
                                      Runnable onAdLoaded,
                                      Runnable onAdFailed) {
        // The failure callback runs on every failed path (bad arguments, a throw during setup, a
        // failed load), so the caller always gets one of the two callbacks. Callback exceptions
        // are swallowed.
        if (activity == null || bannerAdView == null) {
            if (onAdFailed != null) {
                try {
                    onAdFailed.run();
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        try {
            // containerWidthPx is passed to the SDK unchanged; the SDK picks the anchored adaptive
            // height for the current orientation.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity, containerWidthPx);
            bannerAdView.setAdSize(adSize);
            // AdView accepts its ad unit ID only once, so a second call on the same view throws
            // and lands in the catch below, which reports failure.
            bannerAdView.setAdUnitId(AdConfig.bannerAdUnitId());
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    log("banner loaded");
                    if (onAdLoaded != null) {
                        try {
                            onAdLoaded.run();
                        } catch (Throwable ignored) {
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    log("banner failed to load (" + loadAdError.getCode() + ")");
                    if (onAdFailed != null) {
                        try {
                            onAdFailed.run();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
            // The outcome arrives later through the listener above, which forwards it to
            // onAdLoaded or onAdFailed.
            bannerAdView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable error) {
            logW("attachBannerAd failed", error);
            if (onAdFailed != null) {
                try {
                    onAdFailed.run();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static boolean isFullscreenShowing() {
        // True from the moment a show is claimed until the ad is dismissed or fails to show.
        return fullscreenShowing.get();
    }

    public static void onAppBackgrounded() {
        // Only the latest background time is kept. onAppForegrounded reads it once and then clears
        // it.
        backgroundedAtMs = System.currentTimeMillis();
    }

    /**
     * Shows an App Open ad only when the app came back from background and at least
     * {@link #MIN_BACKGROUND_MS} were spent in background.
     */
    public static boolean onAppForegrounded(Activity activity, boolean cameFromBackground) {
        if (!cameFromBackground) {
            // A foreground that did not come from background discards any pending timestamp, so it
            // cannot count toward a later return.
            backgroundedAtMs = 0L;
            return false;
        }
        long nowMs = System.currentTimeMillis();
        // With no recorded background time the duration is -1, which always fails the check below.
        // For example, backgrounded at 10_000 and now 12_500 gives 2_500 < 3_000, so no ad; now
        // 13_000 is allowed.
        long backgroundedForMs = backgroundedAtMs > 0 ? nowMs - backgroundedAtMs : -1L;
        // Cleared before the check, so each background period can trigger at most one attempt.
        backgroundedAtMs = 0L;
        if (backgroundedForMs < MIN_BACKGROUND_MS) {
            return false;
        }
        // Loads already in progress or ads that are still fresh are left alone. Because loading is
        // asynchronous, the show below uses only an ad that was loaded earlier.
        try {
            // Start loading the allowed fullscreen ads before trying to show one.
            preloadFullscreen(activity.getApplicationContext());
        } catch (Throwable ignored) {
        }
        // The App Open rules still apply after the background check: the 60 s gap, the config, the
        // first-launch skip, and freshness.
        return maybeShowAppOpen(activity);
    }
}
