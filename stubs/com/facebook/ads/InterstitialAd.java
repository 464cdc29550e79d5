// Stand-in for the Facebook Audience Network SDK, which no registry serves: only the members this app
// calls. Nothing reaches the network: a load finishes at once with an empty ad.
package com.facebook.ads;

import android.content.Context;

/** loadAd reports loaded at once; show reports displayed, then dismissed. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean show() {
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onInterstitialDismissed(this);
        }
        return true;
    }
}
