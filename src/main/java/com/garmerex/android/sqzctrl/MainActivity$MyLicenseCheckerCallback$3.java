/*
 * Runnable that ends a license check with an error: it closes the checklicense dialog, then shows
 * a non-cancelable LicenseErrorDialog for the error code, or nothing for code 4. While the
 * activity is paused, it queues a MainActivity$MyLicenseCheckerCallback$3$1 on pausedQueue
 * instead. A paused code 4 still queues that runnable, which then does nothing.
 */
package com.garmerex.android.sqzctrl;

import android.os.Bundle;

import com.garmerex.android.sqzctrl.dialog.LicenseErrorDialog;

class MainActivity$MyLicenseCheckerCallback$3 implements Runnable
{
    MainActivity$MyLicenseCheckerCallback$3(final MyLicenseCheckerCallback callback,
                                            final int i)
    {
        this.callback = callback;
        errorCode = i;
    }

    public void run()
    {
        callback.activity.dismissDialog("checklicense");
        if (!callback.activity.isPaused)
        {
            // 4: a license check is already in progress
            if (errorCode != 4)
            {
                final Bundle args = new Bundle();
                args.putInt("errorCode", errorCode);
                // The error code goes in the arguments bundle, which survives the dialog being
                // recreated.
                final LicenseErrorDialog dialog = new LicenseErrorDialog();
                dialog.setArguments(args);
                dialog.setCancelable(false);
                dialog.show(callback.activity._fragMngr, "licenseError");
            }
        }
        else
            callback.activity.pausedQueue.add(new MainActivity$MyLicenseCheckerCallback$3$1(this, errorCode));
    }

    private final int errorCode;

    final MyLicenseCheckerCallback callback;
}
