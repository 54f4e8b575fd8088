/*
 * Selects Shield node routes from a fixed table, reaches them through the local Tor SOCKS5 port
 * and runs a hash challenge on both ends. prioritized orders the primaries, plus their backups in
 * auto mode, moving the host last reported by healthy to the front; viaTor checks the destination
 * against the table, opens the SOCKS5 tunnel and calls negotiate, which answers the challenge that
 * accept issues on the serving side.
 */
package app.lorroto.demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

final class ShieldRoute {
    static final String AUTO = "auto", SEPARATE = "shield";
    static final String PROFILE_SHA = "d86a4d8e24246473717ef08b00f7bb0908fb2537fdb09ae73575ba9ca4978250";
    // destinations as host:port#key; row 1 holds the primaries, row 0 their backups
    private static final String[][] DESTINATIONS = {
            {"backup-a.example:47809#296b87ca451bb1449cc75ff7",
                    "backup-b.example:47809#34184b6c98b16e0a2f99d272"},
            {"primary-a.example:47809#296b87ca451bb1449cc75ff7",
                    "primary-b.example:47809#34184b6c98b16e0a2f99d272"}};
    private static final byte[] PUBLIC_VERSION =
            "Lorroto/Shield/G1/public/0.11/"
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    static final String TURN_HOST = "203.0.113.10";

    /**
     * True only for the first primary or its backup, compared as the exact host:port#key string.
     */
    static boolean mirror(String host, int port, String key) {
        String value = host + ":" + port + "#" + key;
        return DESTINATIONS[1][0].equals(value) || DESTINATIONS[0][0].equals(value);
    }

    static boolean automatic(String value) {
        return AUTO.equals(value) || SEPARATE.equals(value);
    }

    /**
     * Both mode names yield the primaries; any other value, including null, throws. The clone
     * keeps callers from reordering the table.
     */
    static String[] list(String value) {
        if (!automatic(value)) throw new IllegalArgumentException("Only Tor routes are available.");
        return DESTINATIONS[1].clone();
    }

    /**
     * Maps a primary to the backup in its column, or null for anything else.
     */
    static String backup(String value) {
        for (int i = 0; i < 2; i++) if (value.equals(DESTINATIONS[1][i])) return DESTINATIONS[0][i];
        return null;
    }

    private static volatile String lastHost = "";

    static void healthy(String host) {
        lastHost = host;
    }

    static String[] prioritized(String value) {
        String[] base = list(value);
        // Auto mode appends each primary's backup for four entries; shield mode keeps two.
        if (AUTO.equals(value)) base = new String[]{base[0], base[1], backup(base[0]), backup(base[1])};
        // Each later entry matching lastHost swaps with the head; one match at index 2 turns [p0,
        // p1, b0, b1] into [b0, p1, p0, b1]. An empty lastHost matches nothing.
        for (int i = 1; i < base.length; i++) {
            if (base[i].startsWith(lastHost + ":")) {
                String temporary = base[0];
                base[0] = base[i];
                base[i] = temporary;
            }
        }
        // If the entry now at index 1 also matches, it takes the head.
        if (base.length > 1 && base[1].startsWith(lastHost + ":")) {
            String temporary = base[0];
            base[0] = base[1];
            base[1] = temporary;
        }
        return base;
    }

    static boolean known(String host, int port, String key) {
        String value = host + ":" + port + "#" + key;
        for (String[] row : DESTINATIONS) for (String item : row) if (item.equals(value)) return true;
        return false;
    }

    /**
     * SHA-256 over the version string, the ASCII genesis and the 32-byte challenge; both ends must
     * share all three to agree.
     */
    private static byte[] response(byte[] challenge) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(PUBLIC_VERSION);
            digest.update(Book.genesis().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return digest.digest(challenge);
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    static void accept(Socket socket, SecureRandom random) throws IOException {
        byte[] challenge = new byte[32], answer = new byte[32];
        random.nextBytes(challenge);
        OutputStream out = socket.getOutputStream();
        out.write(challenge); out.flush();
        new DataInputStream(socket.getInputStream()).readFully(answer);
        // MessageDigest.isEqual compares without stopping at the first differing byte; a mismatch
        // rejects the peer.
        if (!MessageDigest.isEqual(response(challenge), answer))
            throw new IOException("Incompatible Shield access configuration.");
    }

    static void viaTor(Socket socket, String host, int port, String key) throws IOException {
        if (!known(host, port, key)) throw new IOException("Unknown destination.");
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        socket.connect(new InetSocketAddress(loopback, TorRuntime.port()), 1_800);
        socket.setTcpNoDelay(true); socket.setKeepAlive(true); socket.setSoTimeout(24_000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // SOCKS5 greeting offering only no-authentication; the reply must be version 5, method 0.
        out.write(new byte[]{5, 1, 0}); out.flush();
        if (in.readUnsignedShort() != 0x0500) throw new IOException("SOCKS5 unavailable.");
        byte[] name = host.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // CONNECT by domain name: version 5, command 1, reserved 0, address type 3, then name
        // length, name and port.
        out.writeInt(0x05010003); out.writeByte(name.length); out.write(name); out.writeShort(port); out.flush();
        // Requires version 5, status 0 (succeeded) and a zero reserved byte.
        if (in.readUnsignedShort() != 0x0500 || in.readUnsignedByte() != 0) throw new IOException("The node is not responding.");
        int address = in.readUnsignedByte();
        // Skips the bound address: 4 bytes IPv4, 16 IPv6 or a length-prefixed name, plus 2 port
        // bytes; other types fail.
        int length = address == 1 ? 4 : address == 4 ? 16 : address == 3 ? in.readUnsignedByte() : -1;
        if (length < 1) throw new IOException("Invalid SOCKS address.");
        in.readFully(new byte[length + 2]);
        negotiate(socket);
    }

    static void negotiate(Socket socket) throws IOException {
        // 12 s to receive the challenge, then 20 s for the traffic that follows.
        socket.setSoTimeout(12_000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] challenge = new byte[32]; in.readFully(challenge);
        out.write(response(challenge)); out.flush();
        socket.setSoTimeout(20_000);
    }
}
