/*
 * Obtains an AES key from a Shield node and uses it once to decrypt and verify a pinned package.
 * activate snapshots the wallet identity, walks the routes from ShieldRoute, connects directly or
 * through an onion endpoint, checks the peer against ShieldPin.ID, sends the ledger with the
 * device public key and RSA-unwraps the returned key into a lease. valid binds a lease to one Book
 * instance, its current wallet and card, and a 24-hour window on two clocks. open wipes the key on
 * every call, so each lease decrypts at most once.
 */
package app.lorroto.demo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class ShieldLease implements AutoCloseable {
    /**
     * 86,400,000 ms is 24 hours, applied to both the monotonic and the wall-clock age.
     */
    private static final long PERIOD = 86_400_000L;
    private static volatile String target = "";

    /**
     * Null becomes the empty string; activate compares this field with its own snapshot to abandon
     * a run when the selection changes.
     */
    static void server(String value) { target = value == null ? "" : value.trim(); }

    private final String wallet;
    private final String number;
    private final Book owner;
    private final long issued;
    private final long mono;
    private byte[] secret;
    private volatile boolean closed;

    private ShieldLease(Book book, String pub, String card, byte[] key) {
        owner = book; wallet = pub; number = card; secret = key;
        issued = System.currentTimeMillis(); mono = System.nanoTime();
    }

    boolean valid(Book book) {
        long age = (System.nanoTime() - mono) / 1_000_000L;
        long real = System.currentTimeMillis() - issued;
        // Both ages must stay under PERIOD, and the wall clock may read up to 2,000 ms before
        // issue. owner is compared by identity, so an equal but different Book fails.
        if (closed || owner != book || age < 0L || age >= PERIOD ||
                real < -2_000L || real >= PERIOD) return false;
        // Takes the same Book lock as activate's snapshot, so pub, number and active are read
        // together.
        synchronized (book) {
            return wallet.equals(book.pub()) && number.equals(book.number()) &&
                    book.active(number);
        }
    }

    private static void require(boolean ok) throws GeneralSecurityException {
        if (!ok) throw new GeneralSecurityException("Shield activation unavailable.");
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * An empty value triggers local UDP discovery; any other value is one endpoint, left
     * unresolved when onion so no local DNS lookup happens.
     */
    private static List<InetSocketAddress> discover(String value) throws Exception {
        if (!value.isEmpty()) {
            RelayFrames.Endpoint endpoint = new RelayFrames.Endpoint(value);
            return endpoint.onion() ?
                    Collections.singletonList(InetSocketAddress.createUnresolved(
                            endpoint.host, endpoint.port)) :
                    Collections.singletonList(
                            new InetSocketAddress(endpoint.host, endpoint.port));
        }
        Set<InetSocketAddress> found = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Probes go to loopback, the limited broadcast address and each up, non-loopback
            // interface's site-local broadcast; interface errors are ignored so the first two
            // still go out.
            Set<InetAddress> targets = new LinkedHashSet<>();
            targets.add(InetAddress.getByName("127.0.0.1"));
            targets.add(InetAddress.getByName("255.255.255.255"));
            try {
                for (NetworkInterface wifi : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!wifi.isUp() || wifi.isLoopback()) continue;
                    for (InterfaceAddress address : wifi.getInterfaceAddresses()) {
                        if (address.getBroadcast() != null &&
                                address.getAddress().isSiteLocalAddress()) {
                            targets.add(address.getBroadcast());
                        }
                    }
                }
            } catch (Exception ignored) {}
            byte[] request = ascii("BRV6?" + Book.genesis());
            for (InetAddress target : targets) {
                try { socket.send(new DatagramPacket(request, request.length, target, 47817)); }
                catch (IOException ignored) {}
            }
            long deadline = System.nanoTime() +
                    TimeUnit.MILLISECONDS.toNanos(900L);
            byte[] reply = new byte[64];
            // At most three nodes within 900 ms: the first wait is 450 ms, later ones 75 ms, and a
            // timeout after any find ends the search.
            while (System.nanoTime() < deadline && found.size() < 3) {
                socket.setSoTimeout(found.isEmpty() ? 450 : 75);
                DatagramPacket packet = new DatagramPacket(reply, reply.length);
                try { socket.receive(packet); }
                catch (SocketTimeoutException done) { if (!found.isEmpty()) break; continue; }
                InetAddress source = packet.getAddress();
                // Replies count only from port 47817 on a local source and must be "BRV6!" plus 1
                // to 5 digits; "BRV6!47809" yields 47809, "BRV6!70000" fails the range check.
                if (packet.getPort() == 47817 && (source.isLoopbackAddress() ||
                        source.isSiteLocalAddress() || source.isLinkLocalAddress())) {
                    String answer = new String(reply, 0, packet.getLength(), StandardCharsets.US_ASCII);
                    if (answer.matches("BRV6![0-9]{1,5}")) {
                        int port = Integer.parseInt(answer.substring(5));
                        if (port > 0 && port < 65536) found.add(new InetSocketAddress(source, port));
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }

    static ShieldLease activate(Book book, KeyPair device) throws Exception {
        String walletId, card;
        synchronized (book) {
            walletId = book.pub(); card = book.number();
            // The card must be 9 characters and active, else activation fails before any network
            // use.
            require(!walletId.isEmpty() && card.length() == 9 && book.active(card));
        }
        // Each address's failure replaces this, and the last one is thrown when no route yields a
        // lease.
        Exception last = new IOException("Start the Shield node or enter its address in Settings.");
        String requested = target;
        for (String value : ShieldRoute.prioritized(requested)) {
            for (InetSocketAddress address : discover(value)) {
                // A target change or interrupt aborts the whole run rather than trying further
                // addresses.
                if (!requested.equals(target) || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Network selection changed.");
                }
                try (Socket socket = new Socket()) {
                    if (address.isUnresolved()) {
                        RelayFrames.Endpoint endpoint = new RelayFrames.Endpoint(value);
                        if (!endpoint.onion()) throw new IOException();
                        endpoint.connect(socket);
                    } else {
                        // Direct connections get a 2,400 ms connect and 4,800 ms read timeout.
                        socket.connect(address, 2_400);
                        socket.setSoTimeout(4_800);
                        socket.setTcpNoDelay(true);
                    }
                    if (!requested.equals(target)) {
                        throw new IOException("Network selection changed.");
                    }
                    DataOutputStream pre = new DataOutputStream(socket.getOutputStream());
                    pre.writeInt(0x42524136); pre.flush();
                    try (Wire wire = new Wire(socket, true, walletId, book::sign)) {
                        // Wire signs with the wallet key via book::sign; the peer key it reports
                        // must equal the pinned one.
                        require(ShieldPin.ID.equals(wire.peerPub));
                        byte[] spki = device.getPublic().getEncoded();
                        byte[] ledger = ascii(book.dump());
                        ByteArrayOutputStream raw = new ByteArrayOutputStream();
                        DataOutputStream body = new DataOutputStream(raw);
                        // Genesis and card as writeUTF strings, then the encoded device key and
                        // ASCII ledger, each after a 4-byte length.
                        body.writeUTF(Book.genesis()); body.writeUTF(card);
                        body.writeInt(spki.length); body.write(spki);
                        body.writeInt(ledger.length); body.write(ledger);
                        body.flush();
                        wire.send(0x33, raw.toByteArray());
                        Wire.Frame answer = wire.read();
                        // 256 bytes is the RSA ciphertext length for a 2048-bit device key.
                        require(answer.kind == 0x34 && answer.data.length == 256);
                        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                        // OAEP uses SHA-256 as digest and SHA-1 inside MGF1; the node must use the
                        // same pair.
                        unwrap.init(Cipher.DECRYPT_MODE, device.getPrivate(),
                                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                                        PSource.PSpecified.DEFAULT));
                        byte[] key = unwrap.doFinal(answer.data);
                        // Built before the checks so close() zeroes the key when it is not 32
                        // bytes or the selection or wallet changed.
                        ShieldLease lease = new ShieldLease(book, walletId, card, key);
                        if (key.length != 32 || !requested.equals(target) || !lease.valid(book)) {
                            lease.close();
                            throw new GeneralSecurityException("The wallet has changed.");
                        }
                        return lease;
                    }
                } catch (Exception error) { last = error; }
            }
        }
        throw last;
    }

    private synchronized void wipe() {
        if (secret != null) Arrays.fill(secret, (byte) 0);
        secret = null;
    }

    @Override public synchronized void close() { closed = true; wipe(); }

    /**
     * The finally block wipes the key on success or failure, so a second call fails the first
     * require; raw is closed on return.
     */
    synchronized byte[] open(InputStream raw) throws Exception {
        byte[] plain = null;
        boolean completed = false;
        try (DataInputStream in = new DataInputStream(raw)) {
            require(secret != null && valid(owner));
            plain = Updates.openAI(secret);
            if (plain != null) {
                require(valid(owner));
                completed = true; return plain;
            }
            byte[] nonce = new byte[12];
            // Exactly a 12-byte nonce and 9,291,668 bytes of ciphertext with tag; short input
            // fails readFully, extra bytes fail the EOF check.
            byte[] framed = new byte[9_291_668];
            in.readFully(nonce); in.readFully(framed); require(in.read() == -1);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
                    new GCMParameterSpec(128, nonce));
            // Associated data binds the ciphertext to this genesis and the pinned hash; doFinal
            // throws on any tag mismatch.
            cipher.updateAAD(ascii("Brivacoin/Shield/06/" + Book.genesis() + "/" +
                    ShieldPin.HASH));
            plain = cipher.doFinal(framed);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain);
            StringBuilder out = new StringBuilder();
            // Character.forDigit yields lowercase hex, matching ShieldPin.HASH.
            for (byte item : hash) {
                out.append(Character.forDigit((item >> 4) & 15, 16))
                        .append(Character.forDigit(item & 15, 16));
            }
            // Revalidated after decryption so a lease that expired meanwhile returns nothing.
            require(out.toString().equals(ShieldPin.HASH) && valid(owner));
            completed = true; return plain;
        } finally {
            wipe();
            // A failed check leaves no decrypted bytes behind.
            if (!completed && plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
