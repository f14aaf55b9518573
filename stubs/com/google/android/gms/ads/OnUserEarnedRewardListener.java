// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): told when the user
// earns the reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
