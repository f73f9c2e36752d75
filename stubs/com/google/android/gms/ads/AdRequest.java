// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest and its Builder (carries
// nothing; no network).
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
