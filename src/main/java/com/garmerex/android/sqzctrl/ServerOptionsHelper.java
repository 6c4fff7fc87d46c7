package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.ArrayList;

/**
 * The server options of the home header menu (phone) and of the server options popup (tablet):
 * two switches for the local server and the account server, and the list of found and saved
 * servers. Registered by its owner for SERVER_DISCONNECT and DISCOVERY_SUCCESS.
 */
public class ServerOptionsHelper extends BroadcastReceiver implements AdapterView.OnItemClickListener, View.OnClickListener {
	private final Activity _actv;
	private final SharedPreferences _appPrefs;
	private final CompoundButton _useLocal, _useMySB;
	private final ListView _serverList;
	private final View _spinner;
	private final ArrayAdapter<String> _adapter;
	/**
	 * The servers in the order of the list rows: found ones first, then saved ones.
	 */
	private final ArrayList<ServerInfo> _servers = new ArrayList<ServerInfo>();
	ServerManager _mService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			_mService = ((ServerManager.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			_mService = null;
		}
	};

	public ServerOptionsHelper(Activity actv, View homeHeaderMenu) {
		_actv = actv;
		_appPrefs = PreferenceManager.getDefaultSharedPreferences(actv);
		_useLocal = (CompoundButton) homeHeaderMenu.findViewById(R.id.use_local);
		_useMySB = (CompoundButton) homeHeaderMenu.findViewById(R.id.use_mysb);
		_useLocal.setOnClickListener(this);
		_useMySB.setOnClickListener(this);
		_spinner = homeHeaderMenu.findViewById(R.id.server_spinner);
		_serverList = (ListView) homeHeaderMenu.findViewById(R.id.server_chooser);
		_adapter = new ArrayAdapter<String>(actv, android.R.layout.simple_list_item_single_choice);
		_serverList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_serverList.setAdapter(_adapter);
		_serverList.setOnItemClickListener(this);
	}

	public void bindService() {
		_actv.bindService(new Intent(_actv, ServerManager.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindService() {
		try {
			_actv.unbindService(mConnection);
		} catch (Exception e) {
		}
		_mService = null;
	}

	public boolean isConnected() {
		return _mService != null && _mService.isConnected();
	}

	public int getServerType() {
		return ServerManager.currentServerType;
	}

	/**
	 * The switches show the "useLocal" and "useMySB" settings that connect() follows.
	 */
	public void updateButtons() {
		_useLocal.setChecked(_appPrefs.getBoolean("useLocal", true));
		_useMySB.setChecked(_appPrefs.getBoolean("useMySB", false));
	}

	public void startDiscovery() {
		if (_mService != null) {
			_spinner.setVisibility(View.VISIBLE);
			_mService.startDiscovery();
		}
	}

	public void stopDiscovery() {
		_spinner.setVisibility(View.GONE);
		if (_mService != null)
			_mService.stopDiscovery();
	}

	/**
	 * Lists the found and the saved servers, the current local server checked.
	 */
	public void fillServerList() {
		_servers.clear();
		synchronized (ServerManager.foundServerList) {
			_servers.addAll(ServerManager.foundServerList);
		}
		if (ServerManager.serverList != null)
			for (ServerInfo server : ServerManager.serverList)
				if (server != null)
					_servers.add(server);
		_adapter.clear();
		_serverList.clearChoices();
		for (int i = 0; i < _servers.size(); i++) {
			_adapter.add(_servers.get(i).name);
			if (ServerManager.isEqualCurrentLocalServer(_servers.get(i)))
				_serverList.setItemChecked(i, true);
		}
	}

	/**
	 * A switch stores its setting and lets the service connect or disconnect that server. The
	 * connect starts the player lists and menus afresh; a local connection it keeps open is asked
	 * for its players again, so they stay listed beside the account server's.
	 */
	@Override
	public void onClick(View v) {
		_appPrefs.edit().putBoolean(v == _useLocal ? "useLocal" : "useMySB", ((CompoundButton) v).isChecked()).apply();
		if (_mService != null) {
			_mService.connect(null, null);
			if (v == _useMySB && _mService.isConnected(ServerManager.LOCAL_SERVER))
				_mService._localSB.requestServerStatus();
		}
	}

	/**
	 * A chosen server is used as the local server: the activity stores it and connects, as for a
	 * server picked after a connection error.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ServerInfo server = _servers.get(position);
		if (ServerManager.isEqualCurrentLocalServer(server) && _mService != null && _mService.isConnected(ServerManager.LOCAL_SERVER))
			return;
		_appPrefs.edit().putBoolean("useLocal", true).apply();
		updateButtons();
		LocalBroadcastManager.getInstance(_actv).sendBroadcast(new Intent(ConnectErrorDialog.SELECT_SERVER)
				.putExtra("serverJS", JSON.toString(server)));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ServerManager.DISCOVERY_SUCCESS.equals(intent.getAction())) {
			_spinner.setVisibility(View.GONE);
			fillServerList();
		} else
			updateButtons();
	}
}
