package com.garmerex.android.sqzctrl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links of a TextView clickable. A tapped link opens through the context given to
 * getInstance, as a new task.
 */
public class CustomMovementMethod extends LinkMovementMethod {
    private static CustomMovementMethod _instance;
    private Context _context;

    public static CustomMovementMethod getInstance(Context context) {
        if (_instance == null)
            _instance = new CustomMovementMethod();
        _instance._context = context.getApplicationContext();
        return _instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            int x = (int)event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int)event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                try {
                    _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Log.w("CustomMovementMethod", "No activity for " + links[0].getURL());
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
