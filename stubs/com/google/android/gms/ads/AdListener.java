// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (no network; only the
// callbacks the app overrides).
package com.google.android.gms.ads;

public abstract class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
