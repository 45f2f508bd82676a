/*
 * Drops any click arriving under one second after the last accepted one and forwards the others to
 * the subclass's onSingleClick.
 */
package project.iobird.spermocytogramme.models;

import android.os.SystemClock;
import android.view.View;

/**
 * Custom OnClickListener pour éviter les doubles-clics prématurés
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000; // One second
    private long mLastClickTime = 0;

    /**
     * Final so subclasses cannot bypass the interval check.
     */
    @Override
    public final void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = currentTime - mLastClickTime;

        // A click at 1500 ms after one accepted at 1000 ms gives 500, so it is ignored without
        // moving the timer.
        if (elapsedTime < MIN_CLICK_INTERVAL) {
            return;
        }

        // Click accepted, process normally
        mLastClickTime = SystemClock.uptimeMillis();
        onSingleClick();
    }

    protected abstract void onSingleClick();
}
