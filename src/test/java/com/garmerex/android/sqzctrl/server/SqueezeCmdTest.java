package com.garmerex.android.sqzctrl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SqueezeCmdTest {
    static final String KITCHEN = "00:04:20:1a:2b:01";
    static final String LIVING_ROOM = "00:04:20:1a:2b:02";

    MusicServer server;
    SqueezeCmd cmd;
    /** Events as the listener saw them: {type, id, data}; player status as "mode/volume/tracks". */
    final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * Turns PlayerStatus into text so await can match a prefix such as "play/45/3"; other data is
     * kept as it came.
     */
    final SqueezeCmd.MessageListener listener = new SqueezeCmd.MessageListener() {
        public void notify(int type, String id, Object data, SqueezeCmd sender) {
            if (data instanceof PlayerStatus) {
                PlayerStatus ps = (PlayerStatus)data;
                data = ps.mode + "/" + ps.mixerVolume + "/" + ps.playlistTracks;
            }
            events.add(new Object[] {type, id, data});
        }
    };

    SqueezeCmd start(String login) throws Exception {
        // Port 0 lets the system choose a free port, which getPort() then reports to the client.
        server = new MusicServer(0, -1, login);
        server.start();
        cmd = new SqueezeCmd(0);
        cmd.setAddress("127.0.0.1");
        cmd.setPort(String.valueOf(server.getPort()));
        cmd.setMAC("02:00:00:00:00:01");
        cmd.setUUID("0123456789abcdef0123456789abcdef");
        cmd.setIdString("test");
        // The same listener and id serve all three event types, so they share one queue.
        for (int type : new int[] {0, 1, 7}) cmd.addListener(type, listener, "test");
        return cmd;
    }

    /** Waits for an event of the given type whose data text starts with the given text. */
    Object[] await(int type, String prefix) throws InterruptedException {
        // One 15 s deadline covers the whole wait: each poll waits only the time left, and once
        // that is gone poll returns null and the loop ends in the AssertionError.
        long end = System.currentTimeMillis() + 15000;
        Object[] e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
            if ((Integer)e[0] == type && (prefix == null || String.valueOf(e[2]).startsWith(prefix))) return e;
        throw new AssertionError("no event of type " + type + " " + prefix);
    }

    @After
    public void tearDown() {
        if (cmd != null) cmd.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void connectGetsServerStatusWithBothPlayers() throws Exception {
        start(null).connect(false);
        ServerStatus status = (ServerStatus)await(0, null)[2];
        assertEquals(2, status.playersLoop.length);
        assertEquals("Kitchen", status.playersLoop[0].name);
        assertEquals("Living Room", status.playersLoop[1].name);
        assertTrue(cmd.isConnected());
    }

    @Test
    public void playAndVolumeChangeSubscribedPlayerStatus() throws Exception {
        start(null).connect(false);
        await(0, null);
        cmd.selectPlayer(KITCHEN);
        // the status request's reply and the subscription's reply: both before playing, or a late one overwrites the new status
        await(1, "stop/40/0");
        await(1, "stop/40/0");
        // Album 1 holds three tracks, hence the "/3" in the awaited status.
        cmd.playlistControl("play", null, "album_id:1");
        await(1, "play/40/3");
        // Volume 40 raised by 5 gives the 45 awaited next.
        cmd.volumeUp(5, null);
        await(1, "play/45/3");
        assertEquals("play", cmd.getCurrentPlayerStatus().mode);
    }

    @Test
    public void selectingAnotherPlayerUnsubscribesTheFirst() throws Exception {
        start(null).connect(false);
        await(0, null);
        cmd.selectPlayer(KITCHEN);
        awaitSubscribed(true, KITCHEN);
        cmd.selectPlayer(LIVING_ROOM);
        awaitSubscribed(false, KITCHEN);
    }

    /** Waits until the stand-in holds, or no longer holds, the player's menu and status subscriptions. */
    void awaitSubscribed(boolean held, String player) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Both the menu and the status subscriptions have to match before the wait ends; it checks
        // every 20 ms until 15 s have passed.
        while (server.subscribed("/slim/menustatus/" + player) != held || server.subscribed("/slim/playerstatus/" + player) != held) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("menustatus " + server.subscribed("/slim/menustatus/" + player) + ", playerstatus "
                        + server.subscribed("/slim/playerstatus/" + player) + " for " + player + ", expected " + held);
            Thread.sleep(20);
        }
    }

    @Test
    public void unauthorizedReachesConnectErrorListenerAndLoginConnects() throws Exception {
        final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        start("user:secret").setConnectErrorListener(new SqueezeCmd.ConnectErrorListener() {
            public boolean onConnectError(SqueezeCmd server, int statusCode, String reasonPhrase) {
                codes.add(statusCode);
                return true;
            }
        });
        cmd.connect(false);
        assertEquals(Integer.valueOf(401), codes.poll(15, TimeUnit.SECONDS));
        // Disconnects before the credentials are set, then reconnects; a type 0 event shows the
        // login was accepted.
        cmd.disconnect();
        cmd.setUsername("user");
        cmd.setPassword("secret");
        cmd.connect(true);
        assertNotNull(await(0, null));
    }

    @Test
    public void brokenStreamReportsConnectionBroken() throws Exception {
        start(null).connect(false);
        await(0, null);
        // Stopping the server breaks the client's open stream, which comes back as a type 7 event
        // whose id is checked.
        server.stop();
        assertEquals("connection_broken", await(7, null)[1]);
    }
}
