/*
 * Checks VaultWallet, a second wallet derived from the recovery phrase, and Credit, which combines
 * views reported by two validator keys into a renewal flow. JUnit makes a new instance for each
 * test, so every test starts with a fresh Book whose wallet create() has just opened. view()
 * builds the pipe-separated reports that Credit.View parses, varying only height, funds, nonce,
 * recipient, period bounds and acknowledgement. The renewal test goes through the states in order:
 * no number, no views, disagreeing views, agreement, signing, a single hand-out of the transfer,
 * and a conflict.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The IBR wallet behind the recovery words, and the renewal rules the two nodes' views drive. */
class CreditTest {
    /**
     * The two keys whose views Credit takes. The wallet's own key is refused below with
     * SecurityException.
     */
    static final String A = Book.VALIDATOR1, B = Book.VALIDATOR2;
    final Book book = new Book(BookTest.WORDS);
    final String phrase = book.create();

    @Test void walletIsDerivedFromTheShieldWordsAndSignsOnlyItsOwnBinding() {
        VaultWallet first = new VaultWallet(phrase, BookTest.WORDS), again = new VaultWallet(phrase, BookTest.WORDS);
        assertEquals(first.address(), again.address());
        assertEquals(first.mnemonic(), again.mnemonic());
        // Deriving twice gives the same address and words. The derived phrase differs from the
        // phrase it came from.
        assertNotEquals(phrase, first.mnemonic());
        assertTrue(VaultWallet.validAddress(first.address()));
        assertEquals(first.address(), VaultWallet.addressOf(first.publicBase64()));
        // Replacing the last character makes validAddress fail, so the check looks at more than
        // the address's form.
        String flipped = first.address().substring(0, 43) + (first.address().endsWith("a") ? "b" : "a");
        assertFalse(VaultWallet.validAddress(flipped));
        // The binding is made over the book key. It verifies only with that key as subject, and
        // binding the vault's own key throws.
        String binding = first.binding(book.pub());
        assertTrue(VaultWallet.verifyBinding(book.pub(), first.publicBase64(), binding));
        assertFalse(VaultWallet.verifyBinding(first.publicBase64(), first.publicBase64(), binding));
        assertThrows(IllegalArgumentException.class, () -> first.binding(first.publicBase64()));
        first.close();
        // After close(), mnemonic() throws, so the words can no longer be read from this instance.
        assertThrows(IllegalStateException.class, first::mnemonic);
    }

    @Test void transfersVerifyOnlyAsSigned() {
        VaultWallet payer = new VaultWallet(phrase, BookTest.WORDS);
        String to = new VaultWallet(new Book(BookTest.WORDS).create(), BookTest.WORDS).address();
        // The number given to signTransfer is checked as the nonce. Verifying with 6 fails, and so
        // does rewriting "nonce":5 to 6 in the text, because the signature covers the original
        // bytes.
        String transfer = payer.signTransfer(to, 5);
        assertTrue(VaultWallet.verifyTransfer(payer.publicBase64(), to, 5, transfer));
        assertFalse(VaultWallet.verifyTransfer(payer.publicBase64(), to, 6, transfer));
        assertFalse(VaultWallet.verifyTransfer(payer.publicBase64(), to, 6, transfer.replace("\"nonce\":5", "\"nonce\":6")));
        // txId gives 64 characters.
        assertEquals(64, VaultWallet.txId(transfer).length());
        // Paying the wallet's own address throws, and so does nonce 0.
        assertThrows(IllegalArgumentException.class, () -> payer.signTransfer(payer.address(), 1));
        assertThrows(IllegalArgumentException.class, () -> payer.signTransfer(to, 0));
    }

    static String view(long height, long funds, long nonce, String to, long start, long until, String ack) {
        // Everything except the parameters is fixed: a 64-character field and the trailing
        // "|0||1|1|" fields. Each test changes one value at a time.
        return "V1|" + height + "|" + "a".repeat(64) + "|" + funds + "|" + nonce + "|" + to + "|" + start + "|" + until
                + "|0||1|1|" + ack;
    }

    @Test void viewsFollowTheirInvariants() {
        String to = new VaultWallet(phrase, BookTest.WORDS).address();
        // With an empty recipient, zero bounds and "OK", the view is valid. A recipient with zero
        // bounds, an unknown acknowledgement, a start of 1,000 after an end of 0, and a two-field
        // record all throw.
        new Credit.View(view(1, 0, 0, "", 0, 0, "OK"), 0);
        assertThrows(IllegalArgumentException.class, () -> new Credit.View(view(1, 0, 0, to, 0, 0, "OK"), 0));
        assertThrows(IllegalArgumentException.class, () -> new Credit.View(view(1, 0, 0, "", 0, 0, "MAYBE"), 0));
        assertThrows(IllegalArgumentException.class, () -> new Credit.View(view(1, 0, 0, to, 1_000, 0, "OK"), 0));
        assertThrows(IllegalArgumentException.class, () -> new Credit.View("V1|1", 0));
        // coins prints eight decimals: 250,000,001 units is 2.50000001.
        assertEquals("2.50000001", Credit.coins(250_000_001L));
        // Freshness counts from the receive time given to the constructor. Received at 1,000, the
        // view is fresh at 30,000 (29 s later) but not at 36,000 (35 s later).
        assertTrue(new Credit.View(view(1, 0, 0, "", 0, 0, "OK"), 1_000).fresh(30_000));
        assertFalse(new Credit.View(view(1, 0, 0, "", 0, 0, "OK"), 1_000).fresh(36_000));
    }

    @Test void renewalNeedsTwoAgreeingNodesAndTheReviewedToken() {
        Credit credit = book.credit();
        long now = Credit.GENESIS + 1_000;
        String to = new VaultWallet(new Book(BookTest.WORDS).create(), BookTest.WORDS).address();
        // With a second argument of 0, state asks the user to finish registering. With 1 and no
        // views yet, it asks for both nodes.
        assertEquals("Finish registering your Shield number to check your balance.", credit.state(now, 0).get("status"));
        assertEquals("Connect to both G1 nodes to verify your Vault balance.", credit.state(now, 1).get("status"));
        String ready = view(3, Credit.PRICE, 4, to, Credit.GENESIS, now, "OK");
        credit.accept(A, ready, now);
        credit.accept(B, view(3, Credit.PRICE, 5, to, Credit.GENESIS, now, "OK"), now);
        // Views that differ only in nonce, 4 against 5, pause payment.
        assertEquals("The two nodes are synchronising. Payment is paused.", credit.state(now, 1).get("status"));
        credit.accept(B, ready, now);
        var state = credit.state(now, 1);
        assertEquals(true, state.get("ready"));
        // Once both keys report the same view, ready is true and the balance shows the view's
        // funds of Credit.PRICE, here 1.00000000.
        assertEquals("1.00000000", state.get("balance"));
        // renew takes only the token issued by state().
        assertThrows(IllegalArgumentException.class, () -> credit.renew("other", now, 1));
        assertThrows(SecurityException.class, () -> credit.accept(book.pub(), ready, now));
        // A validator key gets a W1 request. Any other key gets an empty string.
        String request = credit.query(A, now, true);
        assertTrue(request.startsWith("W1|"));
        assertEquals("", credit.query(book.pub(), now, true));
        credit.renew((String) state.get("token"), now, 1);
        assertEquals("Payment signed. Waiting for both nodes to confirm. Do not pay again.", credit.state(now, 1).get("status"));
        String withTransfer = credit.query(A, now, false);
        // After renew, the next query appends the Base64 transfer after the request and one
        // separator. It verifies with nonce 5, one above the agreed view's nonce of 4.
        String transfer = new String(Base64.getDecoder().decode(withTransfer.substring(request.length() + 1)));
        assertTrue(VaultWallet.verifyTransfer(new VaultWallet(phrase, BookTest.WORDS).publicBase64(), to, 5, transfer));
        // Asking the same node again returns nothing, so the transfer is handed to it only once.
        assertEquals("", credit.query(A, now, false));
        credit.accept(A, view(3, 0, 4, to, Credit.GENESIS, now, "CONFLICT"), now);
        // A CONFLICT acknowledgement from one node turns the status into a wallet-link conflict
        // message.
        assertTrue(((String) credit.state(now, 1).get("status")).startsWith("Wallet link conflict."));
    }
}
