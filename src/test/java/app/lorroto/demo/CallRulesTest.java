package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who may call, the camera guard and the liveness check that calls rest on. */
class CallRulesTest {
    @TempDir Path dir;
    static final String KEY = Book.b64(new byte[32]), OTHER = Book.VALIDATOR1;

    @Test void attemptsAreLimitedPerKeyUnknownAndTotal() {
        var window = new CallPrivacy.Window();
        for (int i = 0; i < 3; i++) assertTrue(window.accept("a", i, false));
        assertFalse(window.accept("a", 3, false));
        assertTrue(window.accept("a", 60_000_000_000L, false));
        window.clear();
        for (int i = 0; i < 8; i++) assertTrue(window.accept("k" + i, 0, true));
        assertFalse(window.accept("k8", 0, true));
        for (int i = 0; i < 32; i++) assertTrue(window.accept("p" + i, 0, false));
        assertFalse(window.accept("last", 0, false));
    }

    @Test void privacyDecidesWhoMayCall() {
        Book book = new Book(BookTest.WORDS);
        book.create();
        var privacy = new CallPrivacy(dir);
        assertFalse(privacy.permit(false, "123456789", KEY, 0));
        privacy.load(book);
        assertTrue(privacy.permit(false, "123456789", KEY, 0));
        assertFalse(privacy.permit(false, "123456789", "", 0));
        privacy.setting(book, true);
        assertFalse(privacy.permit(true, "123456789", KEY, 1));
        assertTrue(privacy.permit(false, "123456789", KEY, 1));
        privacy.contact(book, "222222222", "Ann");
        assertFalse(privacy.permit(false, "222222222", KEY, 2));
        privacy.change(book, "333333333", true);
        assertTrue(privacy.blocked("333333333", ""));
        assertFalse(privacy.permit(false, "333333333", OTHER, 3));
        assertThrows(IllegalArgumentException.class, () -> privacy.contact(book, "12345", "Bob"));
        assertThrows(IllegalArgumentException.class, () -> privacy.contact(book, "444444444", "a\u0007"));
        var reloaded = new CallPrivacy(dir);
        reloaded.load(book);
        assertTrue(reloaded.only());
        assertEquals("Ann", reloaded.contacts().get("222222222"));
        assertTrue(reloaded.blockedNumbers().contains("333333333"));
        Book stranger = new Book(BookTest.WORDS);
        stranger.create();
        assertThrows(IllegalStateException.class, () -> reloaded.setting(stranger, false));
    }

    @Test void guardOpensMediaOnlyAfterCleanFaceSamples() {
        var guard = new CameraGuard();
        guard.reset(true);
        assertEquals(CameraGuard.CHECK, guard.local(0));
        guard.observe(true, false, "", 0);
        guard.observe(true, false, "", 200);
        assertEquals(CameraGuard.CLEAR, guard.local(300));
        assertFalse(guard.speakerOK(300));
        assertEquals("", guard.receive("G2", 300));
        assertTrue(guard.speakerOK(400) && guard.display(400) && guard.transmit(400));
        assertFalse(guard.display(3_400));
        assertEquals("", guard.observe(true, false, "phone, camera", 500));
        assertEquals("W5", guard.observe(true, false, "phone, camera", 700));
        assertEquals(CameraGuard.OBJECT, guard.local(700));
        assertEquals("phone, camera", guard.receive("W5", 700));
        assertThrows(IllegalArgumentException.class, () -> guard.receive("W256", 700));
        assertThrows(IllegalArgumentException.class, () -> guard.receive("W05", 700));
        assertEquals(CameraGuard.CHECK, guard.local(3_000));
    }

    static Liveness.Sample face(double yaw) { return new Liveness.Sample(yaw, 0.5, 0.5, 0.3); }

    static boolean turn(Liveness check, long from, double... yaws) {
        boolean passed = false;
        for (int i = 0; i < yaws.length; i++) passed = check.update(face(yaws[i]), from + 100L * i);
        return passed;
    }

    @Test void livenessNeedsAHeadTurnAndBothProofs() {
        var check = new Liveness(0, 1);
        assertTrue(check.prompt().startsWith("Look straight"));
        assertFalse(turn(check, 0, 0.05, 0.02, -0.3, -0.3, 0.0, 0.0));
        var right = new Liveness(0, 1);
        assertTrue(turn(right, 0, 0.05, 0.02, 0.2, 0.2, 0.03, 0.03));
        assertEquals("V1", right.nextSignal(700));
        assertNull(right.nextSignal(700));
        assertFalse(right.receive("V2", 700));
        assertTrue(right.receive("V1", 700));
        assertEquals("V2", right.nextSignal(800));
        assertTrue(right.receive("V2", 800));
        assertTrue(right.ready());
        var slow = new Liveness(0, -1);
        assertFalse(slow.update(face(0.0), 0));
        assertFalse(slow.update(face(0.0), 2_000) && slow.passed());
        assertFalse(slow.update(new Liveness.Sample(0.0, 0.5, 0.5, 0.9), 2_100));
        assertTrue(slow.timedOut(30_000));
        var late = new Liveness(0, 1);
        assertTrue(turn(late, 29_000, 0.0, 0.0, 0.2, 0.2, 0.0, 0.0));
        assertEquals(5_000, late.waitRemaining(35_000));
        assertFalse(late.timedOut(39_000));
        assertTrue(late.timedOut(40_000));
    }
}
