// Stand-in for the Facebook Audience Network SDK, which no registry serves: only the members this app
// calls. Nothing reaches the network: a load finishes at once with an empty ad.
package com.facebook.ads;

public interface NativeAdListener {
    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
