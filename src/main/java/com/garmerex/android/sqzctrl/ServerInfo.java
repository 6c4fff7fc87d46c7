/*
 * Describes one music server connection, including login, player choices and network settings. It
 * is loaded from SharedPreferences or a Jetty JSON map and written back to JSON. Identity rests on
 * id, which defaults to the creation time in milliseconds. Two entries that are not user-defined
 * also count as equal when their name, address and port match. clone relies on Object.clone, so
 * the copy shares the same String references.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.Date;
import java.util.Map;

public class ServerInfo implements Convertible, Cloneable {
	/**
	 * Creation time in milliseconds by default; equals compares it first.
	 */
	public long id;
	public String name; // Internal server name
	public String address; // Server address
	public String port; // Port
	public String username=""; // Username
	public String password="";// Password
	public boolean isSSL = false; // Is SSL required?
	public boolean saveLogin = false; // Do we save password?
	public boolean showCoverArtInList = true; // Do we show cover art in lists?
	public String selectedPlayer = "-1"; // ID of currently selected player for this server.
	public String defaultPlayer = "-1"; // ID of default player for this server.
	public boolean changed = false; // Do we have unsaved info?
	public int maxNetworkDelay = 20000; // Maximum allowed network latency.
	public boolean userDefined = false; // If true, this is a manual entry and is not matched by name and address.
	public boolean isMySB = false; // If true, this server is running via mysqueezebox.
	public boolean wakeOnLan = false; // If true, use Wake-on-LAN for this server.
	public String macAddr = ""; // Mac address to use for WOL
	
	public ServerInfo() {
		id =  System.currentTimeMillis();
	}
	
	/**
	 * Null arguments become an empty name, an empty address and port "9000".
	 */
	public ServerInfo(String n, String a, String p) {
		this();
		if (n == null) n = "";
		name = n;
		if (a == null) a = "";
		address = a;
		if (p == null) p = "9000";
		port = p;	
	
	}
	
	/**
	 * Keys that are absent fall back to the field defaults, except that name, address and port
	 * stay null and id falls back to the current time.
	 */
	public ServerInfo(SharedPreferences pf) {
		name = pf.getString("name", null);
		address = pf.getString("address", null);
		port = pf.getString("port", null);
		isSSL = pf.getBoolean("isSSL", false);
		username = pf.getString("username", "");
		password = pf.getString("password", "");
		saveLogin = pf.getBoolean("saveLogin", false);
		showCoverArtInList = pf.getBoolean("showCoverArtInList", true);
		selectedPlayer = pf.getString("selectedPlayer", "-1");
		defaultPlayer = pf.getString("defaultPlayer", "-1");
		id = pf.getLong("id", (new Date()).getTime());
		changed = pf.getBoolean("changed", false);
		maxNetworkDelay = pf.getInt("maxNetworkDelay", 20000);
		userDefined = pf.getBoolean("userDefined", false);
		wakeOnLan = pf.getBoolean("wakeOnLan", false);
		macAddr = pf.getString("macAddr", "");
	}
	
	public static ServerInfo create(String name, String host) {
		URI uri = URI.create(host);
		return new ServerInfo(name, uri.getHost(), uri.getPort() == -1 ? null : String.valueOf(uri.getPort()));
	}
	
	@Override
	public Object clone() {
		// Because this class implements Cloneable, super.clone succeeds and returns a
		// field-by-field copy.
		Object clonedItem = null;
		try { 
			clonedItem = super.clone();
		}
		catch (CloneNotSupportedException e) { 
			e.printStackTrace();
		}		
		return clonedItem;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
    		if (o == this) {
    			return true;
    		} else if (o instanceof ServerInfo) {
	    		ServerInfo tmp = (ServerInfo)o;
	    		// A matching id decides equality; otherwise user-defined entries are never equal.
	    		// Two discovered entries with the same name, address and port but different ids
	    		// are equal.
	    		if (tmp.id == this.id) {
	    			return true;
	    		} else if (!this.userDefined && !tmp.userDefined && tmp.name.equals(this.name) && tmp.address.equals(this.address) &&
	    			tmp.port.equals(this.port)) {
	    			return true;
	    		}
       		} 
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromJSON(Map j) {
		name = (String)j.get("name"); 
		address = (String)j.get("address"); 
		port = (String)j.get("port");
		isSSL = (Boolean)j.get("isSSL");
		username = (String)j.get("username");
		password = (String)j.get("password");
		saveLogin = (Boolean)j.get("saveLogin");
		showCoverArtInList = (Boolean)j.get("showCoverArtInList");
		selectedPlayer = (String)j.get("selectedPlayer");
		if (selectedPlayer == null) selectedPlayer = "-1";
		defaultPlayer = (String)j.get("defaultPlayer");
		if (defaultPlayer == null) defaultPlayer = "-1";
		id = (Long)j.get("id");
		changed = (Boolean)j.get("changed");
		maxNetworkDelay = ((Long)j.get("maxNetworkDelay")).intValue();
		userDefined = (Boolean)j.get("userDefined");
		isMySB = (Boolean)j.get("isMySB");
		wakeOnLan = Boolean.TRUE.equals(j.get("wakeOnLan"));
		macAddr = (String)j.get("macAddr");
		if (macAddr == null) {
			macAddr = "";
		}
	}

	@Override
	public void toJSON(Output j) {
		j.add("name", name);
		j.add("address", address);
		j.add("port", port);
		j.add("isSSL", isSSL);
		j.add("username", username);
		j.add("password", password);
		j.add("saveLogin", saveLogin);
		j.add("showCoverArtInList", showCoverArtInList);
		j.add("selectedPlayer", selectedPlayer);
		j.add("defaultPlayer", defaultPlayer);
		j.add("id", id);
		j.add("changed", changed); 
		j.add("maxNetworkDelay", maxNetworkDelay);
		j.add("userDefined", userDefined);
		j.add("isMySB", isMySB);
		j.add("wakeOnLan", wakeOnLan);
		j.add("macAddr", macAddr);
		j.addClass(ServerInfo.class);
	}
	
	@Override
	public String toString() {
		return "{name:"+name+", address:"+address+", port:"+port+"}";
	}
}
