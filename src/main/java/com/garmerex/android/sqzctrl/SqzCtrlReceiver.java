/*
 * Handles system and app broadcasts by their action and turns each into an activity launch, a
 * local in-app broadcast, a reply broadcast or a ServerManager service command. A clicked download
 * notification opens the main and download screens when one of the clicked ids is found in the
 * download database. Player-state updates are stored in a static SqueezeControl field, and ID
 * requests are answered with its MAC and UUID. Power and dock events can wake the screen and
 * launch the main activity, depending on the user's preferences. Media buttons become forward,
 * rewind or play/pause commands.
 */
package com.garmerex.android.sqzctrl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.garmerex.android.sqzctrl.download.DownloadDatabaseHelper;
import com.garmerex.android.sqzctrl.download.SongDownload;

public class SqzCtrlReceiver extends BroadcastReceiver {
	private static final String TAG = "SqzCtrlReceiver";

    final static private String ACTION_SBPLAYER_STATE = "com.garmerex.android.sbplayer.STATE";
    final static private String GET_ID = "com.garmerex.android.sqzctrl.GET_ID";
    final static private String ID_PERMISSION = "com.garmerex.android.sqzctrl.permission.ID";

    public SqzCtrlReceiver() {
	}

    /**
     * Builds the back stack for startActivities: the last intent (the download screen) is the one
     * shown, and the main activity sits under it. Clear-top and new-task are needed because a
     * receiver context has no task of its own.
     */
    public static Intent[] makeIntents(Context context) {
        Intent[] intents = new Intent[2];
        intents[0] = new Intent(context, MainActivity.class);
        intents[0].setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intents[1] = new Intent(context, SongDownload.class);
        return intents;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("Wakelock")
    private void wakeAndLaunch(Context context, SharedPreferences sharedPref) {
        // Taking the lock with ACQUIRE_CAUSES_WAKEUP switches the screen on at acquire time, and
        // the lock is released straight away, so only that wake-up remains.
        final int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flags, "My Tag");
        wakeLock.acquire();
        wakeLock.release();
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
        // Sets the result of an ordered broadcast to canceled for any receiver that runs after
        // this one.
        setResultCode(Activity.RESULT_CANCELED);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            // The activities open only if at least one clicked id is a ticket stored in the
            // download database. For example, with ids {5, 9} where only 9 is stored, the loop
            // stops at 9 and the activities open.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if (null != ids) {
                    boolean complete = false;
                    DownloadDatabaseHelper dbHelper = DownloadDatabaseHelper.getInstance(context);
                    dbHelper.open();
                    for (Long id : ids) {
                        if (dbHelper.containsTicket(id)) {
                            complete = true;
                            break;
                        }
                    }
                    dbHelper.close();
                    if (complete) {
                        context.startActivities(makeIntents(context));
                    }
                }
            } else if (ACTION_SBPLAYER_STATE.equals(action)) {
                // A missing extra counts as not running; the local UPDATE_EXTERNAL_REMOTE
                // broadcast then lets in-app listeners refresh.
                SqueezeControl.isSBPlayerRunning = intent.getBooleanExtra("isRunning", false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.UPDATE_EXTERNAL_REMOTE"));
            } else if (GET_ID.equals(action)) {
                // The requester names its own reply action, and only receivers holding
                // ID_PERMISSION get the MAC and UUID.
                String cAction = intent.getStringExtra("callbackAction");
                Intent bI = new Intent(cAction).putExtra("mac", SqueezeControl.MAC)
                        .putExtra("uuid",SqueezeControl.UUID);
                context.sendBroadcast(bI, ID_PERMISSION);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                boolean wireless = false;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Passing a null receiver returns the current sticky battery intent without
                // registering anything. The wireless plug constant only exists on API levels above
                // JELLY_BEAN.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    wireless = (sharedPref.getBoolean("wirelessChargeAsDock", true) && chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                }
                // Launches if launchOnCharge is set, or on a wireless charger treated as a dock
                // together with either dock-launch preference. For example, with launchOnCharge
                // off, a wireless pad, wirelessChargeAsDock unset (so true) and launchOnDeskDock
                // on, the app launches.
                if (sharedPref.getBoolean("launchOnCharge", false) || (wireless &&
                        (sharedPref.getBoolean("launchOnCarDock", false) ||
                         sharedPref.getBoolean("launchOnDeskDock", false)))) {
                    wakeAndLaunch(context, sharedPref);
                }
                // Docked state is reported on every power connection, whether or not a launch
                // happened.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.DOCK_MODE").putExtra("isDocked", true));
            } else if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(action)) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Unlike power connection, car and desk mode report docked only when their launch
                // preference is set.
                if (sharedPref.getBoolean("launchOnCarDock", false)) {
                    wakeAndLaunch(context, sharedPref);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.DOCK_MODE").putExtra("isDocked", true));
                }
            } else if (UiModeManager.ACTION_ENTER_DESK_MODE.equals(action)) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPref.getBoolean("launchOnDeskDock", false)) {
                    wakeAndLaunch(context, sharedPref);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.DOCK_MODE").putExtra("isDocked", true));
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action) ||
                    UiModeManager.ACTION_EXIT_DESK_MODE.equals(action) ||
                    UiModeManager.ACTION_EXIT_CAR_MODE.equals(action)) {
                // All three exit events report undocked.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.DOCK_MODE").putExtra("isDocked", false));
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Acting only on key-up gives one command per press rather than one on down and
                // another on up; key codes not listed below are ignored.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            context.startService(new Intent("com.garmerex.android.sqzctrl.MEDIA_FWD",
                                    null, context, ServerManager.class));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            context.startService(new Intent("com.garmerex.android.sqzctrl.MEDIA_REW",
                                    null, context, ServerManager.class));
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            context.startService(new Intent("com.garmerex.android.sqzctrl.MEDIA_PLAY_PAUSE",
                                    null, context, ServerManager.class));
                            break;
                    }
                }
            } else if ("com.garmerex.android.sqzctrl.MEDIA_VOLUME_UP".equals(action) ||
                    "com.garmerex.android.sqzctrl.MEDIA_VOLUME_DOWN".equals(action)) {
                // The volume action string is passed through unchanged as the service intent's
                // action.
                context.startService(new Intent(action,
                    null, context, ServerManager.class));
            }
        }
	}
}
