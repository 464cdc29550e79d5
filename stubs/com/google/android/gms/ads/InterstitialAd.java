// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls.
// Nothing reaches the network: a load finishes at once with an empty ad.
package com.google.android.gms.ads;

import android.content.Context;

/** loadAd reports loaded at once; show reports opened, then closed. */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
