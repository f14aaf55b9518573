// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): a reward's amount.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
}
