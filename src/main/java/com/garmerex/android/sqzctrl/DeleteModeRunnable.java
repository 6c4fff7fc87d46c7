/*
 * Reloads the list of the fragment that the given delete mode belongs to, passing null to reload.
 */
package com.garmerex.android.sqzctrl;

class DeleteModeRunnable implements Runnable {
    final ContentListFragment.DeleteMode mode;

    DeleteModeRunnable(ContentListFragment.DeleteMode mode) {
        this.mode = mode;
    }

    /*
    * reloads the list after a delete
    */
    @Override
    public void run() {
        mode.fragment.reload(null);
    }
}
