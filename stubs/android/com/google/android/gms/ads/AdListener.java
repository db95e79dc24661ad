// Stand-in for Mobile Ads' AdListener (the int form of onAdFailedToLoad, as in play-services-ads 19 and older).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
