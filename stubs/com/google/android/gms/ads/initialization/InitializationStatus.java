// Stand-in for the Mobile Ads API (com.google.android.gms.ads, not served): the adapters' state
// after initialization (none here).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
