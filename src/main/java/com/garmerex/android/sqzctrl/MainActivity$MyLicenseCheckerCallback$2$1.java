/*
 * Deferred form of the unlicensed dialog. MainActivity$MyLicenseCheckerCallback$2 adds it to
 * activity.pausedQueue while the activity is paused, and running it shows the same dialog for the
 * same reason code. It shows through _fragMngr without checking isPaused, so it relies on being
 * run once the activity can commit fragments again.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.dialog.UnlicensedDialog;

class MainActivity$MyLicenseCheckerCallback$2$1 implements Runnable
{
    MainActivity$MyLicenseCheckerCallback$2$1(final MainActivity$MyLicenseCheckerCallback$2 outer, final int i)
    {
        this.outer = outer;
        reason = i;
    }

    public void run()
    {
        // 291: license check may be retried
        final boolean retry = reason == 291;
        // A retryable reason changes both the body text and the action string passed in:
        // RETRY_LICENSE instead of BUY_LICENSE, and true as the last argument.
        final UnlicensedDialog dialog = (UnlicensedDialog) UnlicensedDialog.newInstance(
                R.string.unlicensed_dialog_title,
                retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body,
                retry ? "com.garmerex.android.sqzctrl.RETRY_LICENSE" : "com.garmerex.android.sqzctrl.BUY_LICENSE",
                false, null, retry);
        dialog.show(outer.callback.activity._fragMngr, "unlicensed");
    }

    private final int reason;

    final MainActivity$MyLicenseCheckerCallback$2 outer;
}
