/*
 * Handles the tablet_mode in-app item for MainActivity and keeps the outcome in _privData under
 * tabletModePurchasedState, tabletMode, lastSuccessfulTabletMode and tabletTrialStart.
 * checkTabletMode hands mHelper a callback that, depending on the result, shows a retry dialog or
 * starts CheckTabletTask, whose result reaches handleInventoryQuery on the main thread. A purchase
 * goes through purchaseTabletMode and doPurchaseFlow, and the returned Intent comes back through
 * handlePurchaseResult, which checks it before handlePurchaseSuccess or handlePurchaseFailure
 * updates state. A change to tabletMode makes the activity recreate. After dispose the references
 * are cleared, and only checkTabletMode and enableDebugLogging test _isDisposed.
 */
package com.garmerex.android.sqzctrl;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garmerex.android.a.d;
import com.garmerex.android.a.l;
import com.garmerex.android.a.m;
import com.garmerex.android.a.n;
import com.garmerex.android.a.o;
import com.garmerex.android.a.p;
import com.garmerex.android.sqzctrl.dialog.CheckLicenseDialog;
import com.garmerex.android.sqzctrl.dialog.ErrorDialog;
import com.garmerex.android.sqzctrl.dialog.UnlicensedDialog;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;

public class InAppHelper {
    private static final String TAG = "InAppHelper";

	public static final String TRY_INAPP = "com.garmerex.android.sqzctrl.TRY_INAPP";
	public static final String RETRY_INAPP = "com.garmerex.android.sqzctrl.RETRY_INAPP";
	public static final String BUY_INAPP = "com.garmerex.android.sqzctrl.BUY_INAPP";
	
	d mHelper;
	private boolean _debugInApp = false;
	MainActivity _actv;
	Resources _res;
	SharedPreferences _privData;
	private FragmentManager _fragMngr;
	AsyncTask _checkTabletTask = null;
	Handler _mHandler;
	/**
	 * Set once the check has ended so that a still-pending showInAppDialog post does nothing; read
	 * and written under the showInAppDialog lock.
	 */
	boolean _cancelInAppDialog = false;
	/**
	 * True once a checkTabletMode callback has run; dispose calls mHelper.a() only when it is set.
	 */
	boolean _setupDone = false;
	/**
	 * Holds the tablet_mode entry from the last inventory given to handleInventoryQuery; it stays
	 * null until that method has run.
	 */
	private o tabletPurchase;
	private boolean _isDisposed = false;
	
    /**
     * Posted with a 1 s delay so that quick checks never show the dialog. run() locks the same
     * object as the synchronized blocks that set _cancelInAppDialog, so it cannot re-show the
     * dialog while they dismiss it.
     */
    Runnable showInAppDialog = new Runnable() {
    	public synchronized void run() {
    		if (!_cancelInAppDialog && _actv != null) {
    			DialogFragment newFragment = CheckLicenseDialog.newInstance(_res.getString(R.string.checking_purchases));
    			newFragment.setCancelable(false);
    			_actv.showDialog(newFragment, "checkinapp");
    		}
    	}
    };

	InAppHelper(MainActivity actv, SharedPreferences data, FragmentManager fm, Handler mainHandler) {
		_actv = actv;
		_res = _actv.getResources();
		_privData = data;
		_fragMngr = fm;
		_mHandler = mainHandler;
		mHelper = new d(_actv, _privData.getString("licky", ""));
	}
	
    final void doPurchaseFlow() {
		// 130 random bits in base 32 give up to 26 characters. The value is committed
		// synchronously before the flow starts, so verifyDeveloperPayload can compare it when the
		// result comes back.
		String payload = new BigInteger(130, new SecureRandom()).toString(32);
		_privData.edit().putString("purchasePayload", payload).commit();
		mHelper.a(_actv, "tablet_mode", 54321, null, payload);
		_actv._subActivityLaunched = true;
    }
	
	/**
	 * Accepts RESPONSE_CODE as an Integer or a Long, narrowing a Long to int. A missing value
	 * counts as 0, and any other type throws RuntimeException.
	 */
	private static int getResponseCodeFromIntent(Intent intent) {
        Object responseCode = intent.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            Log.e(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int) ((Long)responseCode).longValue();
        }
        else {
            Log.e(TAG, "Unexpected type for intent response code.");
            Log.e(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }
    
    /**
     * Runs on the main thread from onPostExecute. A match needs this app's package name from b(),
     * tablet_mode from c() and 0 from d(). State 1, set by tryTabletMode, has no case below, so an
     * inventory check never changes it. The local error flag means tabletMode has changed.
     */
    final void handleInventoryQuery(n inventory) {
    	boolean error = false;

    	// Check for safety, then see whether tablet mode has been purchased
    	if (_actv == null || _privData == null) {
    		return;
    	}

		tabletPurchase = inventory.a("tablet_mode");

		if (tabletPurchase != null && _actv.getPackageName().equals(tabletPurchase.b())
				&& "tablet_mode".equals(tabletPurchase.c()) 
				&& tabletPurchase.d() == 0) {
		    Log.d(TAG, "Tablet Mode purchased");
			SharedPreferences.Editor edit = _privData.edit();
			long currentTime = System.currentTimeMillis();
			edit.putLong("lastSuccessfulTabletMode", currentTime);

			// tabletMode is switched on only the first time a purchase is seen (state below 2) and
			// only on screens at least 720 dp wide. For example, 1440 px at density 2.0 gives 720
			// and qualifies.
			if (_privData.getInt("tabletModePurchasedState", -1) < 2 
					&& !_privData.getBoolean("tabletMode", false)) {
				DisplayMetrics dm = _res.getDisplayMetrics();
				if (dm.widthPixels/dm.density >= 720) {
					edit.putBoolean("tabletMode", true);
					error = true;
				}
			}

			// A single apply() stores the timestamp, any tabletMode change and state 2 together.
			edit.putInt("tabletModePurchasedState", 2).apply();
		}
		else {
		    Log.d(TAG, "Tablet Mode not purchased");
			// State -1 means no state has ever been stored, so the purchase offer is shown; state
			// 0 forces tabletMode off.
			switch (_privData.getInt("tabletModePurchasedState", -1)) {
			case -1:
				showTabletPurchaseDialog();
				break;
			case 0:
				if (_privData.getBoolean("tabletMode", false)) {
					error = true;
				}
				_privData.edit().putBoolean("tabletMode", false).apply();
				break;
			case 2:
				// Last successful check was more than a week ago
				if (System.currentTimeMillis() - _privData.getLong("lastSuccessfulTabletMode", 0) > 604800000) {
					if (_privData.getBoolean("tabletMode", false)) {
						error = true;
					}
					
					_privData.edit().putInt("tabletModePurchasedState", 0)
					.putBoolean("tabletMode", false).apply();				
}
				break;
			}
		}
        
		// Recreates the activity to apply the changed tabletMode, unless it is already finishing.
		if (error && !_actv.isFinishing()) {
			_actv.recreate();
		}
		
		// Dismisses the checking dialog 1 s later on every path; the _actv check covers a dispose
		// that happens in between.
		_mHandler.postDelayed(new Runnable() {
			public void run() {
				if (_actv != null) {
					_actv.dismissDialog("checkinapp");
				}
			}
		}, 1000);

    }

    /**
     * For a cancellation, state goes back to 0 and tabletMode off unless a trial (state 1) is
     * running, and the activity recreates only if tabletMode was on. Any other code shows
     * result.b() in an error dialog.
     */
    private void handlePurchaseFailure(m result) {
		// -1005: user cancelled in the helper, 1: user cancelled in billing
		if (result.a() == -1005 
				|| result.a() == 1) {
            if (_privData.getInt("tabletModePurchasedState", 0) != 1) {
                boolean error = _privData.getBoolean("tabletMode", false);
                
    			_privData.edit().putInt("tabletModePurchasedState", 0)
    			.putBoolean("tabletMode", false).apply();
                if (error) {
                    _actv.recreate();
                }
            }
        }
		else {
            _actv.showDialog(ErrorDialog
                    .newInstance(result.b(), true), "inapp_error");
		}
    }

    /**
     * A payload mismatch returns before any preference changes. For tablet_mode, state becomes 2,
     * and the activity recreates only if tabletMode was previously off.
     */
    private void handlePurchaseSuccess(o purchase) {
		if (!verifyDeveloperPayload(purchase)) {
            _actv.showDialog(ErrorDialog
                    .newInstance("Purchase invalid. Please contact the developer.", true), "inapp_error");
		    return;
		}
		if ("tablet_mode".equals(purchase.c())) {
			boolean error = !_privData.getBoolean("tabletMode", false);
			_privData.edit().putInt("tabletModePurchasedState", 2)
			.putBoolean("tabletMode", true).apply();
			if (error) {
				_actv.recreate();
			}
		}
    }

    /**
     * Fails if either the returned payload or the one stored by doPurchaseFlow is missing;
     * otherwise it needs an exact string match.
     */
    private boolean verifyDeveloperPayload(o p) {
        String payload = p.e();
        if (payload == null) {
			return false;
		}
        String origPayload =  _privData.getString("purchasePayload", null);
        if (origPayload == null) {
			return false;
		}
        return origPayload.equals(payload);
    }
    
    /**
     * Skipped while a tableterror dialog exists, unless forceCheck is set. Any pending dialog post
     * is removed first, and a new one is posted only if no checkinapp dialog is showing, so no
     * more than one is queued. A non-null _checkTabletTask stops a second task from starting on
     * either path.
     */
    void checkTabletMode(boolean forceCheck) {
    	if (_isDisposed) {
    		return;
    	}
		_mHandler.removeCallbacks(showInAppDialog);
		DialogFragment diag = (DialogFragment)
				_fragMngr.findFragmentByTag("tableterror");
		if (diag == null || forceCheck) {
			synchronized(showInAppDialog) {
				_cancelInAppDialog = false;
				DialogFragment dlgFrag = (DialogFragment) 
						_fragMngr.findFragmentByTag("checkinapp");
				if (dlgFrag == null) {
					_mHandler.postDelayed(showInAppDialog, 1000);
				}
			}
			try {
				mHelper.a(new l() {
					public void onIabSetupFinished(m result) {
						_setupDone = true;
						// When c() is false, the pending and the visible checking dialogs are both
						// cancelled and a retry dialog carrying RETRY_INAPP takes their place.
						if (!result.c()) {
							DialogFragment newFragment;
							_mHandler.removeCallbacks(showInAppDialog);
							synchronized(showInAppDialog) {
								_cancelInAppDialog = true;
								_actv.dismissDialog("checkinapp");
							}
							newFragment = UnlicensedDialog
									.newInstance(R.string.tablet_mode,
											R.string.check_internet_wifi,
											RETRY_INAPP, true, null, true);
							_actv.showDialog(newFragment, "tableterror");
						}
						else if (_checkTabletTask == null) {
							_checkTabletTask = new CheckTabletTask().execute();
						}
					}
				});
			}
			catch (IllegalStateException e) {
				if (_checkTabletTask == null) {
					_checkTabletTask = new CheckTabletTask().execute();
				}
			}
		}    	
    }

    void consumePurchase() {
		if (mHelper != null) {
			// Passes the tabletPurchase from the last inventory, which is null if no query has
			// finished yet.
			mHelper.a(tabletPurchase, null);
		}
    }
    
    /**
     * Sets the flag first so later checkTabletMode and enableDebugLogging calls return early. A
     * running task is cancelled with interruption before the activity references are dropped.
     */
    void dispose() {
    	_isDisposed = true;
    	_mHandler = null;
    	if (_checkTabletTask != null) {
    		_checkTabletTask.cancel(true);
    	}
    	_actv = null;
		_res = null;
		_privData = null;
		_fragMngr = null;
		if (mHelper != null) {
			if (_setupDone) {
				mHelper.a();
			}
			mHelper = null;
		}    	
    }

    void enableDebugLogging(boolean enable) {
    	if (_isDisposed) {
    		return;
    	}
    	_debugInApp = enable;
    	mHelper.a(enable);	
    }
    
    /**
     * requestCode is compared with -1 and 0. With -1 and a response of 0, the purchase data and
     * signature must both be present, parse into an o and pass p.a with the stored licky value
     * before handlePurchaseSuccess runs. Each failure carries its own m code into
     * handlePurchaseFailure.
     */
    void handlePurchaseResult(int requestCode, Intent data) {
    	mHelper.b();
        if (data != null) {
            String purchaseData, dataSignature;
            int responseCode = getResponseCodeFromIntent(data);

            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (requestCode == -1 && responseCode == 0) {
                if (_debugInApp) {
                    Log.d(TAG, "Successful resultcode from purchase activity.");
                    Log.d(TAG, "Purchase data: " + purchaseData);
                    Log.d(TAG, "Data signature: " + dataSignature);
                    Log.d(TAG, "Extras: " + data.getExtras());
                    Log.d(TAG, "Expected item type: inapp");                    	
                }

                if (purchaseData == null || dataSignature == null) {
                    Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
                    if (_debugInApp) {
                        Log.d(TAG, "Extras: " + data.getExtras().toString());
                    }
                    handlePurchaseFailure(new m(-1008,
                            "IAB returned null purchaseData or dataSignature"));
                    return;
                }

                o purchase = null;
                try {
                    purchase = new o("inapp", purchaseData, dataSignature);
                    String sku = purchase.c();

                    // Verify signature
                    if (!p.a(_privData.getString("licky", ""),
                            purchaseData, dataSignature)) {
                        Log.e(TAG, "Purchase signature verification FAILED for sku " + sku);
                        handlePurchaseFailure(new m(-1003,
                                "Signature verification failed for sku " + sku));
                        return;
                    }

                    if (_debugInApp) {
                        Log.d(TAG, "Purchase signature successfully verified.");
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                    handlePurchaseFailure(new m(-1002, "Failed to parse purchase data."));
                    return;
                }

                handlePurchaseSuccess(purchase);
            }
            else if (requestCode == -1) {
                // result code was OK, but in-app billing response was not OK.
                if (_debugInApp) {
                    Log.d(TAG, "Result code was OK but in-app billing response was not OK: " +
                    		d.a(responseCode));
                }
                // The raw response code is passed on, so a response of 1 ends up in the
                // cancellation branch of handlePurchaseFailure.
                handlePurchaseFailure(new m(responseCode, "Problem purchashing item."));
            }
            else if (requestCode == 0) {
                if (_debugInApp) {
                    Log.d(TAG, "Purchase canceled - Response: " + d.a(responseCode));
                }
                // -1005 sends this case through the cancellation branch, the same as a response of
                // 1.
                handlePurchaseFailure(new m(-1005, "User canceled."));
            }
            else {
                Log.e(TAG, "Purchase failed. Result code: " + Integer.toString(requestCode)
                        + ". Response: " + d.a(responseCode));
                handlePurchaseFailure(new m(-1006, "Unknown purchase response."));
            }
        }
        else {
            Log.e(TAG, "Null data in IAB activity result.");
            handlePurchaseFailure(new m(-1002, "Null data in IAB result"));
        }    	
    }
    
    /**
     * Clears any earlier error dialog, then runs doPurchaseFlow from the callback when c() is
     * true, or directly when mHelper.a throws IllegalStateException. On the failure paths state
     * goes back to 0 unless a trial (state 1) is running.
     */
    void purchaseTabletMode() {
		_actv.dismissDialog("inapp_error");
		if (mHelper != null) {
			try {
				mHelper.a(new l() {
					public void onIabSetupFinished(m result) {
						if (!result.c()) {
							if (_privData.getInt("tabletModePurchasedState", 0) != 1) {
								_privData.edit().putInt("tabletModePurchasedState", 0).apply();
							}
				            _actv.showDialog(ErrorDialog
									.newInstance("Problem connecting to In-App billing service. Please try again.", true), "inapp_error");
							return;
						}

						doPurchaseFlow();
					}
				});
			}
			catch (IllegalStateException e) {
				doPurchaseFlow();
			}
		}
		else {
			if (_privData.getInt("tabletModePurchasedState", 0) != 1) {
				_privData.edit().putInt("tabletModePurchasedState", 0).apply();
				ErrorDialog.newInstance("In-App billing service error. "
						+ "Please contact the developer.", true)
						.show(_fragMngr, "inapp_error");
			}
		}     	
    }
    
    /**
     * Does nothing if a buytablet dialog already exists. The one-hour trial label is offered only
     * while tabletTrialStart is still -1.
     */
    void showTabletPurchaseDialog() {
		DialogFragment dlgFrag = (DialogFragment)
				_fragMngr.findFragmentByTag("buytablet");
		if (dlgFrag == null) {
			String tryLabel = null;
			if (_privData.getLong("tabletTrialStart", -1) == -1) {
				tryLabel = "Try for 1 hour";
			}
			dlgFrag = UnlicensedDialog.
					newInstance(R.string.tablet_mode, R.string.about_upgrade,
								BUY_INAPP, true, tryLabel, false);
			dlgFrag.show(_fragMngr, "buytablet");							
		}    
    }
    
    /**
     * Runs only once, since tabletTrialStart is never reset. It stores now plus 3600000 ms (one
     * hour), which is the time the trial ends. State 1 keeps tabletMode from being reset by
     * handleInventoryQuery's switch and by the failure paths.
     */
    void tryTabletMode() {
		if (_privData.getLong("tabletTrialStart", -1) <= -1) {
			SharedPreferences.Editor edit = _privData.edit();
			edit.putInt("tabletModePurchasedState", 1);
			edit.putBoolean("tabletMode", true);
			edit.putLong("tabletTrialStart", System.currentTimeMillis() + 3600000).apply();
            _actv.recreate();
		}    
    }
    
	/**
	 * doInBackground calls mHelper.a(true, null) on a worker thread and treats any exception as no
	 * result. Unless mHelper is null, it then removes the checking dialog. onPostExecute clears
	 * _checkTabletTask so a later check can start, and shows the retry dialog when no inventory
	 * came back.
	 */
	class CheckTabletTask extends AsyncTask<Void, Void, n> {
		protected n doInBackground(Void... param) {
			n inventory = null;
			boolean error = false;
			
			try {
				if (mHelper != null) {
					inventory = mHelper.a(true, null);
				}
				else {
					return null;
				}
			}
			catch (Exception ex) {
				error = true;
			}

			// Cancelling under the lock stops a showInAppDialog that is already running from
			// showing the dialog again after this dismisses it.
			_mHandler.removeCallbacks(showInAppDialog);
			synchronized(showInAppDialog) {
				_cancelInAppDialog = true;
				if (_actv != null) {
					_actv.dismissDialog("checkinapp");
				}
			}

			return (error)?null:inventory;
		}

		protected void onPostExecute(n inventory) {
			_checkTabletTask = null;
			if (inventory != null) {
				handleInventoryQuery(inventory);
			}
			else {
				if (_actv != null) {
					DialogFragment newFragment = UnlicensedDialog.
							newInstance(R.string.tablet_mode,
							R.string.check_internet_wifi,
							RETRY_INAPP, true, null, true);
					_actv.showDialog(newFragment, "tableterror");
				}
			}
		}
	}
	
}
