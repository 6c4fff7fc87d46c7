/*
 * Saves a server with Wake-on-LAN and a MAC address, listens on UDP port 7 on loopback, and checks
 * the packet sent when connecting, then checks that the connection still reaches a player.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerWakeOnLanTest extends ServerManagerTestBase {

	@Test
	public void sendsTheMagicPacketBeforeConnecting() throws Exception {
		startServer(null);
		// It uses the same address and port that startServer saved, with the wake flag and MAC
		// added.
		ServerInfo saved = new ServerInfo("Stand-in", "127.0.0.1", "" + server.getPort());
		saved.wakeOnLan = true;
		saved.macAddr = "00:11:22:aa:bb:cc";
		useLoopbackWifi();
		bindService();
		// Chosen as the server screens choose one.
		ServerManager.setCurrentLocalServer(context, saved);
		// The socket is bound before connect so the packet cannot arrive before anyone is
		// listening.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7))) {
			// Without a timeout, receive would block forever if no packet came; with it, receive
			// throws after 5 s.
			socket.setSoTimeout(5000);
			sm.connect(null, null);
			// The buffer is larger than the packet, so any extra bytes would show up in getLength.
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			socket.receive(packet);
			// The length is 102: 6 bytes of 0xFF followed by the MAC 16 times, which is 6 + 16 ×
			// 6.
			assertEquals(102, packet.getLength());
			byte[] data = Arrays.copyOf(packet.getData(), 102);
			assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, Arrays.copyOf(data, 6));
			byte[] mac = { 0x00, 0x11, 0x22, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc };
			// Copy i covers bytes 6+6i to 12+6i; for i = 15 that is bytes 96 to 102.
			for (int i = 0; i < 16; i++)
				assertArrayEquals(mac, Arrays.copyOfRange(data, 6 + 6 * i, 12 + 6 * i));
		}
		awaitEvent(ServerManager.HAVE_PLAYER);
	}
}
