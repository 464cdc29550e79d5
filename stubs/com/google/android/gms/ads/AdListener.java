// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls.
// Nothing reaches the network: a load finishes at once with an empty ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
