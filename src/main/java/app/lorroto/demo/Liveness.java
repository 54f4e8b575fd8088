/*
 * Runs a timed head-turn liveness check, then a two-message handshake with a peer. Decoder takes
 * detector outputs, one stride at a time through stage, and yields at most one face Sample of yaw,
 * centre and size, or reports that several faces are present. update runs each sample through the
 * phases FRONT, TURN and RETURN within a 30 second window that starts at the constructor's
 * timestamp. After the check passes, nextSignal and receive exchange V1 proofs and V2
 * acknowledgements. Every non-private Liveness method is synchronized.
 */
package app.lorroto.demo;

import java.nio.FloatBuffer;
import java.security.SecureRandom;

final class Liveness {
    /**
     * The window is counted from start. Once it ends, only a check that has already passed keeps
     * waiting, for SIGNAL_GRACE_MS more.
     */
    static final long WINDOW_MS = 30000L;
    private static final long SIGNAL_GRACE_MS = 10000L;
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * A sample that arrives less than 90 ms after the last recorded one is ignored. A gap of more
     * than 1.5 s resets progress to FRONT.
     */
    private static final long MIN_SPACING = 90L;
    private static final long MAX_GAP = 1500L;
    private static final int FRONT = 0;
    private static final int TURN = 1;
    private static final int RETURN = 2;
    private static final int DONE = 3;
    private final int direction;
    private final long start;
    private int phase;
    private int streak;
    private long last;
    private boolean seen;
    /**
     * Each handshake flag only goes from false to true, so each signal is sent or accepted at most
     * once.
     */
    private boolean sentProof;
    private boolean peerProof;
    private boolean sentAck;
    private boolean peerAck;
    /**
     * base is the frontal reference pose fixed when FRONT completes, and previous is the last
     * processed sample. clear() drops both.
     */
    private Sample base, previous;

    Liveness(long start) { this(start, RNG.nextBoolean() ? 1 : -1); }

    Liveness(long start, int direction) {
        if (direction != 1 && direction != -1) throw new IllegalArgumentException();
        this.direction = direction; this.start = start;
    }

    synchronized boolean passed() { return phase == DONE; }

    synchronized long remaining(long now) {
        long age = now - start;
        return age < 0 || age >= WINDOW_MS ? 0 : WINDOW_MS - age;
    }

    synchronized boolean expired(long now) { return phase != DONE && remaining(now) == 0; }
    synchronized boolean peerPassed() { return peerProof; }
    synchronized boolean ready() { return passed() && sentProof && peerProof && sentAck && peerAck; }

    // Once passed, the handshake may continue for a grace period past the window.
    synchronized long waitRemaining(long now) {
        long remaining = remaining(now);
        if (remaining > 0 || !passed() || now < start) return remaining;
        // For example, a passed check 35000 ms after start has remaining 0 and returns 40000 -
        // 35000 = 5000. A check that has not passed returns 0 early.
        long deadline = WINDOW_MS + SIGNAL_GRACE_MS;
        return Math.max(0, deadline - (now - start));
    }

    synchronized boolean timedOut(long now) { return !ready() && waitRemaining(now) == 0; }

    synchronized String nextSignal(long now) {
        // The first call after passing yields V1, and a later call yields V2 at most once. All
        // other calls, including those after a timeout, give null.
        if (!passed() || timedOut(now)) return null;
        // The acknowledgement is sent only after the peer's proof has arrived.
        if (!sentProof) {
            sentProof = true;
            return "V1";
        }
        if (peerProof && !sentAck) {
            sentAck = true;
            return "V2";
        }
        return null;
    }

    synchronized boolean receive(String signal, long now) {
        // Returns true only when the signal changes state: the peer's first V1, or a V2 that
        // arrives after both proofs and our own V2. Repeats, unknown strings and late arrivals
        // give false.
        if (timedOut(now) || ready()) return false;
        if ("V1".equals(signal) && !peerProof) {
            peerProof = true;
            return true;
        }
        if ("V2".equals(signal) && sentProof && peerProof && sentAck && !peerAck) {
            peerAck = true;
            return true;
        }
        return false;
    }

    synchronized String prompt() {
        switch (phase) {
            case FRONT: return "Look straight at the camera. Keep only one face in view.";
            case TURN: return direction < 0 ? "Turn your head to your left and hold briefly."
                    : "Turn your head to your right and hold briefly.";
            case RETURN: return "Face the camera again.";
            default: return "You are verified. Waiting for the other person.";
        }
    }

    private void clear() { phase = FRONT; streak = 0; previous = null; base = null; }

    /**
     * Returns true once the check has passed. Timestamps must strictly increase. An expired
     * window, an unusable sample, a long gap or a jump in face position or size sends progress
     * back to FRONT.
     */
    synchronized boolean update(Sample current, long now) {
        if (phase == DONE) return true;
        if (now < start || (seen && now <= last)) return false;
        if (remaining(now) == 0) {
            clear();
            return false;
        }
        if (current == null || !current.usable()) {
            // The time is still recorded, so MIN_SPACING and MAX_GAP are measured from this
            // rejected frame.
            clear(); seen = true; last = now; return false;
        }
        // A sample that comes too early returns before last is updated, so it neither advances nor
        // resets anything.
        if (seen && now - last < MIN_SPACING) return false;
        if (seen && now - last > MAX_GAP) clear();
        // If the centre moves by 0.2 or more, or the size ratio leaves its range, relative to
        // either previous or base, the sample counts as a new face.
        if ((previous != null && !previous.near(current)) || (base != null && !base.near(current)))
            clear();
        seen = true; last = now;

        switch (phase) {
            case FRONT:
                // Needs two consecutive frontal samples (|yaw| ≤ 0.125) whose yaws differ by at
                // most 0.085. For example, yaw 0.05 then 0.02 sets base yaw to 0.035 and moves to
                // TURN. A nonzero streak here means previous was set on the earlier pass.
                if (Math.abs(current.yaw) > 0.125) streak = 0;
                else if (streak != 0 && !(Math.abs(current.yaw - previous.yaw) > 0.085)) {
                    base = new Sample((current.yaw + previous.yaw) / 2,
                            current.cx, current.cy, current.span);
                    phase = TURN; streak = 0;
                } else streak = 1;
                break;
            case TURN:
                // Two consecutive samples must each be at least 0.15 past base yaw and 0.11 from
                // zero in the chosen direction. For example, with direction 1 and base 0.035, yaw
                // 0.2 gives 0.165 and 0.2, so two such samples reach RETURN.
                if (direction * (current.yaw - base.yaw) < 0.15 || direction * current.yaw < 0.11)
                    streak = 0;
                else if (++streak >= 2) { phase = RETURN; streak = 0; }
                break;
            case RETURN:
                // Passes after two consecutive samples that are back within 0.085 of base yaw and
                // still frontal.
                if (Math.abs(current.yaw - base.yaw) > 0.085 || Math.abs(current.yaw) > 0.125)
                    streak = 0;
                else if (++streak >= 2) {
                    phase = DONE; previous = null; base = null;
                    return true;
                }
                break;
            default: throw new IllegalStateException();
        }
        previous = current;
        return false;
    }

    static final class Sample {
        final double yaw, cx, cy, span;
        Sample(double yaw, double cx, double cy, double span) {
            this.yaw = yaw; this.cx = cx; this.cy = cy; this.span = span;
        }
        boolean usable() {
            return Math.abs(yaw) <= 0.85 && cx > 0.06 && cx < 0.94 && cy > 0.05 && cy < 0.93
                    && span >= 0.05 && span <= 0.7;
        }
        boolean near(Sample other) {
            // Centres must be within 0.2 on each axis and the size ratio strictly between 0.55 and
            // 1.7. For example, span 0.2 accepts other spans between 0.11 and 0.34.
            return Math.abs(cx - other.cx) < 0.2 && Math.abs(cy - other.cy) < 0.2
                    && other.span / span > 0.55 && other.span / span < 1.7;
        }
    }

    /**
     * Confidence, box and pick persist across stage calls. Once multiple is set, every later stage
     * returns at once.
     */
    static final class Decoder {
        private final int side;
        private final boolean mirror;
        private double confidence, cx, cy, width, height;
        private boolean multiple;
        private Sample pick;

        Decoder(int side, boolean mirror) { this.side = side; this.mirror = mirror; }

        void stage(int stride, FloatBuffer objectness, FloatBuffer classes,
                FloatBuffer boxes, FloatBuffer keypoints) {
            if (multiple) return;
            // The grid has count by count cells, with four box values and ten keypoint values per
            // cell. A cell is a candidate only if objectness times class score lies between the
            // threshold and 1.
            int count = side / stride;
            for (int i = 0; i < count * count; i++) {
                float score = objectness.get(i) * classes.get(i);
                if (!(score >= 0.70559996f && score <= 1f)) continue;
                int x = i % count, y = i / count;
                double inputX = (x + boxes.get(i * 4)) * stride;
                double inputY = (y + boxes.get(i * 4 + 1)) * stride;
                double inputW = Math.exp(boxes.get(i * 4 + 2)) * stride;
                double inputH = Math.exp(boxes.get(i * 4 + 3)) * stride;
                if (!(inputX > 0 && inputX < side && inputY > 0 && inputY < side
                        && inputW >= side * 0.075 && inputH >= side * 0.08
                        && inputW <= side * 1.6 && inputH <= side * 1.6)) continue;
                // Compares each candidate with the current best box. An intersection-over-union
                // below 0.28 means a separate face, so detection stops with no sample. Identical
                // boxes (IoU 1) pass, and disjoint boxes set multiple.
                if (confidence != 0) {
                    double overlap = Math.min(inputX + inputW / 2, cx + width / 2)
                            - Math.max(inputX - inputW / 2, cx - width / 2);
                    double vertical = Math.min(inputY + inputH / 2, cy + height / 2)
                            - Math.max(inputY - inputH / 2, cy - height / 2);
                    double intersection = Math.max(0, overlap) * Math.max(0, vertical);
                    if (intersection < 0.28 * (inputW * inputH + width * height - intersection)) {
                        multiple = true; pick = null; return;
                    }
                }
                if (score <= confidence) continue;
                // The box is stored before pose runs because pose checks landmarks against it. A
                // higher-scoring candidate with bad landmarks still replaces the box and leaves
                // pick null.
                cx = inputX; cy = inputY; width = inputW; height = inputH;
                confidence = score; pick = pose(keypoints, i * 10, x, y, stride);
            }
        }

        private Sample pose(FloatBuffer values, int offset, int x, int y, int stride) {
            // Offsets 0-3 give two points whose difference (w, h) is the reference axis, 4-5 give
            // the nose, and 6-9 give two points that are averaged.
            double left = values.get(offset), top = values.get(offset + 1);
            double w = values.get(offset + 2) - left, h = values.get(offset + 3) - top;
            double faceX = left + w / 2, faceY = top + h / 2;
            double noseX = values.get(offset + 4), noseY = values.get(offset + 5);
            double eyeX = (values.get(offset + 6) + values.get(offset + 8)) / 2f;
            double eyeY = (values.get(offset + 7) + values.get(offset + 9)) / 2f;
            double len2 = w * w + h * h;
            // Reject degenerate or steeply tilted landmark pairs.
            if (!(w > 0 && Math.abs(h) < w * 0.85 && len2 > 0)) return null;
            for (int k = 0; k < 10; k += 2) {
                double pointX = (x + values.get(offset + k)) * stride;
                double pointY = (y + values.get(offset + k + 1)) * stride;
                if (!(pointX > 0 && pointX < side && pointY > 0 && pointY < side
                        && Math.abs(pointX - cx) < width * 0.63
                        && Math.abs(pointY - cy) < height * 0.67)) return null;
            }
            // The nose and eye offsets from the axis midpoint are projected perpendicular to the
            // axis, in units of axis length. The nose must lie past 0.035 but nearer than the
            // eyes.
            double depth = ((noseY - faceY) * w - (noseX - faceX) * h) / len2;
            double eyeDepth = ((eyeY - faceY) * w - (eyeX - faceX) * h) / len2;
            if (!(eyeDepth > 0.4 && eyeDepth < 2 && depth > 0.035
                    && depth < eyeDepth)) return null;
            // The nose offset along the axis, corrected by a quarter of the eye offset, becomes
            // the yaw. Its sign is flipped unless mirror is set.
            double horizontal =
                    ((noseX - faceX - 0.25 * (eyeX - faceX)) * w
                            + (noseY - faceY - 0.25 * (eyeY - faceY)) * h) / len2;
            Sample sample = new Sample(
                    mirror ? horizontal : -horizontal, (x + faceX) * stride / side,
                    (y + faceY) * stride / side, Math.sqrt(len2) * stride / side);
            return sample.usable() ? sample : null;
        }

        Sample sample() { return multiple ? null : pick; }
        boolean multiple() { return multiple; }
    }
}
