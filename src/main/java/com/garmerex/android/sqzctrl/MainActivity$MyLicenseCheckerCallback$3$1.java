/*
 * Deferred license-error dialog, queued by MainActivity$MyLicenseCheckerCallback$3 while the
 * activity was paused. When run, it shows a LicenseErrorDialog carrying errorCode, except for code
 * 4, where it shows nothing.
 */
package com.garmerex.android.sqzctrl;

import android.os.Bundle;

import com.garmerex.android.sqzctrl.dialog.LicenseErrorDialog;

class MainActivity$MyLicenseCheckerCallback$3$1 implements Runnable
{
    MainActivity$MyLicenseCheckerCallback$3$1(
            final MainActivity$MyLicenseCheckerCallback$3 outer, final int i)
    {
        this.outer = outer;
        errorCode = i;
    }

    public void run()
    {
        // 4: a license check is already in progress
        if (errorCode != 4)
        {
            // The code travels in the fragment's arguments bundle under errorCode, so the dialog
            // can read it back after being recreated.
            final Bundle args = new Bundle();
            args.putInt("errorCode", errorCode);
            final LicenseErrorDialog dialog = new LicenseErrorDialog();
            dialog.setArguments(args);
            // Not cancelable, so the back key or a tap outside can't dismiss it.
            dialog.setCancelable(false);
            dialog.show(outer.callback.activity._fragMngr, "licenseError");
        }
    }

    private final int errorCode;

    final MainActivity$MyLicenseCheckerCallback$3 outer;
}
