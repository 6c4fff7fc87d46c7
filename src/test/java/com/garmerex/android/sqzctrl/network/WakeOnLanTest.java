/*
 * Checks that WakeOnLan sends a magic packet: the test binds a UDP socket on loopback port 7, runs
 * WakeOnLan toward loopback and compares the received datagram byte for byte. The expected 102
 * bytes are six 0xff bytes followed by the MAC repeated 16 times (6 + 16 × 6 = 102).
 */
package com.garmerex.android.sqzctrl.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {
    @Test
    public void sendsMagicPacketToLoopback() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 7))) {
            // Without a timeout, receive would block forever if no packet came; with it, receive
            // throws after 5 s.
            socket.setSoTimeout(5000);
            // The MAC mixes upper and lower case hex digits, so the bytes expected below show that
            // both cases parse.
            new WakeOnLan("00:11:22:AA:bb:CC", new InetAddress[] {loopback}).run();
            // The buffer is larger than 102 bytes, so a longer packet shows up as a wrong length
            // rather than being cut to size.
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            socket.receive(p);
            assertEquals(102, p.getLength());
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte)0xff);
            byte[] mac = {0x00, 0x11, 0x22, (byte)0xaa, (byte)0xbb, (byte)0xcc};
            // Fills offsets 6, 12, …, 96, the last copy ending at byte 101.
            for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, expected, 6 + 6 * i, 6);
            assertArrayEquals(expected, Arrays.copyOf(p.getData(), p.getLength()));
        }
    }
}
