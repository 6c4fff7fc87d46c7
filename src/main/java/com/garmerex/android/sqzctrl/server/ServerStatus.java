/*
 * Decodes a server status map into counters, scan and version details, and arrays of Item objects,
 * one per player. The players_loop and other_players_loop lists are accepted either as ready-built
 * Item arrays, which are kept and whose length replaces the matching count, or as arrays of maps,
 * which are converted one by one through Item.fromJSON. Item also writes itself out through
 * toJSON, while the outer toJSON writes nothing.
 */
package com.garmerex.android.sqzctrl.server;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import com.garmerex.android.sqzctrl.Utils;

import java.util.Map;

/** An object holder for server status.
 *
 */
public class ServerStatus implements Convertible {
	
	public ServerStatus() {
		// otherPlayersLoop stays null unless other player count is above zero, so readers must
		// null-check it.
		otherPlayersLoop = null;
	}

	public ServerStatus(Map r) {
		this();
		fromJSON(r);
	}

	public String albumSort;
	public long infoTotalAlbums;
	public long infoTotalArtists;
	public long infoTotalGenres;
	public long infoTotalSongs;
	public String lastscan;
	public long otherPlayerCount;
	public long playerCount;
	public Item[] otherPlayersLoop;
	public Item[] playersLoop;
	public boolean rescan;
	public long snPlayerCount;
	public String uuid;
	public String version;

	@SuppressWarnings("unchecked")
	public void fromJSON(Map r) {
		Object o;
		infoTotalAlbums = Utils.getLong(r.get("info total albums"),0);
		infoTotalArtists = Utils.getLong(r.get("info total artists"),0);
		infoTotalGenres = Utils.getLong(r.get("info total genres"),0);
		infoTotalSongs = Utils.getLong(r.get("info total songs"),0);
		// Must be read before the other-players block below, which it gates.
		otherPlayerCount = Utils.getLong(r.get("other player count"),0);
		playerCount = Utils.getLong(r.get("player count"),0);
		o = r.get("players_loop");
		// A missing or non-array players_loop becomes an empty Item array, which takes the Item
		// branch and sets playerCount to 0.
		Object[] players = o instanceof Object[] ? (Object[]) o : new Item[0];
		// Arrays already typed as Item[] are reused as they are, and their length replaces the
		// reported player count.
		if (players instanceof Item[]) {
			playersLoop = (Item[]) players;
			playerCount = ((Item[])players).length;
		} else {
			// Here playerCount keeps the value read from player count, which may differ from the
			// array length; each element must be a Map or the cast throws ClassCastException.
			playersLoop = new Item[players.length];
			int i = 0;
			for (Object player : players) {
				playersLoop[i] = new Item((Map) player);
				i++;
			}
		}
		// Example: other player count 0 leaves otherPlayersLoop null even when other_players_loop
		// holds entries.
		if (otherPlayerCount > 0) {
			o = r.get("other_players_loop");
			Object[] otherPlayers = o instanceof Object[] ? (Object[]) o : new Item[0];
			if (otherPlayers instanceof Item[]) {
				otherPlayersLoop = (Item[]) otherPlayers;
				// As with players_loop, an Item[] array's length replaces the reported count.
				otherPlayerCount = ((Item[])otherPlayers).length;
			} else {
				otherPlayersLoop = new Item[otherPlayers.length];
				int i = 0;
				for (Object otherPlayer : otherPlayers) {
					otherPlayersLoop[i] = new Item((Map) otherPlayer);
					i++;
				}
			}
		}
		rescan = Utils.getBoolean(r.get("rescan"),true);
		snPlayerCount = Utils.getLong(r.get("sn player count"),0);
		o = r.get("uuid");
		uuid = o instanceof String ? (String) o : "00000000-0000-0000-0000-000000000000";
		o = r.get("version");
		version = o instanceof String ? (String) o : "7.4.0";
		o = r.get("lastscan");
		lastscan = o instanceof String ? (String) o : "";
		o = r.get("jivealbumsort");
		albumSort = o instanceof String ? (String) o : "album";
		return;
	}

	public void toJSON(Output w) {
		return;
	}

	/** An object holder for player information from server.
	 *
	 */
	public class Item implements Convertible {

		/**
		 * Item is an inner, non-static class, so each instance is bound to the ServerStatus that
		 * creates it, as fromJSON does for each player map.
		 */
		public Item() {
		}

		public Item(Map r) {
			this();
			fromJSON(r);
		}


		public boolean canPowerOff;
		public boolean connected;
		public String displayType;
		public String ip;
		public boolean isPlayer;
		public String model;
		public String name;
		public String playerId;
		public String server;
		public String serverUrl;
		public boolean power;
		public long seqNo;
		public String uuid;
		public boolean mustRegister;

		/**
		 * Every string field ends up non-null, since each missing or non-string key falls back to
		 * a fixed string.
		 */
		public void fromJSON(Map r) {
			Object o;
			canPowerOff = Utils.getBoolean(r.get("canpoweroff"),false);
			connected = Utils.getBoolean(r.get("connected"),true);
			o = r.get("displaytype");
			displayType = o instanceof String ? (String) o : "none";
			o = r.get("ip");
			ip = o instanceof String ? (String) o : "0.0.0.0:0000";
			isPlayer = Utils.getBoolean(r.get("isplayer"),true);
			o = r.get("model");
			model = o instanceof String ? (String) o : "squeezebox3";
			o = r.get("name");
			name = o instanceof String ? (String) o : "Squeezebox";
			o = r.get("playerid");
			playerId = o instanceof String ? (String) o : "00:00:00:00:00:00";
			power = Utils.getBoolean(r.get("power"),true);
			seqNo = Utils.getLong(r.get("seq_no"),0);
			o = r.get("uuid");
			uuid = o instanceof String ? (String) o : "00000000000000000000000000000000";
			mustRegister = Utils.getBoolean(r.get("must_register"),false);
			o = r.get("server");
			server = o instanceof String ? (String) o : "";
			o = r.get("serverurl");
			serverUrl = o instanceof String ? (String) o : "";
			return;
		}

		/**
		 * Writes the keys fromJSON reads except must_register, then records Item's class through
		 * addClass.
		 */
		public void toJSON(Output w) {
			w.add("canpoweroff", canPowerOff);
			w.add("connected", connected);
			w.add("displaytype", displayType);
			w.add("ip", ip);
			w.add("isplayer", isPlayer);
			w.add("model", model);
			w.add("name", name);
			w.add("playerid", playerId);
			w.add("power", power);
			w.add("seq_no", seqNo);
			w.add("uuid", uuid);
			w.add("server", server);
			w.add("serverurl", serverUrl);
			w.addClass(Item.class);
			return;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{").append("canPowerOff=").append(canPowerOff);
			builder.append(", connected=").append(connected);
			builder.append(", displayType=").append(displayType);
			builder.append(", ip=").append(ip);
			builder.append(", isPlayer=").append(isPlayer);
			builder.append(", model=").append(model);
			builder.append(", name=").append(name);
			builder.append(", playerId=").append(playerId);
			builder.append(", server=").append(server);
			builder.append(", serverUrl=").append(serverUrl);
			builder.append(", power=").append(power);
			builder.append(", seqNo=").append(seqNo);
			builder.append(", uuid=").append(uuid);
			builder.append(", mustRegister=").append(mustRegister);
			builder.append("}");
			return builder.toString();
		}

	}

}
