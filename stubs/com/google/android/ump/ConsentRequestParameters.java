// Stand-in for Google's consent SDK (com.google.android.ump, not served): the request's options.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
