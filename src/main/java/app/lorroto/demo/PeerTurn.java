/*
 * Runs a small TURN relay on a loopback UDP socket, linking one local TURN client to a single
 * fixed peer address. Data the client sends to that peer goes to the `send` consumer, and data
 * passed to receive() is queued and delivered back to the client. A daemon thread runs read() and
 * handle() to check and answer Allocate, Refresh, CreatePermission, ChannelBind and Send messages.
 * A second daemon thread runs deliver() to drain the bounded queue. The owner, channel and three
 * deadline fields are volatile because both threads share them. A client first gets a 401
 * challenge, then must sign its requests with the credentials from grant().
 */
package app.lorroto.demo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PeerTurn implements AutoCloseable {
	/**
	 * Largest payload in bytes that is relayed in either direction, checked in receive() and
	 * before each call to send.
	 */
	static final int MAX = 1600;
	/**
	 * COOKIE is the STUN magic cookie: it must appear at offset 4 of every message and is used to
	 * XOR-encode addresses. IP is the address put into the peer and relayed address attributes.
	 */
	private static final int COOKIE = 0x2112a442, IP = 0xc0000201;
	private static final byte[] REALM = ascii("peer.lorroto");
	private final SecureRandom rng = new SecureRandom();
	/**
	 * Each string is random bytes in base64url form: 12 bytes become 16 characters. grant() hands
	 * out user and secret, and nonce stays fixed for the life of the object.
	 */
	private final String user = random(12), secret = random(24), nonce = random(20);
	/**
	 * Long-term credential key, the MD5 of "user:realm:secret", used by hmac() both to verify
	 * requests and to sign replies.
	 */
	private final byte[] key;
	/**
	 * The offering side relays as port 53001 and expects its peer at 53002, and the answering side
	 * uses the reverse, so two instances agree on each other's address.
	 */
	private final int mine, peer;
	private final DatagramSocket socket;
	private final Consumer<byte[]> send;
	// Never let one sender fill memory with a burst of fake peer datagrams.
	private final BlockingQueue<byte[]> input = new ArrayBlockingQueue<>(40);
	private final Thread worker;
	/**
	 * Deadlines in now() milliseconds for the allocation, the peer permission and the channel
	 * binding. The read thread writes them, and deliver() and receive() read them.
	 */
	private volatile long allocation, permission, channelEnd;
	private volatile int channel;
	/**
	 * Client address of the current allocation, or null when there is none, after a deallocation,
	 * or after close().
	 */
	private volatile InetSocketAddress owner;

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private String random(int length) {
		byte[] b = new byte[length];
		rng.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/**
	 * Returns null instead of throwing when the socket can't be bound or a digest is unavailable,
	 * so callers must check for null.
	 */
	static PeerTurn open(boolean offer, Consumer<byte[]> send) {
		try {
			return new PeerTurn(offer, send);
		} catch (Exception e) {
			return null;
		}
	}

	private PeerTurn(boolean offer, Consumer<byte[]> send) throws Exception {
		this.send = send;
		mine = offer ? 53001 : 53002;
		peer = offer ? 53002 : 53001;
		key = MessageDigest.getInstance("MD5").digest(ascii(user + ":peer.lorroto:" + secret));
		// Binds an ephemeral port on loopback only, and grant() reports the port that was chosen.
		socket = new DatagramSocket(0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		worker = new Thread(() -> deliver(), "call-turn-in");
		Thread receiver = new Thread(() -> read(), "call-turn-out");
		worker.setDaemon(true);
		receiver.setDaemon(true);
		worker.start();
		receiver.start();
	}

	String[] grant() {
		// Gives the relay port, the username and the password a TURN client needs to authenticate.
		return new String[] { String.valueOf(socket.getLocalPort()), user, secret };
	}

	private static long now() {
		// Uses the monotonic clock, so wall-clock changes don't move any deadline.
		return System.nanoTime() / 1_000_000;
	}

	private boolean live() {
		return !socket.isClosed() && owner != null && now() < allocation;
	}

	void receive(byte[] value) {
		// Queues data only while an allocation exists and permission is current. When all 40 slots
		// are full, offer() drops the value instead of blocking the caller.
		if (live() && now() < permission && value.length > 0 && value.length <= MAX)
			input.offer(value);
	}

	private static int readU16(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}

	private static byte[] integer(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Builds an XOR address value: family 1, then the port XORed with the cookie's top 16 bits,
	 * then the address XORed with the whole cookie. For example, port 53002 (0xcf0a) ^ 0x2112
	 * gives 0xee18.
	 */
	private static byte[] xor(int value, int port) {
		return ByteBuffer.allocate(8).putShort((short) 1).putShort((short) (port ^ (COOKIE >>> 16)))
				.putInt(value ^ COOKIE).array();
	}

	private static void attr(ByteBuffer out, int type, byte[] value) {
		// The length field holds the unpadded length, and zero bytes then pad to a 4-byte
		// boundary. For example, a 5-byte value written at position 20 ends at 29 and gets three
		// zeros, reaching 32.
		out.putShort((short) type).putShort((short) value.length).put(value);
		while ((out.position() & 3) != 0)
			out.put((byte) 0);
	}

	private byte[] hmac(byte[] message, int end) throws Exception {
		byte[] part = Arrays.copyOf(message, end);
		// Rewrites the header length as if the message ended just after a 24-byte integrity
		// attribute. With the attribute at offset 60, the length becomes 60 + 24 - 20 = 64.
		ByteBuffer.wrap(part).putShort(2, (short) (end + 24 - 20));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(part);
	}

	private ByteBuffer build(int type, byte[] transaction) {
		ByteBuffer out = ByteBuffer.allocate(2048);
		// The length is left at zero here and reply() patches it in once all attributes are
		// written.
		out.putShort((short) type).putShort((short) 0).putInt(COOKIE).put(transaction);
		return out;
	}

	private void reply(ByteBuffer out, InetSocketAddress to, boolean integrity) throws Exception {
		// The integrity attribute must come before the fingerprint, because it is computed over
		// everything written so far.
		if (integrity)
			attr(out, 8, hmac(out.array(), out.position()));
		// The length already counts the 8-byte fingerprint because the CRC covers the final
		// header. For example, position 88 gives a length of 76.
		out.putShort(2, (short) (out.position() + 8 - 20));
		CRC32 crc = new CRC32();
		crc.update(out.array(), 0, out.position());
		attr(out, 0x8028, integer((int) crc.getValue() ^ 0x5354554e));
		udp(out.array(), out.position(), to);
	}

	private void udp(byte[] value, int length, InetSocketAddress to) throws IOException {
		// Sends only to loopback addresses, and a null target sends nothing.
		if (to != null && to.getAddress().isLoopbackAddress())
			socket.send(new DatagramPacket(value, length, to));
	}

	private void read() {
		// The buffer is one byte larger than the accepted limit, so an oversized datagram reads as
		// 2049 bytes and is rejected instead of being cut silently to 2048.
		byte[] bytes = new byte[2049];
		long window = now();
		int received = 0;
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				socket.receive(packet);
				if (now() - window >= 1000) {
					window = now();
					received = 0;
				}
				// At most 450 datagrams per second are handled.
				if (++received > 450 || packet.getLength() < 4 || packet.getLength() > 2048
						|| !packet.getAddress().isLoopbackAddress())
					continue;
				// Any exception while handling one datagram is swallowed, so the loop keeps
				// running until the socket closes.
				handle(Arrays.copyOf(bytes, packet.getLength()),
						new InetSocketAddress(packet.getAddress(), packet.getPort()));
			} catch (Exception e) {
			}
		}
	}

	private void handle(byte[] packet, InetSocketAddress from) throws Exception {
		int type = readU16(packet, 0), length = readU16(packet, 2);
		// ChannelData frames use 0x4000-0x7fff. The header length is the payload size, and
		// trailing padding is allowed because the check only requires length + 4 <= packet length.
		if (type >= 0x4000 && type <= 0x7fff) {
			if (from.equals(owner) && type == channel && live() && now() < channelEnd && now() < permission
					&& length > 0 && length <= MAX && length + 4 <= packet.length)
				send.accept(Arrays.copyOfRange(packet, 4, length + 4));
			return;
		}
		// The declared length must equal the datagram size minus 20 and be a multiple of 4. Only
		// Allocate (3), Refresh (4), CreatePermission (8), ChannelBind (9) and Send indications
		// (22) are handled.
		if (length + 20 != packet.length || (length & 3) != 0 || ByteBuffer.wrap(packet).getInt(4) != COOKIE
				|| type != 3 && type != 4 && type != 8 && type != 9 && type != 22)
			return;
		// A live allocation only answers its owner.
		if (live() && !from.equals(owner))
			return;
		byte[] transaction = Arrays.copyOfRange(packet, 8, 20);
		Map<Integer, byte[]> attrs = new HashMap<>();
		int integrity = -1;
		int bytes;
		// Each step skips the 4-byte header plus the value padded to 4, so a 5-byte value advances
		// 12. Because i stays 4-aligned, reading a header never passes the end.
		for (int i = 20; i < packet.length; i += 4 + ((bytes + 3) & ~3)) {
			int kind = readU16(packet, i);
			bytes = readU16(packet, i + 2);
			// Rejects a value that overruns the message, a repeated attribute, and anything after
			// the integrity attribute other than the fingerprint.
			if (i + 4 + bytes > packet.length || attrs.containsKey(kind)
					|| integrity != -1 && kind != 0x8028)
				return;
			attrs.put(kind, Arrays.copyOfRange(packet, i + 4, i + 4 + bytes));
			if (kind == 8)
				integrity = i;
		}
		boolean samePeer = Arrays.equals(attrs.get(0x12), xor(IP, peer));
		// Send indications carry no integrity attribute, so they are accepted only from the owner
		// of a live allocation with current permission and the expected peer.
		if (type == 22) {
			byte[] data = attrs.get(0x13);
			if (samePeer && live() && from.equals(owner) && now() < permission && data != null
					&& data.length > 0 && data.length <= MAX)
				send.accept(data);
			return;
		}
		// Without integrity, only Allocate gets an answer: a 401 error that carries the realm and
		// nonce. Other unsigned requests get no answer.
		if (integrity < 0) {
			if (type != 3)
				return;
			ByteBuffer out = build(0x0113, transaction);
			attr(out, 9, new byte[] { 0, 0, 4, 1, 'A', 'u', 't', 'h' });
			attr(out, 20, REALM);
			attr(out, 21, ascii(nonce));
			reply(out, from, false);
			return;
		}
		// The username, realm and nonce must match exactly, and the HMAC is recomputed over the
		// bytes before the integrity attribute.
		if (!Arrays.equals(attrs.get(6), ascii(user)) || !Arrays.equals(attrs.get(20), REALM)
				|| !Arrays.equals(attrs.get(21), ascii(nonce))
				|| !MessageDigest.isEqual(hmac(packet, integrity), attrs.get(8)))
			return;
		// The success response type is the request type with the 0x100 bit set.
		ByteBuffer out = build(0x100 | type, transaction);
		if (type == 3) {
			// The REQUESTED-TRANSPORT attribute must ask for UDP.
			if (!Arrays.equals(attrs.get(0x19), integer(0x11000000)))
				return;
			// A new allocation starts with no channel or permission, while the owner re-allocating
			// a live allocation keeps both.
			if (!live()) {
				channel = 0;
				permission = 0;
				channelEnd = 0;
			}
			owner = from;
			allocation = now() + 600000;
			attr(out, 0x16, xor(IP, mine));
			// The mapped address reports the sender's own port.
			attr(out, 0x20, xor(0x7f000001, from.getPort()));
			attr(out, 0x0d, integer(600));
		} else {
			if (!live() || !from.equals(owner))
				return;
			if (type == 4) {
				// Any requested lifetime other than zero is granted as 600 seconds, and zero
				// deallocates.
				int lifetime = Arrays.equals(attrs.get(0x0d), integer(0)) ? 0 : 600;
				allocation = now() + lifetime * 1000L;
				attr(out, 0x0d, integer(lifetime));
				if (lifetime == 0) {
					// Frees ownership so another client can Allocate, and drops any data still
					// queued.
					owner = null;
					channel = 0;
					input.clear();
				}
			} else {
				if (!samePeer)
					return;
				if (type == 9) {
					byte[] number = attrs.get(0x0c);
					if (number == null || number.length != 4) return;
					// Only the first two bytes hold the channel number, and the rest are not read.
					int candidate = readU16(number, 0);
					if (candidate < 0x4000 || candidate > 0x7fff) return;
					channel = candidate;
					channelEnd = now() + 600000;
				}
				// CreatePermission and a valid ChannelBind both extend permission by 300 seconds.
				permission = now() + 300000;
			}
		}
		reply(out, from, true);
	}

	private void deliver() {
		while (!socket.isClosed()) {
			try {
				// Blocks until data arrives, or until close() interrupts the thread.
				byte[] value = input.take();
				InetSocketAddress to = owner;
				// Checks the state again, because an item may have waited in the queue past a
				// deadline.
				if (!live() || to == null || now() >= permission)
					continue;
				// Copies the channel to a local so the check and the framing use the same number,
				// even if the read thread rebinds in between.
				int channel = this.channel;
				if (channel != 0 && now() < channelEnd) {
					// A bound channel uses ChannelData framing instead of a Data indication.
					byte[] out = ByteBuffer.allocate(4 + value.length).putShort((short) channel)
							.putShort((short) value.length).put(value).array();
					udp(out, out.length, to);
				} else {
					// A Data indication gets a fresh random transaction ID and only a fingerprint,
					// with no integrity attribute.
					byte[] transaction = new byte[12];
					rng.nextBytes(transaction);
					ByteBuffer out = build(0x0017, transaction);
					attr(out, 0x12, xor(IP, peer));
					attr(out, 0x13, value);
					reply(out, to, false);
				}
			} catch (InterruptedException stopped) {
				return;
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void close() {
		// Closing the socket makes receive() throw and ends read(), and the interrupt wakes
		// deliver() from take().
		socket.close();
		worker.interrupt();
		input.clear();
		owner = null;
	}
}
