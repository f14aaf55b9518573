// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): an ad load's error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
