/*
 * Runs a loopback HTTP server, reachable only under a random path prefix, through which a browser
 * page drives a peer-to-peer calling client: the page polls state, posts actions, uploads camera
 * frames, audio and signalling, and reads one binary stream of incoming media. Client state lives
 * in this object, and the synchronized methods, the Lan and Relay callbacks, and the updater and
 * analyzer tasks take its monitor before they change it. An outgoing request starts as a Dial and
 * becomes a Call once the peer's link appears; an incoming offer becomes a Call directly. A video
 * call then passes a liveness challenge before going live, and CameraGuard codes decide which
 * frames flow each way. Options, the network choice and the number ledger are written to a
 * temporary file and then moved over the target.
 */
package app.lorroto.demo;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class DesktopClient {
    private static final String VERSION = "1.0.0";
    /**
     * One second in nanoseconds, the unit of tick() and of every timeout compared against it.
     */
    private static final long S = 1_000_000_000L;
    private static final long EPOCH = System.nanoTime();
    /**
     * Starts at ten seconds instead of zero, so 0 can mean "never" in fields such as Call.live,
     * lastCheck and lastPicture, and nextCheck = 0 counts as already due.
     */
    private static long tick() { return System.nanoTime() - EPOCH + 10 * S; }
    /**
     * Wall-clock milliseconds, used only for history timestamps and their 24-hour pruning, where
     * values must stay meaningful to the page.
     */
    private static long now() { return System.currentTimeMillis(); }

    private static byte[] utf8Bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    private static String utf8String(byte[] value) { return new String(value, StandardCharsets.UTF_8); }

    /**
     * Reads a bundled resource from the classpath root. A missing resource raises
     * FileNotFoundException, which serve() swallows, so the request gets no response body.
     */
    static byte[] asset(String path) throws IOException {
        try (InputStream input = DesktopClient.class.getResourceAsStream("/" + path)) {
            if (input == null) throw new FileNotFoundException();
            return input.readAllBytes();
        }
    }

    private static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        if (value instanceof Collection<?> values) {
            var out = new StringJoiner(",", "[", "]");
            for (var item : values) out.add(json(item));
            return out.toString();
        }
        if (value instanceof Map<?, ?> values) {
            var out = new StringJoiner(",", "{", "}");
            values.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        var text = new StringBuilder("\"");
        for (var ch : value.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') text.append('\\').append(ch);
            else if (ch < 32) text.append(String.format("\\u%04x", (int) ch));
            else text.append(ch);
        }
        return text.append('"').toString();
    }

    /**
     * Queued incoming media: the message kind, its payload, and the tick() at which it was queued,
     * which stream() uses to drop frames older than 180 ms.
     */
    record Frame(int kind, byte[] bytes, long time) { }

    /**
     * Per-call state shared between the network callbacks, the HTTP handlers and the analyzer
     * results, all touched under the DesktopClient monitor except the queues and the stream flag
     * that stream() reads outside it.
     */
    static class Call {
        final String id = UUID.randomUUID().toString();
        final String own;
        final String peer;
        final Lan.Link link;
        final boolean video;
        final boolean incoming;
        final boolean rtc;
        /**
         * Peer signalling payloads (RTC) waiting for stream(); when all 40 slots are full,
         * message() ends the call instead of dropping one.
         */
        final ArrayBlockingQueue<byte[]> signals = new ArrayBlockingQueue<>(40);
        final long start = tick();
        /**
         * Incoming audio and video frames for stream(). The capacity of 12 keeps latency bounded,
         * and received() evicts frames to make room.
         */
        final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(12);
        /**
         * All tick() nanosecond stamps. A value of 0 means "not yet", and live != 0 is the test
         * used everywhere for "the call is live".
         */
        long live, lastSignal, lastWarning, lastCheck, lastPicture, lastSentAlert;
        /**
         * Non-null only while the liveness check runs; exchange() clears it when both sides are
         * ready.
         */
        Liveness challenge;
        final int categories;
        final CameraGuard guard = new CameraGuard();
        String blocked = "", remoteWarning = "", lastAlert = "";
        /**
         * Minimum gap between analysed frames once live. image() adapts it to between 230 and 850
         * ms from the measured analysis time.
         */
        long delay = 260_000_000L;
        boolean failure;
        /**
         * Set while a stream() response is attached, so that only one reader drains this call's
         * queues.
         */
        final AtomicBoolean stream = new AtomicBoolean();

        /**
         * WebRTC is used only for video calls and only when the caller allows it. The guard starts
         * in the state reset(video) gives it and is enabled at once.
         */
        Call(Lan.Link link, String own, String peer, boolean video, boolean incoming,
                boolean rtcAllowed, int categories) {
            this.categories = categories;
            this.rtc = video && rtcAllowed;
            this.link = link; this.own = own; this.peer = peer; this.video = video;
            this.incoming = incoming; guard.reset(video); guard.enable(true);
        }

        /**
         * Checked in precedence order: a live call reports live even though the incoming flag
         * stays set, and verifying is reported before the incoming or calling direction.
         */
        String phase() { return live != 0 ? "live" : verifying() ? "verify" : incoming ? "incoming" : "calling"; }
        boolean verifying() { return challenge != null; }
        /**
         * Video calls must pass a Liveness challenge, timed in milliseconds, before going live;
         * audio calls go live immediately.
         */
        void accept() { if (video) challenge = new Liveness(tick() / 1_000_000L); else live = tick(); }
        boolean timedOut() { return verifying() && challenge.timedOut(tick() / 1_000_000L); }
        /**
         * Forwards every pending challenge message to the peer as CAMERA text, then, once both
         * sides are ready, marks the call live. It zeroes lastPicture and lastCheck so that the
         * camera timeout in watch() and the analysis throttle count from the moment the call went
         * live, and sends a fresh guard signal at once.
         */
        void exchange(long now) {
            String text;
            while ((text = challenge.nextSignal(now)) != null) link.text(Lan.CAMERA, text);
            if (!challenge.ready()) return;
            challenge = null; live = tick(); lastPicture = 0; lastCheck = 0; guard.reset(true); guardSignal();
        }
        /**
         * Feeds one analysed frame to the challenge until the local side has passed. A null result
         * (failed or stale analysis) is passed on as a null sample.
         */
        void sample(Vision.Result result) {
            if (!verifying() || challenge.passed()) return;
            var now = tick() / 1_000_000L;
            if (challenge.update(result == null ? null : result.sample(), now)) exchange(now);
        }
        /**
         * Mode string both devices must agree on: "00" for audio, "14" for video over the link,
         * "15" for video over WebRTC. message() compares it on the INVITE offer and the ACCEPT
         * acceptance.
         */
        String mode() { return video ? (rtc ? "15" : "14") : "00"; }
        boolean transmits() { return video && live != 0 && guard.transmit(tick() / 1_000_000L); }
        /**
         * Accepts link-carried video only (WebRTC calls carry no kind 2 frames) of 12 bytes to 48
         * KiB, in two layouts. In the first, a leading byte below 4 is followed by the FF D8
         * marker that image() also requires of JPEGs. In the second, a 169 tag is followed by
         * checked header bytes and a big-endian width and height. For example, bytes 4..7 = 05 00
         * 02 D0 give 1280x720 and pass, and portrait 720x1280 also passes, but 1282 wide or any
         * odd side fails.
         */
        boolean validVideo(byte[] data) {
            if (!video || rtc || data.length < 12 || data.length > 48 * 1024) return false;
            if ((data[0] & 255) < 4) return (data[1] & 255) == 255 && (data[2] & 255) == 216;
            if ((data[0] & 255) != 169 || data.length < 17 || (data[1] & 255) > 3
                    || (data[2] & 255) > 1 || data[3] != 0) return false;
            int width = (data[4] & 255) * 256 + (data[5] & 255);
            int height = (data[6] & 255) * 256 + (data[7] & 255);
            return width >= 16 && height >= 16 && width % 2 == 0 && height % 2 == 0
                    && Math.max(width, height) <= 1280 && Math.min(width, height) <= 720;
        }
        /**
         * Guard codes read at the current millisecond. result() keeps queued frames only under
         * local code 2, and note() reads 1 and 3 as the face and recording-device cases.
         */
        int localCode() { return guard.local(tick() / 1_000_000L); }
        int remoteCode() { return guard.remote(tick() / 1_000_000L); }
        /**
         * Audio (kind 1) is played only while live and the guard allows the speaker; video (kind
         * 2) additionally needs a video call and guard permission to display.
         */
        boolean accepts(int kind) {
            if (live == 0 || !guard.speakerOK(tick() / 1_000_000L)) return false;
            return kind == 1 || (kind == 2 && video && guard.display(tick() / 1_000_000L));
        }
        /**
         * Only video calls send the guard state to the peer, but lastSignal is stamped either way,
         * so the once-per-second resend in watch() and result() stays on schedule.
         */
        void guardSignal() {
            if (video) link.text(Lan.CAMERA, guard.signal(tick() / 1_000_000L));
            lastSignal = tick();
        }
        /**
         * Applies one analysis result. A null result, or a frame that was more than 1.6 s old when
         * analysis finished, counts as failure and re-enables the guard. Otherwise the guard
         * observes the face and the label mask; blocked keeps the last non-empty label text. A
         * repeated alert is resent at most every 2 s, while a different one goes out at once.
         */
        void result(Vision.Result result, long frameTime) {
            int previous = localCode();
            failure = result == null || tick() - frameTime > 1_600_000_000L;
            if (failure) { guard.enable(true); blocked = ""; }
            else {
                if (result.mask() != 0) blocked = Vision.labels(result.mask());
                var alert = guard.observe(result.face(), !result.face(),
                        Vision.labels(result.mask()), frameTime / 1_000_000L);
                if (!alert.isEmpty() && (!alert.equals(lastAlert)
                        || tick() - lastSentAlert > 2 * S)) {
                    link.text(Lan.CAMERA, alert); lastAlert = alert; lastSentAlert = tick();
                }
            }
            // Sends the guard state when the local code changed or a second has passed, and drops
            // buffered incoming media whenever the local code is anything but 2.
            if (previous != localCode() || tick() - lastSignal >= S) guardSignal();
            if (localCode() != 2) queue.clear();
        }
        /**
         * The first matching case wins, so local problems hide remote ones. With no problem, the
         * category mask is summarised: 0 is off, 255 is all on, and for example 22 (binary
         * 00010110) reads "3 of 8".
         */
        String note() {
            if (failure) return "Local checks unavailable. Audio and video paused.";
            if (localCode() == 1)
                return "Face the camera in good light. Audio is muted until your face is verified.";
            if (localCode() == 3)
                return "Possible recording device nearby · " + blocked + ". Incoming audio and video paused.";
            if (video && remoteCode() == 3)
                return "The other person cannot see you while the warning is active.";
            if (video && remoteCode() != 2)
                return "Video on hold while we check the other camera.";
            return categories == 0 ? "Face verified · Local object alerts are off"
                : categories == 255 ? "Local checks active"
                : "Face verified · " + Integer.bitCount(categories) + " of 8 local categories enabled";
        }
        /**
         * Audio frames must be exactly 640 bytes. When a video frame arrives and fewer than 3
         * slots are free, every queued video frame is dropped first so that audio survives. If the
         * queue is still full, the oldest frame is discarded to make room.
         */
        void received(int kind, byte[] data) {
            if (!accepts(kind) || kind == 1 && data.length != 640
                    || kind == 2 && !validVideo(data)) return;
            if (kind == 2 && queue.remainingCapacity() < 3)
                queue.removeIf(item -> item.kind == 2);
            var frame = new Frame(kind, data, tick());
            if (!queue.offer(frame)) { queue.poll(); queue.offer(frame); }
        }
    }

    /**
     * An outgoing call request waiting for an authorized link that announces the target number.
     * start drives the 38 s timeout in watch(), and id is the session shown to the page.
     */
    private record Dial(String peer, boolean video, long start, String id) { }

    private final Book book;
    private final Path dir;
    private Path ledger;
    private final CallPrivacy privacy;
    /**
     * Rate window consulted before each dial attempt, with non-contacts flagged separately.
     */
    private final CallPrivacy.Window lookups = new CallPrivacy.Window();
    /**
     * Authorized links mapped to the number each announced with REGISTRY, or "" until that
     * announcement arrives; finishDial() searches it.
     */
    private final Map<Lan.Link, String> peers = new LinkedHashMap<>();
    /**
     * Finished calls, newest first, capped at 300 entries and pruned after 24 hours by watch().
     */
    private final List<Map<String, Object>> history = new ArrayList<>();
    /**
     * Runs watch() every 100 ms and the delayed exit in shutdown().
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    /**
     * A single thread, so Vision construction, inspection and close never overlap.
     */
    private final ExecutorService analyzer = Executors.newSingleThreadExecutor();
    /**
     * True while one frame is being analysed; image() drops new frames instead of queueing them
     * behind it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private Vision vision;
    /**
     * activationEpoch is bumped by every lock and every activation attempt, so a finished
     * activation whose number no longer matches is discarded. retryAfter spaces out retries after
     * a failure.
     */
    private boolean activating, activationError; private long retryAfter; private int activationEpoch;
    private String failedSession = "", failedMessage = "";
    private Call current; private Dial dialing; private Lan lan; private Relay relay;
    private String address = "auto", status = "";
    /**
     * Time of the page's last state() poll or action. watch() treats 4 to 5 s of silence during a
     * call, or 120 s at any time, as a dead page.
     */
    private long seen = tick();
    /**
     * Bitmask of enabled local detection categories, 0 to 255, passed to each new Call.
     */
    private int categories = 255;
    private PeerTurn pairedTurn;
    private boolean direct, closing, useRtc;
    /**
     * Generation of the current Lan and Relay. online() and offline() bump it, so callbacks
     * captured by an older instance see a mismatch and do nothing.
     */
    private int epoch;

    /**
     * Options are loaded before the network and the book are set up. The bundled genesis file must
     * equal Book's built-in copy, otherwise construction fails and main() stops. The watchdog is
     * scheduled last, so its first run sees a fully built client.
     */
    DesktopClient(Path directory) throws Exception {
        dir = Files.createDirectories(directory);
        loadOptions(); aiVersion = Updates.aiVersion(dir.toFile());
        address = defaultNetwork(); ShieldLease.server(address);
        book = new Book(utf8String(asset("english.txt")));
        privacy = new CallPrivacy(dir); if (!utf8String(asset("genesis.json")).strip().equals(Book.genesisJson().strip())) throw new IOException("The bundled genesis file does not match.");
        watchdog.scheduleAtFixedRate(this::watch, 100, 100, TimeUnit.MILLISECONDS);
    }

    private final ExecutorService updater = Executors.newSingleThreadExecutor();
    /**
     * Any OS name not starting with "mac" is treated as windows when naming release files.
     */
    private static final String PLATFORM = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).startsWith("mac") ? "macos" : "windows";
    private String domain = "https://release-source.example", aiVersion, updateStatus = "";
    private boolean notifyUpdates = true, updating; private long nextCheck;
    private Updates.Release appRelease, aiRelease;

    /**
     * Accepts only a regular file of at most 1024 bytes with exactly three lines: a category mask
     * from 0 to 255, an update domain and a notify flag. Any parse or normalisation error keeps
     * all defaults, because categories is assigned only after the domain has normalised. An empty
     * saved domain restores the default and forces notifications on.
     */
    private void loadOptions() {
        var file = dir.resolve("optiuni.txt");
        try {
            if (!Files.isRegularFile(file, NOFOLLOW_LINKS) || Files.size(file) > 1024) return;
            var lines = Files.readAllLines(file); if (lines.size() != 3) return;
            var saved = Integer.parseInt(lines.get(0));
            if (saved < 0 || saved > 255) return;
            var savedDomain = Updates.normalizeDomain(lines.get(1));
            categories = saved;
            domain = savedDomain.isEmpty() ? "https://release-source.example" : savedDomain;
            notifyUpdates = savedDomain.isEmpty() || lines.get(2).equals("1");
        } catch (Exception ignored) { }
    }

    /**
     * The fields change only after the move has succeeded, so a failed write leaves memory and
     * disk in agreement. The finally clause removes the temporary file, which no longer exists
     * after a successful move.
     */
    private void saveOptions(int value, String newDomain, boolean notify) throws IOException {
        var file = dir.resolve("optiuni.txt");
        var temp = Files.createTempFile(dir, "optiuni-", ".tmp");
        try {
            Files.write(temp, List.of(Integer.toString(value), newDomain, notify ? "1" : "0"));
            try { Files.move(temp, file, REPLACE_EXISTING, ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file, REPLACE_EXISTING); }
            categories = value; domain = newDomain; notifyUpdates = notify;
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Must run under the monitor (watch() and action() are synchronized). The updating flag is set
     * before the task is queued, so a second call is refused. The next automatic check is 6 hours
     * away after a success and 5 minutes after a failure. The domain is captured first, so a
     * settings change during the check does not redirect it.
     */
    private void checkUpdates() {
        if (domain.isEmpty()) throw bad("Set the update domain first.");
        if (updating) throw bad("A check or download is already running.");
        updating = true; updateStatus = "Verifying release signatures…";
        nextCheck = tick() + 6 * 60 * 60 * S; var source = domain;
        updater.execute(() -> {
            try {
                var result = Updates.refresh(source, PLATFORM, dir.toFile());
                synchronized (this) {
                    appRelease = result.app; aiRelease = null; updating = false;
                    aiVersion = result.aiVersion;
                    // A changed model is reloaded straight away only when no call or dial is in
                    // progress; otherwise the next activation picks it up.
                    if (result.aiChanged && current == null && dialing == null) { lockVision(); refreshVision(); }
                    updateStatus = (appRelease != null ? "An app update is available. " : "")
                            + (result.aiFailed ? "AI update unavailable. Keeping the current model."
                            : result.aiChanged ? "AI model verified. It loads at the next activation."
                            : appRelease == null ? "Your app and AI model are up to date." : "");
                }
            } catch (Exception ignored) { synchronized (this) {
                updating = false; nextCheck = tick() + 5 * 60 * S;
                updateStatus = "Update check unavailable. Check Tor and the signed release source.";
            }}
        });
    }

    /**
     * Maps a release to the JSON fields the page shows, or to null when none is offered.
     */
    private static Map<String, Object> release(Updates.Release value) { return value == null ? null
            : Map.of("version", value.version, "size", value.size, "sha256", value.sha256); }

    /**
     * The page must name the release as "app/" plus its sha256, so a download can only target the
     * release it displayed. The archive is written to ~/Downloads under a name built from version,
     * platform and the first 8 hash characters. An existing regular file is kept if it verifies;
     * anything else there makes the download fail.
     */
    private void downloadUpdate(String selected) {
        if (updating) throw bad("A check or download is already running.");
        var releaseValue = appRelease; if (releaseValue == null || !selected.equals("app/" + releaseValue.sha256))
            throw bad("The available release has changed. Check again.");
        updating = true; updateStatus = "Downloading and checking the file. Keep the app open.";
        updater.execute(() -> {
            String message;
            try {
                var output = Files.createDirectories(Path.of(System.getProperty("user.home"), "Downloads"))
                        .resolve("Lorroto-" + releaseValue.version + "-" + PLATFORM + "-"
                        + releaseValue.sha256.substring(0, 8) + ".zip");
                if (Files.exists(output, NOFOLLOW_LINKS)) {
                    if (Files.isRegularFile(output, NOFOLLOW_LINKS)
                            && Updates.verify(output.toFile(), releaseValue)) { message =
                            "Verified archive saved to " + output
                            + ". Quit the app, extract the archive into a new folder and open the new version."; }
                    else throw new IOException("A different file already exists");
                } else { Updates.download(releaseValue, output.toFile()); message =
                            "Verified archive saved to " + output
                            + ". Quit the app, extract the archive into a new folder and open the new version."; }
            } catch (Exception ignored) { message =
                    "Download or verification failed. Check your connection, disk space and permissions."; }
            synchronized (this) { updating = false; updateStatus = message; }
        });
    }

    private boolean directMode() { return direct; }

    private boolean webRtcMode() { return directMode() || useRtc; }

    /**
     * Returns "shield" only when the file is a regular file under 32 bytes whose trimmed content
     * is exactly "shield"; every other case, including read errors, falls back to "auto".
     */
    private String defaultNetwork() {
        var file = dir.resolve("retea.txt");
        try {
            if (!Files.isRegularFile(file, NOFOLLOW_LINKS) || Files.size(file) >= 32
                    || !"shield".equals(Files.readString(file).trim()))
                return "auto";
        } catch (IOException ignored) {
            return "auto";
        }
        return "shield";
    }

    /**
     * Persists only values ShieldRoute.automatic accepts, using the same temp-file-then-move
     * pattern as saveOptions().
     */
    private void rememberNetwork(String value) throws IOException {
        if (!ShieldRoute.automatic(value)) return;
        var temp = Files.createTempFile(dir, "retea-", ".tmp"); var target = dir.resolve("retea.txt");
        try {
            Files.writeString(temp, value);
            try { Files.move(temp, target, REPLACE_EXISTING, ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, target, REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Also swallows LinkageError, so class or library loading failures during close cannot escape
     * a worker thread.
     */
    private static void closeVision(Vision value) {
        if (value != null) try { value.close(); } catch (Exception | LinkageError ignored) { }
    }

    /**
     * Bumping activationEpoch invalidates any activation still running. The old instance is closed
     * on the analyzer thread, so it is never closed in the middle of an inspection running there.
     */
    private void lockVision() {
        activationEpoch++; activationError = false; activating = false; retryAfter = 0;
        var old = vision; vision = null; if (old != null) analyzer.execute(() -> closeVision(old));
    }

    private boolean unlocked() { return vision != null && vision.valid(book); }

    /**
     * Locks when closing, when there is no wallet, or when the own number is inactive. Otherwise
     * it starts at most one activation at a time, and none before retryAfter, on the analyzer
     * thread. The result is kept only if no newer lock or attempt happened, the client is not
     * closing, the wallet's public key is unchanged and the instance validates. A rejected or
     * superseded instance is closed, and a failure waits 10 s before retrying.
     */
    private void refreshVision() {
        if (closing || !book.hasWallet() || !book.active(book.number())) {
            if (vision != null || activating || activationError) lockVision();
            return;
        }
        if (unlocked() || activating || tick() < retryAfter) return;
        if (vision != null) lockVision();
        int attempt = ++activationEpoch; var owner = book.pub();
        activating = true; activationError = false;
        analyzer.execute(() -> {
            Vision value = null; try { value = new Vision(book); } catch (Exception | LinkageError ignored) { }
            synchronized (DesktopClient.this) {
                if (attempt == activationEpoch) {
                    activating = false;
                    if (!closing && value != null && book.pub().equals(owner) && value.valid(book)) {
                        var aiNow = Updates.aiVersion(dir.toFile());
                        // A model version on disk that differs from the recorded one while no
                        // update runs is reported, and the recorded version is updated to it.
                        if (!updating && !aiNow.equals(aiVersion)) {
                            aiVersion = aiNow;
                            updateStatus = "The downloaded model could not be activated. Shield restored the previous verified model.";
                        }
                        vision = value; return;
                    }
                    activationError = true; retryAfter = tick() + 10 * S;
                }
            }
            closeVision(value);
        });
    }

    /**
     * Nudges activation and throws a message the page shows while it is still loading or failed.
     */
    private void requireShield() {
        refreshVision();
        if (!unlocked()) throw bad(activationError ? "Waiting for a Shield node. Check Connection for details."
                : "Activating Shield. Try again in a few seconds.");
    }

    /**
     * Periodic housekeeping under the monitor: update checks, history pruning, activation, call
     * and dial timeouts, and shutdown after 120 s without a poll. Exceptions are swallowed because
     * a ScheduledExecutorService stops rescheduling a task that throws.
     */
    private synchronized void watch() {
        try {
            if (!closing && current == null && dialing == null && book.hasWallet()
                    && relay != null && relay.online() && !domain.isEmpty() && !updating
                    && tick() >= nextCheck) checkUpdates();
            history.removeIf(call -> now() - (long) call.get("at") >= 86_400_000L);
            refreshVision();
            if (current != null) {
                if (!unlocked() || !book.active(current.peer)) {
                    end(true, "Call ended. Check Shield activation and number status.");
                }
                else if (current.verifying()) {
                    // During verification the challenge has its own deadline, and a page silent
                    // for over 4 s ends the call.
                    if (current.timedOut()) unconfirmed(true);
                    else if (tick() - seen > 4 * S) end(true, "Verification interrupted. The app is not responding.");
                } else if (current.live == 0 && tick() - current.start > 42 * S)
                    end(true, "No answer.");
                else if (current.live != 0) {
                    // Once live, the call ends if the page stops polling for 4 s or no camera
                    // frame has arrived for 5 s. For example, with no frames after going live,
                    // lastPicture is 0, so the call ends 5 s after live.
                    if (tick() - seen > 4 * S || tick() - Math.max(current.live, current.lastPicture) > 5 * S)
                        end(true, "Call ended. Check camera access.");
                    else if (tick() - current.lastSignal >= S) current.guardSignal();
                }
            }
            // An unfinished dial gives up after 38 s, after 5 s without a poll, or when activation
            // is lost; otherwise it retries finishDial() every 100 ms while waiting for the peer's
            // link.
            if (dialing != null) {
                if (tick() - dialing.start() > 38 * S || tick() - seen > 5 * S || !unlocked())
                    end(false, "User unavailable.");
                else finishDial();
            }
            if (tick() - seen > 120 * S && !closing) shutdown();
        } catch (Exception ignored) { }
    }

    /**
     * The ledger name combines the first 12 genesis characters with the wallet address. A missing
     * file is normal for a new wallet, but a non-regular file or one over 850 bytes is refused.
     * Any failure closes the wallet and resets private data, so no half-loaded wallet remains.
     */
    private void loadWallet() {
        ledger = dir.resolve("numar-" + Book.genesis().substring(0, 12)
                + "-" + book.address() + ".log");
        try {
            if (!Files.notExists(ledger, NOFOLLOW_LINKS)) {
                if (!Files.isRegularFile(ledger, NOFOLLOW_LINKS) || Files.size(ledger) > 850)
                    throw new IOException();
                book.load(Files.readString(ledger));
            }
            privacy.load(book);
        } catch (IOException | RuntimeException e) {
            book.close(); privacy.reset(); ledger = null;
            throw bad("Could not read the number file. Check the local data.");
        }
    }

    /**
     * A failure only sets the status text; the in-memory book is still used.
     */
    private void save() {
        try {
            var temp = Files.createTempFile(dir, "save-", ".tmp");
            Files.writeString(temp, book.dump());
            try { Files.move(temp, ledger, REPLACE_EXISTING, ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, ledger, REPLACE_EXISTING); }
        } catch (IOException e) { status = "Could not save the registry to disk."; }
    }

    /**
     * Announces the own number (REGISTRY) on an open, authorized link, once a number exists.
     */
    private void sync(Lan.Link link) {
        if (link.open && link.authorized && !book.number().isEmpty()) link.text(Lan.REGISTRY, book.number());
    }

    /**
     * Runs after every book change: persist, re-check activation, re-announce the number on a copy
     * of the links, and end the current call if either number went inactive or no longer maps to
     * the link's remote key.
     */
    private void changed() {
        save(); refreshVision(); for (var link : new ArrayList<>(peers.keySet())) sync(link);
        if (current != null && (!book.matches(current.peer, current.link.remote)
                || !current.own.equals(book.number()) || !book.active(current.own) || !book.active(current.peer)))
            end(true, "Number changed during sync.");
    }

    /**
     * setRelay() needs a running Lan and a non-blank address. The merge callback captures the
     * epoch, so a relay replaced by a later online() or offline() cannot merge into the book.
     */
    private void setRelay() {
        if (relay != null) relay.close(); relay = null;
        if (address.isBlank() || lan == null) return;
        var generation = epoch;
        relay = new Relay(book, lan, address, text -> {
            synchronized (DesktopClient.this) {
                if (epoch == generation && book.merge(text)) changed();
            }
        }, ignored -> {});
        relay.start();
    }

    /**
     * Does nothing while a Lan exists or without a wallet. Each Lan callback checks the generation
     * captured here, except lost(), which always removes the link and ends a call on it. An
     * exception while handling a message closes only that link.
     */
    private void online() {
        if (lan != null || !book.hasWallet()) return;
        TorRuntime.enable(dir);
        refreshVision();
        int generation = ++epoch;
        lan = new Lan(book, new Lan.Events() {
            public void connected(Lan.Link link) { link.approve(); }
            public void data(Lan.Link link, int kind, byte[] payload) {
                synchronized (DesktopClient.this) { if (epoch != generation || !link.open) return;
                    try { message(link, kind, payload); } catch (Exception e) { link.close(); }
                }
            }
            public void lost(Lan.Link link) {
                synchronized (DesktopClient.this) { peers.remove(link);
                if (current != null && link == current.link) end(false, "Connection closed."); }
            }
            public void fail(String value) {
                synchronized (DesktopClient.this) { if (epoch == generation) status = value; }
            }
        }, ignored -> false, -1);
        setRelay();
    }

    /**
     * The epoch is bumped before closing, so callbacks raised during close are ignored. The dial
     * is dropped directly, without end(), so it leaves no history or status.
     */
    private void offline() {
        epoch++;
        if (relay != null) { relay.close(); relay = null; }
        if (lan != null) { lan.close(); lan = null; }
        peers.clear(); status = "";
        dialing = null;
    }

    /**
     * Requires an open, authorized link, a known number that the book maps to that link's remote
     * key, and an active number.
     */
    private boolean matches(Lan.Link link, String number) {
        return link.open && link.authorized && number != null && book.matches(number, link.remote) && book.active(number);
    }

    /**
     * Looks for an announced link that matches the target. Privacy may refuse the outgoing call.
     * Otherwise the Call is created, the dial cleared and the INVITE offer with the mode is sent.
     * Without such a link nothing happens and watch() retries.
     */
    private void finishDial() {
        if (dialing == null || current != null) return;
        var target = dialing.peer();
        for (var entry : peers.entrySet()) {
            var link = entry.getKey();
            if (target.equals(entry.getValue()) && matches(link, target)) {
                if (!privacy.permit(false, target, link.remote, tick())) { end(false, "Call unavailable. Check blocked numbers or wait a minute."); return; }
                current = new Call(link, book.number(), target, dialing.video(), false, webRtcMode(), categories);
                dialing = null;
                link.text(Lan.INVITE, current.mode());
                return;
            }
        }
    }

    /**
     * Dispatches one link message under the monitor. OK completes authorization, which every
     * other kind requires. PAIRED feeds the paired TURN helper, kinds 1 and 2 go to the current
     * call, and the rest are UTF-8 text: number announcements, call offers, rejections,
     * acceptance, signalling and guard or challenge traffic.
     */
    private void message(Lan.Link link, int kind, byte[] data) {
        if (kind == Lan.OK && link.approved && link.other && !link.authorized) {
            link.authorized = true; peers.put(link, ""); sync(link); return;
        }
        if (!link.authorized) return;
        if (kind == Lan.PAIRED) {
            if (current != null && current.link == link && current.live != 0 && direct && pairedTurn != null)
                pairedTurn.receive(data);
            return;
        }
        if (kind == 1 || kind == 2) {
            if (current != null && current.link == link) current.received(kind, data);
            return;
        }
        String text = utf8String(data);
        if (kind == Lan.REGISTRY) {
            // A number must be nine digits that the book maps to this link; anything else closes
            // the link.
            if (!text.matches("[0-9]{9}") || !matches(link, text)) { link.close(); return; }
            peers.put(link, text);
            privacy.bind(book);
            if (current != null && current.link == link && !current.peer.equals(text))
                end(true, "Line changed during sync.");
            finishDial();
            return;
        }
        if (kind == Lan.INVITE) {
            // An incoming offer is refused with an empty END when busy or dialing, when the
            // caller doesn't match, when the own number is inactive, when the page has been silent
            // for over 8 s, or when privacy refuses. While activation is incomplete it is refused
            // with A0.
            String number = peers.get(link); refreshVision();
            if (current != null || dialing != null || !matches(link, number) || !book.active(book.number())
                    || tick() - seen > 8 * S || !privacy.permit(true, number, link.remote, tick())) {
                link.finishWith(Lan.END, "");
                return;
            }
            if (!unlocked()) { link.finishWith(Lan.END, "A0"); return; }
            // Mode mismatches and missing TURN are refused with the codes M0 and T0, which the
            // caller's END branch below turns into specific messages.
            if (!text.equals("00") && !text.equals(webRtcMode() ? "15" : "14")) {
                status = "Choose A on both devices, or choose B or C on each device.";
                link.finishWith(Lan.END, "M0");
                return;
            }
            if (text.equals("15") && !hasTurn()) {
                status = "WebRTC unavailable. Check the TURN service.";
                link.finishWith(Lan.END, "T0");
                return;
            }
            current = new Call(link, book.number(), number, !text.equals("00"), true, webRtcMode(), categories);
        } else if (current != null && link == current.link && kind == Lan.END) {
            // The peer's V0 or V3 reports its own failed verification: V3 means its confirmations
            // failed to sync in time. Every END closes the link after ending the call.
            if (current.video && (text.equals("V0") || text.equals("V3")))
                unconfirmed(false, text.equals("V3"));
            else if (text.equals("T0"))
                end(false, "WebRTC unavailable. Check the TURN service.");
            else if (text.equals("M0"))
                end(false, "Select compatible video modes. A works with A. B and C work together.");
            else if (text.equals("A0"))
                end(false, "Shield is not active on the other device yet. Try again after it connects to a node.");
            else end(false, current.phase().equals("calling") ? "User unavailable." : "Call ended.");
            link.close();
        } else if (current != null && link == current.link && kind == Lan.ACCEPT
                && current.phase().equals("calling") && text.equals(current.mode())) current.accept();
        else if (current != null && link == current.link && kind == Lan.RTC) {
            // Signalling is allowed only on live WebRTC calls, up to 32 KiB, and a full signals
            // queue ends the call.
            if (!current.rtc || current.live == 0 || data.length == 0 || data.length > 32 * 1024
                    || !current.signals.offer(data)) end(true, "Invalid video signalling.");
        } else if (current != null && link == current.link && kind == Lan.CAMERA && current.verifying()) {
            var now = tick() / 1_000_000L;
            if (current.challenge.timedOut(now)) unconfirmed(true);
            else if (current.challenge.receive(text, now)) current.exchange(now);
        } else if (current != null && link == current.link && kind == Lan.CAMERA && current.live != 0) {
            // Live CAMERA text is guard state. A warning is shown for 3 s, and queued video is
            // dropped and outgoing video purged as soon as the remote code no longer allows it.
            var warning = current.guard.receive(text, tick() / 1_000_000L);
            if (!warning.isEmpty()) { current.remoteWarning = warning; current.lastWarning = tick(); }
            if (current.remoteCode() < 2)
                current.queue.removeIf(item -> item.kind == 2);
            if (!current.transmits()) current.link.purgeVideo();
        }
    }

    /**
     * The failure counts as a sync failure when the local challenge had already passed.
     */
    private void unconfirmed(boolean own) { unconfirmed(own, current != null && current.verifying() && current.challenge.passed()); }

    /**
     * Remembers the session and reason for the page. Only local failures tell the peer, using V3
     * or V0, and end() is then called without its own notice, so the peer gets one END.
     */
    private void unconfirmed(boolean own, boolean syncFailure) {
        if (current == null) return;
        failedSession = current.id;
        failedMessage = syncFailure ? "Confirmations did not sync in time. Check your connection and call again."
                : own ? "We could not verify your movement within 30 seconds. The call ended."
                : "The other person did not complete verification within 30 seconds. The call ended.";
        if (own) current.link.finishWith(Lan.END, syncFailure ? "V3" : "V0");
        end(false, failedMessage);
    }

    /**
     * Cancels a pending dial without touching a call; dialing and current are never both set,
     * because finishDial() clears the dial and an offer arriving while dialing is refused. A
     * finished call is logged with its duration in whole seconds, at least 1 once live, for
     * example 0.4 s live logs 1, and 0 if it never went live.
     */
    private void end(boolean notify, String message) {
        book.clearLookup();
        if (dialing != null) {
            dialing = null;
            status = message;
            return;
        }
        if (current == null) return;
        var call = current; current = null;
        if (pairedTurn != null) { pairedTurn.close(); pairedTurn = null; }
        if (notify) call.link.finishWith(Lan.END, "");
        call.queue.clear(); call.signals.clear();
        history.add(0, Map.of("n", call.peer, "incoming", call.incoming, "at", now(),
                "duration", call.live == 0 ? 0L : Math.max(1, (tick() - call.live) / S),
                "video", call.video));
        if (history.size() > 300) history.remove(300);
        status = message;
    }

    /**
     * Also serves as the page's heartbeat by stamping seen. Challenge fields are added only during
     * verification.
     */
    synchronized String state() {
        seen = tick(); Map<String, Object> value = new LinkedHashMap<>();
        value.put("phase", dialing != null ? "calling" : current == null ? "idle" : current.phase());
        value.put("video", dialing != null ? dialing.video() : current != null && current.video);
        value.put("categories", categories); value.put("labels", Arrays.asList(Vision.LABELS));
        value.put("domain", domain); value.put("notifyUpdates", notifyUpdates);
        value.put("updating", updating); value.put("version", VERSION); value.put("aiVersion", aiVersion);
        value.put("updateStatus", updateStatus); value.put("appRelease", release(appRelease));
        value.put("aiRelease", release(aiRelease));
        value.put("failedSession", failedSession); value.put("failedMessage", failedMessage);
        if (current != null && current.verifying()) {
            var now = tick() / 1_000_000L; var item = current.challenge;
            var syncing = item.passed() && item.remaining(now) == 0;
            value.put("selfReady", item.passed()); value.put("peerReady", item.peerPassed());
            value.put("syncing", syncing); value.put("remaining", item.waitRemaining(now));
            value.put("prompt", syncing ? "Syncing confirmations. You can stop moving now."
                : item.passed() && item.peerPassed() ? "Syncing confirmations. You can stop moving now." : item.prompt());
        }
        value.put("peer", dialing != null ? dialing.peer() : current == null ? "" : current.peer);
        value.put("session", dialing != null ? dialing.id() : current == null ? "" : current.id);
        value.put("duration", current == null || current.live == 0 ? 0L : (tick() - current.live) / S);
        value.put("has", book.hasWallet()); value.put("n", book.number());
        value.put("pending", book.pending()); value.put("problem", book.problem());
        value.put("ibr", book.walletView());
        value.put("trial", book.inTrial()); value.put("trialUntil", book.trialUntil());
        // Activation shows as ready, loading, error or locked, checked in that order.
        value.put("shield", unlocked() ? "ready" : activating ? "loading" : activationError ? "error" : "locked");
        value.put("genesis", Book.genesis()); value.put("address", book.address());
        value.put("relay", address); value.put("relayOnline", relay != null && relay.online());
        value.put("relayStatus", relay == null ? "" : relay.statusText()); value.put("direct", directMode());
        value.put("torStatus", TorRuntime.status());
        value.put("history", history);
        // Reserved numbers are offered only while the wallet has no number.
        value.put("free", book.number().isEmpty() ? Arrays.asList(book.freeReserved()) : List.of());
        value.put("contacts", privacy.contacts().entrySet().stream()
                .map(item -> Map.of("n", item.getKey(), "name", item.getValue())).toList());
        value.put("only", privacy.only()); value.put("readable", privacy.readable());
        value.put("blocked", privacy.blockedNumbers());
        value.put("adapt", current != null && current.link.congested());
        value.put("rtc", current == null ? webRtcMode() : current.rtc);
        value.put("turnReady", hasTurn());
        value.put("dropped", current == null ? 0L : current.link.drops());
        value.put("outbound", current != null && unlocked() && current.transmits());
        value.put("validation", book.validationStatus());
        value.put("guardNote", current == null ? "" : current.note());
        value.put("guardReady", current != null && current.accepts(1));
        value.put("guardVideo", current != null && current.accepts(2));
        value.put("warningText", current != null && current.lastWarning != 0
                && tick() - current.lastWarning < 3 * S
                ? "Possible recording device on the other end · " + current.remoteWarning : "");
        // With no own status, the relay's status is shown while it is online.
        value.put("status", status.isEmpty() && relay != null && relay.online() ? relay.statusText() : status);
        return json(value);
    }

    private static IllegalArgumentException bad(String message) { return new IllegalArgumentException(message); }

    /**
     * Strips parentheses, spaces and hyphens and a leading "+00", so "+00 (123) 456-789" becomes
     * "123456789". Anything but nine digits is refused.
     */
    private static String number(String value) {
        value = value.replaceAll("[() -]", ""); if (value.startsWith("+00")) value = value.substring(3);
        if (!value.matches("[0-9]{9}")) throw bad("Enter nine digits."); return value;
    }

    /**
     * The body is the action name, a newline, then its value. During a call only end, answer, quit
     * and blockIncoming are allowed, and without a wallet only the listed setup actions.
     * IllegalArgumentException and IllegalStateException messages go back to the page; any other
     * failure returns a generic message.
     */
    synchronized String action(String body) {
        String message = "", words = "";
        try {
            seen = tick(); var parts = body.split("\n", 2); var action = parts[0];
            var value = parts.length > 1 ? parts[1] : "";
            if (closing) throw bad("The app is closing.");
            if ((current != null || dialing != null) && !Set.of("end", "answer", "quit", "blockIncoming").contains(action))
                throw bad("End the call first.");
            if (!book.hasWallet() && !Set.of("quit", "end", "create", "reserve", "restore", "relay",
                    "categories", "updateSettings", "updateCheck", "download").contains(action)) throw bad("Open a wallet.");
            switch (action) {
                case "ibrBackup" -> { return json(Map.of("ok", true, "msg", "", "ibrWords", book.credit().recovery())); }
                case "ibrRenew" -> { book.renewIBR(value); if (relay != null) relay.wake();
                    message = "Renewal requested. Wait for both validators."; }
                // Restore collapses whitespace in the recovery words. Create also registers at
                // once and closes the wallet again if that fails. Reserve only creates a wallet,
                // and all three then bring the network up.
                case "create", "reserve", "restore" -> {
                    if (book.hasWallet()) throw bad("A wallet is already open.");
                    if (action.equals("restore")) { book.restore(value.strip().replaceAll("\\s+", " "));
                        loadWallet();
                        message = book.number().isEmpty() ? "Wait for the wallet to sync with Shield nodes." : "Number restored."; }
                    else { words = book.create(); loadWallet();
                        if (action.equals("create")) try { book.register("", ""); changed(); } catch (RuntimeException e) {
                            book.close(); privacy.reset(); ledger = null; throw e; } }
                    online();
                }
                case "register" -> {
                    if (!book.number().isEmpty()) throw bad("This wallet already has a number.");
                    if (book.pending()) throw bad("Your request is awaiting confirmation.");
                    // An empty value asks for any number; otherwise three lines are required:
                    // confirm-reserved, a nine-digit reserved number and a non-blank code.
                    if (value.isEmpty()) book.register("", "");
                    else { var parameters = value.split("\n", -1);
                        if (parameters.length != 3 || !parameters[0].equals("confirm-reserved")
                                || !parameters[1].matches("[0-9]{9}") || !Book.reserved(parameters[1])
                                || parameters[2].isBlank()) throw bad("Choose a reserved number and enter your code.");
                        book.register(parameters[1], parameters[2]); }
                    changed(); if (relay != null) relay.wake();
                    message = "Request sent for confirmation.";
                }
                case "categories" -> { if (!value.matches("[0-9]{1,3}") || Integer.parseInt(value) > 255)
                        throw bad("Invalid category selection.");
                    saveOptions(Integer.parseInt(value), domain, notifyUpdates);
                    message = "Categories saved on this computer."; }
                // Takes "flag\ndomain". Offered releases are cleared and nextCheck is set to 0, so
                // watch() checks the new domain as soon as its other conditions hold.
                case "updateSettings" -> { if (updating) throw bad("Wait for the current check or download to finish.");
                    var parameters = value.split("\n", -1);
                    if (parameters.length != 2 || !Set.of("0", "1").contains(parameters[0]))
                        throw bad("Invalid options.");
                    String savedDomain; try { savedDomain = Updates.normalizeDomain(parameters[1].strip()); }
                    catch (Exception ignored) { throw
                            bad("Enter the HTTPS domain name only, without paths or credentials."); }
                    var notify = parameters[0].equals("1");
                    if (savedDomain.isEmpty()) savedDomain = "https://release-source.example";
                    saveOptions(categories, savedDomain, notify);
                    aiRelease = null; appRelease = null; updateStatus = ""; nextCheck = 0;
                    message = "Domain saved."; }
                case "updateCheck" -> checkUpdates();
                case "download" -> downloadUpdate(value);
                // TURN authorisation is required for the two WebRTC choices. Direct implies
                // useRtc, and these settings are not persisted.
                case "transport" -> { if (!Set.of("turn", "tor", "confirm-direct").contains(value))
                        throw bad("Select a video mode.");
                    if (!value.equals("tor") && !hasTurn())
                        throw bad("Waiting for TURN authorisation from G1.");
                    direct = value.equals("confirm-direct"); useRtc = !value.equals("tor");
                    message = direct ? "Direct/Web enabled for this session."
                            : useRtc ? "WebRTC via TURN enabled for this session." : "Video via Tor."; }
                // Tears down networking, activation, private data, history and the wallet, then
                // turns Tor off.
                case "leave" -> { useRtc = false; direct = false; offline(); lockVision();
                    privacy.reset(); lookups.clear(); history.clear(); book.close(); ledger = null;
                    TorRuntime.disable(); ShieldLease.server(address);
                    failedMessage = ""; failedSession = "";
                    if (message.isEmpty()) message = "Wallet closed."; }
                // The choice is persisted before the network restarts under the new address.
                case "relay" -> {
                    var selected = switch (value) {
                        case "auto" -> "auto";
                        case "shield" -> "shield";
                        default -> throw bad("Choose a Tor connection.");
                    };
                    rememberNetwork(selected);
                    offline(); lockVision(); address = selected;
                    ShieldLease.server(address);
                    online(); message = "Tor route selected.";
                }
                case "block", "unblock" -> { var blocked = action.equals("block");
                    privacy.change(book, number(value), blocked); message = blocked ? "Number blocked." : "Number unblocked."; }
                case "blockIncoming" -> {
                    // The ringing call must still match the session id the page showed, so a late
                    // click cannot block a different caller.
                    if (current == null || !current.incoming || !current.id.equals(value)
                            || !current.phase().equals("incoming") || !matches(current.link, current.peer))
                        throw bad("Call timed out.");
                    privacy.change(book, current.peer, true);
                    end(true, "Number blocked."); }
                case "privacy" -> { if (!Set.of("only", "all").contains(value)) throw bad("Choose who can call you.");
                    privacy.setting(book, value.equals("only")); message = privacy.only() ? "Only contacts can call you." : "New numbers can also call you."; }
                // Checks run before a Dial exists: an active own number, activation, TURN for
                // WebRTC video, a different peer, readable private data, not blocked, and the rate
                // window. A lookup then asks the relay to find the peer, and finishDial() tries at
                // once in case the link already exists.
                case "audio", "video" -> {
                    if (!book.active(book.number())) throw bad("Both nodes must confirm the number.");
                    requireShield();
                    if (action.equals("video") && webRtcMode() && !hasTurn())
                        throw bad("WebRTC unavailable. Check the TURN service.");
                    var peer = number(value); if (peer.equals(book.number())) throw bad("Enter the number of the person you want to call.");
                    if (!privacy.readable()) throw bad("Could not open private data.");
                    if (privacy.blocked(peer, book.owner(peer))) throw bad("Unblock this number first.");
                    if (!lookups.accept(peer, tick(), !privacy.contacts().containsKey(peer)))
                        throw bad("Too many call attempts. Try again in one minute.");
                    book.lookup(peer); if (relay != null) relay.wake();
                    status = ""; dialing = new Dial(peer, action.equals("video"), tick(), UUID.randomUUID().toString());
                    finishDial();
                }
                case "answer" -> {
                    if (current == null || !current.phase().equals("incoming") || !matches(current.link, current.peer))
                        throw bad("Call timed out.");
                    // Answers with the same mode string before accepting, so video calls move into
                    // verification on both sides.
                    requireShield(); current.link.text(Lan.ACCEPT, current.mode()); current.accept(); }
                case "end" -> end(true, "Call ended.");
                case "contact" -> { var parameters = value.split("\n", 2); var number = number(parameters[0]);
                    var name = parameters.length == 2 ? parameters[1].strip() : "";
                    if (name.length() > 40 || name.contains("\n")) throw bad("Use a name up to 40 characters long.");
                    if (number.equals(book.number())) throw bad("Enter a different number.");
                    privacy.contact(book, number, name); }
                // A blank value clears everything; otherwise it removes the entries whose "at"
                // timestamp equals the value.
                case "clear" -> { if (value.isBlank()) history.clear(); else { var stamp = Long.parseLong(value);
                    history.removeIf(call -> stamp == (long) call.get("at")); } }
                case "quit" -> shutdown();
                default -> throw bad("Command unavailable.");
            }
            return json(Map.of("ok", true, "msg", message, "words", words));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return json(Map.of("ok", false, "msg", e.getMessage() == null ? "Check your details." : e.getMessage()));
        } catch (Exception e) { return json(Map.of("ok", false, "msg", "Action unavailable.")); }
    }

    /**
     * Returns the current call only if it is live and has the given session id, which gates every
     * media endpoint.
     */
    private synchronized Call live(String id) {
        return current != null && current.live != 0 && current.id.equals(id) ? current : null;
    }

    /**
     * Takes a JPEG of 12 bytes to under 48 KiB for the current session, either during an unpassed
     * challenge or while live. Every accepted frame refreshes lastPicture, keeping the camera
     * timeout in watch() alive even when it is not analysed. Analysis runs at most every 100 ms
     * during the challenge, or every call.delay once live, and never while another runs.
     */
    private synchronized void image(String id, byte[] jpeg, boolean challenge) {
        var call = current; if (call == null || !call.id.equals(id) || !(challenge
                ? call.verifying() && !call.challenge.passed() : call.live != 0) || !unlocked()
                || jpeg.length < 12 || jpeg.length >= 48 * 1024 || (jpeg[0] & 255) != 255
                || (jpeg[1] & 255) != 216) return;
        long frameTime = tick(); call.lastPicture = frameTime;
        if ((call.lastCheck != 0 && frameTime - call.lastCheck < (challenge ? 100_000_000L : call.delay))
                || !busy.compareAndSet(false, true)) return;
        call.lastCheck = frameTime; var analyzerValue = vision;
        // Results are discarded if the call or the Vision instance changed meanwhile. The buffer
        // is zeroed and busy cleared in every case.
        analyzer.execute(() -> {
            Vision.Result result = null;
            try { result = analyzerValue.inspect(jpeg, challenge ? 0 : call.categories); }
            catch (Exception | LinkageError ignored) { }
            try { synchronized (DesktopClient.this) {
                if (current != call || vision != analyzerValue || !analyzerValue.valid(book)) return;
                if (challenge) {
                    if (call.timedOut()) unconfirmed(true);
                    else if (call.verifying()) call.sample(tick() - frameTime < S ? result : null);
                    return;
                } else {
                    // The next gap is twice this analysis time, clamped to 230 to 850 ms: 150 ms
                    // of work gives 300 ms, 50 ms gives 230, 600 ms gives 850.
                    call.delay = Math.max(230_000_000L, Math.min(850_000_000L, 2 * (tick() - frameTime)));
                    call.result(result, frameTime);
                }
            }}
            finally { busy.set(false); Arrays.fill(jpeg, (byte) 0); }
        });
    }

    private synchronized void encoded(String id, byte[] jpeg) {
        // Forwards locally encoded video only while the guard lets this side transmit and the
        // frame passes validVideo().
        var call = live(id); if (call == null || !unlocked() || !call.transmits() || !call.validVideo(jpeg)) return; call.link.send(2, jpeg);
    }

    private synchronized void signal(String id, byte[] value) {
        var call = live(id);
        if (call == null || !unlocked() || !call.rtc || value.length == 0
                || value.length > 32 * 1024) return;
        call.link.send(Lan.RTC, value);
    }

    /**
     * TURN counts as available when the relay holds a non-empty TURN value.
     */
    private boolean hasTurn() { return relay != null && !relay.turn().isEmpty(); }

    /**
     * Returns the relay's TURN value for a live WebRTC call. In direct mode a PeerTurn is opened
     * once per call, with its role taken from the call direction and its messages sent to the peer
     * as PAIRED. Its grant entries are appended with "|"; end() closes it.
     */
    private synchronized String turn(String id) {
        var call = live(id);
        if (call == null || !unlocked() || !call.rtc || relay == null)
            return "";
        var value = relay.turn();
        if (value == null || value.isEmpty()) return "";
        if (direct) { if (pairedTurn == null)
            pairedTurn = PeerTurn.open(!call.incoming, item -> call.link.send(Lan.PAIRED, item));
            if (pairedTurn != null)
                return value + "|" + String.join("|", pairedTurn.grant());
        }
        return value;
    }

    /**
     * Splits the body into 640-byte kind 1 messages; with the 3200-byte read limit that is at most
     * five chunks, and a length that is not a multiple of 640 is dropped.
     */
    private synchronized void pcm(String id, byte[] value) {
        var call = live(id);
        if (call == null || !unlocked() || !call.accepts(1)
                || value.length % 640 != 0) return;
        for (int offset = 0; offset < value.length; offset += 640)
            call.link.send(1, Arrays.copyOfRange(value, offset, offset + 640));
    }

    /**
     * A second reader for the same call gets 409. Each record is one kind byte, a 4-byte
     * big-endian length and the payload. Signalling goes first; a poll timeout (65 ms for WebRTC,
     * 400 ms otherwise) writes an empty kind 0 record. The loop ends when the call stops being
     * live, or when a write fails because the page went away.
     */
    private void stream(HttpExchange exchange, String id) throws Exception {
        var call = live(id); if (call == null || !call.stream.compareAndSet(false, true)) { exchange.sendResponseHeaders(409, -1); return; }
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 0);
            try (var output = new DataOutputStream(exchange.getResponseBody())) {
                while (live(id) == call) {
                    byte[] signalValue = call.signals.poll();
                    if (signalValue != null) {
                        output.writeByte(11); output.writeInt(signalValue.length);
                        output.write(signalValue); output.flush(); continue;
                    }
                    Frame frame = call.queue.poll(call.rtc ? 65 : 400, TimeUnit.MILLISECONDS);
                    if (frame == null) { output.writeByte(0); output.writeInt(0); }
                    else {
                        // Frames are checked again under the monitor and dropped if the call
                        // changed, the guard no longer allows them, or they are over 180 ms old.
                        synchronized (DesktopClient.this) { if (call != current || !call.accepts(frame.kind) || tick() - frame.time > 180_000_000L) continue; }
                        output.writeByte(frame.kind); output.writeInt(frame.bytes.length); output.write(frame.bytes);
                    }
                    output.flush();
                }
            }
        } finally { call.stream.set(false); }
    }

    /**
     * Runs only once. It ends any call with a notice to the peer and locks activation, and the
     * process exits 600 ms later from the watchdog thread.
     */
    private synchronized void shutdown() {
        if (closing) return; closing = true; end(true, "Goodbye."); lockVision(); watchdog.schedule(() -> System.exit(0), 600, TimeUnit.MILLISECONDS);
    }

    private static void response(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length); exchange.getResponseBody().write(data);
    }

    /**
     * Reads one byte past the limit to detect oversize bodies; for example, a 3201-byte pcm body
     * fails, and serve() then closes the exchange without a response.
     */
    private static byte[] read(HttpExchange exchange, int limit) throws IOException {
        byte[] value = exchange.getRequestBody().readNBytes(limit + 1);
        if (value.length > limit) throw new IOException(); return value;
    }

    /**
     * Every response carries restrictive browser headers. A request is refused with 403 unless
     * Host equals the loopback origin exactly, the path starts with the random prefix and there is
     * no query string, and for POST also unless Origin matches. The remaining path picks a fixed
     * asset, a state or stream read, or an upload; unknown paths get 404 and other methods 405.
     */
    private void serve(HttpExchange exchange, String origin, String prefix) {
        try (exchange) {
            Headers headers = exchange.getRequestHeaders(); Headers output = exchange.getResponseHeaders();
            output.set("X-Content-Type-Options", "nosniff"); output.set("Cache-Control", "no-store");
            output.set("Referrer-Policy", "no-referrer"); output.set("Cross-Origin-Resource-Policy", "same-origin");
            output.set("Permissions-Policy", "camera=(self), microphone=(self), geolocation=()");
            output.set("Content-Security-Policy", "default-src 'none'; base-uri 'none'; form-action 'none'; "
                    + "frame-ancestors 'none'; script-src 'self'; style-src 'self'; worker-src 'self'; "
                    + "img-src 'self' blob: data:; media-src 'self' blob:; connect-src 'self'");
            var path = exchange.getRequestURI().getRawPath(); var method = exchange.getRequestMethod();
            if (!origin.equals(headers.getFirst("Host")) || !path.startsWith(prefix)
                    || exchange.getRequestURI().getRawQuery() != null
                    || method.equals("POST") && !"http://".concat(origin).equals(headers.getFirst("Origin")))
                { exchange.sendResponseHeaders(403, -1); return; }
            path = path.substring(prefix.length());
            if (method.equals("GET")) {
                if (path.isEmpty()) response(exchange, "text/html", asset("web/index.html"));
                else if (Set.of("app.js", "video.js", "aw.js", "app.css").contains(path))
                    response(exchange, path.endsWith(".css") ? "text/css" : "text/javascript", asset("web/" + path));
                else if (path.equals("state")) response(exchange, "application/json", utf8Bytes(state()));
                else if (path.startsWith("turn/")) response(exchange, "text/plain", utf8Bytes(turn(path.substring(5))));
                else if (path.startsWith("stream/")) stream(exchange, path.substring(7));
                else exchange.sendResponseHeaders(404, -1);
            }
            else if (method.equals("POST")) {
                if (path.equals("action")) response(exchange, "application/json", utf8Bytes(action(utf8String(read(exchange, 2048)))));
                else if (path.startsWith("encoded/")) { encoded(path.substring(8), read(exchange, 48 * 1024)); exchange.sendResponseHeaders(204, -1); }
                else if (path.startsWith("signal/")) { signal(path.substring(7),
                            read(exchange, 32 * 1024)); exchange.sendResponseHeaders(204, -1); }
                else if (path.startsWith("img/")) { image(path.substring(4), read(exchange, 48 * 1024 - 1), false); exchange.sendResponseHeaders(204, -1); }
                else if (path.startsWith("verify/")) { image(path.substring(7), read(exchange, 48 * 1024 - 1), true); exchange.sendResponseHeaders(204, -1); }
                else if (path.startsWith("pcm/")) { pcm(path.substring(4), read(exchange, 3200)); exchange.sendResponseHeaders(204, -1); }
                else exchange.sendResponseHeaders(404, -1);
            }
            else exchange.sendResponseHeaders(405, -1);
        } catch (Exception ignored) { }
    }

    /**
     * The session lock admits one running instance per user. The server listens on an ephemeral
     * loopback port under a 64-hex-character prefix from 32 random bytes, and the full URL is
     * printed for the launcher to open. With --native, stdin reaching "quit" or end of input
     * triggers shutdown(). The latch never counts down, so main stays inside the try and the lock
     * is held until System.exit.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        ImageIO.setUseCache(false);
        Path directory = Path.of(System.getProperty("user.home"), ".lorroto-shield-g1"); Files.createDirectories(directory);
        try (FileChannel lockFile = FileChannel.open(directory.resolve("session.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            if (lockFile.tryLock() == null) {
                System.err.println("Lorroto is already running. Use the current window."); return;
            }

        DesktopClient client = new DesktopClient(directory);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        String origin = "127.0.0.1:" + server.getAddress().getPort();
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        String prefix = "/" + HexFormat.of().formatHex(random) + "/";
        URI uri = URI.create("http://" + origin + prefix);
        server.createContext("/", exchange -> client.serve(exchange, origin, prefix));
        server.setExecutor(Executors.newFixedThreadPool(12)); server.start();
        System.out.println(uri.toASCIIString()); System.out.flush();
        if (Arrays.asList(args).contains("--native")) try (var input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.US_ASCII))) {
                String line; while ((line = input.readLine()) != null && !"quit".equals(line)) { }
            } finally { client.shutdown(); }
        new CountDownLatch(1).await();
        }
    }
}
