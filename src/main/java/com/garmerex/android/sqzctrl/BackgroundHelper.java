/*
 * Shows the app's background image and its darkening overlay, choosing them from stored
 * preferences, per-player entries in SqueezeControl.playerBgSettings and broadcasts from the
 * background selector dialog. setPlayerBackground works out the choice, path and darkness for a
 * player, and can let unconfirmed preview values override them. It then calls
 * setBackgroundDarkness and setBackground, which do nothing new when the value matches the last
 * one applied. Images load asynchronously, and the listener posts the crop-and-display step to
 * _mHandler. The receiver is registered only between onResume and onPause, and while paused
 * neither the image nor the overlay alpha is applied. setService must be called before reload,
 * which uses the service without a null check.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class BackgroundHelper {
	private static final String TAG							= "BackgroundHelper";

	/**
	 * Set only through setService; while null, remote updates are skipped.
	 */
	ServerManager								_mService;

	SharedPreferences							_appPrefs;

	LayoutHelper								_lHelper;
	
	/**
	 * Set by onPause and cleared by onStart and onResume; while true, finished image loads and
	 * darkness changes are not pushed to the views.
	 */
	boolean										isPaused;

	ImageView									_backgroundView;

	private LocalBroadcastManager							_lbm;

	private View								_bgScreen;

	Handler										_mHandler;

	private IntentFilter						_bgIntentFilter;
	
	/**
	 * Preview values from BG_CHANGE and BG_DARKEN that are not yet confirmed; -1 and null mean no
	 * preview. They are cleared on positive or negative return, saved in onSaveInstanceState,
	 * restored in the constructor and used by reload.
	 */
	int											tmpBgChoice	= -1;
	String										tmpBgPath	= null;
	int											tmpBgDarkness	= -1;

	/**
	 * Last applied values. The setters compare against these, so resetting them to -1 or null
	 * forces the next call to reapply.
	 */
	int											_bgChoice = -1;
	String										_bgPath	= null;
	int											_bgDarkness	= -1;
	
	private ImageLoadingListener						_bgImageLoadListener		= new ImageLoadingListener() {
																@Override
																public void onLoadingStarted(String imageUri,
																		View view) {
																}

																@Override
																public void onLoadingFailed(String imageUri, View view,
																		FailReason failReason) {
																	Log.e(TAG, "bg image load failed"
																			+ failReason.toString());
																}

																@Override
																public void onLoadingComplete(String imageUri,
																		View view, Bitmap loadedImage) {
																	// The crop and view update run on the thread
																	// _mHandler was created on, which is the thread that
																	// ran the constructor.
																	_mHandler.post(new Runnable() {
																		@Override
																		public void run() {
																			// An image that finishes loading after onPause is
																			// dropped, and the view keeps its previous bitmap.
																			if (!isPaused) {
																				try {
																					// recycle previous bitmap in view
																					BitmapDrawable oldDrawable = (BitmapDrawable) _backgroundView
																							.getDrawable();
																					// The current bitmap is captured before
																					// setImageBitmap so it can be recycled after the new
																					// one is in place.
																					Bitmap old = null;
																					if (oldDrawable != null) {
																						old = oldDrawable
																								.getBitmap();
																					}

																					// crop bitmap to the view's size
																					int vh = _backgroundView.getHeight();
																					int vw = _backgroundView.getWidth();
																					int vdim = Math.max(vh, vw);
																					// An immutable copy (second argument false) serves
																					// as the crop source and is also what _lHelper
																					// receives.
																					Bitmap _tmpBG = loadedImage.copy(
																							loadedImage.getConfig(), false);
																					if (_tmpBG.getWidth() < vdim) {
																					}
																					// The larger view side is fitted to the image's shorter side,
																					// and a centred view-shaped region is cut out. For
																					// example, a 1200x1600 image in a 600x800 view gives
																					// vdim 800, scale 1.5, sw 800, sh 1066.67, sx 150
																					// and sy 200, so the crop is 900x1200.
																					float scale = (float) Math.min(_tmpBG.getWidth(), _tmpBG.getHeight()) / vdim;
																					float sw = _tmpBG.getWidth() / scale;
																					float sh = _tmpBG.getHeight() / scale;
																					int sx = (int) (scale * ((sw - vw) / 2));
																					int sy = (int) (scale * ((sh - vh) / 2));
																					// The region is vw by vh multiplied by scale, so it
																					// keeps the view's aspect ratio.
																					_backgroundView.setImageBitmap(Bitmap.createBitmap(_tmpBG, sx, sy,
																							(int) (vw * scale),
																							(int) (vh * scale)));
																					if (old != null) {
																						// The bitmap shown before is recycled once replaced, so it
																						// must not be drawn or used again.
																						old.recycle();
																					}
																					// The layout helper gets the whole copy, not the
																					// cropped region.
																					if (_lHelper != null) {
																						_lHelper.setBackground(_tmpBG);
																					}
																				} catch (Exception e) {
																					// Any failure is only logged; if it happens before
																					// setImageBitmap, the view keeps its old image.
																					Log.e(TAG, "", e);
																				}
																			}
																		}
																	});
																}

																@Override
																public void onLoadingCancelled(String imageUri,
																		View view) {
																}
															};

	/**
	 * Intents without a playerId extra are ignored. A playerId of "default" targets the app-wide
	 * defaults in preferences, and any other value is a key into playerBgSettings.
	 */
	private BroadcastReceiver					bgReceiver					= new BroadcastReceiver() {
																			@Override
																			public void onReceive(Context ctx, Intent intent) {
																				String action = intent.getAction();
																				String playerId = intent
																						.getStringExtra("playerId");
																				if (playerId != null) {
																					// BG_CHANGE previews a background without saving it.
																					// Missing extras fall back to the player's entry, or
																					// to the preferences when the target is "default".
																					if ("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_CHANGE".equals(action)) {
																						int defaultBG = _appPrefs.getInt(
																								"defaultBg",
																								1);
																						int defaultDarken = _appPrefs.getInt(
																								"defaultDarkenBg",
																								0);
																						int defaultChoice = 1;
																						if ("default".equals(playerId)) {
																							defaultChoice = defaultBG;
																						} else {
																							PlayerBgInfo indivBG = (PlayerBgInfo) SqueezeControl.playerBgSettings
																									.get(playerId);
																							if (indivBG != null) {
																								defaultChoice = indivBG.bg;
																								defaultDarken = indivBG.darken;
																							} else {
																								// A player with no entry of its own previews
																								// darkness 0, not the global default darkness.
																								defaultDarken = 0;
																							}
																						}
																						int choice = intent.getIntExtra(
																								"choice", defaultChoice);
																						int darken = intent.getIntExtra(
																								"darken", defaultDarken);
																						String path = null;
																						// A negative choice reverts to the stored default
																						// custom path. For example, choice -1 takes
																						// defaultCustomBg, replaces the choice with
																						// defaultBg and first applies defaultDarkenBg. The
																						// darken value applied afterwards can then override
																						// that darkness.
																						if (choice < 0) {
																							path = _appPrefs.getString(
																									"defaultCustomBg",
																									null);
																							choice = defaultBG;
																							setBackgroundDarkness(_appPrefs.getInt(
																									"defaultDarkenBg",
																									0),
																									false);
																						} else {
																							path = intent.getStringExtra("path");
																						}
																						setBackground(choice, path, false);
																						setBackgroundDarkness(darken, false);
																						tmpBgDarkness = darken;
																						tmpBgChoice = choice;
																						// tmpBgPath changes only when a path is present, so
																						// previewing a built-in choice keeps an earlier
																						// previewed path.
																						if (path != null) {
																							tmpBgPath = path;
																						}
																					} else if ("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_DARKEN".equals(action)) {
																						int defaultDarken = _appPrefs.getInt(
																								"defaultDarkenBg",
																								0);
																						int darken;
																						if ("default".equals(playerId)) {
																							darken = intent.getIntExtra(
																									"amount", defaultDarken);
																						} else {
																							PlayerBgInfo indivBg = (PlayerBgInfo) SqueezeControl.playerBgSettings
																									.get(playerId);
																							if (indivBg != null) {
																								darken = intent.getIntExtra(
																										"amount", indivBg.darken);
																							} else {
																								darken = intent.getIntExtra(
																										"amount", 0);
																							}
																						}
																						setBackgroundDarkness(darken, false);
																						tmpBgDarkness = darken;
																					} else if ("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.POSITIVE_RETURN".equals(action)) {
																						_bgChoice = -1;
																						_bgDarkness = -1;
																						_bgPath = null;
																						int bgChoice = -1;
																						int bgDarken = 0;
																						String bgPath = null;
																						SharedPreferences.Editor ed = _appPrefs
																								.edit();
																						if ("default".equals(playerId)) {
																							bgChoice = intent.getIntExtra(
																									"background",
																									_appPrefs.getInt(
																											"defaultBg",
																											1));
																							bgDarken = intent.getIntExtra(
																									"darken",
																									_appPrefs.getInt(
																											"defaultDarkenBg",
																											0));
																							bgPath = intent
																									.getStringExtra("path");
																							// When no path is sent, the stored custom path is
																							// kept.
																							if (bgPath == null) {
																								bgPath = _appPrefs.getString(
																										"defaultCustomBg",
																										null);
																							}
																							ed.putInt(
																									"defaultBg",
																									bgChoice);
																							ed.putInt(
																									"defaultDarkenBg",
																									bgDarken);
																							if (bgPath != null) {
																								ed.putString(
																										"defaultCustomBg",
																										bgPath);
																							} else {
																								ed.remove("defaultCustomBg");
																							}
																							ed.apply();
																							// After the defaults are saved, the current player's
																							// background is shown again, so a player with its
																							// own entry keeps it. With no connection, the
																							// defaults are shown.
																							String playerIdPath = null;
																							if (_mService != null
																									&& _mService
																											.isConnected()) {
																								SqueezeCmd rpc = _mService
																										.getCurrentConnection();
																								if (rpc != null) {
																									playerIdPath = rpc
																											.getCurrentPlayerId();
																								}
																							}
																							if (playerIdPath != null) {
																								setPlayerBackground(playerIdPath,
																										false, true);
																							} else {
																								setPlayerBackground(null, false,
																										true);
																							}
																						} else {
																							// set individual bg
																							PlayerBgInfo indivBG = (PlayerBgInfo) SqueezeControl.playerBgSettings
																									.get(playerId);
																							if (indivBG == null) {
																								indivBG = new PlayerBgInfo();
																							}
																							indivBG.bg = intent
																									.getIntExtra("background",
																											indivBG.bg);
																							indivBG.darken = intent.getIntExtra(
																									"darken", indivBG.darken);
																							String tmpPath = intent
																									.getStringExtra("path");
																							indivBG.path = tmpPath == null ? indivBG.path
																									: tmpPath;
																							// A negative bg removes the player's entry so it
																							// falls back to the defaults, and its darken value
																							// becomes the global default darkness.
																							if (indivBG.bg < 0) {
																								SqueezeControl.playerBgSettings
																										.remove(playerId);
																								ed.putInt(
																										"defaultDarkenBg",
																										indivBG.darken);
																							} else {
																								SqueezeControl.playerBgSettings
																										.put(playerId, indivBG);
																							}
																							// The whole map is serialised to JSON and stored
																							// under playerBg on every save.
																							ed.putString(
																									"playerBg",
																									org.eclipse.jetty.util.ajax.JSON
																											.toString(SqueezeControl.playerBgSettings));
																							ed.apply();
																							setPlayerBackground(playerId, false,
																									true);
																						}
																						// Clearing the preview keeps saved state and later
																						// reloads from bringing it back.
																						tmpBgChoice = -1;
																						tmpBgPath = null;
																						tmpBgDarkness = -1;
																					} else if ("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.NEGATIVE_RETURN".equals(action)) {
																						_bgChoice = -1;
																						_bgDarkness = -1;
																						_bgPath = null;
																						if ("default".equals(playerId)) {
																							String playerIdPath = null;
																							if (_mService != null
																									&& _mService
																											.isConnected()) {
																								SqueezeCmd rpc = _mService
																										.getCurrentConnection();
																								if (rpc != null) {
																									playerIdPath = rpc
																											.getCurrentPlayerId();
																								}
																							}
																							if (playerIdPath != null) {
																								setPlayerBackground(playerIdPath,
																										false, true);
																							} else {
																								setPlayerBackground(null, false,
																										true);
																							}
																						} else {
																							setPlayerBackground(playerId, false,
																									true);
																						}
																						tmpBgChoice = -1;
																						tmpBgPath = null;
																						tmpBgDarkness = -1;
																					}
																				}
																			}
																		};
	
	/**
	 * The activity's layout must contain bgScreen and backgroundView. The receiver is not
	 * registered here; that waits for onResume.
	 */
	BackgroundHelper(Activity act, SharedPreferences pref, LayoutHelper lHelper, Bundle savedInstanceState){
		_lHelper = lHelper;
		_appPrefs = pref;
		_lbm = LocalBroadcastManager.getInstance(act);
		_mHandler = new Handler();

		_bgScreen = act.findViewById(R.id.bgScreen);
		_backgroundView = (ImageView) act.findViewById(R.id.backgroundView);
		_backgroundView.setAdjustViewBounds(true);
		_backgroundView.setMaxHeight(SqueezeControl.maxBgSize);
		_backgroundView.setMaxWidth(SqueezeControl.maxBgSize);
		_backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Restores a preview still open when the activity was recreated. The keys match
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			tmpBgChoice = savedInstanceState.getInt("bgChoice", -1);
			tmpBgPath = savedInstanceState.getString("bgPath");
			tmpBgDarkness = savedInstanceState.getInt("bgDarken", -1);
		}

		// build filters
		_bgIntentFilter = new IntentFilter();
		// An intent matches only if the filter lists every one of the intent's categories. Senders
		// may therefore add this category or send none.
		_bgIntentFilter.addCategory("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BACKGROUND_SELECTOR");
		_bgIntentFilter.addAction("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_CHANGE");
		_bgIntentFilter.addAction("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_DARKEN");
		_bgIntentFilter.addAction("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.POSITIVE_RETURN");
		_bgIntentFilter.addAction("com.garmerex.android.sqzctrl.dialog.BackgroundSelector.NEGATIVE_RETURN");
	}
		
	/**
	 * set background image
	 * 
	 * @param choice
	 *            backgound index
	 */
	final void setBackground(int choice, String path, boolean broadcast) {
		// A load starts when the choice changes, or when choice is 0 and the path differs.
		// Otherwise only the fields below are updated.
		if (_bgChoice != choice || choice == 0 && _bgPath != path) {
			int id = SqueezeControl.BG_CHOICES[choice];
			ImageSize imageSize = new ImageSize(SqueezeControl.maxBgSize, SqueezeControl.maxBgSize);
			// A positive id loads as a drawable resource. Otherwise the file path is loaded, or
			// BG_CHOICES[1] when there is no path.
			if (id > 0) {
				SqueezeControl.seqImageLoader.loadImage("drawable://" + id, imageSize,
						SqueezeControl.bgOptions, _bgImageLoadListener);
			} else {
				// path is FILE
				if (path != null) {
					SqueezeControl.seqImageLoader.loadImage("file://" + path, imageSize,
							SqueezeControl.bgOptions, _bgImageLoadListener);
				} else {
					SqueezeControl.seqImageLoader.loadImage("drawable://"
							+ SqueezeControl.BG_CHOICES[1], imageSize,
							SqueezeControl.bgOptions, _bgImageLoadListener);
				}
			}
			// The receiver always passes false, so dialog previews and saves stay local.
			if (_mService != null && broadcast) {
				_mService.setRemoteBg(id, "file://" + path);
			}
		}
		_bgChoice = choice;
		_bgPath = path;

	}

	/**
	 * set background darkness
	 * 
	 * @param darkness
	 *            percentage
	 */
	final void setBackgroundDarkness(int darkness, boolean broadcast) {
		if (_bgDarkness != darkness) {
			// Percent becomes overlay alpha; for example, 40 gives 0.4.
			float fDarken = darkness / 100f;
			// _bgDarkness is still recorded below even while paused, so the same value is not
			// applied again until it is reset.
			if (!isPaused) {
				_bgScreen.setAlpha(fDarken);
			}
			if(_lHelper != null){
				_lHelper.setBackgroundDarkness(fDarken);
			}
			if (_mService != null && broadcast) {
				_mService.setRemoteBgDarken(fDarken);
			}
		}
		_bgDarkness = darkness;
	}

	/**
	 * Recycles the view's bitmap, so the view must not draw it afterwards.
	 */
	void onDestroy() {
		// free bitmap in view
		BitmapDrawable oldDrawable = (BitmapDrawable) _backgroundView.getDrawable();
		if (oldDrawable != null) {
			Bitmap old = oldDrawable.getBitmap();
			if (old != null) {
				old.recycle();
			}
		}
	}

	void onPause() {
		_lbm.unregisterReceiver(bgReceiver);
		isPaused = true;
	}

	void onResume() {
		isPaused = false;
		_lbm.registerReceiver(bgReceiver, _bgIntentFilter);
	}

	/**
	 * Only non-default values are stored; the constructor reads missing keys as -1 or null.
	 */
	void onSaveInstanceState(Bundle outState) {
		if (tmpBgChoice != -1) {
			outState.putInt("bgChoice", tmpBgChoice);
		}
		if (tmpBgPath != null) {
			outState.putString("bgPath", tmpBgPath);
		}
		if (tmpBgDarkness != -1) {
			outState.putInt("bgDarken", tmpBgDarkness);
		}
	}

	void onStart() {
		isPaused = false;
	}

	/**
	 * Clears the last-applied values so both setters reapply. It includes any preview and does not
	 * notify the service remotely.
	 */
	void reload() {
		// force bg changes
		_bgDarkness = -1;
		_bgChoice = -1;
		_bgPath = null;
		String playerId = null;
		if (_mService.getCurrentConnection() != null) {
			playerId = _mService.getCurrentConnection().getCurrentPlayerId();
		}
		setPlayerBackground(playerId, true, false);
	}

	/**
	 * Example: a player entry with bg 3 and darken 20, with useTmp and tmpBgDarkness 50, gives
	 * darkness 50 and bg 3. A null playerId uses the defaults.
	 */
	void setPlayerBackground(String playerId, boolean useTmp, boolean broadcast) {
		int bg = -1;
		int darken = -1;
		PlayerBgInfo indiv = null;
		String path = null;

		if (playerId != null) {
			indiv = (PlayerBgInfo) SqueezeControl.playerBgSettings.get(playerId);
		}
		// An entry whose bg is -1 counts as having no entry.
		if (indiv == null || indiv.bg == -1) {
			// use defaults
			darken = _appPrefs.getInt("defaultDarkenBg", 0);
			bg = _appPrefs.getInt("defaultBg", 1);
			path = _appPrefs.getString("defaultCustomBg", null);
		} else {
			darken = indiv.darken;
			bg = indiv.bg;
			path = indiv.path;
		}
		if (useTmp) {
			// The choice and path are replaced together, so a preview with a choice set and a null
			// path yields path null.
			if (tmpBgChoice != -1) {
				bg = tmpBgChoice;
				path = tmpBgPath;
			}
			if (tmpBgDarkness != -1) {
				darken = tmpBgDarkness;
			}
		}
		// Darkness is applied before the image load starts.
		setBackgroundDarkness(darken, broadcast);
		setBackground(bg, path, broadcast);
	}

	void setService(ServerManager serviceMgr) {
		_mService = serviceMgr;
	}

}
