/*
 * Accepts and dials TCP connections to peers on the local network, runs a Wire handshake on each,
 * swaps kind-81 book dumps, and keeps at most one Link per remote public key in a shared map.
 * Accepted, dialed and relayed sockets all go through negotiate, which holds a permit from limit
 * and releases it in its finally block. Each registered Link runs a reader and a writer on the
 * worker pool: send filters and queues packets, writing drains them to the Wire, and reading
 * rate-limits and checks frames before passing them to Events. A timer pings each link every 3
 * seconds and closes links that are still pending after 100 seconds.
 */
package app.lorroto.demo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/** Verifies, identifies, and maintains TCP peer connections on the local network. */
final class Lan implements AutoCloseable {
    static final int PORT = 47816;
    /**
     * Kinds 1 and 2 are unnamed droppable traffic that send and writing treat apart from these
     * control kinds.
     */
    static final int OK = 3, REGISTRY = 4, PING = 5, REJECT = 6, INVITE = 7, ACCEPT = 8, END = 9;
    static final int CAMERA = 10, RTC = 11, PAIRED = 12;

    private final Book book;
    private final Events events;
    private final String identity;
    private final int localPort;
    private final ScheduledThreadPoolExecutor time = new ScheduledThreadPoolExecutor(1);
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Caps handshakes in progress at 5; each acquire is released by negotiate or when the pool
     * rejects the task.
     */
    private final Semaphore limit = new Semaphore(5);
    /**
     * Allows one outgoing direct dial at a time; cleared on connect failure, on rejection, or in
     * negotiate's finally block.
     */
    private final AtomicBoolean dialing = new AtomicBoolean();
    private final ConcurrentHashMap<String, Link> links = new ConcurrentHashMap<>();
    private final Predicate<String> allowed;
    private volatile ServerSocket server;
    private volatile boolean closed;
    /**
     * Set together with blockUntil by reject or an incoming REJECT; can refuses this IP until
     * blockUntil passes.
     */
    private volatile String blocked = "";
    private static final int MAX_LINKS = 12;
    private volatile long pause, blockUntil;

    boolean hasPeer(String who) {
        Link l = links.get(who);
        return l != null && l.open;
    }

    /**
     * Hands an already connected socket to negotiate, which drops it unless the peer key equals
     * expected; refused when that peer already has an open link.
     */
    void acceptRelay(Socket s, boolean initiator, String expected) {
        if (closed || expected == null || hasPeer(expected) || !limit.tryAcquire()) {
            quiet(s);
            return;
        }
        try { workers.execute(() -> negotiate(s, initiator, false, expected)); }
        catch (RejectedExecutionException e) { quiet(s); limit.release(); }
    }

    interface Events {
        void connected(Link link);
        void data(Link link, int kind, byte[] value);
        void lost(Link link);
        void fail(String message);
    }

    final class Link {
        final Wire wire;
        final String remote, ip, code;
        final boolean priority, relayed;
        final Socket socket;
        final long started = System.nanoTime();
        /**
         * open is cleared only by close; approved is set by approve; other is set when the peer's
         * OK arrives.
         */
        volatile boolean open = true, authorized, approved, other;
        private final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(32);
        private final AtomicBoolean ended = new AtomicBoolean();
        private volatile boolean finishing;
        private final Packet finish = new Packet(-1, new byte[0]);
        private volatile long congestedUntil, sendingVideo;
        private final AtomicLong videoDrops = new AtomicLong();
        long drops() { return videoDrops.get(); }

        private boolean skipDeltas;
        private void lostVideo() { skipDeltas = true; videoDrops.incrementAndGet(); slow(); }

        /**
         * Packets passing this test get the drop-until-reset handling in send, where byte 2 equal
         * to 1 resets skipping.
         */
        private boolean avc(byte[] d) {
            return d.length >= 12 && (d[0] & 255) == 169;
        }

        /**
         * Drops every queued kind 2 packet and makes send skip avc packets until one with byte 2
         * equal to 1 arrives.
         */
        synchronized void purgeVideo() {
            if (queue.removeIf(p -> p.kind == 2)) { skipDeltas = true; videoDrops.incrementAndGet(); }
        }

        Link(Socket s, Wire w, boolean initiator, boolean relayed) {
            this.relayed = relayed; socket = s; wire = w; remote = w.peerPub; code = w.code;
            ip = s.getInetAddress().getHostAddress();
            // Both ends favour the connection dialed by the side with the smaller key: if A sorts
            // before B and A dials, A has initiator true and A<B true, while B has false and
            // false, so both get true.
            priority = initiator == identity.compareTo(remote) < 0;
        }

        boolean pending() { return !authorized; }

        void approve() {
            if (!open || approved) return;
            approved = true;
            text(OK, "");
        }

        void reject() {
            blocked = ip;
            blockUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            finishWith(REJECT, "");
        }

        /**
         * Clears the queue and enqueues the message and then the finish sentinel, so the writer
         * sends it and exits; the 750 ms timer closes the link if the writer has not done so.
         */
        synchronized void finishWith(int kind, String value) {
            if (finishing) return;
            finishing = true;
            queue.clear();
            text(kind, value);
            if (!queue.offer(finish)) { close(); return; }
            try { time.schedule(() -> { if (open && finishing) close(); }, 750, TimeUnit.MILLISECONDS); }
            catch (RejectedExecutionException e) { close(); }
        }

        void text(int kind, String value) { send(kind, value.getBytes(StandardCharsets.UTF_8)); }

        boolean congested() {
            long now = System.nanoTime(), since = sendingVideo;
            // True during the 1.6 s window set by slow, or while one video write has been blocked
            // for more than 75 ms.
            return now < congestedUntil || (since != 0 && now - since > 75_000_000L);
        }

        private void slow() { congestedUntil = System.nanoTime() + 1_600_000_000L; }

        synchronized void send(int kind, byte[] value) {
            // Keeps only the newest REGISTRY queued.
            if (kind == REGISTRY) queue.removeIf(p -> p.kind == REGISTRY);
            if (!open || value == null || ((kind == 1 || kind == 2) && (!authorized || finishing)))
                return;
            if (kind == PAIRED && (!authorized || finishing || value.length < 1 || value.length > 1600 || queue.size() >= 7))
                return;
            if (kind == RTC && (!authorized || finishing || value.length > 32_768)) return;
            if (kind == CAMERA) {
                // Any CAMERA payload other than "G2" or "G3" purges queued video.
                if (value.length != 2 || value[0] != 'G' || (value[1] != '2' && value[1] != '3')) purgeVideo();
            } else if (kind == 2) {
                if (avc(value)) {
                    // A packet with byte 2 equal to 1 replaces all queued video and stops
                    // skipping; other avc packets are dropped while skipping.
                    if (value[2] == 1) { queue.removeIf(p -> p.kind == 2); skipDeltas = false; }
                    else if (skipDeltas) return;
                    // With 4 or more packets queued the avc packet is dropped and skipping starts.
                    if (queue.size() >= 4) { lostVideo(); return; }
                } else {
                    // A non-avc kind 2 packet replaces any queued kind 2 packet and is refused
                    // once 3 packets are queued.
                    if (queue.removeIf(p -> p.kind == 2)) slow();
                    if (queue.size() >= 3) { slow(); return; }
                }
            } else if (kind == 1) {
                // At 5 or more queued, the oldest kind 1 packet is dropped; for example, 6 control
                // packets and no kind 1 remove nothing, and 6 is below 8, so the new one is
                // queued.
                if (queue.size() >= 5) {
                    slow();
                    for (Packet p : queue) if (p.kind == 1 && queue.remove(p)) break;
                    if (queue.size() >= 8) return;
                }
            }
            // The queue holds 32; when it is full, kinds 1 and 2 are dropped and any control kind
            // closes the link.
            if (!queue.offer(new Packet(kind, value)) && kind > 2) close();
        }

        void writing() {
            try {
                while (open) {
                    // The timeout lets the loop recheck open when nothing is queued.
                    Packet p = queue.poll(4, TimeUnit.SECONDS);
                    if (p == null) continue;
                    if (p == finish) break;
                    if (p.kind == 1 || p.kind == 2) {
                        long now = System.nanoTime();
                        // Media queued over 120 ms ago, or during finishing, is discarded; a stale
                        // avc packet also purges video and starts skipping.
                        if (finishing || now - p.queuedAt > 120_000_000L) {
                            if (!finishing && p.kind == 2 && avc(p.data)) synchronized (this) {
                                purgeVideo(); lostVideo();
                            }
                            else slow();
                        } else {
                            // sendingVideo marks a blocking write so congested can see it while it
                            // runs.
                            if (p.kind == 2) sendingVideo = now;
                            wire.send(p.kind, p.data);
                            sendingVideo = 0;
                            if (System.nanoTime() - now > 65_000_000L) slow();
                        }
                    } else wire.send(p.kind, p.data);
                }
            } catch (Exception ignored) {
            } finally { close(); }
        }

        void reading() {
            // Per-link counters over one-second windows; any broken limit ends the loop and closes
            // the link.
            int registry = 0, messages = 0, video = 0;
            long registryWindow = 0, videoWindow = 0;
            try {
                while (open) {
                    Wire.Frame f = wire.read();
                    // PING, REJECT and OK must have empty payloads.
                    if ((f.kind == PING || f.kind == REJECT || f.kind == OK) && f.data.length != 0) return;
                    if (f.kind == REGISTRY && f.data.length > 120_010) return;
                    if (f.kind == PAIRED) {
                        // PAIRED needs authorized, the peer's OK and local approval, at most 480
                        // frames per window.
                        if (!authorized || !other || !approved || f.data.length < 1 || f.data.length > 1600) return;
                        long now = System.nanoTime();
                        if (now - videoWindow >= 1_000_000_000L || videoWindow == 0) {
                            videoWindow = now; video = 0;
                        }
                        if (++video > 480) return;
                        events.data(this, f.kind, f.data);
                        continue;
                    }
                    if (f.kind > 2 && f.kind != PING) {
                        long now = System.nanoTime();
                        // Other control frames allow 48 per second in total, of which at most 8
                        // may be REGISTRY.
                        if (now - registryWindow > 1_000_000_000L) { registryWindow = now; messages = registry = 0; }
                        if (++messages > 48 || (f.kind == REGISTRY && ++registry > 8)) return;
                    }
                    if (f.kind == PING) continue;
                    if (f.kind == REJECT) {
                        blocked = ip; blockUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                        return;
                    }
                    if (f.kind == OK) {
                        // A second OK from the peer closes the link.
                        if (other) return;
                        other = true;
                    }
                    // Kinds outside 1 to 11 close the link, as do RTC over 32 KiB or before
                    // authorization, and other control kinds over 1024 bytes.
                    if (f.kind < 1 || f.kind > RTC
                            || (f.kind == RTC && (f.data.length > 32_768 || !authorized))
                            || (f.kind != OK && f.kind != REGISTRY && f.kind != RTC
                                && f.kind > 2 && f.data.length > 1024)) return;
                    // Every frame except OK, kinds 1 and 2 included, needs both the peer's OK and
                    // local approval.
                    if (f.kind != OK && (!other || !approved)) return;
                    events.data(this, f.kind, f.data);
                }
            } catch (Exception ignored) {
            } finally { close(); }
        }

        void close() {
            // Reader, writer, timer and Lan.close may all call this; ended lets only the first run
            // it.
            if (!ended.compareAndSet(false, true)) return;
            open = false;
            quiet(socket);
            wire.close();
            // Two-argument remove leaves the map alone if a newer link already replaced this one.
            synchronized (Lan.this) { links.remove(remote, this); }
            // No lost event is raised during shutdown.
            if (!closed) events.lost(this);
        }
    }

    private static final class Packet {
        final int kind;
        final byte[] data;
        /**
         * Read by writing to discard media packets older than 120 ms.
         */
        final long queuedAt = System.nanoTime();
        Packet(int kind, byte[] data) { this.kind = kind; this.data = data; }
    }

    Lan(Book book, Events events, Predicate<String> allowed, int localPort) {
        this.book = book;
        this.events = events;
        this.allowed = allowed;
        this.localPort = localPort;
        identity = book.pub();
        // A negative port disables listening, so only dialed and relayed links occur.
        if (localPort >= 0) workers.execute(this::listen);
        time.scheduleAtFixedRate(() -> {
            for (Link l : links.values()) {
                // Reads as not open, or pending for over 100 seconds; close is idempotent, so
                // stale entries are harmless to close again.
                if (!l.open || l.pending() && System.nanoTime() - l.started
                        > TimeUnit.SECONDS.toNanos(100)) l.close();
                else l.text(PING, "");
            }
        }, 2, 3, TimeUnit.SECONDS);
    }

    private void listen() {
        int failures = 0;
        while (!closed) {
            try (ServerSocket s = new ServerSocket()) {
                // Stored so close can unblock accept by closing the socket.
                server = s;
                s.setReuseAddress(true);
                // Backlog of 4; on any failure the outer loop rebinds after 2.1 s, reporting only
                // the first failure of a streak.
                s.bind(new InetSocketAddress("0.0.0.0", localPort), 4);
                failures = 0;
                while (!closed) {
                    Socket socket = s.accept();
                    String ip = socket.getInetAddress().getHostAddress();
                    if (!allowed.test(ip) || !can(ip) || !limit.tryAcquire()) {
                        quiet(socket);
                        continue;
                    }
                    try { workers.execute(() -> negotiate(socket, false, false, null)); }
                    catch (RejectedExecutionException e) { quiet(socket); limit.release(); }
                }
            } catch (Exception e) {
                if (closed) return;
                if (failures++ == 0) events.fail("Local port unavailable. Retrying.");
                try { Thread.sleep(2100); } catch (InterruptedException ex) { return; }
            }
        }
    }

    boolean can(String ip) {
        long now = System.nanoTime();
        // Enforces the 12-link cap, one open direct link per IP, the pause time and the IP block.
        if (links.size() >= MAX_LINKS) return false;
        for (Link l : links.values()) if (l.open && !l.relayed && l.ip.equals(ip)) return false;
        return !closed && now >= pause && (!ip.equals(blocked) || now >= blockUntil);
    }

    void connect(String ip, boolean unlock) { connect(ip, unlock, PORT); }

    void connect(String ip, boolean unlock, int port) {
        if (!allowed.test(ip) || closed) return;
        // A user-initiated dial clears pause and any IP block before checking can.
        if (unlock) { pause = 0; blockUntil = 0; }
        if (!can(ip) || !dialing.compareAndSet(false, true)) return;
        if (!limit.tryAcquire()) { dialing.set(false); return; }
        try {
            workers.execute(() -> {
                Socket s = new Socket();
                try { s.connect(new InetSocketAddress(ip, port), 3500); }
                catch (Exception e) {
                    quiet(s); dialing.set(false); limit.release();
                    if (unlock && !closed) events.fail("Connection failed. Check the IP address and Wi-Fi network.");
                    return;
                }
                negotiate(s, true, unlock, null);
            });
        } catch (RejectedExecutionException e) {
            limit.release(); dialing.set(false);
        }
    }

    private static void quiet(Socket s) { try { s.close(); } catch (Exception ignored) {} }

    private void negotiate(Socket socket, boolean initiator, boolean owner, String remote) {
        try {
            // 8.5 s bounds the Wire handshake; the later 16 s covers the reader, which the 3 s
            // pings keep busy.
            socket.setSoTimeout(8500);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            try { socket.setSendBufferSize(32_768); } catch (SocketException ignored) {}
            Wire w = new Wire(socket, initiator, identity, m -> {
                // Refuses to sign if the book's key changed since this Lan was built.
                if (!identity.equals(book.pub())) throw new IllegalStateException();
                return book.sign(m);
            });
            socket.setSoTimeout(16000);
            // Relayed sockets must reach the expected key.
            if (remote != null && !remote.equals(w.peerPub)) { w.close(); return; }
            if (book.number().isEmpty()) { w.close(); return; }
            // Sends the book dump as kind 81 and requires a kind-81 reply of at most 850 bytes.
            w.send(81, book.dump().getBytes(StandardCharsets.US_ASCII));
            Wire.Frame f = w.read();
            if (f.kind != 81 || f.data.length > 850) { w.close(); return; }
            book.peer(w.peerPub, new String(f.data, StandardCharsets.US_ASCII));
            Link link = new Link(socket, w, initiator, remote != null);
            // Checking and replacing entries under this lock keeps one link per key even when two
            // handshakes with the same peer finish together.
            synchronized (this) {
                if (closed || !identity.equals(book.pub()) || identity.equals(w.peerPub)) { w.close(); return; }
                Link previous = links.get(link.remote);
                if (previous == null && links.size() >= MAX_LINKS) { w.close(); return; }
                if (previous != null) {
                    // The existing link stays if it is open and is authorized, or the new one
                    // lacks priority, or it has priority itself; otherwise it is closed and
                    // replaced.
                    if (previous.open && (previous.authorized || !link.priority || previous.priority)) {
                        w.close(); return;
                    }
                    previous.close();
                }
                links.put(link.remote, link);
                events.connected(link);
                // The reader and writer start only after the link is in the map.
                workers.execute(link::reading);
                workers.execute(link::writing);
            }
        } catch (Exception e) {
            quiet(socket);
            // Only user-initiated dials report a handshake failure.
            if (owner && !closed) events.fail("Connection check failed. Use two separate wallets.");
        } finally {
            limit.release();
            // Relayed handshakes never set dialing, so they leave it alone.
            if (initiator && remote == null) dialing.set(false);
        }
    }

    @Override public void close() {
        // Setting closed first stops listen, negotiate and close from raising events or
        // registering links during shutdown.
        closed = true;
        time.shutdownNow();
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        for (Link l : links.values()) l.close();
        workers.shutdownNow();
    }
}
