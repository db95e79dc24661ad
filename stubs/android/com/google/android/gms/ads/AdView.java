// Stand-in for Mobile Ads' AdView: loadAd shows a plain "Anuncio" box and reports onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private static final int BOX_COLOR = 0xFF37474F;
    private static final int BANNER_HEIGHT_DP = 50;

    private AdListener mAdListener;
    private TextView mPlaceholder;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Reports the ad loaded on the main looper, so a listener set right after this call hears it.
     */
    public void loadAd(AdRequest request) {
        // Unlike the library's AdView, which fetches an ad over the network and can fail, loadAd
        // ignores the request and always shows a local placeholder and reports onAdLoaded, never
        // onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPlaceholder();
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    private void showPlaceholder() {
        if (mPlaceholder != null) {
            return;
        }
        mPlaceholder = new TextView(getContext());
        mPlaceholder.setText("Anuncio");
        mPlaceholder.setTextColor(Color.WHITE);
        mPlaceholder.setBackgroundColor(BOX_COLOR);
        mPlaceholder.setGravity(Gravity.CENTER);
        int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}
