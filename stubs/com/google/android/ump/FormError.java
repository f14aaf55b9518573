// Stand-in for Google's consent SDK (com.google.android.ump, not served): a consent form's error.
package com.google.android.ump;

public final class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
