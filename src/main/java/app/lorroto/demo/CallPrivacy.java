/*
 * Stores a per-wallet contact list, block list and contacts-only switch in an AES-GCM file under
 * root, and decides whether a call with a given number and account key may go ahead. load must run
 * for the current book before any change. contact, setting and change then check that the path
 * still matches that book, edit the TreeMaps, and have write re-encrypt the whole state. Contacts
 * and blocked numbers carry a pinned account key that permit compares with the key offered on a
 * call. If the file cannot be read, the object stays unreadable and permit refuses every call.
 */
package app.lorroto.demo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class CallPrivacy {
    /**
     * Window length of 60_000_000_000 time units, which is one minute when the timestamps passed
     * in are nanoseconds.
     */
    private static final long MINUTE = 60_000_000_000L;
    /**
     * MAGIC must open every decrypted payload. MAX caps the contact list and the block list
     * separately, which keeps both counts inside the unsigned short written to the file.
     */
    private static final int MAGIC = 0x42565031; private static final int MAX = 500;
    /**
     * Sliding-window limiter over accepted attempts. Only the head is tested for expiry, so
     * timestamps must arrive in non-decreasing order.
     */
    static final class Window {
        private record Event(String pub, long at, boolean unknown) {}
        private final ArrayDeque<Event> events = new ArrayDeque<>();
        void clear() { events.clear(); }
        /** Caller selects incoming/outgoing window. Unknown attempts are capped independently. */
        boolean accept(String pub, long at, boolean unknown) {
            while (!events.isEmpty() && at - events.getFirst().at >= MINUTE) events.removeFirst();
            // Counts attempts inside the window from this account key and attempts marked unknown
            // from any key.
            int perAccount = 0; int unknownN = 0;
            for (var e : events) { if (e.pub.equals(pub)) perAccount++; if (e.unknown) unknownN++; }
            // Limits within one window are 3 per key, 8 unknown and 40 in total. For example, a
            // fourth attempt from one key returns false until its first event expires. Rejected
            // attempts are not stored, so they never lengthen a block.
            if (perAccount >= 3 || (unknown && unknownN >= 8) || events.size() >= 40) return false;
            events.addLast(new Event(pub, at, unknown)); return true;
        }
    }
    /**
     * path stays null until load. After a failed load, readable is false and only is forced true.
     */
    private final Path root; private Path path; private boolean readable = true, only;
    /**
     * blocked maps a number to its pinned key, or "" if none is known yet. pins maps a contact's
     * number to its key. TreeMap order fixes the order in which records are written.
     */
    private final TreeMap<String, String> blocked = new TreeMap<>(), contacts = new TreeMap<>(), pins = new TreeMap<>();
    private final Window incoming = new Window(), outgoing = new Window();
    private final SecureRandom random = new SecureRandom();

    CallPrivacy(Path root) { this.root = root; }
    boolean readable() { return readable; }
    boolean only() { return only; }
    Map<String, String> contacts() { return Collections.unmodifiableMap(contacts); }
    Set<String> blockedNumbers() { return Collections.unmodifiableSet(blocked.keySet()); }
    /**
     * An empty pub is never matched against the values, because unpinned blocked entries hold ""
     * and would otherwise match.
     */
    boolean blocked(String number, String pub) { return blocked.containsKey(number) || pub != null && !pub.isEmpty() && blocked.containsValue(pub); }

    void reset() { only = false; readable = true; path = null; blocked.clear(); contacts.clear(); pins.clear(); incoming.clear(); outgoing.clear(); }
    void load(Book book) {
        // path is set before the existence check, so a wallet that has no file yet can still be
        // saved later.
        reset(); path = root.resolve("privat-" + book.address() + ".gcm");
        // A missing file leaves an empty, readable state.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return;
        // Any exception here, including a GCM tag mismatch or bad Base64, ends in reset with
        // readable false and only true, so calls fail closed.
        try {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 160_000) throw new IOException();
            byte[] plain = crypt(book, false, Files.readAllBytes(path));
            try (var in = new DataInputStream(new ByteArrayInputStream(plain))) {
                // Payload layout: magic, only flag, then a count and records of number, name and
                // pin, then a count and records of number and pin.
                if (in.readInt() != MAGIC) throw new IOException(); only = in.readBoolean();
                int n = in.readUnsignedShort(); if (n > MAX) throw new IOException();
                for (int i = 0; i < n; i++) { String num = readNumber(in); String name = in.readUTF(); String pin = readPin(in);
                    // Duplicate numbers make the whole file invalid. An empty pin leaves the
                    // contact unpinned.
                    if (name.isBlank() || name.length() > 40 || contacts.put(num, name) != null) throw new IOException(); if (!pin.isEmpty()) pins.put(num, pin); }
                n = in.readUnsignedShort(); if (n > MAX) throw new IOException();
                for (int i = 0; i < n; i++) { String bad = readNumber(in), oldPin = readPin(in); if (blocked.put(bad, oldPin) != null) throw new IOException(); }
                // Trailing bytes after the last record are also treated as damage.
                if (in.available() != 0) throw new IOException();
            } finally { Arrays.fill(plain, (byte) 0); }
        } catch (Exception ex) { reset(); readable = false; only = true; }
    }
    private static String readNumber(DataInputStream in) throws IOException { String s = in.readUTF(); if (!s.matches("[0-9]{9}")) throw new IOException(); return s; }
    /**
     * A pin is either empty or Base64 of exactly 32 bytes. Invalid Base64 throws
     * IllegalArgumentException, which load's catch also handles.
     */
    private static String readPin(DataInputStream in) throws IOException { String s = in.readUTF(); if (!s.isEmpty() && Base64.getDecoder().decode(s).length != 32) throw new IOException(); return s; }
    private byte[] crypt(Book book, boolean encrypt, byte[] payload) throws Exception {
        byte[] salt = new byte[16], nonce = new byte[12];
        // The file is salt(16) | nonce(12) | ciphertext with a 16-byte tag, so 44 bytes is the
        // shortest possible valid file.
        if (encrypt) { random.nextBytes(salt); random.nextBytes(nonce); } else { if (payload.length < 44) throw new IOException(); System.arraycopy(payload, 0, salt, 0, 16); System.arraycopy(payload, 16, nonce, 0, 12); }
        // The 256-bit AES key is derived from the book's words with PBKDF2-HMAC-SHA256 over
        // 180,000 iterations and a fresh random salt on every save.
        char[] words = book.words().toCharArray(); PBEKeySpec spec = new PBEKeySpec(words, salt, 180_000, 256); Arrays.fill(words, '\0'); byte[] key = null;
        try { key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The AAD binds the data to the genesis value and this wallet's pub, so a file moved
            // to another wallet or chain fails authentication even under the same words.
            cipher.updateAAD(("Briva/private/1/" + Book.genesis() + "/" + book.pub()).getBytes(StandardCharsets.UTF_8));
            if (!encrypt) return cipher.doFinal(payload, 28, payload.length - 28);
            byte[] ct = cipher.doFinal(payload); return ByteBuffer.allocate(28 + ct.length).put(salt).put(nonce).put(ct).array();
        } finally { spec.clearPassword(); if (key != null) Arrays.fill(key, (byte) 0); }
    }
    private void write(Book book) {
        // After a failed load, writes are refused so that empty in-memory state cannot replace an
        // unreadable file on disk.
        if (!readable || path == null) throw new IllegalStateException("Could not open your private file. Calls are paused.");
        Path tmp = null;
        // On any failure, the state is reloaded from disk so memory matches the last saved file,
        // and then an error is thrown. The finally block removes a temp file that was left behind.
        try { var baos = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(baos)) {
                out.writeInt(MAGIC); out.writeBoolean(only); out.writeShort(contacts.size());
                for (var e : contacts.entrySet()) { out.writeUTF(e.getKey()); out.writeUTF(e.getValue()); out.writeUTF(pins.getOrDefault(e.getKey(), "")); }
                out.writeShort(blocked.size());
                for (var e : blocked.entrySet()) { out.writeUTF(e.getKey()); out.writeUTF(e.getValue()); }
            }
            // The temp file is created in the same directory as the target, so the following
            // rename can replace it in one step.
            byte[] plaintext = baos.toByteArray(); tmp = Files.createTempFile(root, "privat-", ".tmp");
            try { Files.write(tmp, crypt(book, true, plaintext)); } finally { Arrays.fill(plaintext, (byte) 0); }
            // Falls back to a plain replace where the file system cannot move atomically.
            try { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ex) { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception ex) { load(book); throw new IllegalStateException("Could not save your changes. Check disk space and permissions."); }
        finally { if (tmp != null) try { Files.deleteIfExists(tmp); } catch (IOException ignored) {} }
    }
    /**
     * Also refuses when the loaded path belongs to another address, meaning the book changed
     * without a new load.
     */
    private void ensure(Book book) { if (!readable || path == null || !book.hasWallet() || !path.equals(root.resolve("privat-" + book.address() + ".gcm"))) throw new IllegalStateException("Could not open private data for this wallet."); }
    /**
     * The number must be exactly nine digits and must differ from the wallet's own number.
     */
    private void validate(Book book, String number) { ensure(book); if (number == null || !number.matches("[0-9]{9}") || number.equals(book.number())) throw new IllegalArgumentException("Enter another person's number."); }
    /**
     * Returns "" when the book has no owner for the number.
     */
    private static String owner(Book book, String number) { return Objects.toString(book.owner(number), ""); }
    /**
     * An empty name deletes the contact and its pin. A known owner replaces any earlier pin.
     * Without an owner, an earlier pin is kept. The full-list check applies only to numbers not
     * yet saved.
     */
    void contact(Book book, String number, String name) { validate(book, number); if (name.isEmpty()) { contacts.remove(number); pins.remove(number); } else { if (name.length() > 40 || name.isBlank() || name.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Enter a name of up to 40 characters."); if (!contacts.containsKey(number) && contacts.size() >= MAX) throw new IllegalStateException("Your contact list is full."); contacts.put(number, name); String pub = owner(book, number); if (!pub.isEmpty()) pins.put(number, pub); } write(book); }
    void setting(Book book, boolean on) { ensure(book); only = on; write(book); }
    /**
     * The key stored for a block is, in order of preference, the current owner, the contact pin,
     * the earlier blocked value, or "". Unblocking drops the entry entirely.
     */
    void change(Book book, String number, boolean block) { validate(book, number); if (block) { if (!blocked.containsKey(number) && blocked.size() >= MAX) throw new IllegalStateException("Your block list is full."); String pub = owner(book, number); blocked.put(number, pub.isEmpty() ? pins.getOrDefault(number, blocked.getOrDefault(number, "")) : pub); } else blocked.remove(number); write(book); }
    /** Fills in first-seen account bindings for existing records. */
    void bind(Book book) { if (!readable || path == null || !book.hasWallet()) return; boolean changed = false;
        // Only unpinned contacts get a key, so an existing binding is never overwritten.
        for (String key : contacts.keySet()) if (!pins.containsKey(key)) { String owner = owner(book, key); if (!owner.isEmpty()) { pins.put(key, owner); changed = true; } }
        // setValue on a TreeMap entry updates the map in place without restructuring it.
        for (var e : blocked.entrySet()) if (e.getValue().isEmpty()) { String owner = owner(book, e.getKey()); if (!owner.isEmpty()) { e.setValue(owner); changed = true; } }
        if (changed) write(book); }

    /** A saved contact must use its pinned account; other accounts are rate-limited as unknown. */
    boolean permit(boolean calling, String caller, String pub, long now) { if (!readable || path == null || pub == null || pub.isEmpty() || blocked(caller, pub)) return false;
        // A call is exact only when the caller is a saved contact and pub equals that contact's
        // pin.
        boolean exact = contacts.containsKey(caller) && pub.equals(pins.get(caller));
        // A saved contact calling with a different key is refused outright, and so is a contact
        // that has no pin.
        if (contacts.containsKey(caller) && !exact) return false;
        if (calling && only && !exact) return false;
        // The calling flag chooses the window. Exact matches are not counted toward the unknown
        // cap.
        return (calling ? incoming : outgoing).accept(pub, now, !exact); }
}
