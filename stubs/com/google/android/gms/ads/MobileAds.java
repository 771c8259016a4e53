// Stand-in for Google's ads library, which is not served: ad services are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/** Starts the ads library; the stand-in has nothing to start. */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
