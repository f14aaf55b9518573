// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): told when
// initialization ends.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
