/*
 * Background task that blocks until MainActivity reports its service bound, then calls
 * activity.init() on the main thread. doInBackground waits on activity.mConnection, so whoever
 * sets _mBound has to notify that object. If the wait is interrupted it returns false and init is
 * skipped.
 */
package com.garmerex.android.sqzctrl;

import android.os.AsyncTask;
import android.util.Log;

class MainActivity$InitTask extends AsyncTask<Void, Void, Boolean>
{
    final MainActivity activity;

    MainActivity$InitTask(MainActivity activity)
    {
        this.activity = activity;
    }

    // waits until the service connection is bound
    protected Boolean doInBackground(Void... vals)
    {
        // The check and the wait share the lock on mConnection, so a notify sent under that same
        // lock can't slip in between them and be missed.
        synchronized (activity.mConnection)
        {
            if (!activity._mBound)
            {
                try
                {
                    activity.mConnection.wait();
                }
                catch (InterruptedException e)
                {
                    Log.w("MainActivity", "InitTask interrupted");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on the main thread; init() is skipped when the wait was interrupted.
     */
    protected void onPostExecute(Boolean success)
    {
        if (success)
            activity.init();
    }
}
