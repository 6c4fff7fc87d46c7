/*
 * Decodes a player status from a JSON-decoded map into typed public fields. Each field is read by
 * its exact key, spaces included, and string and map fields fall back to a fixed value when the
 * key is absent or of the wrong type. fromJSON may be called again on the same object to refresh
 * it. toJSON writes nothing.
 */
package com.garmerex.android.sqzctrl.server;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import com.garmerex.android.sqzctrl.Utils;

import java.util.HashMap;
import java.util.Map;

/** An object holder for a player status.
 *
 */
public class PlayerStatus implements Convertible {

	public PlayerStatus() {
	}
	
	public PlayerStatus(Map r) {
		this();
		fromJSON(r);
	}
	
	public long alarmNext;
	public long alarmSnoozeSeconds;
	public String alarmState;
	public long alarmTimeoutSeconds;
	public Map base;
	public boolean canSeek;
	public long count;
	public boolean digitalVolumeControl;
	public double duration;
	public Object[] itemLoop;
	public long mixerVolume;
	public String mode;
	public long offset;
	public boolean playerConnected;
	public String playerIp;
	public String playerName;
	public String playlistMode;
	public long playlistRepeat;
	public long playlistShuffle;
	public long playlistCurIndex;
	public double playlistTimestamp;
	public long playlistTracks;
	public boolean power;
	public long rate;
	public long seqNo;
	public long signalStrength;
	public long sleep;
	public double time;
	public double willSleepIn;
	
	public String SyncMaster;
	public String SyncSlaves;
	
	public boolean isStatus = false; // An 'offset' parameter of "-" indicates it is status info.


	@SuppressWarnings("unchecked")
	public void fromJSON(Map r) {
		Object o;
		alarmNext = Utils.getLong(r.get("alarm_next"),0);
		alarmSnoozeSeconds = Utils.getLong(r.get("alarm_snooze_seconds"),0);
		o = r.get("alarm_state");
		alarmState = o instanceof String ? (String) o : "none";
		alarmTimeoutSeconds = Utils.getLong(r.get("alarm_timeout_seconds"),0);
		o = r.get("base");
		// A missing or non-map base becomes an empty HashMap, so base is never null after
		// fromJSON.
		base = o instanceof Map ? (Map) o : new HashMap();
		canSeek = Utils.getBoolean(r.get("can_seek"),false);
		count = Utils.getLong(r.get("count"),0);
		digitalVolumeControl = Utils.getBoolean(r.get("digital_volume_control"), true);
		duration = Utils.getDouble(r.get("duration"),-1);
		o = r.get("item_loop");
		// count must already be read, since it sizes this fallback of null slots: count 3 gives
		// three nulls, and count -2 is clamped to an empty array.
		itemLoop = o instanceof Object[] ? (Object[]) o : new Object[(int) (count < 0 ? 0 : count)];
		mixerVolume = Utils.getLong(r.get("mixer volume"),0);
		o = r.get("mode");
		mode = o instanceof String ? (String) o : "stop";
		o = r.get("offset");
		offset = Utils.getLong(o,0);
		// The raw offset object is compared, not the parsed number, so only the string "-" marks
		// status info. Nothing in fromJSON clears isStatus, so once set it stays true across later
		// calls.
		if ("-".equals(o)) isStatus = true;
		playerConnected = Utils.getBoolean(r.get("player_connected"),false);
		o = r.get("player_ip");
		playerIp = o instanceof String ? (String) o : "0.0.0.0:0000";
		o = r.get("player_name");
		playerName = o instanceof String ? (String) o : "Squeezebox";
		o = r.get("playlist mode");
		playlistMode = o instanceof String ? (String) o : "stop";
		playlistRepeat = Utils.getLong(r.get("playlist repeat"),0);
		playlistShuffle = Utils.getLong(r.get("playlist shuffle"),0);
		// Passes -1 rather than the 0 used for the other counters.
		playlistCurIndex = Utils.getLong(r.get("playlist_cur_index"),-1);
		playlistTimestamp = Utils.getDouble(r.get("playlist_timestamp"),0);
		playlistTracks = Utils.getLong(r.get("playlist_tracks"),0);
		power = Utils.getBoolean(r.get("power"),true);
		rate = Utils.getLong(r.get("rate"),1);
		seqNo = Utils.getLong(r.get("seqNo"),0);
		signalStrength = Utils.getLong(r.get("signalStrength"),0);
		time = Utils.getDouble(r.get("time"),0);
		sleep = Utils.getLong(r.get("sleep"),0);
		willSleepIn = Utils.getDouble(r.get("will_sleep_in"),0);
		o = r.get("sync_master");
		// Both sync fields stay null, not empty, when absent or not strings, so callers must
		// null-check them.
		SyncMaster = o instanceof String ? (String) o : null;
		o = r.get("sync_slaves");
		SyncSlaves = o instanceof String ? (String) o : null;
		return;
	}

	public void toJSON(Output writer) {
		return;
	}

}
