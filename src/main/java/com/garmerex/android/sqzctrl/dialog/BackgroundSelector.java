/*
 * Shows a background-settings dialog for one player, or for the app-wide default when the player
 * id is "default", and reports every choice as a local broadcast in the BACKGROUND_SELECTOR
 * category. Choosing "Custom" or tapping the image button leaves for the gallery. onActivityResult
 * stores the picked file path, and the following onResume sends it as a BG_CHANGE. For a real
 * player the spinner index is the stored background plus one, so it is converted on the way in and
 * back on every broadcast. While a real player's dialog is open it also listens for server
 * disconnect and player changes, and it unregisters that listener on dismiss.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garmerex.android.sqzctrl.PlayerBgInfo;
import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ServerManager;
import com.garmerex.android.sqzctrl.SqueezeControl;

/**
 * Implements the background settings dialog.
 *
 */
public class BackgroundSelector extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
	
    public final static String NEGATIVE_RETURN = "com.garmerex.android.sqzctrl.dialog.BackgroundSelector.NEGATIVE_RETURN";
    public final static String POSITIVE_RETURN = "com.garmerex.android.sqzctrl.dialog.BackgroundSelector.POSITIVE_RETURN";
    public final static String BG_CHANGE = "com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_CHANGE";
    public final static String BG_DARKEN = "com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BG_DARKEN";
    public static final String BACKGROUND_SELECTOR = "com.garmerex.android.sqzctrl.dialog.BackgroundSelector.BACKGROUND_SELECTOR";
	private static final String TAG = "BackgroundSelector";

	/**
	 * _bg is the spinner position, not the stored value: for a non-default player, stored -1
	 * becomes position 0 and stored 2 becomes position 3.
	 */
	String _playerId, _path;
	int _bg, _darken = 0;
    /**
     * Set in onActivityResult and consumed in onResume, which runs after it when the gallery
     * returns, so the BG_CHANGE for a picked image is sent once the fragment is live again.
     */
    private boolean _gotResult = false;
    /**
     * While true, a server disconnect does not close the dialog; it is saved across recreation and
     * cleared on the next onResume.
     */
    boolean _openedImgPicker = false;
	private LocalBroadcastManager _lbm;

	private SeekBar _bgDarken;
	private Button _cImageButton;
	private Spinner _bgPicker;


    /**
     * Queries only the DATA column of the content URI, reading it synchronously on the calling
     * thread, and takes the first row; it returns null when the resolver gives no cursor.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        String realRath = null;
        if(cursor != null){
        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	cursor.moveToFirst();
        	realRath = cursor.getString(column_index);
        	cursor.close();
        }
        return realRath;
     }


	/**
	 * The stored bg is passed unshifted; onCreateDialog applies the +1 spinner offset for
	 * non-default players.
	 */
	public static BackgroundSelector newInstance(String title, String playerId, int bg, int darken) {
	    BackgroundSelector frag = new BackgroundSelector();
	
	    // Supply 'title', 'bg', 'darken' as an argument.
	    Bundle args = new Bundle();
	    args.putString("playerId", playerId);
	    args.putString("title", title);
	    args.putInt("darken", darken);
	    args.putInt("bg", bg);
	    frag.setArguments(args);
	    return frag;
	}


    /**
     * Start activity to choose a background image from gallery.
     */
    private void openImagePicker(){
        // Tell the server manager that an external activity is being opened.
        getActivity().startService(new Intent("com.garmerex.android.sqzctrl.SETTING",
                                               null,
                                               getActivity(),
                                               ServerManager.class)
                                               .putExtra("SETTING_EXT_ACTIVITY", true));
        // Reloads the autoConnect preference into the shared static, with true as the default,
        // before the gallery takes over.
        SqueezeControl.autoConnect = PreferenceManager
                                             .getDefaultSharedPreferences(getActivity())
		                                     .getBoolean("autoConnect", true);

        Intent imagePickIntent = new Intent(Intent.ACTION_PICK)
                                    .setType("image/*")
                                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this._openedImgPicker = true;
        // The request code 123 must match the check in onActivityResult, or the picked image is
        // ignored.
        startActivityForResult(imagePickIntent, 123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 123){
            if(data != null){
                Uri URI = data.getData();
                this._path = getRealPathFromURI(getActivity(), URI);
                // A negative value means the dialog was on the "use default" entry, so the seek
                // bar is switched to this player's own saved darken, or 0 if none is stored.
                int value = this._playerId.equals("default") ? this._bg : this._bg - 1;
                if(value < 0){
                    PlayerBgInfo pbi = (PlayerBgInfo)SqueezeControl.playerBgSettings.get(_playerId);
                    int bgDarken = (pbi != null) ? pbi.darken : 0;
                    _bgDarken.setProgress(bgDarken);
                }
                // Position 0 for the default dialog and 1 for a player both correspond to choice
                // 0, which onResume sends with the path.
                this._bg = this._playerId.equals("default") ? 0 : 1;
                this._gotResult = true;
            }
            // Runs even when the picker returned nothing, moving the spinner off "Custom" back to
            // the previous _bg. Because _bg is updated first on success, the resulting
            // onItemSelected sees pos == _bg and sends nothing.
            _bgPicker.setSelection(_bg);
        }

    }


	@Override
	public void onCancel(DialogInterface dialog) {
		// On cancel callback.
	    _lbm.sendBroadcast(new Intent(NEGATIVE_RETURN)
	        .addCategory(BACKGROUND_SELECTOR)
	        .putExtra("playerId", _playerId));
	}


	@Override
	public void onClick(View v) {
		openImagePicker();

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // Use the Builder class for convenient dialog construction
		Bundle args = getArguments();
		Activity a = getActivity();
		Resources ar = getResources();
		if ((a == null) || (ar == null) || (args == null))
			this.dismiss();

	    try {

	    	// Get arguments
	    	String title = args.getString("title");
	    	_playerId = args.getString("playerId");

	    	// Restore last state
	    	if(savedInstanceState != null){
	    	    // The saved bg is already a spinner position, so unlike the fresh path below it
	    	    // gets no +1.
	    	    _bg = savedInstanceState.getInt("bg", args.getInt("bg"));
	    	    _darken = savedInstanceState.getInt("darken", args.getInt("darken"));
	    	    _path = savedInstanceState.getString("path");
	    	    _openedImgPicker = savedInstanceState.getBoolean("openedImgPicker");
	    	}
	    	else{
	    	    _bg = args.getInt("bg");
	    	    _darken = args.getInt("darken");
	    	    if(!"default".equals(this._playerId))
	    	    	_bg += 1;
	    	}
    	    _lbm = LocalBroadcastManager.getInstance(a);

	    	int entries;
	    	// Only the default dialog uses the shorter entry array. Only non-default dialogs
	    	// register the receiver, matching the condition onDismiss uses to unregister.
	    	if ("default".equals(_playerId)){
	    		entries = R.array.background_default_array;

	    	}
	    	else{
	    		entries = R.array.background_array;

	    		// Register for connection and player changed events.
	    		IntentFilter f = new IntentFilter();
	    		f.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
	    		f.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
	    		f.addAction("com.garmerex.android.sqzctrl.PLAYER_CHANGED");
	    		_lbm.registerReceiver(eventReceiver, f);
	    	}

		    LinearLayout body = (LinearLayout) a.getLayoutInflater()
		    		.inflate(R.layout.background_dialog, null);
		    body.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		    _bgPicker = (Spinner) body.findViewById(R.id.bg_picker);
		    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(a,
		    		R.layout.simple_spinner_item_single, android.R.id.text1,
		    		ar.getStringArray(entries));
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    _bgPicker.setAdapter(adapter);
		    // Set before the listener is attached. Any later selection callback for this same
		    // position is ignored by the pos != _bg guard.
		    _bgPicker.setSelection(_bg);
		    _bgPicker.setOnItemSelectedListener(this);
		    _bgPicker.setPrompt("Choose Background");
		    
		    _cImageButton = (Button) body.findViewById(R.id.custom_image);
		    _cImageButton.setOnClickListener(this);

	    	_bgDarken = (SeekBar) body.findViewById(R.id.bg_darken_amount);
	    	_bgDarken.setProgress(_darken);
	    	_bgDarken.setOnSeekBarChangeListener(this);

	    	return new AlertDialog.Builder(a)
	    		.setView(body)
	           .setTitle(title)
	           .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	           	    	// Converts the spinner position back to the stored form, for example
	           	    	// position 0 becomes -1 for a player. The path goes along only if an image
	           	    	// was picked or restored.
	           	    	int bg = "default".equals(_playerId)? _bg : _bg - 1;
	           	    	Intent s = new Intent(BackgroundSelector.POSITIVE_RETURN)
	     	            	.addCategory(BACKGROUND_SELECTOR)
	     	            	.putExtra("playerId", _playerId)
	     	            	.putExtra("background", bg)
	     	            	.putExtra("darken", _darken);
	           	        if (_path != null) {
	           	        	s.putExtra("path", _path);
	           	        }
	     	            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(s);
	               }
	           })
	           .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   LocalBroadcastManager.getInstance(getActivity())
	            	   	.sendBroadcast(new Intent(NEGATIVE_RETURN)
	            	   		.addCategory(BACKGROUND_SELECTOR)
	            	   		.putExtra("playerId", _playerId));
	               }
	           })
	           .create();
	    }
	    catch (Exception e) {
	    	this.dismiss();
	    	return null;
	    }
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Selecting "Custom" leaves _bg unchanged, so the spinner keeps showing it until
		// onActivityResult resets or confirms the selection.
		if (pos != _bg) {
	        // Only interested in actual changes.
			String selection = (String)parent.getItemAtPosition(pos);
	    	if(selection.equals("Custom")){
	    		openImagePicker();
	    	}
	    	else{
    			// For a player, position 0 gives choice -1, the "use default" entry.
    			int choice = (_playerId.equals("default"))? pos : pos - 1; // Selected background index
	    		int value = (_playerId.equals("default"))? _bg : _bg - 1; // Current bg value
	    		if(choice < 0){// Switching back to default 
		   			int defaultDrk = PreferenceManager.getDefaultSharedPreferences(getActivity())
		   								.getInt("defaultDarkenBg", 0);
		   			// setProgress fires onProgressChanged with fromUser false, so _darken takes
		   			// the default darken without a BG_DARKEN broadcast, and the BG_CHANGE below
		   			// carries it.
		   			_bgDarken.setProgress(defaultDrk);
		    	}
	    		// Set darken progress bar to stored value
	    		else if(value < 0){
		   			PlayerBgInfo pbi = (PlayerBgInfo)SqueezeControl.playerBgSettings.get(_playerId);
		   			int bgDarken = (pbi != null) ? pbi.darken : 0;
		   			_bgDarken.setProgress(bgDarken);
	    		}
	    		// Set new background
				_bg = pos;
	    		_lbm.sendBroadcast(new Intent(BG_CHANGE)
	    			.addCategory(BACKGROUND_SELECTOR)
	    			.putExtra("playerId", _playerId)
	    			.putExtra("choice", choice)
	    			.putExtra("darken", _darken));
	    	}
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// _darken always follows the bar, including programmatic changes. Only user drags
		// broadcast BG_DARKEN, so a selection change yields a single BG_CHANGE.
		_darken = progress;
		if (fromUser) {
		    _lbm.sendBroadcast(new Intent(BG_DARKEN)
		    	.addCategory(BACKGROUND_SELECTOR)
		    	.putExtra("playerId", _playerId)
		    	.putExtra("amount", _darken));
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Returning from the gallery re-enables dismissal on server disconnect.
		this._openedImgPicker = false;
	    if (_gotResult) {
	    	// Activity restored after gallery choose new image
	        _gotResult = false;
	        _lbm.sendBroadcast(new Intent(BG_CHANGE)
	             .addCategory(BACKGROUND_SELECTOR)
	             .putExtra("playerId", _playerId)
	             .putExtra("choice", 0)
	             .putExtra("path", _path)
	             .putExtra("darken", _darken));
	    }
	}


	@Override
	public void onSaveInstanceState(Bundle outState){
		// Save state in case we get moved application to background
		// while choosing a custom (a.k.a. gallery) image
	    outState.putInt("darken", _darken);
	    outState.putInt("bg", _bg);
	    // Path is omitted when null; getString on restore then yields null again.
	    if(_path != null)
	    	outState.putString("path", _path);
	    outState.putBoolean("openedImgPicker", this._openedImgPicker);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Not implemented
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Comm with server manager
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean dismiss = false;
			String action = intent.getAction();
			if ("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action)) {

				// Skipped while the gallery is open, so the pending image result still reaches
				// this fragment.
				if(!_openedImgPicker)
					// Dismiss the dialog on server disconnect if image picker 
					// wasn't opened.
					dismiss = true;
			}
			else if ("com.garmerex.android.sqzctrl.PLAYER_CHANGED".equals(action)) {
				// Dismiss the dialog on player change.
				if ((_playerId == null) || (!_playerId.equals(intent.getStringExtra("playerId")))) {
					dismiss = true;
				}
			}
			if (dismiss) {
				try {
					Dialog d = getDialog();
					// If dialog is running dismiss it
					if (d != null) {
						d.dismiss();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			// Unregister for broadcast messages.
			if (!"default".equals(_playerId)) {
				// Unregistering throws if the receiver was never registered, for example when
				// onCreateDialog failed early; the catch only logs it.
				_lbm.unregisterReceiver(eventReceiver);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onDismiss(dialog);
	}

}
