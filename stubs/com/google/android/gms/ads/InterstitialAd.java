// Stand-in for the Google Mobile Ads SDK's interstitial: loading succeeds at once, and a shown ad
// only writes a log line and closes, as there is no ad to show. Nothing goes to a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        mLoaded = true;
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            Log.i(TAG, "interstitial " + mAdUnitId + " shown");
            mLoaded = false;
            if (mListener != null) {
                mListener.onAdClosed();
            }
        }
    }
}
