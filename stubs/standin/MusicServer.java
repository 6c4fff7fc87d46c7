/*
 * Stand-in for the networked music server that the app remote-controls (and for the account
 * server, with the app's settings pointed at it). It speaks Bayeux over the app's "streaming"
 * transport on the JDK HttpServer with Jetty's JSON, bound to 127.0.0.1, answers UDP discovery on
 * 127.0.0.1, asks for HTTP Basic login when started with user:password, and keeps real state: two
 * players and a small library from library.json, a playlist per player, favourites, mode, time,
 * volume, mute, repeat, shuffle, sleep, bass, line-in level and alarm time. Cover art and track
 * files under /music/<id>/ come from cover.jpg and track.mp3 (bare audio) next to this file; a
 * track's download carries its own tags from the library, its transcoded download.mp3 none.
 * Run: java standin.MusicServer <port> [user:password]
 */
package standin;

import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.util.ajax.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * All state lives in plain fields guarded by the server's own monitor. The HTTP handler threads,
 * the ticker and push all take that lock before reading or changing players, the library maps or
 * favourites. command is the one place that answers or changes state, and touch bumps stateVersion
 * on a change. Callers compare stateVersion before and after, and when it moved they call push.
 * push re-runs every subscription and queues the results that differ for each session's stream.
 */
public class MusicServer {
    /**
     * getPort reads the address the HTTP server actually bound, so a port of 0 yields an ephemeral
     * port. A negative udpPort leaves discovery off, as start shows.
     */
    final int port, udpPort;
    /**
     * The "user:password" pair that every HTTP request must send as Basic authorization. When it
     * is null, no login is asked for.
     */
    final String login;
    /**
     * The parsed library.json. Jetty's JSON turns objects into Maps and arrays into Object[],
     * which is why the constructor casts to Object[]. Besides the entity arrays, it supplies
     * "name" for discovery and "uuid" and "version" for serverstatus.
     */
    final Map lib;
    /**
     * Each map is keyed by num(id). Insertion order follows library.json, and that order is what
     * unsorted lists show: tracks in findTracks, genres and playlists in browse, and the first
     * track of an album in albumInfo.
     */
    final Map<Long, Map> tracks = new LinkedHashMap<Long, Map>(), albums = new LinkedHashMap<Long, Map>(),
            artists = new LinkedHashMap<Long, Map>(), genres = new LinkedHashMap<Long, Map>(),
            playlists = new LinkedHashMap<Long, Map>();
    /**
     * Insertion order sets the order of players_loop in serverstatus and its seq_no values.
     */
    final Map<String, Player> players = new LinkedHashMap<String, Player>();
    /**
     * Each entry holds id, title and url. A new id is one more than the id of the last entry, or 0
     * when the list is empty.
     */
    final List<Map> favorites = new ArrayList<Map>();
    /**
     * Keyed by player id, as the "connect" command puts it. The "disconnect" command looks up its
     * first argument here.
     */
    final Map<String, Player> away = new HashMap<String, Player>(); // players told to connect to another server
    /**
     * Handshake adds to this map and disconnect removes from it without the server lock. Meanwhile
     * push and subscribed iterate over it, hence the concurrent map.
     */
    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /**
     * Set by jivesetalbumsort and reported in serverstatus under the key given by its "prefs" tag.
     * findAlbums does not read it; its order comes from the "sort" tag.
     */
    String albumSort = "album";
    final long lastScan = System.currentTimeMillis() / 1000;
    final Random random = new Random();
    HttpServer http;
    DatagramSocket udp;
    ExecutorService pool;
    /**
     * Cleared by stop. The discovery, ticker and stream loops each read it on their own threads,
     * hence volatile.
     */
    volatile boolean running;

    /**
     * One player's state. Play position is not counted up. While mode is "play" it is base plus
     * the seconds since "since", otherwise just base (see time).
     */
    static class Player {
        String id, name, model, ip, server = "";
        boolean power = true, muted;
        List<Long> playlist = new ArrayList<Long>();
        /**
         * cur indexes playlist and equals its size when the playlist is empty, which makes current
         * return null. volume stays in 0..100. repeat is 0 off, 1 song, 2 playlist, as the ticker
         * and the settings menu use it. Any shuffle above 0 makes jump pick at random.
         */
        int cur, volume = 40, repeat, shuffle;
        final Map<String, Integer> levels = new HashMap<String, Integer>(); // bass, linein, alarm (s since midnight)
        String mode = "stop";
        double base;          // position in s when playing started or was last set
        long since;           // System.currentTimeMillis() at that moment
        long sleepAt, sleep;  // ms time the player falls asleep, and the sleep span in s
        Map brief;            // a message shown briefly, until briefUntil (ms)
        long briefUntil;
        /**
         * Seconds with a fraction. Every accepted playlist change resets it, and status reports it
         * as playlist_timestamp.
         */
        double timestamp = System.currentTimeMillis() / 1000.0;
        final Map<Object, Object> menuSent = new LinkedHashMap<Object, Object>(); // home menu as last told, by id
    }

    static class Session {
        /**
         * The first eight hex digits of a random UUID, sent to the client as its clientId.
         */
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        /**
         * Filled by push and drained only by the stream of the session's first connect.
         */
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        final Map<String, Object[]> subs = new ConcurrentHashMap<String, Object[]>(); // channel -> {player, cmd[], last json}
        /**
         * alive is cleared by disconnect, stop, or a failed first stream, and that ends the stream
         * loop. streaming marks that the first connect has already taken the event stream.
         */
        volatile boolean alive = true, streaming;
    }

    /**
     * Builds all state from library.json beside this class. That file must hold the arrays genres,
     * artists, albums, tracks, playlists and players. Nothing listens until start is called.
     */
    public MusicServer(int port, int udpPort, String login) throws IOException {
        this.port = port;
        this.udpPort = udpPort;
        this.login = login;
        lib = (Map)JSON.parse(new String(read(MusicServer.class.getResourceAsStream("library.json")), StandardCharsets.UTF_8));
        for (Object o : (Object[])lib.get("genres")) genres.put(num(((Map)o).get("id")), (Map)o);
        for (Object o : (Object[])lib.get("artists")) artists.put(num(((Map)o).get("id")), (Map)o);
        for (Object o : (Object[])lib.get("albums")) albums.put(num(((Map)o).get("id")), (Map)o);
        for (Object o : (Object[])lib.get("tracks")) tracks.put(num(((Map)o).get("id")), (Map)o);
        for (Object o : (Object[])lib.get("playlists")) playlists.put(num(((Map)o).get("id")), (Map)o);
        for (Object o : (Object[])lib.get("players")) {
            Map m = (Map)o;
            Player p = new Player();
            p.id = (String)m.get("playerid");
            p.name = (String)m.get("name");
            p.model = (String)m.get("model");
            p.ip = (String)m.get("ip");
            players.put(p.id, p);
            // Seeds each player's menuSent with the home menu as it stands now. Without this, the
            // first menustatus call would report the whole menu as added rather than only later
            // changes.
            for (Object item : (Object[])homeMenu(new ArrayList<String>(), p).get("item_loop")) p.menuSent.put(((Map)item).get("id"), item);
        }
    }

    /**
     * Discovery always uses UDP port 3483. The optional second argument is the "user:password"
     * login.
     */
    public static void main(String[] args) throws IOException {
        MusicServer server = new MusicServer(Integer.parseInt(args[0]), 3483, args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("stand-in music server on http://127.0.0.1:" + server.getPort());
    }

    /**
     * One cached pool runs the HTTP handlers, discovery and the ticker. A cached pool is needed
     * because each open stream holds a thread for as long as it lasts. The HTTP server starts
     * before discovery, because discovery replies with getPort().
     */
    public void start() throws IOException {
        running = true;
        pool = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                // Any exception while handling closes the exchange without a reply.
                ex.close();
            }
        });
        http.start();
        if (udpPort >= 0) {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), udpPort));
            pool.submit(this::discovery);
        }
        pool.submit(this::ticker);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** One command as another controller sends it (player id or ""); subscribers hear of a change. */
    public Object request(String pid, Object... cmd) {
        Object result;
        boolean changed;
        synchronized (this) {
            long before = stateVersion;
            result = command(pid, cmd);
            changed = stateVersion != before;
        }
        if (changed) push();
        return result;
    }

    /** Whether a client holds a subscription to the channel, e.g. "/slim/playerstatus/" and a player's id. */
    public boolean subscribed(String channel) {
        // Matches on the end of the channel name, so whatever prefix a client puts before
        // "/slim/..." is ignored.
        for (Session s : sessions.values())
            for (String c : s.subs.keySet())
                if (c.endsWith(channel)) return true;
        return false;
    }

    /** Stops at once: open streams break off, as when the server goes away. */
    public void stop() {
        // Clearing alive ends each stream loop within a second. http.stop(0) does not wait for
        // open exchanges, and shutdownNow interrupts the sleeping ticker and stream threads, which
        // then return.
        running = false;
        for (Session s : sessions.values()) s.alive = false;
        if (udp != null) udp.close();
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- UDP discovery: "e" + tags in, "E" + NAME <len> name + JSON <len> port out
    void discovery() {
        // The receive buffer is reused for every packet. Only the first byte is checked; any tags
        // after "e" are ignored.
        byte[] buf = new byte[512];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 1 || buf[0] != 'e') continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] name = ((String)lib.get("name")).getBytes(StandardCharsets.UTF_8);
                // The JSON field carries just the HTTP port as decimal digits. For example, port
                // 9000 becomes four bytes "9000", preceded by the length byte 4.
                byte[] json = String.valueOf(getPort()).getBytes(StandardCharsets.UTF_8);
                out.write('E');
                out.write("NAME".getBytes(StandardCharsets.US_ASCII));
                // Each length takes one byte, since ByteArrayOutputStream.write(int) keeps only
                // the low eight bits.
                out.write(name.length);
                out.write(name);
                out.write("JSON".getBytes(StandardCharsets.US_ASCII));
                out.write(json.length);
                out.write(json);
                udp.send(new DatagramPacket(out.toByteArray(), out.size(), p.getSocketAddress()));
            } catch (IOException e) {
                // A socket closed by stop makes receive throw. The loop returns then, and
                // otherwise keeps listening after any error.
                if (!running) return;
            }
        }
    }

    // ---- advances play time: track ends and sleep timers change the state
    void ticker() {
        // Runs every 500 ms. Each pass checks sleep timers, brief messages and track ends under
        // the lock, then pushes once outside it if anything changed.
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            boolean changed = false;
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Player p : players.values()) {
                    if (p.sleepAt > 0 && now >= p.sleepAt) {
                        p.sleepAt = p.sleep = 0;
                        setMode(p, "pause");
                        changed = true;
                    }
                    if (p.brief != null && now >= p.briefUntil) {
                        p.brief = null;
                        changed = true;
                    }
                    Map t = current(p);
                    // dbl gives 0 for a missing duration, so such a track counts as ended as soon
                    // as it plays. At a track's end, repeat 1 replays it. Otherwise jump moves on,
                    // wrapping only under repeat 2. For example, with three tracks, cur 2 and
                    // repeat 0, jump returns false, cur goes back to 0 and the player stops.
                    if ("play".equals(p.mode) && t != null && time(p) >= dbl(t.get("duration"))) {
                        if (p.repeat == 1) seek(p, 0);
                        else if (!jump(p, 1, p.repeat == 2)) { p.cur = 0; setMode(p, "stop"); }
                        changed = true;
                    }
                }
            }
            if (changed) push();
        }
    }

    // ---- HTTP
    void handle(HttpExchange ex) throws Exception {
        // When a login is set, the Authorization header must match exactly. For example, login
        // "u:p" needs "Basic dTpw"; anything else gets 401 with a Basic challenge.
        if (login != null) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
        }
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/music/")) {
            // For example, "/music/12/cover.jpg" splits into "", "music", "12", "cover.jpg". Only
            // four parts are accepted. Any last part starting with "cover" serves cover.jpg, and
            // "download" or "download.mp3" serves track.mp3.
            String[] parts = path.split("/");
            String file = parts.length == 4 && parts[3].startsWith("cover") ? "cover.jpg" : parts.length == 4 && parts[3].matches("download(\\.mp3)?") ? "track.mp3" : null;
            Map t = file == null ? null : tracks.get(num(parts[2]));
            // A cover is also served for an album id with no track of that id. A download needs a
            // track id.
            if (t == null && (!"cover.jpg".equals(file) || !albums.containsKey(num(parts[2])))) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = read(MusicServer.class.getResourceAsStream(file));
            // Only the plain "download" path gets the track's tags prepended. "download.mp3" is
            // sent as the bare file.
            if (parts[3].equals("download")) body = tagged(trackInfo(t), body);
            ex.getResponseHeaders().set("Content-Type", file.endsWith(".jpg") ? "image/jpeg" : "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return;
        }
        if (!path.startsWith("/cometd") || !"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // A single message instead of an array is handled as a batch of one.
        Object parsed = JSON.parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        Object[] msgs = parsed instanceof Object[] ? (Object[])parsed : new Object[] {parsed};
        List<Object> replies = new ArrayList<Object>();
        boolean changed = false;
        for (Object o : msgs) {
            Map m = (Map)o;
            // The reply for this message is inserted at the position noted before its data reply
            // was added. The response array therefore reads meta reply, then data, for each
            // message in turn.
            int at = replies.size();
            String channel = (String)m.get("channel");
            Map r = reply(m);
            // With no clientId, the lookup key is the string "null", which finds no session.
            Session s = sessions.get(String.valueOf(m.get("clientId")));
            if (channel.equals("/meta/handshake")) {
                s = new Session();
                sessions.put(s.id, s);
                r.put("clientId", s.id);
                r.put("version", "1.0");
                r.put("supportedConnectionTypes", new Object[] {"streaming"});
                r.put("advice", advice());
            } else if (s == null) {
                r.put("successful", false);
                r.put("error", "402::Unknown client");
                r.put("advice", map("reconnect", "handshake", "interval", 0));
            } else if (channel.equals("/meta/connect")) {
                r.put("advice", advice());
                // From here the exchange belongs to stream. The method returns without sending the
                // replies gathered so far, so the connect is answered only on the stream.
                stream(ex, s, r);
                return;
            } else if (channel.equals("/meta/disconnect")) {
                s.alive = false;
                sessions.remove(s.id);
            } else if (channel.equals("/slim/request") || channel.equals("/slim/subscribe")) {
                Map data = (Map)m.get("data");
                Object[] req = (Object[])data.get("request");
                String response = (String)data.get("response");
                Object[] cmd = (Object[])req[1];
                Object result;
                synchronized (this) {
                    long before = stateVersion;
                    result = command(String.valueOf(req[0]), cmd);
                    changed |= stateVersion != before;
                    // registered with the state it reports, so no change slips in between
                    if (channel.equals("/slim/subscribe"))
                        s.subs.put(response, new Object[] {String.valueOf(req[0]), cmd, JSON.toString(result)});
                }
                // A null result means no data message at all, for example menustatus with no
                // change. The meta reply is still sent.
                if (result != null) replies.add(map("channel", response, "id", m.get("id"), "data", result));
            } else if (channel.equals("/slim/unsubscribe")) {
                String unsub = (String)((Map)m.get("data")).get("unsubscribe");
                // The suffix starts at "/slim/", so every subscription of this session whose
                // channel ends the same way is dropped, whatever its prefix.
                String suffix = unsub.substring(unsub.indexOf("/slim/"));
                s.subs.keySet().removeIf(c -> c.endsWith(suffix));
            }
            replies.add(at, r);
        }
        byte[] body = JSON.toString(replies.toArray()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        // push runs only after the HTTP reply is written and closed, so the reply does not wait
        // for the subscribers to be evaluated.
        if (changed) push();
    }

    /** The first connect of a session is its stream; later ones are held open with keep-alives. */
    void stream(HttpExchange ex, Session s, Map connectReply) throws IOException {
        // Only the first connect of a session sends the connect reply and drains events. Later
        // connects just write "[]" each second until the session or server ends. Only a failing
        // first stream ends the session.
        boolean first;
        // Locked on the session so that two connects arriving together cannot both become the
        // first.
        synchronized (s) {
            first = !s.streaming;
            s.streaming = true;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // A response length of 0 makes the JDK server use chunked encoding, which lets the stream
        // stay open and send any number of batches.
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            write(out, first ? JSON.toString(new Object[] {connectReply}) : "[]");
            while (s.alive && running) {
                List<Object> batch = new ArrayList<Object>();
                if (first) {
                    // Waits at most one second for an event, so a keep-alive "[]" still goes out
                    // each second and alive and running are re-checked. Any further queued events
                    // are then sent in the same batch.
                    Object e = s.events.poll(1, TimeUnit.SECONDS);
                    if (e != null) batch.add(e);
                    s.events.drainTo(batch);
                } else Thread.sleep(1000);
                write(out, batch.isEmpty() ? "[]" : JSON.toString(batch.toArray()));
            }
            ex.close();
        } catch (IOException | InterruptedException e) {
            if (first) {
                s.alive = false;
                sessions.remove(s.id);
            }
        }
    }

    static void write(OutputStream out, String text) throws IOException {
        // Flushed after each write so every batch reaches the client at once rather than sitting
        // in a buffer.
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends each subscription whose result changed since it was last sent. */
    synchronized void push() {
        // Re-runs each subscription's command and compares its JSON with the last JSON sent. Some
        // commands change state when run: menustatus updates menuSent. For example, after a first
        // favourite is added, menustatus returns an "add" for the Favorites item and is queued. On
        // the next push it returns null, nothing is queued, and the stored JSON stays.
        for (Session s : sessions.values()) {
            for (Map.Entry<String, Object[]> e : s.subs.entrySet()) {
                Object[] sub = e.getValue();
                String json;
                Object result;
                synchronized (this) {
                    result = command((String)sub[0], (Object[])sub[1]);
                    json = JSON.toString(result);
                    // compared and queued in one step, so a later state is never followed by an older one
                    if (result != null && !json.equals(sub[2])) {
                        sub[2] = json;
                        s.events.add(map("channel", e.getKey(), "data", result));
                    }
                }
            }
        }
    }

    static Map reply(Map m) {
        // The id is echoed only when the request had one, so replies can be matched to requests.
        Map r = map("channel", m.get("channel"), "successful", true);
        if (m.get("id") != null) r.put("id", m.get("id"));
        return r;
    }

    static Map advice() {
        // Tells the client to reconnect straight away (interval 0) and allows a connect to last
        // 60000 ms.
        return map("reconnect", "retry", "interval", 0, "timeout", 60000);
    }

    // ---- commands
    long stateVersion;
    /** The line-in levels the settings offer: name and level. */
    static final String[][] LINE_IN = {{"Low", "25"}, {"Medium", "50"}, {"High", "100"}};

    /** Answers one command from the state; null where the server sends no reply. */
    Object command(String pid, Object[] cmd) {
        // Splits the arguments into positional ones and "key:value" tags. The first argument is
        // always positional, and so is any argument that starts with "/" or a digit, or has no
        // colon after its first character. For example, "titles", "0", "50", "album_id:7" gives
        // positional titles, 0, 50 and the tag album_id=7, while "10:30" stays positional.
        List<String> pos = new ArrayList<String>();
        Map<String, String> tags = new HashMap<String, String>();
        for (Object o : cmd) {
            String a = String.valueOf(o);
            int c = a.indexOf(':');
            if (c > 0 && !a.startsWith("/") && pos.size() > 0 && !a.matches("\\d.*")) tags.put(a.substring(0, c), a.substring(c + 1));
            else pos.add(a);
        }
        // c1 is "" when there is no second argument, so switches on it fall through safely.
        String c0 = pos.get(0), c1 = pos.size() > 1 ? pos.get(1) : "";
        Player p = players.get(pid);
        // This first switch holds commands that need no player. It runs before the player check,
        // so trackinfo can receive a null player.
        switch (c0) {
        case "serverstatus": return serverStatus(tags);
        // touch lets serverstatus subscribers that report the sort preference see the new value.
        case "jivesetalbumsort": albumSort = c1; touch(); return map();
        case "albums": return albumsLoop(pos, tags);
        case "titles": case "tracks": return page(findTracks(tags), pos, 1, "titles_loop", this::trackInfo);
        case "playlists":
            if (c1.equals("tracks")) return page(findTracks(tags), pos, 2, "playlisttracks_loop", this::trackInfo);
            // Deletes one entry from a saved playlist by position. An out-of-range index leaves
            // the tracks as they are but still counts as a change.
            if (c1.equals("edit") && "delete".equals(tags.get("cmd")) && playlists.containsKey(num(tags.get("playlist_id")))) {
                Map pl = playlists.get(num(tags.get("playlist_id")));
                List<Object> ids = new ArrayList<Object>(Arrays.asList((Object[])pl.get("tracks")));
                int i = (int)dbl(tags.get("index"));
                if (i >= 0 && i < ids.size()) ids.remove(i);
                pl.put("tracks", ids.toArray());
                touch();
                return map();
            }
            List<Object> pls = new ArrayList<Object>();
            for (Map pl : playlists.values())
                if (found(tags.get("search"), pl.get("playlist")))
                    pls.add(map("id", pl.get("id"), "playlist", pl.get("playlist")));
            // Playlists are paged from pos[1], while "playlists tracks" pages from pos[2].
            return page(pls, pos, 1, "playlists_loop", x -> (Map)x);
        case "songinfo": return songInfo(tags);
        case "search":
            if (c1.equals("items")) return browse(pos, 2, map("search", tags.get("search")));
            return searchCounts(tags.get("term"));
        case "globalsearch": case "browselibrary": return browse(pos, 2, tags);
        case "trackinfo": return trackInfoMenu(p, tags);
        case "contextmenu": return contextMenu(pos, tags);
        case "favorites":
            if (c1.equals("items")) return favoritesMenu(pos);
            // Ids are derived from the last entry. For example, if the last id is 4 the new one is
            // 5, and the first favourite gets 0. delete compares ids as strings against item_id.
            if (c1.equals("add")) favorites.add(map("id", favorites.isEmpty() ? 0 : num(favorites.get(favorites.size() - 1).get("id")) + 1,
                    "title", tags.get("title"), "url", tags.get("url")));
            else if (c1.equals("delete")) favorites.removeIf(f -> str(f.get("id")).equals(tags.get("item_id")));
            touch();
            return map();
        case "playerRegister":
            // the player joins this server; its arrival is announced even where the list looks the same
            if (!players.containsKey(pos.get(2))) {
                Player n = new Player();
                n.id = pos.get(2);
                n.name = pos.get(3);
                players.put(n.id, n);
            }
            for (Session s : sessions.values())
                for (Object[] sub : s.subs.values()) if ("serverstatus".equals(((Object[])sub[1])[0])) sub[2] = null;
            touch();
            return map();
        case "disconnect":
            // the player that left for the named server comes back here
            Player back = away.remove(c1);
            if (back != null) { back.server = ""; players.put(back.id, back); touch(); }
            return map();
        }
        // Any player command for an id not in players, including one that has moved to away, gets
        // this error map, which still produces a reply.
        if (p == null) return map("error", "unknown player");
        switch (c0) {
        case "status": return status(p, pos, tags);
        case "menustatus": return menuStatus(p);
        case "displaystatus": return display(p);
        case "menu": return homeMenu(pos, p);
        case "jivetonesettings": return map("count", 1, "offset", 0, "item_loop", new Object[] {map("text", "Bass", "slider", 1,
                "initial", p.levels.getOrDefault("bass", 0), "min", -10, "max", 10,
                "actions", map("do", map("player", 0, "cmd", new Object[] {"mixer", "bass"}, "params", map("value", "__INPUT__"))))});
        // One item per LINE_IN level runs "mixer linein", plus a Cancel item. Cancel's
        // jiveblankcommand reaches the default case below and changes nothing.
        case "lineinlevel":
            List<Object> levels = new ArrayList<Object>();
            for (String[] l : LINE_IN)
                levels.add(map("text", l[0], "actions", map("go", map("player", 0, "cmd", new Object[] {"mixer", "linein", l[1]}))));
            levels.add(map("text", "Cancel", "actions", map("go", map("player", 0, "cmd", new Object[] {"jiveblankcommand"}))));
            return map("count", levels.size(), "offset", 0, "item_loop", levels.toArray());
        case "alarmsettings": return map("count", 1, "offset", 0, "item_loop", new Object[] {map("text", "Alarm Time",
                "input", map("len", 1, "_inputStyle", "time", "initialText", p.levels.getOrDefault("alarm", 0)),
                "actions", map("go", map("player", 0, "cmd", new Object[] {"alarm"}, "params", map("value", "__INPUT__"))))});
        case "audiosettings":
            // one item whose rows (a checkbox and radio rows) come inline; each row refreshes the list
            List<Object> rows = new ArrayList<Object>();
            rows.add(map("text", "Mute", "checkbox", p.muted ? 1 : 0, "nextWindow", "refresh", "actions", map(
                    "on", map("player", 0, "cmd", new Object[] {"mixer", "muting", "1"}), "off", map("player", 0, "cmd", new Object[] {"mixer", "muting", "0"}))));
            for (String[] l : LINE_IN)
                rows.add(map("text", "Line In " + l[0], "radio", p.levels.getOrDefault("linein", 0) == dbl(l[1]) ? 1 : 0, "nextWindow", "refresh",
                        "actions", map("do", map("player", 0, "cmd", new Object[] {"mixer", "linein", l[1]}))));
            return map("count", 1, "offset", 0, "item_loop", new Object[] {map("text", "Audio\nLine In " + p.levels.getOrDefault("linein", 0)
                    + (p.muted ? ", muted" : ""), "item_loop", rows.toArray())});
        case "alarm":
            if (c1.equals("?")) return map("_alarm", p.levels.getOrDefault("alarm", 0));
            // The value is seconds since midnight, parsed with dbl, so "25200" sets 7:00 and any
            // unparsable value sets 0.
            p.levels.put("alarm", (int)dbl(c1));
            break;
        case "mode": return map("_mode", p.mode);
        // Play has no effect without a current track. Even so, every command that breaks out of
        // the switch reaches touch.
        case "play": if (current(p) != null) setMode(p, "play"); break;
        case "stop": setMode(p, "stop"); seek(p, 0); break;
        case "pause":
            // With "1" the player pauses, with "0" it plays, and with no argument it toggles. A
            // stopped player, or one with nothing to play, is not changed.
            boolean pause = pos.size() > 1 ? c1.equals("1") : "play".equals(p.mode);
            if (current(p) != null && !"stop".equals(p.mode)) setMode(p, pause ? "pause" : "play");
            break;
        case "button":
            if (c1.equals("jump_fwd")) jump(p, 1, true);
            else if (c1.equals("jump_rew")) { if (time(p) > 5) seek(p, 0); else jump(p, -1, true); }
            break;
        case "time":
            if (c1.equals("?")) return map("_time", time(p));
            seek(p, dbl(c1));
            break;
        case "mixer":
            String v = pos.size() > 2 ? pos.get(2) : "?";
            if (c1.equals("volume")) {
                if (v.equals("?")) return map("_volume", p.volume);
                // A leading sign makes the value relative. Double.parseDouble accepts "+5". For
                // example, volume 98 with "+5" clamps to 100, and 3 with "-5" clamps to 0. Setting
                // the volume also unmutes.
                p.volume = (int)Math.max(0, Math.min(100, v.startsWith("+") || v.startsWith("-") ? p.volume + dbl(v) : dbl(v)));
                p.muted = false;
            } else if (c1.equals("muting")) {
                if (v.equals("?")) return map("_muting", p.muted ? 1 : 0);
                p.muted = v.equals("toggle") ? !p.muted : v.equals("1");
            } else if (c1.equals("bass") || c1.equals("linein")) {
                if (v.equals("?")) return map("_" + c1, p.levels.getOrDefault(c1, 0));
                p.levels.put(c1, (int)dbl(v));
            }
            break;
        case "power":
            if (c1.equals("?")) return map("_power", p.power ? 1 : 0);
            p.power = c1.equals("1");
            // Power off pauses the player, keeping its position. Power on does not resume play.
            if (!p.power) setMode(p, "pause");
            break;
        case "sleep":
            p.sleep = (long)dbl(c1);
            // The span is in seconds and 0 cancels. For example, "900" sets sleepAt 900000 ms from
            // now, and the ticker pauses the player then.
            p.sleepAt = p.sleep > 0 ? System.currentTimeMillis() + p.sleep * 1000 : 0;
            break;
        case "sleepsettings": return sleepMenu(p);
        case "display":
            // Shows two lines, pos[1] and pos[2], for pos[3] seconds, or 3 seconds when that is
            // absent.
            showBriefly(p, map("text", new Object[] {c1, pos.size() > 2 ? pos.get(2) : ""}, "type", "text", "style", ""),
                    pos.size() > 3 ? dbl(pos.get(3)) : 3);
            break;
        case "playlist": return playlist(p, pos);
        case "playlistcontrol": playlistControl(p, tags); break;
        // Moving the player into away drops it from serverstatus, and commands for it now get
        // "unknown player". Its server name stays set until disconnect clears it.
        case "connect": p.server = c1; away.put(pid, players.remove(pid)); break;
        // Unknown player commands return an empty map without touch.
        default: return map();
        }
        // Every handled command bumps the version even if nothing really changed. push then
        // compares JSON, so subscribers still hear only of real differences.
        touch();
        return map();
    }

    void touch() {
        stateVersion++;
    }

    Map serverStatus(Map<String, String> tags) {
        List<Object> loop = new ArrayList<Object>();
        int seq = 0;
        for (Player p : players.values())
            loop.add(map("playerid", p.id, "uuid", p.id.replace(":", "") + "0000000000000000000000", "name", p.name,
                    "model", p.model, "ip", p.ip, "connected", 1, "isplayer", 1, "power", p.power ? 1 : 0,
                    "canpoweroff", 1, "displaytype", "none", "seq_no", seq++, "server", p.server));
        Map r = map("player count", players.size(), "other player count", 0, "sn player count", 0,
                "info total albums", albums.size(), "info total artists", artists.size(),
                "info total genres", genres.size(), "info total songs", tracks.size(),
                "players_loop", loop.toArray(), "rescan", 0, "uuid", lib.get("uuid"), "version", lib.get("version"),
                "lastscan", String.valueOf(lastScan));
        // The "prefs" tag names the key under which albumSort is reported. For example,
        // "prefs:jivealbumsort" adds jivealbumsort=album.
        if (tags.containsKey("prefs")) r.put(tags.get("prefs"), albumSort);
        return r;
    }

    /**
     * Reports the player and a window of its playlist. pos[1] is the start, where "-" means the
     * current index, and pos[2] is the number of entries, 1 by default. For example, "status - 1"
     * gives just the current track. The "menu" tag selects menu-format items in item_loop;
     * otherwise trackInfo maps go in playlist_loop. "count" is always the whole playlist length.
     */
    Map status(Player p, List<String> pos, Map<String, String> tags) {
        Map r = map("player_name", p.name, "player_connected", 1, "player_ip", p.ip, "power", p.power ? 1 : 0,
                "signalstrength", 0, "mode", p.mode, "time", time(p), "rate", 1, "can_seek", 1,
                "mixer volume", p.muted ? -p.volume : p.volume, "playlist repeat", p.repeat,
                "playlist shuffle", p.shuffle, "playlist mode", "off", "seq_no", 0,
                "playlist_timestamp", p.timestamp, "playlist_tracks", p.playlist.size(), "digital_volume_control", 1);
        if (p.sleep > 0) {
            r.put("sleep", p.sleep);
            // Seconds left before sleep, never below 0.
            r.put("will_sleep_in", Math.max(0, (p.sleepAt - System.currentTimeMillis()) / 1000.0));
        }
        Map t = current(p);
        if (t != null) {
            r.put("duration", t.get("duration"));
            r.put("playlist_cur_index", p.cur);
        }
        String start = pos.size() > 1 ? pos.get(1) : "0";
        int from = start.equals("-") ? p.cur : (int)dbl(start);
        int n = pos.size() > 2 ? (int)dbl(pos.get(2)) : 1;
        List<Object> items = new ArrayList<Object>();
        for (int i = from; i >= 0 && i < p.playlist.size() && i < from + n; i++) {
            Map info = trackInfo(tracks.get(p.playlist.get(i)));
            if (tags.containsKey("menu")) {
                items.add(map("text", info.get("title") + "\n" + info.get("artist") + "\n" + info.get("album"),
                        "track", info.get("title"), "artist", info.get("artist"), "album", info.get("album"),
                        "trackType", "local", "icon-id", info.get("coverid"),
                        "params", map("track_id", info.get("id"), "playlist_index", i),
                        "actions", map("play", map("player", 0, "cmd", new Object[] {"playlist", "index", i}))));
            } else {
                info.put("playlist index", i);
                items.add(info);
            }
        }
        // offset echoes the start argument as given, so it can be "-".
        r.put("offset", start);
        r.put("count", p.playlist.size());
        if (tags.containsKey("menu")) {
            r.put("item_loop", items.toArray());
            r.put("base", map("actions", map("more", map("player", 0, "cmd", new Object[] {"trackinfo", "items"},
                    "params", map("menu", "nowhere"), "itemsParams", "params"))));
        } else r.put("playlist_loop", items.toArray());
        return r;
    }

    void showBriefly(Player p, Map display, double seconds) {
        // The display map carries its duration in ms, and the ticker clears brief once briefUntil
        // has passed.
        display.put("duration", (long)(seconds * 1000));
        p.brief = display;
        p.briefUntil = System.currentTimeMillis() + (long)(seconds * 1000);
    }

    Map display(Player p) {
        // A brief message takes precedence over the song. With neither, the result is null, so no
        // data reply or pushed event is sent.
        if (p.brief != null) return map("type", "showbriefly", "display", p.brief);
        Map t = current(p);
        if (t == null) return null;
        Map info = trackInfo(t);
        return map("type", "song", "display", map("text", new Object[] {info.get("title"), info.get("artist")},
                "type", "song", "duration", 3000, "icon-id", info.get("coverid"), "is-remote", 0, "play-mode", p.mode, "style", ""));
    }

    /**
     * a is pos[2] when that is a signed or decimal number, otherwise 0. For example, "playlist
     * index +1" gives a=1, taken as a relative jump because of the sign.
     */
    Object playlist(Player p, List<String> pos) {
        String op = pos.size() > 1 ? pos.get(1) : "";
        int a = pos.size() > 2 && pos.get(2).matches("[-+]?\\d+(\\.\\d*)?") ? (int)dbl(pos.get(2)) : 0;
        switch (op) {
        case "clear": p.playlist.clear(); p.cur = 0; setMode(p, "stop"); break;
        case "delete":
            if (a < 0 || a >= p.playlist.size()) return map();
            p.playlist.remove(a);
            // Keeps cur on the same track where it can. For example, with cur 3, deleting index 1
            // gives cur 2. Deleting the current entry leaves cur pointing at the next track, or at
            // the new last one when it was last.
            if (a < p.cur || p.cur >= p.playlist.size()) p.cur = Math.max(0, p.cur - 1);
            if (p.playlist.isEmpty()) setMode(p, "stop");
            break;
        case "move":
            int b = (int)dbl(pos.get(3));
            if (a < 0 || b < 0 || a >= p.playlist.size() || b >= p.playlist.size()) return map();
            // The current track's id is noted before the move so cur can follow it. For example,
            // [A,B,C] with cur 0 and "move 0 2" gives [B,C,A] and cur 2.
            Long cur = p.playlist.get(p.cur);
            p.playlist.add(b, p.playlist.remove(a));
            p.cur = a == p.cur ? b : p.playlist.indexOf(cur);
            break;
        case "index":
            // A signed index moves relative to the current track with wrap-around. A plain index
            // jumps there, restarts and plays, and an out-of-range plain index is ignored.
            if (pos.get(2).startsWith("+") || pos.get(2).startsWith("-")) jump(p, a, true);
            else if (a >= 0 && a < p.playlist.size()) { p.cur = a; seek(p, 0); setMode(p, "play"); }
            break;
        case "save":
            // A new id is one more than the larger of 100 and the biggest existing id. For
            // example, ids 101 and 105 give 106. A name matching an existing playlist, case aside,
            // reuses that playlist's id, so the put replaces it.
            long id = 100;
            for (Long k : playlists.keySet()) id = Math.max(id, k);
            // a playlist of the same name is overwritten
            for (Map pl : playlists.values()) if (str(pl.get("playlist")).equalsIgnoreCase(pos.get(2))) id = num(pl.get("id")) - 1;
            playlists.put(id + 1, map("id", id + 1, "playlist", pos.get(2), "tracks", p.playlist.toArray()));
            break;
        case "repeat": p.repeat = a; break;
        case "shuffle": p.shuffle = a; break;
        default: return map();
        }
        // Only accepted operations reach here, so the timestamp changes with the playlist. Invalid
        // arguments return earlier without touch.
        p.timestamp = System.currentTimeMillis() / 1000.0;
        touch();
        return map();
    }

    void playlistControl(Player p, Map<String, String> tags) {
        List<Long> ids = new ArrayList<Long>();
        // The tracks come from findTracks with the same tags, so album_id, track_id, playlist_id
        // or search all select what is loaded. With no filter at all, every track is selected.
        for (Object t : findTracks(tags)) ids.add(num(((Map)t).get("id")));
        String cmd = tags.get("cmd");
        if (cmd.equals("load")) {
            p.playlist = ids;
            // play_index defaults to 0. An index past the end makes current return null, so
            // nothing plays.
            p.cur = (int)dbl(tags.getOrDefault("play_index", "0"));
            seek(p, 0);
            setMode(p, ids.isEmpty() ? "stop" : "play");
        } else if (cmd.equals("add")) p.playlist.addAll(ids);
        else if (cmd.equals("insert")) p.playlist.addAll(Math.min(p.cur + 1, p.playlist.size()), ids);
        if ((cmd.equals("add") || cmd.equals("insert")) && !ids.isEmpty())
            showBriefly(p, map("text", new Object[] {cmd.equals("add") ? "Added to playlist" : "Playing next",
                    str(tracks.get(ids.get(0)).get("title"))}, "type", "mixed", "style", "add", "icon-id", str(ids.get(0))), 3);
        else if (cmd.equals("delete")) {
            // removeAll drops every occurrence of each id. cur then follows the formerly current
            // track. If that track is gone, indexOf gives -1, cur becomes 0 and the player stops.
            Long cur = p.playlist.isEmpty() ? null : p.playlist.get(p.cur);
            p.playlist.removeAll(ids);
            p.cur = Math.max(0, p.playlist.indexOf(cur));
            if (p.playlist.isEmpty() || !p.playlist.contains(cur)) setMode(p, "stop");
        }
        p.timestamp = System.currentTimeMillis() / 1000.0;
    }

    /** Moves by step; at an end wraps round when wrap is set, else stays. Shuffle picks at random. */
    boolean jump(Player p, int step, boolean wrap) {
        int n = p.playlist.size();
        if (n == 0) return false;
        // With shuffle on and more than one track, step is ignored and the new index is never the
        // current one. For example, with n=5 and cur 2, the result (3 + r) % 5 for r in 0..3 is 3,
        // 4, 0 or 1.
        int next = p.shuffle > 0 && n > 1 ? (p.cur + 1 + random.nextInt(n - 1)) % n : p.cur + step;
        if (next < 0 || next >= n) {
            if (!wrap) return false;
            // Wraps both ways. For example, with n=5, cur 4 and step 1, 5 becomes 0; cur 0 and
            // step -1 gives -1, which becomes 4.
            next = (next + n) % n;
        }
        p.cur = next;
        seek(p, 0);
        return true;
    }

    Map current(Player p) {
        // Null when cur is at or past the end, as with an empty playlist.
        return p.cur < p.playlist.size() ? tracks.get(p.playlist.get(p.cur)) : null;
    }

    double time(Player p) {
        // For example, base 10 with play started three seconds ago gives 13. When paused or
        // stopped the time stays at base.
        return "play".equals(p.mode) ? p.base + (System.currentTimeMillis() - p.since) / 1000.0 : p.base;
    }

    void seek(Player p, double t) {
        // Keeps the mode; only the reference point moves, so a playing track continues from t.
        p.base = t;
        p.since = System.currentTimeMillis();
    }

    void setMode(Player p, String mode) {
        // Reads the time while the old mode still applies. A pause therefore freezes the elapsed
        // time into base, and play later resumes counting from it.
        p.base = time(p);
        p.since = System.currentTimeMillis();
        p.mode = mode;
    }

    // ---- library
    Map trackInfo(Object o) {
        // Works on a copy of the library map, so callers can add fields such as "playlist index"
        // without changing the library. Album, artist and genre come from the track's album, which
        // must exist in the library along with that album's artist and genre. coverid is the track
        // id as a string.
        Map t = (Map)o;
        Map al = albums.get(num(t.get("album_id")));
        Map ar = artists.get(num(al.get("artist_id")));
        Map r = new HashMap(t);
        r.putAll(map("album", al.get("album"), "artist", ar.get("artist"), "trackartist", ar.get("artist"),
                "artist_id", al.get("artist_id"), "genre_id", al.get("genre_id"),
                "genre", genres.get(num(al.get("genre_id"))).get("genre"), "year", al.get("year"),
                "coverid", str(t.get("id")), "artwork_track_id", t.get("id"), "url", "file:///music/track" + t.get("id") + ".mp3",
                "type", "mp3", "bitrate", "128kbps CBR", "samplerate", "44100", "samplesize", "16", "compilation", 0, "remote", 0));
        return r;
    }

    /** The track's file as stored: the audio with its own tags (a transcoded download is sent bare). */
    static byte[] tagged(Map info, byte[] audio) throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(str(info.get("title")));
        tag.setArtist(str(info.get("artist")));
        tag.setAlbum(str(info.get("album")));
        tag.setTrack(str(info.get("tracknum")));
        tag.setYear(str(info.get("year")));
        // The genre is written only when it matches an ID3v1 genre description; mp3agic's
        // matchGenreDescription returns a negative value otherwise.
        if (ID3v1Genres.matchGenreDescription(str(info.get("genre"))) >= 0) tag.setGenreDescription(str(info.get("genre")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        out.write(audio);
        return out.toByteArray();
    }

    List<Object> findTracks(Map<String, String> tags) {
        List<Object> r = new ArrayList<Object>();
        // A playlist_id overrides every other filter. The result keeps the playlist's order,
        // duplicates included, and an unknown id gives an empty list.
        if (tags.get("playlist_id") != null) {
            Map pl = playlists.get(num(tags.get("playlist_id")));
            if (pl != null) for (Object id : (Object[])pl.get("tracks")) r.add(tracks.get(num(id)));
            return r;
        }
        // A track_id list such as "3,7" selects those tracks, but in library order rather than
        // list order. The other filters compare ids as strings and search looks inside the title.
        List<String> ids = tags.get("track_id") == null ? null : Arrays.asList(tags.get("track_id").split(","));
        for (Map t : tracks.values()) {
            Map info = trackInfo(t);
            if ((ids == null || ids.contains(str(t.get("id"))))
                    && match(tags.get("album_id"), info.get("album_id")) && match(tags.get("artist_id"), info.get("artist_id"))
                    && match(tags.get("genre_id"), info.get("genre_id"))
                    && found(tags.get("search"), t.get("title")))
                r.add(t);
        }
        return r;
    }

    List<Map> findArtists(Map<String, String> tags) {
        List<Map> r = new ArrayList<Map>();
        for (Map a : artists.values())
            if (found(tags.get("search"), a.get("artist"))) r.add(a);
        // Sorted by name, case aside, whatever order the library lists the artists in.
        r.sort((x, y) -> str(x.get("artist")).compareToIgnoreCase(str(y.get("artist"))));
        return r;
    }

    List<Object> findAlbums(Map<String, String> tags) {
        List<Object> r = new ArrayList<Object>();
        for (Map al : albums.values())
            if (match(tags.get("artist_id"), al.get("artist_id")) && match(tags.get("genre_id"), al.get("genre_id"))
                    && found(tags.get("search"), al.get("album")))
                r.add(al);
        // artflow and artistalbum sort by artist name, new and yearalbum put the newest year
        // first, and anything else sorts by album name. List.sort is stable, so ties keep library
        // order.
        if ("artflow".equals(tags.get("sort")) || "artistalbum".equals(tags.get("sort")))
            r.sort((x, y) -> artistOf(x).compareTo(artistOf(y)));
        else if ("new".equals(tags.get("sort")) || "yearalbum".equals(tags.get("sort")))
            r.sort((x, y) -> Long.compare(num(((Map)y).get("year")), num(((Map)x).get("year"))));
        else r.sort((x, y) -> str(((Map)x).get("album")).compareTo(str(((Map)y).get("album"))));
        return r;
    }

    String artistOf(Object album) {
        return str(artists.get(num(((Map)album).get("artist_id"))).get("artist"));
    }

    Map albumInfo(Object o) {
        Map al = (Map)o;
        Object first = null;
        // The artwork track is the album's first track in library order. With none, it stays null,
        // and map drops the field.
        for (Map t : tracks.values()) if (first == null && num(t.get("album_id")) == num(al.get("id"))) first = t.get("id");
        return map("id", al.get("id"), "album_id", al.get("id"), "album", al.get("album"), "artist", artistOf(al),
                "artist_id", al.get("artist_id"), "year", al.get("year"), "artwork_track_id", first);
    }

    Map albumsLoop(List<String> pos, Map<String, String> tags) {
        return page(findAlbums(tags), pos, 1, "albums_loop", this::albumInfo);
    }

    Map songInfo(Map<String, String> tags) {
        // Each field becomes a one-entry map. map drops null values, so a missing field leaves an
        // empty entry rather than none. The count is therefore 18 for any known track and 0 for an
        // unknown one.
        Map t = tracks.get(num(tags.get("track_id")));
        List<Object> loop = new ArrayList<Object>();
        if (t != null) {
            Map info = trackInfo(t);
            for (String k : new String[] {"id", "title", "artist", "album", "duration", "url", "type", "coverid", "compilation",
                    "genre", "samplesize", "artist_id", "album_id", "genre_id", "tracknum", "year", "bitrate", "samplerate"})
                loop.add(map(k, info.get(k)));
        }
        return map("count", loop.size(), "songinfo_loop", loop.toArray());
    }

    Map searchCounts(String term) {
        // A null term becomes "", which every name contains, so every entry matches. The total
        // count is the sum of the four lists.
        String s = term == null ? "" : term.toLowerCase();
        List<Object> al = new ArrayList<Object>(), ar = new ArrayList<Object>(), ge = new ArrayList<Object>(), tr = new ArrayList<Object>();
        for (Map a : albums.values()) if (str(a.get("album")).toLowerCase().contains(s)) al.add(map("album_id", a.get("id"), "album", a.get("album")));
        for (Map a : artists.values()) if (str(a.get("artist")).toLowerCase().contains(s)) ar.add(map("contributor_id", a.get("id"), "contributor", a.get("artist")));
        for (Map g : genres.values()) if (str(g.get("genre")).toLowerCase().contains(s)) ge.add(map("genre_id", g.get("id"), "genre", g.get("genre")));
        for (Map t : tracks.values()) if (str(t.get("title")).toLowerCase().contains(s)) tr.add(map("track_id", t.get("id"), "track", t.get("title")));
        return map("count", al.size() + ar.size() + ge.size() + tr.size(), "albums_count", al.size(), "albums_loop", al.toArray(),
                "contributors_count", ar.size(), "contributors_loop", ar.toArray(), "genres_count", ge.size(),
                "genres_loop", ge.toArray(), "tracks_count", tr.size(), "tracks_loop", tr.toArray());
    }

    // ---- menu-format replies (item_loop)
    /** The home menu items added or removed since the player was last told, as one change. */
    Object menuStatus(Player p) {
        // Compares the current home menu with menuSent by item id and then records the current
        // menu. A second call with no change in between returns null. When items are both added
        // and removed, the reply lists only the added ones, while menuSent still takes the whole
        // new menu.
        Map<Object, Object> now = new LinkedHashMap<Object, Object>();
        for (Object item : (Object[])homeMenu(new ArrayList<String>(), p).get("item_loop")) now.put(((Map)item).get("id"), item);
        List<Object> added = new ArrayList<Object>(), removed = new ArrayList<Object>();
        for (Object id : now.keySet()) if (!p.menuSent.containsKey(id)) added.add(now.get(id));
        for (Object id : p.menuSent.keySet()) if (!now.containsKey(id)) removed.add(p.menuSent.get(id));
        if (added.isEmpty() && removed.isEmpty()) return null;
        p.menuSent.clear();
        p.menuSent.putAll(now);
        return added.isEmpty() ? new Object[] {"menustatus", removed.toArray(), "remove", p.id} : new Object[] {"menustatus", added.toArray(), "add", p.id};
    }

    Map favoritesMenu(List<String> pos) {
        List<Object> items = new ArrayList<Object>();
        for (Map f : favorites) {
            Map item = map("text", f.get("title"), "id", f.get("id"), "params", map("item_id", f.get("id")));
            // Play and add actions appear only when the favourite's url equals some track's url,
            // as trackInfo builds it.
            for (Map t : tracks.values())
                if (str(f.get("url")).equals(trackInfo(t).get("url")))
                    item.put("actions", map("play", load("load", "track_id", t.get("id")), "add", load("add", "track_id", t.get("id"))));
            items.add(item);
        }
        // Paged from pos[2], as in "favorites items 0 50". The "more" action opens contextmenu
        // with the item's params, so it receives item_id.
        Map r = page(items, pos, 2, "item_loop", x -> (Map)x);
        r.put("base", map("actions", map("more", map("cmd", new Object[] {"contextmenu"}, "itemsParams", "params"))));
        return r;
    }

    Map homeMenu(List<String> pos, Player p) {
        List<Object> items = new ArrayList<Object>();
        // The Favorites item exists only while there are favourites, so adding the first or
        // deleting the last shows up as a menustatus add or remove.
        if (!favorites.isEmpty())
            items.add(map("id", "favorites", "node", "home", "text", "Favorites", "weight", 55,
                    "actions", map("go", map("cmd", new Object[] {"favorites", "items"}, "params", map("menu", "favorites")))));
        items.add(map("id", "myMusic", "node", "home", "text", "My Music", "weight", 11, "isANode", 1));
        String[][] modes = {{"Artists", "artists"}, {"Albums", "albums"}, {"Genres", "genres"}, {"Playlists", "playlists"}};
        for (int i = 0; i < modes.length; i++)
            items.add(map("id", "myMusic" + modes[i][0], "node", "myMusic", "text", modes[i][0], "weight", 10 + i * 10,
                    "actions", map("go", map("cmd", new Object[] {"browselibrary", "items"}, "params", map("menu", 1, "mode", modes[i][1]))),
                    "window", map("titleStyle", modes[i][1])));
        items.add(map("id", "myMusicSearch", "node", "myMusic", "text", "Search", "weight", 90,
                "actions", map("go", map("cmd", new Object[] {"search", "items"}, "params", map("menu", "search", "search", "__TAGGEDINPUT__"))),
                "input", map("len", 1)));
        items.add(map("id", "myMusicAlbumArt", "node", "myMusic", "text", "Album Art", "weight", 80,
                "actions", map("go", map("cmd", new Object[] {"browselibrary", "items"}, "params", map("menu", 1, "mode", "artwork")))));
        // player settings: a choice row, entries whose answer the app shows as a dialog, and a list whose item holds rows
        items.add(map("id", "settingsRepeat", "node", "settings", "text", "Playlist Repeat", "weight", 20, "selectedIndex", p.repeat + 1,
                "choiceStrings", new Object[] {"Off", "Song", "Playlist"}, "actions", map("do", map("choices", new Object[] {
                        map("cmd", new Object[] {"playlist", "repeat", "0"}), map("cmd", new Object[] {"playlist", "repeat", "1"}),
                        map("cmd", new Object[] {"playlist", "repeat", "2"})}))));
        items.add(map("id", "settingsBass", "node", "settings", "text", "Bass", "weight", 30,
                "actions", map("go", map("player", 0, "cmd", new Object[] {"jivetonesettings"}))));
        items.add(map("id", "settingsLineIn", "node", "settings", "text", "Line In Level", "weight", 40,
                "actions", map("go", map("player", 0, "cmd", new Object[] {"lineinlevel"}))));
        items.add(map("id", "settingsAlarm", "node", "settings", "text", "Alarm", "weight", 50,
                "actions", map("go", map("player", 0, "cmd", new Object[] {"alarmsettings"}))));
        items.add(map("id", "settingsAudio", "node", "settings", "text", "Audio", "weight", 60,
                "actions", map("go", map("player", 0, "cmd", new Object[] {"audiosettings"}))));
        return page(items, pos, 1, "item_loop", x -> (Map)x);
    }

    Map browse(List<String> pos, int at, Map<String, String> tags) {
        // Without an explicit mode, an album_id or playlist_id means "tracks"; otherwise the mode
        // is "search". Search lists matching albums followed by matching tracks. "albums" lists
        // only albums, filtered by artist_id or genre_id, and "tracks" lists only tracks.
        String mode = tags.getOrDefault("mode", tags.get("album_id") != null || tags.get("playlist_id") != null ? "tracks" : "search");
        List<Object> items = new ArrayList<Object>();
        // Artwork with "slideshow" lists captioned album covers. Without it, artwork lists
        // artists, each opening its own slideshow.
        if (mode.equals("artwork") && tags.get("slideshow") != null) {
            for (Object o : findAlbums(tags)) {
                Map al = albumInfo(o);
                items.add(map("icon-id", al.get("artwork_track_id"), "caption", al.get("album") + " (" + al.get("year") + ")"));
            }
        } else if (mode.equals("artwork")) {
            for (Map a : artists.values())
                items.add(map("text", a.get("artist"), "id", a.get("id"), "actions", map("go", map("cmd", new Object[] {"browselibrary", "items"},
                        "params", map("mode", "artwork", "artist_id", a.get("id"), "slideshow", 1)))));
        } else if (mode.equals("artists")) {
            for (Map a : findArtists(tags))
                items.add(map("text", a.get("artist"), "id", a.get("id"), "actions", map("go", go("albums", "artist_id", a.get("id")))));
        } else if (mode.equals("genres")) {
            for (Map g : genres.values())
                items.add(map("text", g.get("genre"), "id", g.get("id"), "actions", map("go", go("albums", "genre_id", g.get("id")))));
        } else if (mode.equals("playlists")) {
            for (Map pl : playlists.values())
                items.add(map("text", pl.get("playlist"), "id", pl.get("id"), "actions",
                        map("go", go("tracks", "playlist_id", pl.get("id")), "play", load("load", "playlist_id", pl.get("id")),
                                "add", load("add", "playlist_id", pl.get("id")))));
        } else {
            if (!mode.equals("tracks")) {
                for (Object o : findAlbums(tags)) {
                    Map al = albumInfo(o);
                    items.add(map("text", al.get("album") + "\n" + al.get("artist"), "icon-id", al.get("artwork_track_id"),
                            "params", map("album_id", al.get("id")), "actions", map("go", go("tracks", "album_id", al.get("id")),
                                    "play", load("load", "album_id", al.get("id")), "add", load("add", "album_id", al.get("id")))));
                }
            }
            if (!mode.equals("albums")) {
                for (Object o : findTracks(tags)) {
                    Map t = trackInfo(o);
                    items.add(map("text", t.get("tracknum") + ". " + t.get("title"), "icon-id", t.get("coverid"), "style", "itemplay",
                            "params", map("track_id", t.get("id")), "actions", map("play", load("load", "track_id", t.get("id")),
                                    "add", load("add", "track_id", t.get("id")), "add-hold", load("insert", "track_id", t.get("id")))));
                }
            }
        }
        Map r = page(items, pos, at, "item_loop", x -> (Map)x);
        r.put("base", map("actions", map("more", map("cmd", new Object[] {"contextmenu"}, "itemsParams", "params"))));
        // The index is built from all items, not just the page returned.
        if (tags.containsKey("indexList")) r.put("indexList", index(items));
        return r;
    }

    /** The jump index of a whole list: [first letter, number of items under it] in list order. */
    static Object[] index(List<Object> items) {
        List<Object> r = new ArrayList<Object>();
        Object[] last = null;
        for (Object o : items) {
            // Counts only consecutive runs, so an unsorted list can repeat a letter. For example,
            // "Abba", "Air", "Beck" give ["A",2], ["B",1].
            String letter = str(((Map)o).get("text")).substring(0, 1).toUpperCase();
            if (last == null || !last[0].equals(letter)) r.add(last = new Object[] {letter, 0});
            last[1] = (Integer)last[1] + 1;
        }
        return r.toArray();
    }

    /** The actions on an album or a track (its params), as the items' "more" menu. */
    Map contextMenu(List<String> pos, Map<String, String> tags) {
        // track_id takes precedence over album_id. The three play actions use load, so each ends
        // on the now-playing window.
        String key = tags.containsKey("track_id") ? "track_id" : tags.containsKey("album_id") ? "album_id" : null;
        List<Object> items = new ArrayList<Object>();
        if (key != null) {
            String[][] acts = {{"Play now", "load"}, {"Play next", "insert"}, {"Add to end", "add"}};
            for (String[] a : acts) items.add(map("text", a[0], "actions", map("do", load(a[1], key, tags.get(key)))));
            Map t = key.equals("track_id") ? tracks.get(num(tags.get(key))) : null;
            // Saving to favourites is offered only for a known track. The title and the url built
            // by trackInfo are what favoritesMenu later matches against.
            if (t != null)
                items.add(map("text", "Save to Favorites", "actions", map("do", map("cmd", new Object[] {"favorites", "add"},
                        "params", map("title", t.get("title"), "url", trackInfo(t).get("url"))))));
        }
        if (tags.containsKey("item_id")) // a favourite: the list it stands in is shown again after the delete
            items.add(map("text", "Delete from Favorites", "actions", map("do", map("cmd", new Object[] {"favorites", "delete"},
                    "params", map("item_id", tags.get("item_id")), "nextWindow", "refresh"))));
        return page(items, pos, 1, "item_loop", x -> (Map)x);
    }

    static Map go(String mode, String key, Object id) {
        // A browse action that opens the given mode filtered by one id, for example albums of
        // artist_id 3.
        return map("cmd", new Object[] {"browselibrary", "items"}, "params", map("menu", 1, "mode", mode, key, id));
    }

    static Map load(String cmd, String key, Object id) {
        // A playlistcontrol action on the current player. Player 0 appears to stand for the player
        // the request is made for; afterwards the client goes to its now-playing window.
        return map("player", 0, "cmd", new Object[] {"playlistcontrol"}, "params", map("cmd", cmd, key, id), "nextWindow", "nowPlaying");
    }

    Map trackInfoMenu(Player p, Map<String, String> tags) {
        // The player can be null here, because command runs trackinfo before checking the player.
        // That case and an out-of-range index both get an empty list.
        int i = (int)dbl(tags.getOrDefault("playlist_index", "0"));
        if (p == null || i < 0 || i >= p.playlist.size()) return map("count", 0, "item_loop", new Object[0]);
        Map t = trackInfo(tracks.get(p.playlist.get(i)));
        List<Object> items = new ArrayList<Object>();
        for (String k : new String[] {"title", "artist", "album", "genre", "year", "duration", "bitrate"})
            items.add(map("text", Character.toUpperCase(k.charAt(0)) + k.substring(1) + ": " + t.get(k), "style", "itemNoAction"));
        return map("count", items.size(), "offset", 0, "item_loop", items.toArray(), "text_title", t.get("title"), "url", t.get("url"));
    }

    Map sleepMenu(Player p) {
        List<Object> items = new ArrayList<Object>();
        for (int min : new int[] {0, 15, 30, 45, 60, 90})
            items.add(map("text", min == 0 ? "Cancel Sleep" : "Sleep in " + min + " minutes",
                    "radio", p.sleep == min * 60L ? 1 : 0, "actions", map("go", map("player", 0, "cmd", new Object[] {"sleep", String.valueOf(min * 60)}))));
        return map("count", items.size(), "offset", 0, "item_loop", items.toArray());
    }

    interface Fmt {
        Map apply(Object o);
    }

    /** One page of a list: positional start and quantity at pos[at], pos[at+1]. */
    static Map page(List<Object> all, List<String> pos, int at, String key, Fmt fmt) {
        // start defaults to 0 and qty to the whole list. For example, with 10 items, "0 4" returns
        // items 0 to 3, and "8 4" returns 8 and 9. count is always the full size. A negative start
        // is clamped in the loop but reported unchanged as offset.
        int start = pos.size() > at ? (int)dbl(pos.get(at)) : 0;
        int qty = pos.size() > at + 1 ? (int)dbl(pos.get(at + 1)) : all.size();
        List<Object> out = new ArrayList<Object>();
        for (int i = Math.max(0, start); i < all.size() && i < start + qty; i++) out.add(fmt.apply(all.get(i)));
        return map("count", all.size(), "offset", start, key, out.toArray());
    }

    // ---- helpers
    static Map map(Object... kv) {
        Map m = new HashMap();
        // Takes keys and values in pairs, so it needs an even number of arguments. Pairs with a
        // null value are skipped, which is how absent fields vanish from every reply.
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static boolean match(String want, Object have) {
        // Compares as strings, so a Long 7 matches the tag "7". A null filter matches everything.
        return want == null || want.equals(str(have));
    }

    /** Whether the text holds the search words, case aside; no search finds all. */
    static boolean found(String search, Object text) {
        return search == null || str(text).toLowerCase().contains(search.toLowerCase());
    }

    static String str(Object o) {
        // Gives "null" for null, so lookups and comparisons on a missing field never throw.
        return String.valueOf(o);
    }

    static long num(Object o) {
        try {
            // Gives -1 when the text is not a whole number, for example "abc" or "7.0", and -1
            // matches no id. A Number such as 7.0 is truncated to 7.
            return o instanceof Number ? ((Number)o).longValue() : Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static double dbl(Object o) {
        try {
            // Gives 0 for null or unparsable text, because String.valueOf(null) is "null". So
            // missing arguments read as 0.
            return o instanceof Number ? ((Number)o).doubleValue() : Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] read(InputStream in) throws IOException {
        // Reads everything and closes the stream, whether it came from a resource or a request
        // body.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
