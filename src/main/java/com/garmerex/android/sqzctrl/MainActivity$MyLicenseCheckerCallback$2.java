/*
 * Runnable that ends a license check with an unlicensed result. It always closes the checklicense
 * dialog first, then shows an UnlicensedDialog chosen by the reason code. While the activity is
 * paused, it instead adds a MainActivity$MyLicenseCheckerCallback$2$1 with the same reason to
 * activity.pausedQueue, because a fragment commit after the state is saved throws
 * IllegalStateException.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.dialog.UnlicensedDialog;

class MainActivity$MyLicenseCheckerCallback$2 implements Runnable
{
    MainActivity$MyLicenseCheckerCallback$2(final MyLicenseCheckerCallback callback,
                                            final int i)
    {
        this.callback = callback;
        reason = i;
    }

    public void run()
    {
        callback.activity.dismissDialog("checklicense");
        if (!callback.activity.isPaused)
        {
            // 291: license check may be retried
            final boolean retry = reason == 291;
            // For example, reason 291 gives the retry body, RETRY_LICENSE and true as the last
            // argument; any other reason gives the plain body, BUY_LICENSE and false.
            final UnlicensedDialog dialog = (UnlicensedDialog) UnlicensedDialog.newInstance(
                    R.string.unlicensed_dialog_title,
                    retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body,
                    retry ? "com.garmerex.android.sqzctrl.RETRY_LICENSE" : "com.garmerex.android.sqzctrl.BUY_LICENSE",
                    false, null, retry);
            dialog.show(callback.activity._fragMngr, "unlicensed");
        }
        else
            callback.activity.pausedQueue.add(new MainActivity$MyLicenseCheckerCallback$2$1(this, reason));
    }

    /**
     * The reason code from the license check, kept so that a deferred dialog makes the same choice
     * later.
     */
    private final int reason;

    final MyLicenseCheckerCallback callback;
}
