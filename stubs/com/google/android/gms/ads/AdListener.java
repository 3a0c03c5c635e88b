// Stand-in for the Google Mobile Ads SDK (an ad service not rebuilt here): the listener the app
// hands to its interstitial; only the members the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
