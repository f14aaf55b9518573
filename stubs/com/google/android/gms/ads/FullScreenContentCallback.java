// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): what a full-screen ad
// reports.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
