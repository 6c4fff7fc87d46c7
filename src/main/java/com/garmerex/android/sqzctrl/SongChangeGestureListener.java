package com.garmerex.android.sqzctrl;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A horizontal flick goes to the next song (right to left) or the previous one (left to right);
 * isReversed swaps the two.
 */
public class SongChangeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private onSongChangeGesture _callback;

    public interface onSongChangeGesture extends GestureListenerInterface {
        boolean isReversed();
        void onNextSong();
        void onPrevSong();
    }

    public SongChangeGestureListener(onSongChangeGesture callback) {
        _callback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flicks mostly along the horizontal axis count, as the volume gesture takes the
        // vertical one.
        if (_callback.isEnabled() && Math.abs(velocityY) < Math.abs(velocityX) / 2) {
            if ((velocityX < 0) != _callback.isReversed())
                _callback.onNextSong();
            else
                _callback.onPrevSong();
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
