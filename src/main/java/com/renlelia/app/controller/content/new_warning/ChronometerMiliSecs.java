/*
 * Shows the time elapsed since mBase and redraws it from a runnable that reposts itself. start and
 * stop set mStarted, and the window attach and detach callbacks change attachment; each of these
 * calls updateTicking, the only place that switches mTicking and posts or removes the runnable.
 * The runnable checks mTicking before reposting, so a tick already queued when ticking stops does
 * nothing. setBase redraws at once, even while stopped.
 */
package com.renlelia.app.controller.content.new_warning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A chronometer that shows minutes, seconds and hundredths ("00:05.23"). Like
 * android.widget.Chronometer, the base is in the SystemClock.elapsedRealtime() time base and the
 * shown time is now - base. While started it ticks on the main looper every 10 ms, as long as the
 * view is attached to a window.
 */
public class ChronometerMiliSecs extends TextView {

    private static final int TICK_MILLIS = 10;

    public interface OnChronometerTickListener {
        void onChronometerTick(ChronometerMiliSecs chronometer);
    }

    private long mBase;
    private boolean mStarted = false;
    private boolean mTicking = false;
    private OnChronometerTickListener mOnChronometerTickListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run posts the next one 10 ms after it finishes, so a slow listener stretches the
     * interval between redraws.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTicking) {
                updateText(SystemClock.elapsedRealtime());
                dispatchChronometerTick();
                mHandler.postDelayed(mTickRunnable, TICK_MILLIS);
            }
        }
    };

    public ChronometerMiliSecs(Context context) {
        this(context, null);
    }

    public ChronometerMiliSecs(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ChronometerMiliSecs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The base defaults to the moment of creation, so a view that is never started shows
        // 00:00.00.
        mBase = SystemClock.elapsedRealtime();
        updateText(mBase);
    }

    public void setBase(long base) {
        mBase = base;
        // The listener is told of the new base before the text changes, and it is called even when
        // the view is not ticking.
        dispatchChronometerTick();
        updateText(SystemClock.elapsedRealtime());
    }

    public long getBase() {
        return mBase;
    }

    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
    }

    public void start() {
        mStarted = true;
        updateTicking();
    }

    public void stop() {
        mStarted = false;
        updateTicking();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTicking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateTicking();
    }

    /**
     * Ticks only while started and attached, so a chronometer whose screen was removed does not
     * keep posting to the main looper.
     */
    private void updateTicking() {
        boolean ticking = mStarted && isAttachedToWindow();
        // Only a change of state acts, so repeated start calls or an attach while already ticking
        // never start a second chain of posts.
        if (ticking != mTicking) {
            mTicking = ticking;
            if (ticking) {
                updateText(SystemClock.elapsedRealtime());
                dispatchChronometerTick();
                mHandler.postDelayed(mTickRunnable, TICK_MILLIS);
            } else {
                mHandler.removeCallbacks(mTickRunnable);
            }
        }
    }

    private void updateText(long now) {
        // A base later than now gives a negative span, which is shown as its size with a leading
        // minus.
        long elapsed = now - mBase;
        String sign = "";
        if (elapsed < 0) {
            sign = "-";
            elapsed = -elapsed;
        }
        // For 65237 ms, hundredths = 6523 % 100 = 23, seconds = 65 % 60 = 5 and minutes = 1,
        // giving 01:05.23. Minutes never wrap, so an hour shows as 60:00.00.
        long hundredths = (elapsed / 10) % 100;
        long seconds = (elapsed / 1000) % 60;
        long minutes = elapsed / 60000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        setText(String.format(Locale.US, "%s%02d:%02d.%02d", sign, minutes, seconds, hundredths));
    }

    private void dispatchChronometerTick() {
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(this);
        }
    }
}
