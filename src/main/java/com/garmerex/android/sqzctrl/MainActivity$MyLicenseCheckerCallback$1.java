/*
 * Runnable that closes the dialog tagged checklicense on the activity held by its
 * MyLicenseCheckerCallback.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$MyLicenseCheckerCallback$1 implements Runnable
{
    final MyLicenseCheckerCallback callback;

    MainActivity$MyLicenseCheckerCallback$1(MyLicenseCheckerCallback callback)
    {
        this.callback = callback;
    }

    public void run()
    {
        callback.activity.dismissDialog("checklicense");
    }
}
