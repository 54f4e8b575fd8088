/*
 * Drives DesktopClient through the text commands action() accepts: a command name on the first
 * line and its arguments on the lines after it. Results are read back from the JSON that action()
 * and state() return. Each test gets an empty temporary folder, so restarts and saved settings are
 * checked by building a second client over the same folder. The JSON is read with a regular
 * expression that finds the first occurrence of a name, which is why state() removes the nested
 * IBR object first. ok() and refused() check the reply's ok flag and, for refusals, the exact user
 * message.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job driven the way the page drives it: action() and state() on a client over a temporary data folder. */
class DesktopClientTest {
    @TempDir Path dir;

    static String field(String json, String name) {
        // Matches "name": followed either by a quoted string that may hold escaped characters, or
        // by a bare value that runs up to a comma, brace or bracket. For {"ok":true,"msg":"Done"}
        // it gives "true" for ok and "Done" for msg.
        Matcher m = Pattern.compile("\"" + name + "\":(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]]*)").matcher(json);
        // Returns null when the name is absent, so a missing field fails the caller's assertEquals
        // instead of throwing.
        if (!m.find()) return null;
        String value = m.group(1);
        // Only the surrounding quotes are removed; escape sequences stay as written.
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    static String ok(DesktopClient client, String body) {
        String reply = client.action(body);
        // The whole reply is the failure message, so a refusal shows its text in the test report.
        assertEquals("true", field(reply, "ok"), reply);
        return reply;
    }

    static void refused(DesktopClient client, String body, String message) {
        String reply = client.action(body);
        assertEquals("false", field(reply, "ok"), reply);
        assertEquals(message, field(reply, "msg"));
    }

    /** A top-level state field; the nested IBR view repeats some names. */
    static String state(DesktopClient client, String name) {
        // [^}]* stops at the first closing brace, so this assumes the ibr object holds no nested
        // object.
        return field(client.state().replaceFirst("\"ibr\":\\{[^}]*}", ""), name);
    }

    /**
     * Phrase from the last wallet() call, which the restore tests replay.
     */
    String words;

    static boolean hasContact(DesktopClient client) {
        String json = client.state();
        // The number and the name are searched for separately in the whole state, so this does not
        // prove they are in the same entry.
        return json.contains("\"n\":\"123456789\"") && json.contains("\"name\":\"Bob\"");
    }

    DesktopClient wallet() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        // Plain "create" opens a wallet and also starts a request for any number.
        words = field(ok(client, "create\n"), "words");
        return client;
    }

    @Test void createGivesTwelveListedWordsAndRequestsAnyNumber() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        // The genesis value is available before any wallet exists.
        assertEquals(Book.genesis(), state(client, "genesis"));
        String[] words = field(ok(client, "create\n"), "words").split(" ");
        assertEquals(12, words.length);
        // The same list is read from the test classpath to check that each word comes from it.
        List<String> list = Files.readAllLines(Path.of(getClass().getResource("/english.txt").toURI()));
        for (String word : words) assertTrue(list.contains(word), word);
        assertEquals("true", state(client, "has"));
        assertEquals("true", state(client, "pending"));
        // Pending right after create while the number is still empty, because confirmation has not
        // arrived.
        assertEquals("", state(client, "n"));
        refused(client, "create\n", "A wallet is already open.");
        // A second create is refused, and so is a second register while the first is pending.
        refused(client, "register\n", "Your request is awaiting confirmation.");
    }

    @Test void restoreAfterRestartGivesTheSameWalletAndItsPrivateData() throws Exception {
        DesktopClient first = wallet();
        String address = state(first, "address");
        ok(first, "contact\n123456789\nBob");
        ok(first, "leave\n");
        DesktopClient restarted = new DesktopClient(dir);
        // After a restart over the same folder, a phrase of twelve repeated words gets the
        // warning, and an unknown first word is rejected.
        refused(restarted, "restore\n" + "abandon ".repeat(12),
                "Enter only the 12 words from Shield. Never use a currency wallet phrase.");
        refused(restarted, "restore\n" + words.replaceFirst("^\\S+", "lorroto"), "Unknown word");
        // Dropping the first word leaves eleven, which is refused.
        refused(restarted, "restore\n" + words.substring(words.indexOf(' ') + 1), "The recovery phrase must contain 12 words");
        // Extra spaces and newlines between words are accepted.
        ok(restarted, "restore\n  " + words.replace(" ", "\n "));
        assertEquals(address, state(restarted, "address"));
        assertEquals("true", state(restarted, "pending"));
        // The address, the pending request and the contact all come back from files in the folder.
        assertTrue(hasContact(restarted));
    }

    @Test void reservedNumberNeedsAValidCode() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        // reserve opens a wallet with twelve words but, unlike create, starts no request.
        assertEquals(12, field(ok(client, "reserve\n"), "words").split(" ").length);
        assertEquals("false", state(client, "pending"));
        String refusal = "Choose a reserved number and enter your code.";
        // These all fail the form check with one message: eight digits, a number that is not
        // reserved, a blank code, a missing code line, and a second line other than
        // confirm-reserved.
        refused(client, "register\nconfirm-reserved\n11111111\nCODE", refusal);
        refused(client, "register\nconfirm-reserved\n123456789\nCODE", refusal);
        refused(client, "register\nconfirm-reserved\n111111111\n ", refusal);
        refused(client, "register\nconfirm-reserved\n111111111", refusal);
        refused(client, "register\nreserved\n111111111\nCODE", refusal);
        refused(client, "register\nconfirm-reserved\n111111111\nABCD", "The code must be 28 characters long.");
        // This code has 34 characters, but without its six dashes it has 28, so it passes the
        // length check and fails validation.
        refused(client, "register\nconfirm-reserved\n111111111\nabcd-efgh-jkmn-pqrs-tvwx-yz01-2345", "Invalid invitation code.");
        assertEquals("false", state(client, "pending"));
        // Plain register still asks for any number after the reserved attempts failed.
        assertEquals("Request sent for confirmation.", field(ok(client, "register\n"), "msg"));
        assertEquals("true", state(client, "pending"));
    }

    @Test void recoveryWordsAndRenewal() throws Exception {
        DesktopClient client = wallet();
        String words = field(ok(client, "ibrBackup\n"), "ibrWords");
        assertEquals(12, words.split(" ").length);
        // ibrBackup gives the same twelve words on each call.
        assertEquals(words, field(ok(client, "ibrBackup\n"), "ibrWords"));
        assertTrue(state(client, "address").startsWith("demo1"));
        // The wallet address starts with demo1 while the IBR address in the state starts with
        // ibr1. Both use the name address, hence the stripping in state().
        assertTrue(client.state().contains("\"address\":\"ibr1"));
        // Renewal is refused until the number is confirmed.
        refused(client, "ibrRenew\ntoken", "Confirm your number first.");
    }

    @Test void categoriesAreSavedAndReadBack() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        // Categories default to 255, accept 22, and refuse 256 and -1. The saved value is read
        // back by a new client.
        assertEquals("255", state(client, "categories"));
        assertEquals("Categories saved on this computer.", field(ok(client, "categories\n22"), "msg"));
        refused(client, "categories\n256", "Invalid category selection.");
        refused(client, "categories\n-1", "Invalid category selection.");
        assertEquals("22", state(new DesktopClient(dir), "categories"));
    }

    @Test void updateSettingsAreSavedAndABadDomainRefused() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        ok(client, "updateSettings\n0\nExample.ORG:443");
        // Credentials or a path are refused, as is a non-numeric option below.
        refused(client, "updateSettings\n1\nhttps://user@example.org/path", "Enter the HTTPS domain name only, without paths or credentials.");
        refused(client, "updateSettings\nyes\nexample.org", "Invalid options.");
        DesktopClient restarted = new DesktopClient(dir);
        assertEquals("https://example.org", state(restarted, "domain"));
        assertEquals("false", state(restarted, "notifyUpdates"));
        // An empty domain line brings back the default source.
        ok(restarted, "updateSettings\n0\n");
        assertEquals("https://release-source.example", state(restarted, "domain"));
    }

    @Test void damagedOptionsKeepTheDefaults() throws Exception {
        // The file holds categories, domain and a flag, one per line. A category of 300 makes the
        // client keep every default, not only the category.
        Files.writeString(dir.resolve("optiuni.txt"), "300\nexample.org\n0\n");
        DesktopClient client = new DesktopClient(dir);
        assertEquals("255", state(client, "categories"));
        assertEquals("https://release-source.example", state(client, "domain"));
        // Here the category 12 is valid, but the domain has a path, and categories still stay at
        // 255: one bad line discards the whole file.
        Files.writeString(dir.resolve("optiuni.txt"), "12\nexample.org/path\n0\n");
        assertEquals("255", state(new DesktopClient(dir), "categories"));
    }

    @Test void updateCheckReportsUnavailableAndDownloadNeedsAnOffer() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        ok(client, "updateCheck\n");
        // The check runs in the background. This polls up to 100 times at 50 ms, about 5 s, until
        // updating turns false.
        for (int i = 0; i < 100 && !"false".equals(state(client, "updating")); i++) Thread.sleep(50);
        assertEquals("Update check unavailable. Check Tor and the signed release source.", state(client, "updateStatus"));
        // A download naming a release that was never offered is refused.
        refused(client, "download\napp/" + "0".repeat(64), "The available release has changed. Check again.");
    }

    @Test void transportNeedsTurnForWebRtc() throws Exception {
        DesktopClient client = wallet();
        assertEquals("Video via Tor.", field(ok(client, "transport\ntor"), "msg"));
        // Both TURN modes wait for authorisation, and rtc stays false.
        refused(client, "transport\nturn", "Waiting for TURN authorisation from G1.");
        refused(client, "transport\nconfirm-direct", "Waiting for TURN authorisation from G1.");
        // Only the named modes are accepted.
        refused(client, "transport\nudp", "Select a video mode.");
        assertEquals("false", state(client, "rtc"));
    }

    @Test void relayChoiceIsPersisted() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        assertEquals("auto", state(client, "relay"));
        ok(client, "relay\nshield");
        // The choice is saved as bare text in retea.txt.
        assertEquals("shield", Files.readString(dir.resolve("retea.txt")));
        // An address is refused; only the named choices are accepted.
        refused(client, "relay\n127.0.0.1", "Choose a Tor connection.");
        assertEquals("shield", state(new DesktopClient(dir), "relay"));
        ok(client, "relay\nauto");
        assertEquals("auto", state(new DesktopClient(dir), "relay"));
    }

    @Test void contactsAreAddedAndRemoved() throws Exception {
        DesktopClient client = wallet();
        // The formatted number is saved as the nine digits 123456789, which hasContact looks for.
        ok(client, "contact\n+00 (123) 456-789\nBob");
        assertTrue(hasContact(client));
        // Names are limited to 40 characters, and the number must have nine digits.
        refused(client, "contact\n123456789\n" + "x".repeat(41), "Use a name up to 40 characters long.");
        refused(client, "contact\n12345678\nBob", "Enter nine digits.");
        // An empty name removes the contact.
        ok(client, "contact\n123456789\n");
        assertTrue(client.state().contains("\"contacts\":[]"));
    }

    @Test void blockAndUnblock() throws Exception {
        DesktopClient client = wallet();
        assertEquals("Number blocked.", field(ok(client, "block\n123-456-789"), "msg"));
        assertTrue(client.state().contains("\"blocked\":[\"123456789\"]"));
        // A prefix of +01 before nine digits is refused, while the contact test above accepts +00
        // (123) 456-789.
        refused(client, "block\n+01123456789", "Enter nine digits.");
        assertEquals("Number unblocked.", field(ok(client, "unblock\n123456789"), "msg"));
        assertTrue(client.state().contains("\"blocked\":[]"));
        // With no incoming call, blocking it reports a timeout.
        refused(client, "blockIncoming\nsession", "Call timed out.");
    }

    @Test void whoMayCall() throws Exception {
        DesktopClient client = wallet();
        assertEquals("Only contacts can call you.", field(ok(client, "privacy\nonly"), "msg"));
        assertEquals("true", state(client, "only"));
        refused(client, "privacy\nnone", "Choose who can call you.");
        assertEquals("New numbers can also call you.", field(ok(client, "privacy\nall"), "msg"));
        assertEquals("false", state(client, "only"));
    }

    @Test void callsNeedAConfirmedNumber() throws Exception {
        DesktopClient client = wallet();
        // Calls wait until both nodes confirm the number. Answering with nothing ringing reports a
        // timeout, and the phase stays idle.
        refused(client, "audio\n123456789", "Both nodes must confirm the number.");
        refused(client, "video\n123456789", "Both nodes must confirm the number.");
        refused(client, "answer\n", "Call timed out.");
        assertEquals("idle", state(client, "phase"));
    }

    @Test void endAndClearHistory() throws Exception {
        DesktopClient client = new DesktopClient(dir);
        // end is accepted without a wallet.
        ok(client, "end\n");
        DesktopClient open = wallet();
        ok(open, "clear\n");
        // clear accepts a millisecond value as well as no argument. A non-numeric value gives ok
        // false.
        ok(open, "clear\n1767225600000");
        assertTrue(open.state().contains("\"history\":[]"));
        assertEquals("false", field(open.action("clear\nyesterday"), "ok"));
    }

    @Test void leaveClosesTheWallet() throws Exception {
        DesktopClient client = wallet();
        assertEquals("Wallet closed.", field(ok(client, "leave\n"), "msg"));
        assertEquals("false", state(client, "has"));
        assertEquals("", state(client, "address"));
        // Leaving also clears the Tor status.
        assertEquals("", state(client, "torStatus"));
        refused(client, "contact\n123456789\nBob", "Open a wallet.");
        refused(client, "ibrBackup\n", "Open a wallet.");
        // Without a wallet, even an unknown command gets "Open a wallet.", while with one open it
        // gets "Command unavailable.", so the wallet check comes first.
        refused(client, "nothing\n", "Open a wallet.");
        refused(wallet(), "nothing\n", "Command unavailable.");
    }

    @Test void damagedLocalFilesAreRefused() throws Exception {
        DesktopClient client = wallet();
        String address = state(client, "address");
        ok(client, "leave\n");
        // The name is built from the first twelve characters of the genesis value and the wallet
        // address.
        Path ledger = dir.resolve("numar-" + Book.genesis().substring(0, 12) + "-" + address + ".log");
        String saved = Files.readString(ledger);
        // Padding the file with x up to 851 characters makes restore refuse it, and no wallet is
        // opened.
        Files.writeString(ledger, saved + "x".repeat(851 - saved.length()));
        refused(client, "restore\n" + words, "Could not read the number file. Check the local data.");
        assertEquals("false", state(client, "has"));
        Files.writeString(ledger, saved);
        // Sixty-four zero bytes in the private file do not stop the restore, but readable is false
        // and contact changes are refused.
        Files.write(dir.resolve("privat-" + address + ".gcm"), new byte[64]);
        ok(client, "restore\n" + words);
        assertEquals("false", state(client, "readable"));
        refused(client, "contact\n123456789\nBob", "Could not open private data for this wallet.");
    }
}
