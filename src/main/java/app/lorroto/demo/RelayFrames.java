/*
 * Parses relay endpoints, runs the relay handshake and encodes the state frames sent over a Wire.
 * The constructor reads one frame of the expected kind, and update() writes one in the same
 * layout. The layout is an int journal length (-1 for none) with ASCII text, then a count byte and
 * 32-byte peer keys. STATE kinds add a flag and an optional 32-byte value per peer. The 09 kinds
 * then add a validate string, a turn string and an optional extra string.
 */
package app.lorroto.demo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RelayFrames {
	/**
	 * CONTROL is the first int auth() writes on a new connection.
	 */
	static final int CONTROL = 0x42524334, DATA = 0x42524434, BRIDGED = 0x4f;
	static final int HELLO = 21, MIRROR = 22, ACCEPTED = 23;
	static final int POLL = 25, STATE = 26, HELLO09 = 30, POLL09 = 28, STATE09 = 29;
	static final int MAX_PEERS = 12, MAX_JOURNAL = 8192, PORT = 47809, AUDIT_LIMIT = 5500;

	static final class Endpoint {
		final String host, pin;
		final int port;

		Endpoint(String spec) {
			if (spec == null || spec.length() > 280 || spec.isEmpty())
				throw new IllegalArgumentException();
			// The -1 limit keeps trailing empty parts, so "host#" fails the 24-hex check instead
			// of passing with no pin.
			String[] identity = spec.split("#", -1);
			if (identity.length > 2 || identity.length == 2 && !identity[1].matches("(?i)[0-9a-f]{24}"))
				throw new IllegalArgumentException();
			// The pin is lowercased so it compares directly with fingerprint() output.
			pin = identity.length == 1 ? "" : identity[1].toLowerCase(Locale.ROOT);
			spec = identity[0];
			// More than one colon, as in an IPv6 literal, is rejected.
			String[] part = spec.split(":", -1);
			if (part.length > 2 || part[0].length() > 253)
				throw new IllegalArgumentException();
			host = part[0];
			// Reject malformed host names locally.
			for (String label : host.split("\\.", -1))
				if (!label.matches("(?i)[a-z0-9][a-z0-9-]{0,62}") || label.endsWith("-"))
					throw new IllegalArgumentException();
			if (host.matches("[0-9.]+")) {
				String[] quad = host.split("\\.", -1);
				if (quad.length != 4)
					throw new IllegalArgumentException();
				for (String octet : quad)
					if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255)
						throw new IllegalArgumentException();
			}
			// Up to five digits pass here and are range-checked below, so "99999" is rejected only
			// by that range check.
			if (part.length == 2 && !part[1].matches("[0-9]{1,5}"))
				throw new IllegalArgumentException();
			port = part.length == 2 ? Integer.parseInt(part[1]) : PORT;
			if (port < 1 || port > 65535)
				throw new IllegalArgumentException();
			// Only loopback or a host, port and pin combination that ShieldRoute knows is
			// accepted.
			if (!"127.0.0.1".equals(host) && !ShieldRoute.known(host, port, pin))
				throw new IllegalArgumentException();
		}

		boolean onion() {
			return host.toLowerCase(Locale.ROOT).endsWith(".onion");
		}

		void connect(Socket socket) throws java.io.IOException {
			ShieldRoute.viaTor(socket, host, port, pin);
		}
	}

	/**
	 * Hashes the decoded key with SHA-256 and keeps the first 12 bytes as 24 lowercase hex
	 * characters, the same form an Endpoint pin takes.
	 */
	static String fingerprint(String publicKey) throws Exception {
		byte[] key = Base64.getDecoder().decode(publicKey);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 12; i++)
			hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 255));
		return hex.toString();
	}

	static byte[] genesis() {
		return Book.genesis().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Concatenates its inputs with no length prefixes.
	 */
	static byte[] proof(byte[] client, byte[] terminal) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("Brivacoin/relay/tunnel/v1/".getBytes(StandardCharsets.US_ASCII));
		out.write(genesis());
		out.write(client);
		out.write(terminal);
		return out.toByteArray();
	}

	static Wire auth(Socket raw, String callerPub, Wire.Signer signer, Endpoint route, boolean mirror)
			throws Exception {
		return auth(raw, callerPub, signer, route, mirror, false);
	}

	static Wire auth(Socket raw, String callerPub, Wire.Signer signer, Endpoint route, boolean mirror,
					boolean hello09)
			throws Exception {
		DataOutputStream out = new DataOutputStream(raw.getOutputStream());
		// The magic int goes out before the Wire is created and does its own exchange.
		out.writeInt(CONTROL);
		out.flush();
		Wire wire = new Wire(raw, true, callerPub, signer);
		try {
			// The server key must be one of two fixed keys, otherwise the handshake stops before
			// any frame is sent.
			if (!wire.peerPub.equals(Book.VALIDATOR1)
					&& !wire.peerPub.equals(Book.VALIDATOR2))
				throw new SecurityException();
			// A non-empty pin also requires the key's fingerprint to match it.
			if (!route.pin.isEmpty() && !fingerprint(wire.peerPub).equals(route.pin))
				throw new SecurityException();
			// MIRROR takes precedence over hello09.
			wire.send(mirror ? MIRROR : (hello09 ? HELLO09 : HELLO), genesis());
			Wire.Frame reply = wire.read();
			// The server must answer ACCEPTED and echo the same genesis bytes.
			if (reply.kind != ACCEPTED || !Arrays.equals(reply.data, genesis()))
				throw new IOException();
			return wire;
		} catch (Exception e) {
			// Any failure closes the wire before rethrowing, so callers never receive a partly
			// authenticated wire.
			wire.close();
			throw e;
		}
	}

	static void close(Socket raw) {
		if (raw != null)
			try {
				raw.close();
			} catch (IOException ignored) {
			}
	}

	/** Null when the frame carries no journal. */
	final String dump;
	final String validate;
	final String turn;
	final String extra;
	/** Peers as base64 keys, each with an optional 32-byte value. */
	final Map<String, byte[]> peers = new LinkedHashMap<>();

	RelayFrames(Wire wire, int expected) throws Exception {
		Wire.Frame first = wire.read();
		// The frame size is capped before any parsing starts.
		if (first.kind != expected || first.data.length > 16764)
			throw new IOException();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(first.data));
		int size = in.readInt();
		// -1 stands for no journal. Other negative sizes, or sizes above MAX_JOURNAL, reject the
		// frame.
		if (size < -1 || size > MAX_JOURNAL)
			throw new IOException();
		if (size == -1) {
			dump = null;
		} else {
			byte[] text = new byte[size];
			in.readFully(text);
			dump = new String(text, StandardCharsets.US_ASCII);
		}
		int count = in.readUnsignedByte();
		if (count > MAX_PEERS)
			throw new IOException();
		for (int i = 0; i < count; i++) {
			byte[] raw = new byte[32];
			in.readFully(raw);
			String key = Base64.getEncoder().encodeToString(raw);
			// A frame that repeats a peer key is rejected.
			if (peers.containsKey(key))
				throw new IOException();
			byte[] utxos = null;
			// Only STATE frames carry the optional per-peer value.
			if ((expected == STATE || expected == STATE09)
					&& in.readBoolean()) {
				utxos = new byte[32];
				in.readFully(utxos);
			}
			peers.put(key, utxos);
		}
		if (expected == STATE09 || expected == POLL09) {
			int valLen = in.readUnsignedShort();
			// Both lengths are checked against the remaining bytes before any buffer is allocated.
			if (valLen > AUDIT_LIMIT || valLen > in.available()) throw new IOException();
			byte[] val = new byte[valLen];
			in.readFully(val);
			validate = new String(val, StandardCharsets.US_ASCII);
			int turnLen = in.readUnsignedByte();
			if (turnLen > 200 || turnLen > in.available()) throw new IOException();
			byte[] turnBytes = new byte[turnLen];
			in.readFully(turnBytes);
			// The turn string must be printable ASCII, 32 to 126.
			for (byte b : turnBytes) if (b < 32 || b > 126) throw new IOException();
			turn = new String(turnBytes, StandardCharsets.US_ASCII);
		} else {
			validate = null;
			turn = "";
		}
		String optionalExtra = "";
		// The extra string exists only if bytes remain, and its length must consume exactly all of
		// them.
		if ((expected == STATE09 || expected == POLL09) && in.available() != 0) {
			int extraLen = in.readUnsignedShort();
			if (extraLen > 1600 || in.available() != extraLen) throw new IOException();
			byte[] extraBytes = new byte[extraLen];
			in.readFully(extraBytes);
			for (byte b : extraBytes) if (b < 32 || b > 126) throw new IOException();
			optionalExtra = new String(extraBytes, StandardCharsets.US_ASCII);
		}
		extra = optionalExtra;
		// Trailing bytes make the whole frame invalid.
		if (in.available() != 0)
			throw new IOException();
	}

	static void update(Wire wire, int kind, String dump, Set<String> peers, Map<String, byte[]> utxos)
			throws Exception {
		// Passes a null validate, so calling this overload with a 09 kind throws.
		update(wire, kind, dump, peers, utxos, null, "");
	}

	static void update(Wire wire, int kind, String dump, Set<String> peers, Map<String, byte[]> utxos,
					String validate, String turn) throws Exception {
		update(wire, kind, dump, peers, utxos, validate, turn, "");
	}

	static void update(Wire wire, int kind, String dump, Set<String> peers, Map<String, byte[]> utxos,
					String validate, String turn, String extra) throws Exception {
		// Applies the same peer-count and journal limits the parser enforces.
		if (peers.size() > MAX_PEERS || dump != null && dump.length() > MAX_JOURNAL)
			throw new IOException();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		out.writeInt(dump == null ? -1 : dump.length());
		if (dump != null)
			out.write(dump.getBytes(StandardCharsets.US_ASCII));
		out.writeByte(peers.size());
		for (String base64 : peers) {
			out.write(Base64.getDecoder().decode(base64));
			if (kind == STATE || kind == STATE09) {
				// Explicit presence is required; no all-zero sentinel exists.
				byte[] utxo = utxos.get(base64);
				// A key missing from utxos, or mapped to null, is written as a false flag with no
				// value.
				out.writeBoolean(utxo != null);
				if (utxo != null)
					out.write(utxo);
			}
		}
		if (kind == STATE09 || kind == POLL09) {
			if (validate == null || validate.length() > AUDIT_LIMIT) throw new IOException();
			out.writeShort(validate.length());
			out.write(validate.getBytes(StandardCharsets.US_ASCII));
			// The turn string must fit in one length byte and contain only printable ASCII.
			if (turn == null || turn.length() > 200 || !turn.matches("[ -~]*")) throw new IOException();
			out.writeByte(turn.length());
			out.write(turn.getBytes(StandardCharsets.US_ASCII));
		}
		if (!extra.isEmpty()) {
			// The extra string is written whenever it is non-empty, as a u16 length followed by
			// printable ASCII.
			if (extra.length() > 1600 || !extra.matches("[ -~]+")) throw new IOException();
			out.writeShort(extra.length());
			out.write(extra.getBytes(StandardCharsets.US_ASCII));
		}
		wire.send(kind, raw.toByteArray());
	}
}
