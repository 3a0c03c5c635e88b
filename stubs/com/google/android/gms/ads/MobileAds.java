// Stand-in for the Google Mobile Ads SDK (an ad service not rebuilt here): there is no ad server
// to initialize against.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
