// Stand-in for Google's ads library, which is not served: ad services are not rebuilt here.
package com.google.android.gms.ads;

/** A request for an ad; it carries no options. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
