/*
 * After every scroll change, checks whether the bottom edge of its content is inside the visible
 * area and, if so, calls the registered listener.
 */
package com.renlelia.app.controller._library.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when the end of its content has been scrolled into view.
 */
public class CustomScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener mListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The last child is the content; with no child the index is -1 and getChildAt gives null,
        // which the test below skips.
        View content = getChildAt(getChildCount() - 1);
        // For example, content bottom 2000 <= height 800 + scroll 1200 means the bottom is
        // reached, and each further scroll change while there calls the listener again.
        if (mListener != null && content != null && content.getBottom() <= getHeight() + getScrollY())
            mListener.onBottomReached();
    }
}
