/*
 * Looks for servers by sending one UDP broadcast datagram to each given address on port 3483, then
 * collecting replies until a timer ends the search. run does the whole search on the calling
 * thread, while a single static scheduler thread shared by all instances calls stop after the
 * timeout. stop closes the shared socket, which makes the blocked receive fail and ends the loop.
 * Each reply is parsed into a name and a second value, the list is sorted by name, and it is
 * handed to the Callback; an I/O failure goes to error instead.
 */
package com.garmerex.android.sqzctrl.network;

import android.util.Log;

import com.garmerex.android.sqzctrl.ServerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FindServers implements Runnable {
	private static final ScheduledExecutorService _sExec = Executors.newScheduledThreadPool(1);
	public static final String TAG = "FindServers";

	private static final byte[] msg = new byte[] { 'e', 'I', 'P', 'A', 'D', 0,
			'N', 'A', 'M', 'E', 0, 'J', 'S', 'O', 'N', 0, 0 };
	private final InetAddress[] outAddresses;
	private int timeout;
	private final Callback callback;
	private DatagramSocket dSocket;
	private boolean stopReceive = false;
	private Runnable stopFind = new Runnable() {

		@Override
		public void run() {
			stop();
		}
	};

	public FindServers(InetAddress[] outAddresses, int timeout, Callback cb) {
		super();
		this.timeout = timeout;
		this.callback = cb;
		this.outAddresses = outAddresses;
	}

	private Comparator comp = new Comparator<ServerInfo>() {
		public int compare(ServerInfo a, ServerInfo b) {
			return (a.name.compareTo(b.name));
		}
	};

	@Override
	public void run() {
		try {
			Log.d(TAG, "start");
			stopReceive = false;
			List<ServerInfo> servers = new ArrayList<ServerInfo>();
			byte[] buf = new byte[1024];
			DatagramPacket p = new DatagramPacket(buf, 1024);
			dSocket = new DatagramSocket();
			dSocket.setBroadcast(true);
			// The read timeout is 100 ms longer than the scheduled stop, so the stop normally
			// closes the socket first, and the timeout only ends receiving if it does not.
			dSocket.setSoTimeout(timeout + 100);

			for (int i = 0; i < outAddresses.length; i++) {
				DatagramPacket send = new DatagramPacket(msg, msg.length,
						outAddresses[i], 3483);
				dSocket.send(send);
			}
			_sExec.schedule(stopFind,timeout,TimeUnit.MILLISECONDS);
			// Both a read timeout and a socket closed by stop end the loop.
			do {
				try {
					dSocket.receive(p);
				} catch (SocketTimeoutException e) {
					stopReceive = true;
				} catch (SocketException e) {
					stopReceive = true;
				}
				if (!stopReceive && p.getLength() > 0) {
					byte[] data = p.getData();
					int end = Math.min(p.getOffset() + p.getLength(), data.length);
					// Skips 5 header bytes, then reads a length byte and that many name bytes,
					// skips a 4-byte tag, and reads a second length-prefixed value. For example,
					// with a name length of 3 at offset 5, the name is bytes 6–8 and the value's
					// length byte is at 13.
					int i = p.getOffset() + 5, len = 0;
					String name = "", value = "";
					boolean complete = false;
					// first tag: server name
					if (i < end) {
						len = (data[i] & 0xff);
						i++;
						// Each length is checked against the received end, so truncated replies
						// are logged and dropped rather than read past.
						if (i + len <= end) {
							name = new String(data, i, len, "UTF-8");
							// skip the 4-byte tag of the second entry
							i += len + 4;
							if (i < end) {
								len = (data[i] & 0xff);
								i++;
								if (i + len <= end) {
									value = new String(data, i, len, "UTF-8");
									complete = true;
								}
							}
						}
					}
					if (complete) {
						String ip = p.getAddress().getHostAddress();
						ServerInfo si = new ServerInfo(name, ip, value);
						servers.add(si);
					} else {
						Log.w(TAG, "Ignoring malformed discovery response");
					}
					// Restores the full 1024-byte length, since receive shrinks it to the last
					// datagram's size and would otherwise truncate later replies.
					p.setData(buf);
				}
			} while (!stopReceive);
			Collections.sort(servers, comp);
			Log.d(TAG, "end. Servers found " + servers.size());
			// The callback runs on the thread that called run, with servers sorted by name.
			callback.foundServers(servers);
		} catch (IOException e) {
			Log.e(TAG, "Error finding servers: " + e.toString());
			e.printStackTrace();
			callback.error(e.toString());
		} finally {
			// Also reached after stop has already closed the socket.
			if (dSocket != null) {
				dSocket.disconnect();
				dSocket.close();
			}
		}
	}

    /**
     * Stops a running search for servers
     */        
	public void stop(){
        // Set before closing so that the exception thrown by the blocked receive is treated as the
        // end of the search.
        stopReceive = true;
        if (dSocket != null) {
            dSocket.disconnect();
            dSocket.close();
        }	}

	/**
	 * Exactly one of the two methods is called per run: foundServers with a possibly empty list,
	 * or error.
	 */
	public interface Callback {
		public void foundServers(List servers);

		public void error(String error);

	}

}
