/*
 * A fragment that shows a fading menu of player controls (player picker, repeat, shuffle and sleep
 * drop-downs, a default-player checkbox and, in tablet mode, a view selector) and sends the user's
 * picks to the current server connection. On start it binds to ServerManager, fills the player
 * list and registers itself as a server listener. Status notifications then arrive in notify,
 * which requests sleep settings and posts spinner positions to the UI thread. Cached positions and
 * the _playerListUpdate flag let onItemSelected ignore selections made in code, so server updates
 * are not echoed back.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.garmerex.android.sqzctrl.server.PlayerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the fade animator listener, the item-selected listener for every spinner, and the
 * server message listener.
 */
public class PlayerMenu extends Fragment
    implements Animator.AnimatorListener, AdapterView.OnItemSelectedListener, SqueezeCmd.MessageListener
{
  protected static final String TAG = "PlayerMenu";

  /**
   * Handles returned by the two addListener calls, which differ in their first argument; show
   * refreshes the one matching the connection type, and onStop removes and clears both.
   */
  SqueezeCmd.NotifyQueue _localSBListener;
  SqueezeCmd.NotifyQueue _mySBListener;
  LocalBroadcastManager _lbm;
  private IntentFilter _intentFilter;
  private SharedPreferences _appPrefs;
  SharedPreferences _privData;

  /**
   * _mBound is set in onServiceConnected and cleared on disconnect and in onStop; show and
   * updatePlayerList do nothing without it.
   */
  ServerManager _mService;
  protected boolean _mBound;

  Spinner _playerList;
  Spinner _viewSelector = null;
  CheckedTextView _defaultPlayer;
  Spinner _repeat, _shuffle, _sleep;
  /**
   * Entry 0 is always the status line ("Off" or "in N minutes"); any later entries are sleep
   * commands received from the server.
   */
  SleepAdapter _sleepAdapter;
  private String [] _viewChoices;
  protected boolean _viewChoicesChanged;
  /**
   * -1 means no player is selected; compared with the new position in onItemSelected to skip
   * reselecting the same player.
   */
  private int _playerListPos = -1;
  /**
   * Last repeat and shuffle indexes; a command goes out only when the selected index differs from
   * these.
   */
  private int _repeatPos = 0;
  private int _shufflePos = 0;

  private View _repeatChooser;
  private View _shuffleChooser;
  private View _sleepChooser;
  private View _playerChooser;
  private View _playerBgButton;
  private View _playerMenu;

  Handler _mHandler = new Handler();

  /**
   * Entries are maps with a String "id" and an optional "server"; null while disconnected.
   */
  List _playerChoices = null;

  /**
   * Set when the player adapter is replaced while a listener is attached, so the selection event
   * caused by that swap is swallowed once in onItemSelected.
   */
  private boolean _playerListUpdate = false;

  /**
   * While paused, updatePlayerList and updateViewChoices update data but do not rebuild spinners.
   */
  private boolean isPaused = false;

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
      _mService = binder.getService();
      _mBound = true;
      // Show whatever player list the service already has.
      updatePlayerList();
      // Only tablet mode has a view selector to fill.
      if (_privData.getBoolean("tabletMode", false))
        updateViewChoices(getActivity());
      // The listener registered under the current connection type is later refreshed by show.
      _localSBListener = _mService.addListener(0, 1, PlayerMenu.this, "PlayerMenu");
      _mySBListener = _mService.addListener(1, 1, PlayerMenu.this, "PlayerMenu");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Log.e(TAG, "onServiceDisconnected");
      _mBound = false;
    }
  };
  /**
   * Registered in onCreateView and unregistered in onDestroy; the last three actions reach it only
   * in tablet mode, where they are added to the filter.
   */
  private BroadcastReceiver EventReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.garmerex.android.sqzctrl.RCVD_PLAYER_LIST".equals(action))
      {
        updatePlayerList();
      }
      else if ("com.garmerex.android.sqzctrl.PLAYER_CHANGED".equals(action)
          || "com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action)
          || "com.garmerex.android.sqzctrl.VIEW_SWITCHED".equals(action))
      {
        updateViewChoices(context);
      }
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    // The spinner positions are sent unchanged as repeat and shuffle values in onItemSelected, so
    // the order of the entries in these arrays matters.
    ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(activity, 2131361816, 2130903116);
    repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _repeat.setAdapter(repeatAdapter);
    ArrayAdapter<CharSequence> shuffleAdapter = ArrayAdapter.createFromResource(activity, 2131361817, 2130903116);
    shuffleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _shuffle.setAdapter(shuffleAdapter);
    // Runs after onCreateView has found the spinners; the sleep adapter was built in onCreate.
    _sleep.setAdapter(_sleepAdapter);
  }

  @Override
  public void onAnimationCancel(Animator arg0)
  {
  }

  @Override
  public void onAnimationEnd(Animator arg0)
  {
    // After a fade-out reaches alpha 0 the menu is removed from layout so it takes no space or
    // taps.
    if (_playerMenu.getAlpha() == 0.0f)
      _playerMenu.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationRepeat(Animator arg0)
  {
  }

  @Override
  public void onAnimationStart(Animator arg0)
  {
    // A fade-in starting from alpha 0 must make the view visible first, or the animation would run
    // on a GONE view.
    if (_playerMenu.getAlpha() == 0.0f)
      _playerMenu.setVisibility(View.VISIBLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    _appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    _intentFilter = new IntentFilter();
    _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
    // The tablet-only actions are added in onCreateView, which must happen before the receiver is
    // registered there.
    _intentFilter.addAction("com.garmerex.android.sqzctrl.RCVD_PLAYER_LIST");

    _sleepAdapter = new SleepAdapter(getActivity());
    // Ensure there is always at least one entry
    Map item = new HashMap();
    item.put("text", "Off");
    _sleepAdapter.add(item);

    _lbm = LocalBroadcastManager.getInstance(getActivity());
    // Holds the tabletMode flag read in onCreateView, onStart and onServiceConnected.
    _privData = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
  }

  private void buildSleepChoices()
  {
    SqueezeCmd cmd = _mService.getCurrentConnection();
    // The reply arrives asynchronously in sleepChoicesHandler, which rebuilds the sleep spinner.
    cmd.sendCurrentPlayerCmd(sleepChoicesHandler, "sleepsettings", 0, 20, "useContextMenu:1");
  }

  /**
   * Linear search by "id"; returns -1 for a null list, a null id or no match. For ids [a, b, c],
   * "b" gives 1. Every entry is expected to carry a String id.
   */
  private int findPlayerPosition(String id)
  {
    int result = -1;
    if (_playerChoices != null && id != null)
    {
      int n = _playerChoices.size();
      for (int i = 0; i < n; i++)
      {
        Map player = (Map) _playerChoices.get(i);
        if (((String) player.get("id")).equals(id))
        {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
  {
    isPaused = false;

    // Tablet mode uses a different layout with a view selector and listens for the extra actions
    // added before registration below.
    if (_privData.getBoolean("tabletMode", false))
    {
      _intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYER_CHANGED");
      _intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
      _intentFilter.addAction("com.garmerex.android.sqzctrl.VIEW_SWITCHED");
      _viewChoices = getResources().getStringArray(R.array.view_choices);
      _playerMenu = inflater.inflate(R.layout.player_menu_1, parent, false);
      _viewSelector = (Spinner) _playerMenu.findViewById(R.id.view_choices);
      View chooser = _playerMenu.findViewById(R.id.view_chooser_player_menu);
      // The whole row opens the selector's drop-down.
      chooser.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          _viewSelector.performClick();
        }
      });
    }
    else
    {
      _playerMenu = inflater.inflate(R.layout.player_menu, parent, false);
    }

    _lbm.registerReceiver(EventReceiver, _intentFilter);

    _playerList = (Spinner) _playerMenu.findViewById(R.id.player_list);
    _repeat = (Spinner) _playerMenu.findViewById(R.id.repeat);
    _shuffle = (Spinner) _playerMenu.findViewById(R.id.shuffle);
    _sleep = (Spinner) _playerMenu.findViewById(R.id.sleep);
    _defaultPlayer = (CheckedTextView) _playerMenu.findViewById(R.id.default_player);
    // Makes onAnimationStart and onAnimationEnd switch visibility around each fade.
    _playerMenu.animate().setListener(this);
    _repeat.setOnItemSelectedListener(this);
    _shuffle.setOnItemSelectedListener(this);
    _sleep.setOnItemSelectedListener(this);

    _repeatChooser = _playerMenu.findViewById(R.id.view_chooser_repeat);
    _shuffleChooser = _playerMenu.findViewById(R.id.view_chooser_shuffle);
    _sleepChooser = _playerMenu.findViewById(R.id.view_chooser_sleep);
    _playerChooser = _playerMenu.findViewById(R.id.view_chooser_indiv_player);
    _playerBgButton = _playerMenu.findViewById(R.id.view_chooser_background);
    // Each chooser row forwards a tap to its spinner, opening its drop-down.
    _repeatChooser.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        _repeat.performClick();
      }
    });
    _shuffleChooser.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        _shuffle.performClick();
      }
    });
    _sleepChooser.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        _sleep.performClick();
      }
    });
    _playerChooser.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        _playerList.performClick();
      }
    });
    _defaultPlayer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // CheckedTextView does not toggle itself on click, so it is toggled here; without a bound
        // service only the checkbox changes.
        CheckedTextView cv = (CheckedTextView) v;
        cv.toggle();
        boolean checked = cv.isChecked();
        if (_mService != null)
          _mService.setCurrentPlayerDefault(checked);
      }
    });
    return _playerMenu;
  }

  @Override
  public void onDestroy()
  {
    _lbm.unregisterReceiver(EventReceiver);
    super.onDestroy();
  }

  @Override
  public void onItemSelected(AdapterView parent, View v, int position, long id)
  {
    // Spinners are told apart by identity; any parent not matched falls through to the player list
    // branches.
    if (parent == _repeat)
    {
      // notify presets _repeatPos before setting the selection, so server-driven changes fail this
      // test and are not sent back.
      if (_repeatPos != position)
      {
        _repeatPos = position;
        if (_mService != null)
        {
          SqueezeCmd cmd = _mService.getCurrentConnection();
          cmd.sendCurrentPlayerCmd(null, "playlist", "repeat", position);
        }
      }
    }
    else if (parent == _shuffle)
    {
      if (_shufflePos != position)
      {
        _shufflePos = position;
        if (_mService != null)
        {
          SqueezeCmd cmd = _mService.getCurrentConnection();
          cmd.sendCurrentPlayerCmd(null, "playlist", "shuffle", position);
        }
      }
    }
    else if (parent == _sleep)
    {
      // Resetting to 0 below fires this method again with position 0, which this test ignores.
      if (position != 0) // Don't re-send last setting
      {
        if (_mService != null)
        {
          // Each selectable item carries its command array under actions.go.cmd, sent as is; items
          // without "actions" were dropped when the list was built.
          Map item = (Map) parent.getItemAtPosition(position);
          Map actions = (Map) item.get("actions");
          Map go = (Map) actions.get("go");
          Object [] commands = (Object []) go.get("cmd");
          SqueezeCmd cmd = _mService.getCurrentConnection();
          cmd.sendCurrentPlayerCmd(null, commands);
        }
        _sleep.setSelection(0);
      }
    }
    else if (parent == _viewSelector)
    {
      // The listener is detached while updateViewChoices swaps the adapter, so this fires only on
      // a user choice.
      _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SWITCH_VIEW").putExtra("type", position));
    }
    else if (_playerListUpdate)
    {
      // Swallows the one selection event caused by updatePlayerList's adapter swap.
      _playerListUpdate = false;
    }
    // Only proceed if it's not the same player still selected
    else if (_playerListPos != position)
    {
      _playerListPos = position;
      Adapter adapter = (Adapter) parent.getAdapter();
      Map player = (Map) adapter.getItem(position);
      // Players whose entry names a server pass it along; others pass null.
      if (player.containsKey("server"))
      {
        ((MainActivity) getActivity()).selectPlayer((String) player.get("id"), (String) player.get("server"));
      }
      else
      {
        ((MainActivity) getActivity()).selectPlayer((String) player.get("id"), null);
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView parent)
  {
  }

  @Override
  public void onPause()
  {
    super.onPause();
    isPaused = true;
  }

  @Override
  public void onResume()
  {
    isPaused = false;
    super.onResume();
  }

  @Override
  public void onStart()
  {
    isPaused = false;
    super.onStart();
    // onStop clears _mBound, so after a stop the service is bound again and the refresh happens in
    // onServiceConnected.
    if (!_mBound)
    {
      Intent intent = new Intent(getActivity(), ServerManager.class);
      getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      // Show whatever player list the service already has.
      updatePlayerList();
      if (_privData.getBoolean("tabletMode", false))
        updateViewChoices(getActivity());
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    if (_localSBListener != null)
    {
      // Listeners are removed before unbinding so the service stops calling back into a stopped
      // fragment.
      _mService.removeListener(_localSBListener);
      _localSBListener = null;
    }
    if (_mySBListener != null)
    {
      _mService.removeListener(_mySBListener);
      _mySBListener = null;
    }
    _mBound = false;
    // Exceptions are ignored, for example when the service was never bound.
    try {getActivity().unbindService(mConnection);} catch (Exception e) {}
  }

  /*
   * UI updates from this callback are posted through _mHandler.
   */
  @Override
  public void notify(int which, String playerId, Object data, SqueezeCmd cmd)
  {
    // Only notifications about the current player of the current connection are acted on; others
    // are dropped.
    SqueezeCmd currCmd = _mService.getCurrentConnection();
    if (currCmd == null || !playerId.equals(currCmd.getCurrentPlayerId()))
      return;

    final int position;
    final PlayerStatus status = (PlayerStatus) data;
    // Every accepted status also refreshes the sleep choices, so the status line tracks the
    // remaining sleep time.
    buildSleepChoices();
    // The position is found here and captured for the posted runnable.
    position = findPlayerPosition(playerId);
    _mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // These fields are set with the setSelection calls, in order on the UI thread. The
        // callbacks those calls trigger then see equal positions in onItemSelected and send
        // nothing back to the server.
        _playerListPos = position;
        _repeatPos =  (int) status.playlistRepeat;
        _shufflePos = (int) status.playlistShuffle;
        _repeat.setSelection((int) status.playlistRepeat);
        _shuffle.setSelection((int) status.playlistShuffle);
        if (_mService != null)
        {
          boolean d = _mService.isCurrentPlayerDefault();
          _defaultPlayer.setChecked(d);
        }
        // The position is checked against the list before it is applied to the spinner.
        if (_playerChoices != null && position >= 0 && position < _playerChoices.size())
          _playerList.setSelection(position);
        // The listener is attached only once a status has arrived, so selections set by
        // updatePlayerList before then cannot switch players.
        if (_playerList.getOnItemSelectedListener() == null)
          _playerList.setOnItemSelectedListener(PlayerMenu.this);
      }
    });
  }

  public void show()
  {
    if (_mBound)
    {
      // With no players every control is hidden, but the menu still fades in.
      List players = _mService.getPlayerChoices();
      if (players == null || players.size() == 0)
      {
        _repeatChooser.setVisibility(View.GONE);
        _shuffleChooser.setVisibility(View.GONE);
        _sleepChooser.setVisibility(View.GONE);
        _playerChooser.setVisibility(View.GONE);
        _playerBgButton.setVisibility(View.GONE);
        _defaultPlayer.setVisibility(View.GONE);
      }
      else
      {
        _repeatChooser.setVisibility(View.VISIBLE);
        _shuffleChooser.setVisibility(View.VISIBLE);
        _sleepChooser.setVisibility(View.VISIBLE);
        _playerChooser.setVisibility(View.VISIBLE);
        _playerBgButton.setVisibility(View.VISIBLE);
        _defaultPlayer.setVisibility(View.VISIBLE);
      }
      SqueezeCmd currCmd = _mService.getCurrentConnection();
      if (currCmd != null)
        currCmd.refreshListener(1, currCmd.getType() == ServerManager.LOCAL_SERVER ? _localSBListener : _mySBListener);
      // 100 ms fade; visibility is switched in the animator callbacks.
      _playerMenu.animate().setDuration(100);
      _playerMenu.animate().alpha(1);
    }
  }

  public void hide()
  {
    _playerMenu.animate().setDuration(100);
    _playerMenu.animate().alpha(0);
  }

  public void hideImmediate()
  {
    // Skips the animation, so the animator callbacks do not run and visibility is set here
    // directly.
    _playerMenu.setAlpha(0);
    _playerMenu.setVisibility(View.GONE);
  }

  final void updateViewChoices(Context context)
  {
    // getResources and getActivity below need an attached fragment.
    if (isRemoving() || isDetached())
      return;

    int currViewType = LayoutHelper.fetchViewType(context, _appPrefs);
    boolean allowRemoteSqueezeBox = _viewSelector != null && _mService != null && _mService.isConnected();
    if (allowRemoteSqueezeBox)
    {
      ServerManager.PlayerInfo player = _mService.getCurrentPlayerInfo();
      // The reduced choice list is used only for a player on a MYSB server while the view type is
      // below JUKEBOX_VIEW; otherwise the full list is used.
      if (player == null || player.server.getType() != ServerManager.MYSB_SERVER || currViewType >= LayoutHelper.JUKEBOX_VIEW)
      {
        _viewChoices = getResources().getStringArray(R.array.view_choices);
      }
      else
        _viewChoices = getResources().getStringArray(R.array.no_remote_sb_view_choices);
    }
    else
      _viewChoices = getResources().getStringArray(R.array.view_choices);
    if (!isPaused && _viewSelector != null)
    {
      // The listener is removed while the adapter is replaced and the current view restored, so
      // this does not broadcast SWITCH_VIEW.
      _viewSelector.setOnItemSelectedListener(null);
      ArrayAdapter viewAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, _viewChoices);
      _viewSelector.setAdapter(viewAdapter);
      _viewSelector.setSelection(currViewType);
      _viewSelector.setOnItemSelectedListener(this);
    }
  }

  /**
   * Create and render the player selection menu
   */
  public synchronized void updatePlayerList()
  {
    if (_mBound && _mService != null)
    {
      PlayerChoicesAdapter adapter = null;
      if (_mService.isConnected())
      {
        // The flag is set only when a listener is attached and the spinner will be rebuilt, the
        // case where the swap produces a selection event to swallow.
        _playerListUpdate = !isPaused && _playerList.getOnItemSelectedListener() != null;
        _playerChoices = _mService.getPlayerChoices();
        SqueezeCmd currCmd = _mService.getCurrentConnection();
        if (currCmd != null)                                                // Allow for no-player
          _playerListPos = findPlayerPosition(currCmd.getCurrentPlayerId());
        else
          _playerListPos = -1;
        adapter = new PlayerChoicesAdapter(getActivity(), _playerChoices);
      }
      else
      {
        // While disconnected the adapter stays null, so the spinner below is emptied and its
        // selection set to -1.
        _playerChoices = null;
        _playerListPos = -1;
      }
      if (!isPaused)
      {
        _playerList.setAdapter(null);
        _playerList.setAdapter(adapter);
        _playerList.setSelection(_playerListPos);
      }
    }
  }

  private SqueezeCmd.RequestCallback sleepChoicesHandler = new SqueezeCmd.RequestCallback()
  {
    @Override
    public void onSuccess(final Object result, final Object extras)
    {
      SqueezeCmd cmd = _mService.getCurrentConnection();
      final PlayerStatus status;
      if (cmd != null)
        status = cmd.getCurrentPlayerStatus();
      else
        status = null;
      _mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          int i;
          synchronized (_sleepAdapter)
          {
            // The first entry object is kept and reused with updated text, so the spinner always
            // keeps its status line.
            Map firstItem = (Map) _sleepAdapter.getItem(0);
            _sleepAdapter.clear();
            _sleepAdapter.add(firstItem);
            if (status != null && status.sleep > 0)
            {
              // Remaining seconds are rounded up to whole minutes: 90 seconds gives ceil(1.5) = 2,
              // so "in 2 minutes".
              int minutes = (int) Math.ceil(status.willSleepIn / 60.0);
              firstItem.put("text", "in " + minutes + " minutes");
            }
            else
              firstItem.put("text", "Off");
            Map choices = (Map) result;
            if (choices != null && choices.containsKey("count"))
            {
              int count = Utils.getInt(choices.get("count"), 0);
              Object [] items = (Object []) choices.get("item_loop");
              // The loop runs to the reply's "count"; only entries with "actions" are kept, as
              // onItemSelected needs their command.
              for (i = 0; i < count; i++)
              {
                Map item = (Map) items[i];
                if (item.containsKey("actions"))
                  _sleepAdapter.add(item);
              }
            }
          }
          // Called outside the lock once the list has been rebuilt.
          _sleepAdapter.notifyDataSetChanged();
        }
      });
    }

    @Override
    public boolean onFailure(Object cookie, Object extras)
    {
      // Failures are reported to the user through an ERROR_MSG local broadcast, and the callback
      // returns true.
      _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error fetching sleep choices: " + cookie.toString()));
      return true;
    }
  };
}
