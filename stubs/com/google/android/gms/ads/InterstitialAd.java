// Stand-in for the Google Mobile Ads SDK (an ad service not rebuilt here): no ad server can be
// reached, so a load makes an empty ad ready at once, and show() logs that an interstitial was
// shown, then closes it as a person would, calling the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.i(TAG, "Interstitial shown: " + adUnitId);
        if (adListener != null) adListener.onAdClosed();
    }
}
