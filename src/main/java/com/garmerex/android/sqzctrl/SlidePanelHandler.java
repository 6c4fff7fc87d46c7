package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Slides the panels of the tablet screen (SPHLand in landscape, SPHPort in portrait).
 */
public interface SlidePanelHandler {
    /** Told with the panel view when a slide starts and when it ends. */
    public interface OnSlideListener {
        void onSlideStart(View slider);
        void onSlideEnd(View slider);
    }

    void init(Activity activity);
    void destroy();
    void closeAll();
    void openAll();
    void openStep();
    boolean isFullOpen();
    void setBackground(Bitmap bg);
    void setBackgroundDarkness(float level);
    void setListener(OnSlideListener listener);
}
