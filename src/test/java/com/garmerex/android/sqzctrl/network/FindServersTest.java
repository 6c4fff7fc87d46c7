package com.garmerex.android.sqzctrl.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import com.garmerex.android.sqzctrl.ServerInfo;
import com.garmerex.android.sqzctrl.Utils;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class FindServersTest {
    @Test
    public void findsStandInOnLoopback() throws Exception {
        WifiManager wifi = (WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // the broadcast address as the service derives it from the DHCP info
        DhcpInfo info = wifi.getDhcpInfo();
        // Worked through: (0x0100007f & 0xffffffff) | 0x00000000 = 0x0100007f, which is 127.0.0.1.
        InetAddress bcast = Utils.intToInetAddr((info.ipAddress & info.netmask) | ~info.netmask);

        MusicServer server = new MusicServer(0, 3483, null);
        server.start();
        final LinkedBlockingQueue<List> found = new LinkedBlockingQueue<List>();
        try {
            new FindServers(new InetAddress[] {bcast}, 1000, new FindServers.Callback() {
                public void foundServers(List servers) { found.add(servers); }
                // Errors are dropped, so a failed search shows up only as the poll below timing
                // out.
                public void error(String error) {}
            }).run();
            // Returns null after 5 s if no callback came, and the size check then fails the test
            // with a NullPointerException.
            List servers = found.poll(5, TimeUnit.SECONDS);
            assertEquals(1, servers.size());
            ServerInfo si = (ServerInfo)servers.get(0);
            assertEquals("Stand-in Music Server", si.name);
            assertEquals("127.0.0.1", si.address);
            assertEquals(String.valueOf(server.getPort()), si.port);
        } finally {
            server.stop();
        }
    }
}
