/*
 * Exercises Book against the word list read from the client's bundled asset: wallet creation and
 * restore, the saved number request with its refusal, and the strict parsers for numbers, fields
 * and Base64. Each test builds its own Book from WORDS, so that string is the only state the tests
 * share. Most checks call create() first, because register, sign and restore-with-request depend
 * on an open wallet.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

/** The wallet, word list and number-request rules that create, restore and register rest on. */
class BookTest {
    /**
     * Read once when the class loads. The other test classes build their Books from this same
     * text, so a changed asset affects every one of them.
     */
    static final String WORDS = words();

    static String words() {
        // A failed read is rethrown unchecked so it can run from the static initializer. The class
        // then fails to initialise instead of testing against an empty list.
        try { return new String(DesktopClient.asset("english.txt"), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test void wordListMustBeThePinnedOne() {
        // CRLF line endings are accepted: create() still returns a twelve-word phrase.
        assertEquals(12, new Book(WORDS.replace("\n", "\r\n")).create().split(" ").length);
        var changed = new Book(WORDS.replaceFirst("abandon", "abandan"));
        // A one-letter change to a single word is refused with this exact message, so the list is
        // checked as a whole and not only split into words.
        assertEquals("Invalid BIP-39 word list", assertThrows(IllegalArgumentException.class, changed::create).getMessage());
        // Cutting six characters damages the first word. Restore then refuses even a phrase built
        // from the untouched word.
        assertThrows(IllegalArgumentException.class, () -> new Book(WORDS.substring(6)).restore("abandon ".repeat(12)));
    }

    @Test void restoreRebuildsTheKeyAndTheSavedRequest() {
        Book book = new Book(WORDS);
        String phrase = book.create(), pub = book.pub(), address = book.address();
        book.register("", "");
        String saved = book.dump();
        // The dump is a pipe-separated record headed by the genesis value. The second check pins
        // the run of "-" fields written when register got empty arguments.
        assertTrue(saved.startsWith("BNT1." + Book.genesis() + "|1|"));
        assertTrue(saved.contains("|J|-|-|-|"));
        // close() forgets the wallet: hasWallet turns false and address() becomes empty, which the
        // load and restore below must undo.
        book.close();
        assertFalse(book.hasWallet());
        assertEquals("", book.address());
        book.load(saved);
        // The phrase is given in upper case, so restore matches words without regard to case.
        book.restore(phrase.toUpperCase());
        assertEquals(pub, book.pub());
        assertEquals(address, book.address());
        // Still pending after close, load and restore, because the loaded request belongs to the
        // restored key.
        assertTrue(book.pending());
        Book other = new Book(WORDS);
        other.create();
        other.load(saved);
        // Another wallet loading the same dump is not pending, so a saved request counts only for
        // the key that made it.
        assertFalse(other.pending());
    }

    @Test void refusedRequestIsClearedWithAMessage() {
        Book book = new Book(WORDS);
        book.create();
        book.register("", "");
        assertThrows(IllegalStateException.class, () -> book.register("", ""));
        // A refusal carrying the wrong hash is ignored: merge returns false and the request stays
        // pending.
        assertFalse(book.merge("X|" + "0".repeat(64)));
        assertTrue(book.pending());
        // A refusal is taken only when it carries the hex of Book.hash over the current dump.
        // Taking it clears pending and leaves a message for the user.
        assertTrue(book.merge("X|" + Book.hex(Book.hash(book.dump()))));
        assertFalse(book.pending());
        assertEquals("That number or code is already in use. Try a different number or an unused code.", book.problem());
        // A record with another prefix throws instead of returning false as a wrong hash does.
        assertThrows(IllegalArgumentException.class, () -> book.merge("SC1|" + Book.genesis() + "|1"));
    }

    @Test void registerChecksReservedNumbersAndCodes() {
        Book book = new Book(WORDS);
        // Without a wallet, register throws IllegalStateException before it looks at its
        // arguments.
        assertThrows(IllegalStateException.class, () -> book.register("", ""));
        book.create();
        assertEquals("Choose a reserved number.", assertThrows(IllegalArgumentException.class,
                () -> book.register("123456789", "X")).getMessage());
        // "+00 111-111-111" gets past the reserved-number check, so that prefix, spaces and dashes
        // are removed before the number is tested.
        assertEquals("The code must be 28 characters long.", assertThrows(IllegalArgumentException.class,
                () -> book.register("+00 111-111-111", "ABC")).getMessage());
        // "oil1-" plus 24 letters is 29 characters, yet it passes the 28-character check, so the
        // dash is not counted.
        assertEquals("Invalid invitation code.", assertThrows(IllegalArgumentException.class,
                () -> book.register("111111111", "oil1-" + "A".repeat(24))).getMessage());
        assertTrue(Book.reserved("000000001"));
        assertFalse(Book.reserved("000000002"));
        // Failed register calls leave no request behind.
        assertFalse(book.pending());
    }

    @Test void numbersAndFieldsHaveOneAcceptedForm() {
        String owner = Book.b64(new byte[32]), salt = Book.b64(new byte[32]);
        // candidate depends only on owner, salt and index and gives nine digits. Changing the
        // index from 0 to 1 gives a different number.
        String number = Book.candidate(owner, salt, 0);
        assertTrue(number.matches("[0-9]{9}"));
        assertEquals(number, Book.candidate(owner, salt, 0));
        assertNotEquals(number, Book.candidate(owner, salt, 1));
        assertEquals(7, Book.natural("7", 10));
        // natural accepts only plain decimals within the bound. A leading zero, a plus sign, 11
        // against a bound of 10, and a minus sign all throw.
        for (String bad : new String[] {"007", "+5", "11", "-1"})
            assertThrows(IllegalArgumentException.class, () -> Book.natural(bad, 10), bad);
        // "AA==" is exactly one zero byte, so asking for two bytes throws. "AB==" has its unused
        // low bits set, and decode refuses it.
        assertThrows(IllegalArgumentException.class, () -> Book.decode("AA==", 2));
        assertArrayEquals(new byte[1], Book.decode("AA==", 1));
        assertThrows(IllegalArgumentException.class, () -> Book.decode("AB==", 1));
    }

    @Test void signerAndLookupGuards() {
        Book book = new Book(WORDS);
        // Signing without a wallet throws IllegalArgumentException, not the IllegalStateException
        // that register uses.
        assertThrows(IllegalArgumentException.class, () -> book.sign(new byte[] {1}));
        book.create();
        assertEquals(64, book.sign("hello".getBytes(StandardCharsets.UTF_8)).length);
        // sign refuses any data starting with one of these four prefixes, even with a wallet open.
        for (String prefix : new String[] {"BNT1.x", "SC1|x", "BRV-G1-AUDIT-1|x", "BRV-COUPON|x"})
            assertThrows(IllegalArgumentException.class, () -> book.sign(prefix.getBytes(StandardCharsets.UTF_8)), prefix);
        assertThrows(IllegalArgumentException.class, () -> book.lookup("123456789"));
        // auditRequest returns an empty string for a validator key but throws for the wallet's own
        // key.
        assertEquals("", book.auditRequest(Book.VALIDATOR1));
        assertThrows(IllegalArgumentException.class, () -> book.auditRequest(book.pub()));
        // Before the number is active, the status is this fixed text and active() is false for a
        // number.
        assertEquals("Validation starts when your number is active", book.validationStatus());
        assertFalse(book.active("123456789"));
    }

    @Test void shieldActivationNeedsAnActiveNumber() throws Exception {
        Book book = new Book(WORDS);
        book.create();
        var device = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Activation fails with a GeneralSecurityException for a fresh wallet that has no active
        // number, even with a valid RSA device key pair.
        assertThrows(java.security.GeneralSecurityException.class, () -> ShieldLease.activate(book, device));
    }
}
