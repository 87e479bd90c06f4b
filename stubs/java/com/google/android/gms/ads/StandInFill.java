/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** Delivers every stand-in load on the main looper: a placeholder ad, or "no fill" when told. */
public final class StandInFill {
    /** No-fill error code, as the SDK reports it. */
    public static final int ERROR_CODE_NO_FILL = 3;
    /** When true, every load answers "no fill". */
    public static volatile boolean noFill;

    private StandInFill() {}

    public static void deliver(Runnable onLoaded, Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) onFailed.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
            else onLoaded.run();
        });
    }

    /** A fullscreen show reports showed, then dismissed. */
    public static void show(FullScreenContentCallback callback) {
        if (callback == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(callback::onAdShowedFullScreenContent);
        main.post(callback::onAdDismissedFullScreenContent);
    }
}
