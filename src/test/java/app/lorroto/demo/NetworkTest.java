/*
 * Tests the network layer by running both ends of each channel in one JVM over loopback. connect
 * starts a server socket, runs the responder on a pool thread and the initiator on the test
 * thread, and hands back both results or exceptions, so a test can check how each side failed.
 * wires builds on it to give a pair of handshaken Wire ends, which the frame and relay-state tests
 * then use. The TURN section adds small hand-built STUN message helpers that drive a PeerTurn
 * relay over a UDP socket. ShieldRoute keeps its healthy-host choice in static state, which the
 * route test resets before it returns.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The channels calls and relays run over: Wire, relay frames, endpoints, routes and the paired TURN relay. */
class NetworkTest {
    /**
     * Every socket binds to loopback, so these tests open no outside connections.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * One party of a connection: it gets its end of the socket and returns a result or throws.
     */
    interface Side { Object run(Socket socket) throws Exception; }

    /** Runs the initiator here and the responder on another thread over one loopback connection. */
    static Object[] connect(Side initiator, Side responder) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 suits the single connection each call
        // makes; the try closes the listener once both sides are done.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            // The responder blocks in accept, so it must run off the test thread before the
            // initiator connects; a checked failure is wrapped so the future completes
            // exceptionally.
            var other = CompletableFuture.supplyAsync(() -> {
                try { return responder.run(server.accept()); } catch (Exception e) { throw new CompletionException(e); }
            });
            Object mine;
            // An initiator failure becomes its result instead of propagating, so a test can still
            // see what the responder did.
            try { mine = initiator.run(new Socket(LOOPBACK, server.getLocalPort())); }
            catch (Exception e) { mine = e; }
            // Waits at most ten seconds for the responder; a failed responder puts its cause in
            // the second slot, so each slot holds either a result or an exception.
            try { return new Object[] {mine, other.get(10, TimeUnit.SECONDS)}; }
            catch (ExecutionException e) { return new Object[] {mine, e.getCause()}; }
        }
    }

    /**
     * A fresh Book built from the shared test words, with create called on it.
     */
    static Book wallet() { Book book = new Book(BookTest.WORDS); book.create(); return book; }

    static Wire[] wires(Book a, Book b) throws Exception {
        // The first end is the initiator and the second the responder; each proves its own public
        // key with its own signing method.
        Object[] ends = connect(s -> new Wire(s, true, a.pub(), a::sign), s -> new Wire(s, false, b.pub(), b::sign));
        return new Wire[] {(Wire) ends[0], (Wire) ends[1]};
    }

    @Test void wireProvesBothKeysAndCarriesFrames() throws Exception {
        Book a = wallet(), b = wallet();
        Wire[] w = wires(a, b);
        // After the handshake each end holds the other's key, and both ends derive the same code.
        assertEquals(b.pub(), w[0].peerPub);
        assertEquals(a.pub(), w[1].peerPub);
        assertEquals(w[0].code, w[1].code);
        // Three frames sent back to back must arrive whole and in order.
        for (int i = 0; i < 3; i++) w[0].send(4, ("number " + i).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 3; i++) {
            Wire.Frame frame = w[1].read();
            assertEquals(4, frame.kind);
            assertEquals("number " + i, new String(frame.data, StandardCharsets.UTF_8));
        }
        // The size limit depends on the kind: kind 1 refuses 4097 bytes and kind 0 is refused even
        // with one byte, while kind 2 below carries 65536.
        assertThrows(IllegalArgumentException.class, () -> w[1].send(1, new byte[4097]));
        assertThrows(IllegalArgumentException.class, () -> w[1].send(0, new byte[1]));
        w[1].send(2, new byte[65536]);
        assertEquals(65536, w[0].read().data.length);
        // Closing one end makes the next read on the other end fail.
        w[0].close();
        assertThrows(Exception.class, w[1]::read);
    }

    @Test void wireRefusesAForgedIdentityAndTwoInitiators() throws Exception {
        Book a = wallet(), b = wallet(), c = wallet();
        // c signs while a's key is claimed, so the signature does not match the key and both ends
        // must fail the handshake.
        Object[] forged = connect(s -> new Wire(s, true, a.pub(), c::sign), s -> new Wire(s, false, b.pub(), b::sign));
        assertTrue(forged[0] instanceof Exception && forged[1] instanceof Exception);
        // Two initiators cannot agree on roles, so both ends fail.
        Object[] twins = connect(s -> new Wire(s, true, a.pub(), a::sign), s -> new Wire(s, true, b.pub(), b::sign));
        assertTrue(twins[0] instanceof Exception && twins[1] instanceof Exception);
        // Both ends proving the same key is refused as well.
        Object[] same = connect(s -> new Wire(s, true, a.pub(), a::sign), s -> new Wire(s, false, a.pub(), a::sign));
        assertTrue(same[0] instanceof Exception && same[1] instanceof Exception);
    }

    @Test void relayFramesRoundTripAndRejectWhatTheyDoNotExpect() throws Exception {
        Wire[] w = wires(wallet(), wallet());
        // peer gets a 32-byte value and idle gets none, so idle must come back present but mapped
        // to null.
        String peer = Book.VALIDATOR1, idle = Book.VALIDATOR2;
        Map<String, byte[]> values = new LinkedHashMap<>();
        values.put(peer, new byte[32]);
        RelayFrames.update(w[0], RelayFrames.STATE09, "journal", new java.util.LinkedHashSet<>(java.util.List.of(peer, idle)),
                values, "page", "turn ticket", "extra");
        RelayFrames state = new RelayFrames(w[1], RelayFrames.STATE09);
        assertEquals("journal", state.dump);
        assertEquals("page", state.validate);
        assertEquals("turn ticket", state.turn);
        assertEquals("extra", state.extra);
        assertArrayEquals(new byte[32], state.peers.get(peer));
        assertTrue(state.peers.containsKey(idle) && state.peers.get(idle) == null);
        // A poll with a null dump and no peers decodes dump as null, not as an empty string.
        RelayFrames.update(w[0], RelayFrames.POLL09, null, Set.of(), null, "", "");
        RelayFrames poll = new RelayFrames(w[1], RelayFrames.POLL09);
        assertNull(poll.dump);
        assertEquals("", poll.extra);
        // An extra field holding a line break makes update throw IOException.
        assertThrows(IOException.class, () -> RelayFrames.update(w[0], RelayFrames.POLL09, "", Set.of(), null, "", "bad\n"));
        // POLL09 needs the trailing fields, so the shorter call is refused for it while the same
        // call works for POLL.
        assertThrows(IOException.class, () -> RelayFrames.update(w[0], RelayFrames.POLL09, "", Set.of(), null));
        RelayFrames.update(w[0], RelayFrames.POLL, "", Set.of(), null);
        // The reader checks the frame type: a POLL frame read as STATE is an IOException.
        assertThrows(IOException.class, () -> new RelayFrames(w[1], RelayFrames.STATE));
    }

    @Test void endpointsAreLoopbackOrPinnedNodes() throws Exception {
        // A loopback host with no port takes the default PORT and needs no pin.
        var local = new RelayFrames.Endpoint("127.0.0.1");
        assertEquals(RelayFrames.PORT, local.port);
        assertEquals(5000, new RelayFrames.Endpoint("127.0.0.1:5000").port);
        // A non-loopback host needs a pin after '#', kept in lower case; here it equals
        // VALIDATOR1's fingerprint, and the second automatic route is pinned to VALIDATOR2.
        var node = new RelayFrames.Endpoint("primary-a.example:47809#296B87CA451BB1449CC75FF7");
        assertEquals("296b87ca451bb1449cc75ff7", node.pin);
        assertFalse(node.onion());
        assertEquals(node.pin, RelayFrames.fingerprint(Book.VALIDATOR1));
        assertEquals(new RelayFrames.Endpoint(ShieldRoute.list("auto")[1]).pin, RelayFrames.fingerprint(Book.VALIDATOR2));
        // Refused inputs are a remote host without a pin, a bare domain, an empty pin, ports 0 and
        // 65536, an IPv6 literal, an octet over 255, a label starting with a hyphen and the empty
        // string.
        for (String bad : new String[] {"primary-a.example:47809", "example.com", "127.0.0.1#", "127.0.0.1:0",
                "127.0.0.1:65536", "::1", "127.0.0.256", "-a.example", ""})
            assertThrows(IllegalArgumentException.class, () -> new RelayFrames.Endpoint(bad), bad);
        // Relay.valid takes the word shield or a loopback address with a port, and refuses a
        // private address like 10.0.0.1.
        assertTrue(Relay.valid("shield") && Relay.valid("127.0.0.1:47809"));
        assertFalse(Relay.valid("10.0.0.1"));
    }

    @Test void routesPutTheLastHealthyHostFirst() throws Exception {
        // The shield list holds two hosts.
        String[] shield = ShieldRoute.prioritized("shield");
        assertEquals(2, shield.length);
        // In the auto list the last two entries are the backups of the first two, and a backup has
        // no backup of its own.
        String[] auto = ShieldRoute.prioritized("auto");
        assertEquals(ShieldRoute.backup(auto[0]), auto[2]);
        assertEquals(ShieldRoute.backup(auto[1]), auto[3]);
        assertNull(ShieldRoute.backup(auto[2]));
        // Marking the first backup's host healthy moves its entry to the front, and the other
        // entries then come in the order shown.
        try {
            ShieldRoute.healthy(auto[2].substring(0, auto[2].indexOf(':')));
            assertArrayEquals(new String[] {auto[2], auto[1], auto[0], auto[3]}, ShieldRoute.prioritized("auto"));
        } finally { ShieldRoute.healthy(""); }
        // list refuses a raw loopback address.
        assertThrows(IllegalArgumentException.class, () -> ShieldRoute.list("127.0.0.1"));
        // negotiate and accept are the two halves of one handshake, and each returns normally when
        // they agree.
        Object[] agreed = connect(s -> { ShieldRoute.negotiate(s); return "ok"; },
                s -> { ShieldRoute.accept(s, new SecureRandom()); return "ok"; });
        assertArrayEquals(new Object[] {"ok", "ok"}, agreed);
        // A client that sends 32 zero bytes and reads 32 back is not speaking the handshake, so
        // accept throws IOException.
        Object[] stranger = connect(s -> { s.getOutputStream().write(new byte[32]); s.getInputStream().readNBytes(32); return "sent"; },
                s -> { ShieldRoute.accept(s, new SecureRandom()); return "ok"; });
        assertTrue(stranger[1] instanceof IOException);
    }

    // A TURN client for the paired relay: each message is a header, attributes and, when keyed, MESSAGE-INTEGRITY.
    static final int COOKIE = 0x2112a442;

    /**
     * Builds an IPv4 (family 1) XOR address value: the port is XORed with the cookie's upper 16
     * bits and the address with the whole cookie, so results compare directly with what the relay
     * returns.
     */
    static byte[] address(int ip, int port) {
        return ByteBuffer.allocate(8).putShort((short) 1).putShort((short) (port ^ (COOKIE >>> 16))).putInt(ip ^ COOKIE).array();
    }

    /**
     * attrs alternate a type and a byte value. The header length is first written as 0 and patched
     * at the end once the size is known, and each value is padded to a four-byte boundary.
     */
    static byte[] message(int type, byte[] key, Object... attrs) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(1024);
        byte[] transaction = new byte[12];
        new SecureRandom().nextBytes(transaction);
        out.putShort((short) type).putShort((short) 0).putInt(COOKIE).put(transaction);
        for (int i = 0; i < attrs.length; i += 2) {
            byte[] value = (byte[]) attrs[i + 1];
            out.putShort((short) (int) (Integer) attrs[i]).putShort((short) value.length).put(value);
            while ((out.position() & 3) != 0) out.put((byte) 0);
        }
        if (key != null) {
            byte[] signed = Arrays.copyOf(out.array(), out.position());
            // MESSAGE-INTEGRITY covers the message up to itself, but with a length that already
            // counts its own 24 bytes; a header plus one 8-byte attribute ends at 28, so the
            // signed copy says 28 + 24 - 20 = 32.
            ByteBuffer.wrap(signed).putShort(2, (short) (out.position() + 24 - 20));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // Appends the 20-byte HMAC-SHA1 as attribute type 8.
            out.putShort((short) 8).putShort((short) 20).put(mac.doFinal(signed));
        }
        // The final length excludes the 20-byte header.
        out.putShort(2, (short) (out.position() - 20));
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * Walks the attributes after the header, skipping padded values (a 5-byte value advances 4 + 8
     * = 12), and returns the first value of the given type, or null when none matches.
     */
    static byte[] attribute(byte[] packet, int type) {
        for (int i = 20; i + 4 <= packet.length; ) {
            int kind = ByteBuffer.wrap(packet).getShort(i) & 0xffff, size = ByteBuffer.wrap(packet).getShort(i + 2) & 0xffff;
            if (kind == type) return Arrays.copyOfRange(packet, i + 4, i + 4 + size);
            i += 4 + ((size + 3) & ~3);
        }
        return null;
    }

    static byte[] credential(String user, String secret) throws Exception {
        // The long-term key is MD5 of user, realm and secret joined by colons, with the relay's
        // realm peer.lorroto fixed.
        return MessageDigest.getInstance("MD5").digest((user + ":peer.lorroto:" + secret).getBytes(StandardCharsets.US_ASCII));
    }

    @Test void pairedTurnRelaysOnlyForItsAuthenticatedClient() throws Exception {
        var sent = new LinkedBlockingQueue<byte[]>();
        // Data the relay forwards toward the peer lands in sent.
        PeerTurn turn = PeerTurn.open(true, sent::add);
        // grant yields the port, the user name and the secret, in that order as used below.
        String[] grant = turn.grant();
        byte[] user = grant[1].getBytes(StandardCharsets.US_ASCII), key = credential(grant[1], grant[2]), wrong = credential(grant[1], "x");
        // udp is the REQUESTED-TRANSPORT value; peer is the address the client will ask permission
        // for.
        byte[] udp = {0x11, 0, 0, 0}, peer = address(0xc0000201, 53002);
        try (DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
            client.setSoTimeout(2000);
            int port = Integer.parseInt(grant[0]);
            // Sends one request and waits for the single reply.
            interface Exchange { byte[] send(byte[] request) throws Exception; }
            Exchange ask = request -> {
                client.send(new DatagramPacket(request, request.length, LOOPBACK, port));
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                client.receive(reply);
                return Arrays.copyOf(reply.getData(), reply.getLength());
            };
            // An Allocate without credentials draws an error response carrying realm and nonce.
            byte[] challenge = ask.send(message(3, null, 0x19, udp));
            assertEquals(0x0113, ByteBuffer.wrap(challenge).getShort(0));
            byte[] realm = attribute(challenge, 20), nonce = attribute(challenge, 21);
            assertEquals("peer.lorroto", new String(realm, StandardCharsets.US_ASCII));
            // A request with the wrong key gets no reply at all, so a short timeout keeps the wait
            // brief.
            client.setSoTimeout(400);
            assertThrows(SocketTimeoutException.class, () -> ask.send(message(3, wrong, 6, user, 20, realm, 21, nonce, 0x19, udp)));
            client.setSoTimeout(2000);
            // With the right key the Allocate succeeds, and the relayed address has the same IP as
            // peer with port 53001.
            byte[] allocated = ask.send(message(3, key, 6, user, 20, realm, 21, nonce, 0x19, udp));
            assertEquals(0x0103, ByteBuffer.wrap(allocated).getShort(0));
            assertArrayEquals(address(0xc0000201, 53001), attribute(allocated, 0x16));
            // CreatePermission for peer comes before any Send indication to it.
            byte[] permitted = ask.send(message(8, key, 6, user, 20, realm, 21, nonce, 0x12, peer));
            assertEquals(0x0108, ByteBuffer.wrap(permitted).getShort(0));
            // A Send indication carries no integrity and gets no reply, so it is sent directly and
            // its DATA shows up in sent.
            byte[] out = message(22, null, 0x12, peer, 0x13, "to peer".getBytes(StandardCharsets.US_ASCII));
            client.send(new DatagramPacket(out, out.length, LOOPBACK, port));
            assertEquals("to peer", new String(sent.poll(2, TimeUnit.SECONDS), StandardCharsets.US_ASCII));
            // Data from the peer comes back to the client as a Data indication.
            turn.receive("from peer".getBytes(StandardCharsets.US_ASCII));
            DatagramPacket data = new DatagramPacket(new byte[2048], 2048);
            client.receive(data);
            byte[] indication = Arrays.copyOf(data.getData(), data.getLength());
            assertEquals(0x0017, ByteBuffer.wrap(indication).getShort(0));
            assertEquals("from peer", new String(attribute(indication, 0x13), StandardCharsets.US_ASCII));
        } finally { turn.close(); }
    }
}
