// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): the user id and custom
// data that the ad network would hand to the game's server with the reward (no network here).
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    public static final class Builder {
        /**
         * The setters drop their argument, which the SDK's builder keeps.
         */
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
