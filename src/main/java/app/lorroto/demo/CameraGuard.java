/*
 * Combines local camera samples and the peer's reported state into gate decisions on speaker,
 * display and transmit, with all public methods synchronized on the instance. Detected device
 * labels are encoded as "W" plus an 8-bit mask, and local state is sent as "G" plus a digit.
 * receive decodes both message types.
 */
package app.lorroto.demo;

/** Tracks local and peer camera checks and reports detected recording devices. */
final class CameraGuard {
    /**
     * The states are ordered, so checks of >= CLEAR accept both CLEAR and OBJECT.
     */
    static final int OFF = 0, CHECK = 1, CLEAR = 2, OBJECT = 3;
    private static final long MAX_LOCAL_MS = 1_800, MAX_PEER_MS = 3_000;
    private static final String[] LABELS = {"phone", "microphone", "camera", "tablet", "laptop", "voice recorder", "camera glasses", "smartwatch"};
    private boolean video, camera;
    private long peerAt, sampleAt, faceAt;
    private int peer, clean, goodFace, misses; private boolean suspect;
    private final ShieldHits hits = new ShieldHits();

    synchronized void reset(boolean video) {
        this.video = video; peer = 0; peerAt = -1; enable(video); }
    synchronized void enable(boolean enabled) { camera = enabled; forget(); }
    private void forget() { faceAt = sampleAt = -1; misses = clean = goodFace = 0; suspect = false; hits.reset(); }

    /** Fails closed after two missed samples, a hazard, or a face gap of 730 ms or more. */
    synchronized String observe(boolean userReady, boolean hazard, String found, long now) {
        if (!camera) return "";
        // A gap of 1,800 ms or more since the previous sample, or the first sample, clears all
        // counters.
        if (!fresh(sampleAt, now, MAX_LOCAL_MS)) forget();
        sampleAt = now;
        if (userReady && !hazard) { faceAt = now; goodFace = Math.min(5, goodFace + 1); misses = 0; }
        else { misses++; if (hazard || goodFace < 3 || misses >= 2 || !fresh(faceAt, now, 730)) { clean = 0; goodFace = 0; } }
        // Any detection sets suspect. It clears only after 3 clean, ready samples in a row.
        if (!found.isEmpty()) { suspect = true; clean = 0; }
        else if (userReady && !hazard) { clean = Math.min(3, clean + 1); if (clean >= 3) suspect = false; }
        String labels = hits.update(found, now); if (labels.isEmpty()) return "";
        // Each known label sets its index bit in LABELS. For example, "phone, camera" gives 1 + 4
        // = 5, producing "W5". Unknown labels add nothing.
        int wire = 0; for (String one : labels.split(", ")) for (int i = 0; i < LABELS.length; i++) if (one.equals(LABELS[i])) wire |= 1 << i;
        return wire == 0 ? "" : "W" + wire;
    }
    /**
     * A -1 timestamp or a clock that moved backwards counts as stale.
     */
    private static boolean fresh(long then, long now, long max) { return then >= 0 && now >= then && now - then < max; }
    synchronized int local(long now) {
        // Stays CHECK until samples and faces are fresh and there are at least 2 good faces.
        if (!camera) return OFF; if (!fresh(sampleAt, now, MAX_LOCAL_MS) || !fresh(faceAt, now, MAX_LOCAL_MS) || goodFace < 2) return CHECK;
        return suspect ? OBJECT : clean >= 2 ? CLEAR : CHECK;
    }
    /**
     * The peer's state expires after 3,000 ms without a new G message.
     */
    synchronized int remote(long now) { if (!video) return OFF; return fresh(peerAt, now, MAX_PEER_MS) ? peer : CHECK; }
    synchronized boolean speakerOK(long now) { return local(now) == CLEAR && (!video || remote(now) >= CLEAR); }
    synchronized boolean display(long now) { return video && local(now) == CLEAR && remote(now) >= CLEAR; }
    /**
     * Transmit accepts a local OBJECT state but only a remote state of exactly CLEAR.
     */
    synchronized boolean transmit(long now) { return video && local(now) >= CLEAR && remote(now) == CLEAR; }
    synchronized String signal(long now) { return video ? "G" + local(now) : ""; }
    synchronized String receive(String value, long now) {
        // "G0" to "G3" update the peer state only while video is on. Otherwise they fall through
        // to the W check and are rejected.
        if (video && value != null && value.length() == 2 && value.charAt(0) == 'G' && value.charAt(1) >= '0' && value.charAt(1) <= '3') { peer = value.charAt(1) - '0'; peerAt = now; return ""; }
        if (value == null || !value.matches("W[1-9][0-9]{0,2}")) throw new IllegalArgumentException("Invalid Shield message.");
        // Eight labels fit in 8 bits, so masks above 255 are refused. The regex already excludes 0
        // and leading zeros.
        int wire = Integer.parseInt(value.substring(1)); if (wire > 255) throw new IllegalArgumentException("Invalid Shield message.");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < LABELS.length; i++) if ((wire & (1 << i)) != 0) { if (text.length() != 0) text.append(", "); text.append(LABELS[i]); }
        return text.toString();
    }
}
