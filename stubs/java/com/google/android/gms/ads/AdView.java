/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Shows a plain placeholder banner once a load succeeds. */
public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }

    public void setAdUnitId(String id) {
        if (adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once.");
        adUnitId = id;
    }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) throw new IllegalStateException("Ad size and ad unit ID must be set.");
        StandInFill.deliver(() -> {
            setText("Ad");
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(0x90, 0xCA, 0xF9));
            setTextColor(Color.BLACK);
            setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
            if (listener != null) listener.onAdLoaded();
        }, e -> { if (listener != null) listener.onAdFailedToLoad(e); });
    }
}
