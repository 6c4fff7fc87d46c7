/*
 * Sends a Wake-on-LAN magic packet as a UDP datagram to port 7 of each given address; the packet
 * is six 0xff bytes followed by the target MAC repeated 16 times. The constructor keeps only the
 * hex digits of the MAC and rejects any result that is not 12 digits long. run, usable on a
 * background thread, builds the packet and logs socket errors instead of throwing them.
 */
package com.garmerex.android.sqzctrl.network;

import android.util.Log;

import com.garmerex.android.sqzctrl.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class WakeOnLan implements Runnable {

    private final static String TAG = "WakeOnLan";
    private static byte[] magicString = {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};
    private String macAddr;
    private InetAddress[] outAddresses;

    // macAddress is the MAC of the machine to wake
    // outAddress holds the addresses the magic packet is sent to
    public WakeOnLan(String macAddress, InetAddress[] outAddress) {
        outAddresses = outAddress;
        // For example, "00:11:22:AA:BB:CC" becomes "001122AABBCC".
        macAddr = macAddress.replaceAll("[^0-9a-fA-F]", "");
        //Sanity check the MAC
        if (macAddr.length() != 12) {
            throw new IllegalArgumentException("MAC Address is malformed");
        }
    }

    @Override
    public void run() {
        int i;
        byte[] mAddr = Utils.hexStringToByteArray(macAddr);
        // 102 bytes: 6 header bytes plus 16 copies of the 6-byte MAC.
        ByteBuffer message = ByteBuffer.allocate(6 + 96);

        message.put(magicString);
        for (i = 0; i < 16; i++) {
            message.put(mAddr);
        }

        DatagramSocket wolsock = null;
        try {
            wolsock = new DatagramSocket();
            wolsock.setBroadcast(true);
            // One broadcast-enabled socket sends the same buffer to each address; an empty array
            // sends nothing.
            for (i = 0; i < outAddresses.length; i++) {
                DatagramPacket packet = new DatagramPacket(
                        message.array(), message.capacity(),
                        outAddresses[i], 7 );
                wolsock.send(packet);
            }

            wolsock.disconnect();
            wolsock.close();
        } catch (SocketException e) {
            Log.e(TAG, "Error creating WOL Packet", e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Error creating broadcast address", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } finally {
            if (wolsock != null) {
                wolsock.close();
            }
        }
    }

}
