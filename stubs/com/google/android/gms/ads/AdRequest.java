// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls.
// Nothing reaches the network: a load finishes at once with an empty ad.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
