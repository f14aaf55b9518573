// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): there is no ads service
// here, so initialization has nothing to wait for and calls its listener back at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Answers before returning; the real SDK answers asynchronously.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
