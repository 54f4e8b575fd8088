/*
 * Sets up an authenticated, encrypted channel over a socket and then carries typed frames across
 * it. The constructor runs the whole handshake. Both sides commit to a hello and then reveal it,
 * derive a session id and an ECDH secret, and build one Direction for sending and one for
 * receiving. They then exchange sealed identity proofs and echo the session id. After that, send
 * and read seal frames through their Direction, each guarded by its own lock. Any failure closes
 * the wire, and close wipes all key material.
 */
package app.lorroto.demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

// Lorroto/shield-g1/wire-1 connection: an ECDH handshake authenticated with
// Ed25519 signatures, followed by length-prefixed frames sealed in three layers
// of AES-GCM.
public final class Wire implements AutoCloseable {
  // Eight-digit code derived from the session secret, for comparing both ends
  // out of band.
  public final String code;
  // The peer's Ed25519 public key (base64), proven by its signature over the session.
  public final String peerPub;

  /**
   * Must return a 64-byte signature over the label and session id, which the peer checks with
   * Ed25519.
   */
  public interface Signer {
    byte[] sign(byte[] message);
  }

  public static final class Frame {
    public final int kind;
    public final byte[] data;

    private Frame(int kind, byte[] data) {
      this.kind = kind;
      this.data = data;
    }
  }

  private static final String NAME = "Lorroto/shield-g1/wire-1/";
  /**
   * Sent before the commitment and mixed into every frame's associated data.
   */
  private static final int MAGIC = 1112692277;
  private static final int LIMIT = 1048576;
  /**
   * Three GCM layers, each adding a 16-byte tag, make 48 bytes of overhead per block.
   */
  private static final int TAGS = 48;
  /**
   * Layer keys are renewed every 4096 blocks in each direction, at sequence 0, 4096, 8192 and so
   * on.
   */
  private static final int EPOCH = 4096;
  // X.509 SubjectPublicKeyInfo prefix of an uncompressed secp256r1 public key;
  // the 64-byte point follows it. KEY_LEN is the raw size of an Ed25519 public key.
  private static final byte[] HEADER =
      base64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
  private static final int KEY_LEN = 32;
  private static final int POINT = 64;
  /**
   * A hello is a 32-byte nonce, a 64-byte point and a 32-byte tag, 128 bytes in all. An auth block
   * is a 32-byte salt, a 32-byte key and a 64-byte signature.
   */
  private static final int HELLO = 128;
  private static final int AUTH = 128;

  private final Socket raw;
  private final DataInputStream in;
  private final DataOutputStream out;
  /**
   * tx and rx double as the locks used by send and read. closed is volatile so a close on one
   * thread is seen by the other.
   */
  private Direction tx;
  private Direction rx;
  private volatile boolean closed;

  // Runs the handshake. `initiator` picks the role; `callerPub` is this side's
  // Ed25519 public key (base64), for which `signer` produces the signature. The
  // socket is closed if the handshake fails.
  public Wire(Socket raw, boolean initiator, String callerPub, Signer signer) throws Exception {
    this.raw = raw;
    // These start as null so the finally block wipes only what was actually created.
    byte[] secret = null;
    byte[] salt = null;
    byte[] payload = null;
    byte[] authPayload = null;
    boolean done = false;
    try {
      in = new DataInputStream(raw.getInputStream());
      out = new DataOutputStream(raw.getOutputStream());
      // Role is 0 for the initiator and 1 for the responder. Each side requires the peer to claim
      // 1 - role, so two initiators fail at the first check.
      int role = initiator ? 0 : 1;
      byte[] callerKey = base64(callerPub);
      // The round trip rejects any key that is not exactly 32 bytes in canonical base64.
      check(callerKey.length == KEY_LEN && Base64.getEncoder().encodeToString(callerKey).equals(callerPub));
      SecureRandom rng = new SecureRandom();
      KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
      gen.initialize(new ECGenParameterSpec("secp256r1"), rng);
      KeyPair ecdh = gen.generateKeyPair();
      salt = new byte[32];
      rng.nextBytes(salt);
      byte[] nonce = new byte[32];
      rng.nextBytes(nonce);
      byte[] spki = ecdh.getPublic().getEncoded();
      check(spki.length == HEADER.length + 64
          && Arrays.equals(HEADER, Arrays.copyOf(spki, HEADER.length)));
      byte[] ecdhPub = Arrays.copyOfRange(spki, HEADER.length, spki.length);
      // The tag binds this side's Ed25519 key to a random salt without revealing it. The key
      // itself only travels inside the encrypted auth block.
      byte[] tag = hash(label("private-id"), salt, callerKey);
      byte[] hello = join(nonce, ecdhPub, tag);

      // Commit to the hello first, then reveal it.
      out.writeInt(MAGIC);
      out.writeByte(role);
      // The commitment hash is labelled with the sender's role. It is sent before either hello is
      // seen, so neither side can pick its hello after seeing the other's.
      out.write(hash(label("commit/" + role), hello));
      out.flush();
      check(in.readInt() == MAGIC && in.readUnsignedByte() == 1 - role);
      byte[] peerCommit = readExact(32);
      out.write(hello);
      out.flush();

      byte[] peerHello = readExact(HELLO);
      // The revealed hello must hash to exactly what the peer committed to.
      check(MessageDigest.isEqual(peerCommit, hash(label("commit/" + (1 - role)), peerHello)));
      // Hellos are always hashed initiator first, so both ends compute the same session id.
      byte[] sid = hash(label("session"), initiator ? hello : peerHello, initiator ? peerHello : hello);
      byte[] peerEcdh = Arrays.copyOfRange(peerHello, 32, 96);
      // Rejects the peer echoing this side's own ECDH point back.
      check(!Arrays.equals(peerEcdh, ecdhPub));
      byte[] peerSpki = join(HEADER, peerEcdh);
      PublicKey peerKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerSpki));
      checkPoint((ECPublicKey) peerKey);

      KeyAgreement agree = KeyAgreement.getInstance("ECDH");
      agree.init(ecdh.getPrivate());
      agree.doPhase(peerKey, true);
      byte[] shared = agree.generateSecret();
      try {
        check(shared.length == 32);
        // The raw shared secret is keyed by the session id and wiped immediately after use.
        secret = hmac(sid, shared);
      } finally {
        wipe(shared);
      }

      // Each Direction is labelled with its sender's role, so one side's tx keys match the other
      // side's rx keys.
      tx = new Direction(secret, role);
      rx = new Direction(secret, 1 - role);
      byte[] proof = signer.sign(join(label("verify/" + role), sid));
      check(proof != null && proof.length == 64);
      payload = join(salt, callerKey, proof);
      writeBlock(payload);
      // Accepts only a 176-byte sealed block, which is 128 bytes plus 48 bytes of tags. Salt sits
      // at 0..32, the key at 32..64 and the signature from offset 64.
      authPayload = readBlock(AUTH, AUTH);
      byte[] peerPubBytes = Arrays.copyOfRange(authPayload, 32, 64);
      check(!Arrays.equals(callerKey, peerPubBytes));
      // The key and salt revealed now must reproduce the tag carried in the peer's hello.
      check(MessageDigest.isEqual(Arrays.copyOfRange(peerHello, 96, 128),
          hash(label("private-id"), Arrays.copyOfRange(authPayload, 0, 32), peerPubBytes)));
      byte[] peer = join(label("verify/" + (1 - role)), sid);
      check(Ed25519.validatePublicKeyFull(peerPubBytes, 0)
          && Ed25519.verify(authPayload, 64, peerPubBytes, 0, peer, 0, peer.length));
      // Echoing the session id as the second sealed block confirms that both Directions agree.
      writeBlock(sid);
      check(MessageDigest.isEqual(readBlock(32, 32), sid));
      peerPub = Base64.getEncoder().encodeToString(peerPubBytes);

      byte[] entropy = expand(secret, "compare");
      try {
        // Clears the sign bit, then keeps eight decimal digits. For example, a word of
        // 1234567890123 gives the code 67890123.
        long word = ByteBuffer.wrap(entropy).getLong() & 0x7fffffffffffffffL;
        code = String.format(Locale.ROOT, "%08d", word % 100000000L);
      } finally {
        wipe(entropy);
      }
      done = true;
    } finally {
      wipe(secret);
      wipe(salt);
      wipe(payload);
      wipe(authPayload);
      // The socket is closed only if the handshake did not reach its end.
      if (!done) close();
    }
  }

  /**
   * Accepts only coordinates in [0, p) on a 256-bit prime-field curve with cofactor 1. The point
   * must also satisfy y² = x³ + ax + b mod p.
   */
  private static void checkPoint(ECPublicKey key) throws GeneralSecurityException {
    EllipticCurve curve = key.getParams().getCurve();
    BigInteger p = ((ECFieldFp) curve.getField()).getP();
    BigInteger x = key.getW().getAffineX(), y = key.getW().getAffineY();
    check(p.bitLength() == 256 && key.getParams().getCofactor() == 1 && x != null && y != null
        && x.signum() >= 0 && y.signum() >= 0 && x.compareTo(p) < 0 && y.compareTo(p) < 0
        && y.multiply(y).mod(p).equals(x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p)));
  }

  private static byte[] base64(String value) {
    return Base64.getDecoder().decode(value);
  }

  private static byte[] label(String purpose) {
    return (NAME + purpose).getBytes(StandardCharsets.US_ASCII);
  }

  private static void check(boolean value) throws GeneralSecurityException {
    // Every failure gets the same message, so callers cannot tell which check failed.
    if (!value) throw new GeneralSecurityException("Unverified connection or invalid data.");
  }

  private static void wipe(byte[] value) {
    if (value != null) Arrays.fill(value, (byte) 0);
  }

  /**
   * Parts are concatenated with no length prefixes before hashing.
   */
  private static byte[] hash(byte[]... parts) throws GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (byte[] part : parts) digest.update(part);
    return digest.digest();
  }

  private static byte[] join(byte[]... parts) {
    int size = 0;
    for (byte[] part : parts) size += part.length;
    ByteBuffer out = ByteBuffer.allocate(size);
    for (byte[] part : parts) out.put(part);
    return out.array();
  }

  private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  private static byte[] expand(byte[] secret, String name) throws GeneralSecurityException {
    // Computes HMAC(secret, label || 0x01), the first output block of HKDF-Expand with the label
    // as info.
    return hmac(secret, join(label(name), new byte[]{1}));
  }

  private static final class Direction {
    final int sender;
    private long seq;
    private byte[] next;
    private final byte[][] keys = new byte[3][];
    private Cipher aes;

    Direction(byte[] secret, int sender) throws GeneralSecurityException {
      this.sender = sender;
      // Chain key from which each epoch's layer keys are derived.
      this.next = expand(secret, "direction/" + sender);
      this.aes = Cipher.getInstance("AES/GCM/NoPadding");
    }

    // Derives fresh layer keys and ratchets the chain key forward.
    private void rotate() throws GeneralSecurityException {
      byte[] base = next;
      try {
        for (int i = 0; i < 3; i++) {
          // Old layer keys are wiped as they are replaced. The old chain key is wiped afterwards,
          // so earlier keys cannot be rebuilt from what remains.
          wipe(keys[i]);
          keys[i] = expand(base, "layer/" + i);
        }
        next = expand(base, "advance");
      } finally {
        wipe(base);
      }
    }

    byte[] transform(boolean encrypt, byte[] input) throws Exception {
      // Fails once 2^32 blocks have passed, or after clear has nulled the cipher.
      check(seq < 0x100000000L && aes != null);
      // Rotating at sequence 0 derives the first keys on first use.
      if (seq % EPOCH == 0) rotate();
      // Both sides put the sealed length here. For the sender that is input + 48; for the receiver
      // it is the received size, so the associated data matches.
      int size = input.length + (encrypt ? TAGS : 0);
      byte[] value = input;
      for (int layer = 0; layer < 3; layer++) {
        // Encryption applies layers 0, 1, 2 and decryption undoes them as 2, 1, 0.
        int index = encrypt ? layer : 2 - layer;
        // The IV combines a constant, the sender, the layer index and the 8-byte sequence number,
        // so no pair of key and IV repeats.
        byte[] iv = ByteBuffer.allocate(12).putInt((0x42520000) | (sender << 8) | index).putLong(seq).array();
        byte[] aad = ByteBuffer.allocate(20).putInt(MAGIC).putInt(size).put(iv).array();
        aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
            new SecretKeySpec(keys[index], "AES"), new GCMParameterSpec(128, iv));
        aes.updateAAD(aad);
        // A 1-byte frame grows to 17, then 33, then 49 bytes across the three layers.
        byte[] output = aes.doFinal(value);
        // This also wipes the caller's input array, which is why writeBlock passes a clone.
        wipe(value);
        value = output;
      }
      // The counter advances only on success. A failure throws, and callers then close the wire.
      seq++;
      return value;
    }

    /**
     * Locks the same Direction that send or read holds, so keys are not wiped in the middle of a
     * frame.
     */
    synchronized void clear() {
      aes = null;
      wipe(next);
      for (byte[] key : keys) wipe(key);
    }
  }

  private byte[] readExact(int size) throws IOException {
    byte[] value = new byte[size];
    in.readFully(value);
    return value;
  }

  private void writeBlock(byte[] plaintext) throws Exception {
    byte[] copy = plaintext.clone();
    byte[] sealed = tx.transform(true, copy);
    out.writeInt(sealed.length);
    out.write(sealed);
    out.flush();
  }

  private byte[] readBlock(int minimum, int maximum) throws Exception {
    int size = in.readInt();
    // Bounds are given in plaintext bytes and widened by the 48 tag bytes.
    check(size >= minimum + TAGS && size <= maximum + TAGS);
    byte[] sealed = readExact(size);
    return rx.transform(false, sealed);
  }

  private static boolean valid(int kind, int size) {
    // Kind 1 allows up to 4096 bytes of data and kind 2 up to 65536. Every other kind allows up to
    // LIMIT.
    int limit = kind == 1 ? 4096 : kind == 2 ? 65536 : LIMIT;
    return kind >= 1 && kind <= 255 && size >= 0 && size <= limit;
  }

  public void send(int kind, byte[] data) throws Exception {
    // Bad arguments throw here, outside the try, so they do not close the wire.
    if (data == null || !valid(kind, data.length)) throw new IllegalArgumentException("Invalid Lorroto packet.");
    try {
      synchronized (tx) {
        check(!closed);
        byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) kind;
        System.arraycopy(data, 0, frame, 1, data.length);
        try {
          writeBlock(frame);
        } finally {
          wipe(frame);
        }
      }
    } catch (Exception failure) {
      close();
      throw failure;
    }
  }

  public Frame read() throws Exception {
    try {
      synchronized (rx) {
        check(!closed);
        // Allows one kind byte plus up to LIMIT data bytes. The per-kind limit is applied after
        // decryption.
        byte[] frame = readBlock(1, LIMIT + 1);
        try {
          int kind = frame[0] & 0xff;
          check(valid(kind, frame.length - 1));
          return new Frame(kind, Arrays.copyOfRange(frame, 1, frame.length));
        } finally {
          wipe(frame);
        }
      }
    } catch (Exception failure) {
      close();
      throw failure;
    }
  }

  @Override public void close() {
    // Setting closed first makes later send and read calls fail their check even if they are
    // waiting on a lock.
    closed = true;
    try {
      raw.close();
    } catch (IOException ignored) {
    }
    if (tx != null) tx.clear();
    if (rx != null) rx.clear();
  }
}
