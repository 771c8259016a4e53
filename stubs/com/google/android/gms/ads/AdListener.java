// Stand-in for Google's ads library, which is not served: ad services are not rebuilt here.
package com.google.android.gms.ads;

/** Receives ad events; onAdClosed() is called when a shown interstitial is closed. */
public class AdListener {
    public void onAdClosed() {
    }
}
