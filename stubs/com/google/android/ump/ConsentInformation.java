// Stand-in for Google's consent SDK (com.google.android.ump, not served). There is no consent
// server here: before requestConsentInfoUpdate ads may not be requested and the privacy options
// status is UNKNOWN; after it, consent is not required, ads may be requested and the status is
// NOT_REQUIRED, unless a test's own call to answerForTest says otherwise.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final ConsentInformation INSTANCE = new ConsentInformation();

    private boolean updated;
    private boolean privacyOptionsRequired;
    private boolean adsAllowed = true;

    private ConsentInformation() {
    }

    /** Only for tests: what the next consent update answers. */
    public static void answerForTest(boolean privacyOptionsRequired, boolean adsAllowed) {
        INSTANCE.updated = false;
        INSTANCE.privacyOptionsRequired = privacyOptionsRequired;
        INSTANCE.adsAllowed = adsAllowed;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        // Succeeds at once and never calls onFailure; the SDK answers after a network request and
        // can fail.
        updated = true;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return updated && adsAllowed;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return privacyOptionsRequired
            ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
