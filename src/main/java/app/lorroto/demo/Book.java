/*
 * Keeps a local, checked record store for a numbered-registry demo. At class load it checks a
 * fixed manifest against its SHA-256 and its publisher signature. The user's requests are built by
 * register. Certificates arrive through load, merge or peer and pass through accept and observe,
 * which cross-check heights, previous-digest links and number-to-key bindings. Signed audit pages
 * from two validators are requested by auditRequest and checked by auditReply, which extends a
 * local chain of digests that validationStatus reports on. All mutable state is guarded by the
 * instance monitor, and close wipes it back to an empty, locked state.
 */
package app.lorroto.demo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/** Local cryptographic record store for the Shield number demo. */
public final class Book implements AutoCloseable {
 /**
  * TRIAL_DAYS is 7 + 23 = 30, which is the trial length used by accept.
  */
 static final int GENESIS_TRIAL_DAYS = 7, FREE_EXTENSION_DAYS = 23; public static final int TRIAL_DAYS = GENESIS_TRIAL_DAYS + FREE_EXTENSION_DAYS, PERIOD_DAYS = 30, INITIAL_UNITS = 0;
 /**
  * Each multiplication has a long operand, so TRIAL and MONTH are both 30 × 86,400,000 =
  * 2,592,000,000 ms with no int overflow.
  */
 private static final long DAY = 86_400_000L; static final long TRIAL = TRIAL_DAYS * DAY, MONTH = PERIOD_DAYS * DAY;
 /**
  * The manifest is hashed byte for byte, so any edit, even to whitespace or key order, changes its
  * digest and makes the static check throw ExceptionInInitializerError.
  */
 private static final int LIMIT = 120_000, MAX_EVENTS = 500; private static final String MANIFEST = "{\"assignment\":\"SHA-256 over genesis, wallet, nonce from validator 1 and retry counter; reject reserved and assigned numbers\",\"digits\":9,\"discovery\":{\"backup\":\"Vault\",\"primary\":\"Shield\",\"transport\":\"onion-v3\",\"vaultProfileSHA256\":\"d86a4d8e24246473717ef08b00f7bb0908fb2537fdb09ae73575ba9ca4978250\",\"virtualPort\":47809},\"initialPeriods\":0,\"initialPrice\":1,\"initialUnits\":0,\"invitationKeysEd25519\":[\"+gS2mU3oaHOLobQe1ESFonao4aLurubC0NBUsBJbYJk=\",\"E0IV8TRSsw5hrInHd7B4g0iI3hilYbJw7HwAzZgf9H4=\",\"E4Uy3IbS6aIIdYwGUWnBkZlBPn06Yph0DKA2mkCyYZQ=\",\"HqiDwsnAs9EVNskPthJYhnFteSrgk7yJG8E8vAgh7j8=\",\"P3ZIyOCwgvtm5dTWa7JbMD6gCdjSASHWg7JqpkABpqA=\",\"VEpm14PTKe1GTKomhAfVfywO7BXPn2VdvC9qErl4fA8=\",\"WbdrkfMc9eIR3VoxICtsh6hULCFc+VJu2/Aao5L3mbc=\",\"mjH3PnzjpzLyM5VIiYRmx6nGwBdNrZcBBv5WU/9qxKQ=\",\"oC5DoTHKuHwhuK0WcYwBXLsxq1/pDDvULzKZPVgtQZc=\",\"vaYQ8ocH7Cilsdm45t1pDXt+RevP2cpH4U6R+2y8/3M=\",\"yg/mtSWxYvkTYzpBzh8F0GK5b1EoqpvutFetEGqUDv4=\"],\"invitationRule\":\"any-free-reserved-once-at-registration\",\"issuerEd25519\":\"93O6Y4cE7xpxvYQHhwTfi5sD7Or5yKMUikTvR8oKodQ=\",\"journal\":{\"futureToleranceMs\":300000,\"notBeforeMs\":1767225600000,\"ordering\":\"append-only, proposed by validator 1, signed by both validators in sequence\",\"registrationKinds\":[\"J\",\"R\"],\"requestSignature\":\"Ed25519\",\"signaturesRequired\":2},\"network\":\"Brivacoin Shield Numbers\",\"paymentPolicy\":{\"enabledAtLaunch\":false,\"freeDuringTest\":true,\"futureActivation\":\"separate network upgrade required\"},\"periodDays\":30,\"prefix\":\"+00\",\"protocol\":\"BNT1\",\"reserved\":[\"000000000\",\"000000001\",\"111111111\",\"222222222\",\"333333333\",\"444444444\",\"555555555\",\"666666666\",\"777777777\",\"888888888\",\"999999999\"],\"trialDays\":7,\"trialRule\":\"once per wallet at first confirmed registration, UTC validator time\",\"validators\":[{\"hostname\":\"3ihsoiju3x3m25o3rudv5jhhmqgluo7jahci4ducpapjesskho44a2id.onion\",\"pin\":\"296b87ca451bb1449cc75ff7\",\"publicKeyEd25519\":\"Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q=\",\"slot\":1,\"vaultBackup\":\"q6hatr4jahmurhh4ogrh6nxtlqxqkk72eosxmr5rusgmcvef6pmyn7qd.onion\"},{\"hostname\":\"mos4lrsa2ihwqazrcydz3nazrw4fqlhuxtajunry6lwtuwiq75naleqd.onion\",\"pin\":\"34184b6c98b16e0a2f99d272\",\"publicKeyEd25519\":\"PNywQ8bKcl89xXcNo96q6WnVUQ/iH8wWJOwcFqfUf8I=\",\"slot\":2,\"vaultBackup\":\"4xcleqixvqanxkyugmtdow7vdbwbu3id67wi53rxle2o6stbenwwlvad.onion\"}],\"vaultLinked\":false,\"vaultWrites\":false,\"version\":1}";
 /**
  * Lowercase hex of SHA-256 over MANIFEST. It is also the previous digest that a height-1
  * certificate must name.
  */
 private static final String GENESIS = "0fd3c2348d09641c739b8d2321aa08d912575498385a88178faea427ca4f46dd";
 private static final String PUBLISHER = "93O6Y4cE7xpxvYQHhwTfi5sD7Or5yKMUikTvR8oKodQ=";
 /**
  * Ed25519 signature by PUBLISHER over the genesis domain string followed by MANIFEST, checked
  * once in the static initializer.
  */
 private static final String SIGNATURE = "Gg5ss5q7OO66B1V0hlGsyr9nvQy8c90LrAV8PcJNTJLiOwSoP3bFPkx6Wap76CBaYcyki0JwmhjTznMisIkWAw==";
 /**
  * Must stay sorted in ascending order, because reserved() looks numbers up with binarySearch.
  */
 private static final String[] RESERVED = {"000000000","000000001","111111111","222222222","333333333","444444444","555555555","666666666","777777777","888888888","999999999"};
 /**
  * Invitation public keys. They must be distinct and must appear in the manifest in exactly this
  * order, or class loading fails.
  */
 private static final String[] KEYS = {"+gS2mU3oaHOLobQe1ESFonao4aLurubC0NBUsBJbYJk=","E0IV8TRSsw5hrInHd7B4g0iI3hilYbJw7HwAzZgf9H4=","E4Uy3IbS6aIIdYwGUWnBkZlBPn06Yph0DKA2mkCyYZQ=","HqiDwsnAs9EVNskPthJYhnFteSrgk7yJG8E8vAgh7j8=","P3ZIyOCwgvtm5dTWa7JbMD6gCdjSASHWg7JqpkABpqA=","VEpm14PTKe1GTKomhAfVfywO7BXPn2VdvC9qErl4fA8=","WbdrkfMc9eIR3VoxICtsh6hULCFc+VJu2/Aao5L3mbc=","mjH3PnzjpzLyM5VIiYRmx6nGwBdNrZcBBv5WU/9qxKQ=","oC5DoTHKuHwhuK0WcYwBXLsxq1/pDDvULzKZPVgtQZc=","vaYQ8ocH7Cilsdm45t1pDXt+RevP2cpH4U6R+2y8/3M=","yg/mtSWxYvkTYzpBzh8F0GK5b1EoqpvutFetEGqUDv4="};
 /**
  * Validator 1 signs a certificate first, and validator 2 signs the body that already carries
  * validator 1's signature.
  */
 static final String VALIDATOR1 = "Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q=", VALIDATOR2 = "PNywQ8bKcl89xXcNo96q6WnVUQ/iH8wWJOwcFqfUf8I=";
 /**
  * Lower bound for every request and certificate timestamp, plus a tolerance of 300,000 ms (five
  * minutes) into the future.
  */
 private static final long FIRST_MS = 1767225600000L, FUTURE_MS = 300_000L;
 private static final int MIN_VOTES = 2, INITIAL_PRICE = 1, MAX_PRICE = 10;
 /**
  * PREFIX is the first field of every request wire and also salts number derivation. COUPONS gives
  * constant-time membership checks for invitation keys.
  */
 private static final String PREFIX = "BNT1." + GENESIS + "|"; private static final Set<String> COUPONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(KEYS)));
 static { if (!GENESIS.equals(hex(hash(MANIFEST))) || COUPONS.size() != KEYS.length || RESERVED.length != 11 || VALIDATOR1.equals(VALIDATOR2) || !MANIFEST.contains("\"publicKeyEd25519\":\"" + VALIDATOR1 + "\",\"slot\":1") || !MANIFEST.contains("\"publicKeyEd25519\":\"" + VALIDATOR2 + "\",\"slot\":2") || !MANIFEST.contains("\"trialDays\":7,") || !MANIFEST.contains("\"periodDays\":30,") || !MANIFEST.contains("\"initialPrice\":1,") || !MANIFEST.contains("\"initialUnits\":0,") || !MANIFEST.contains("\"initialPeriods\":0,") || !MANIFEST.contains("\"issuerEd25519\":\"" + PUBLISHER + "\"") || !MANIFEST.contains("\"invitationKeysEd25519\":[\"" + String.join("\",\"", KEYS) + "\"]") || !MANIFEST.contains("\"reserved\":[\"" + String.join("\",\"", RESERVED) + "\"]")) throw new ExceptionInInitializerError("Invalid Shield genesis"); verify(PUBLISHER, "BRV-NUMBERS-GENESIS-1|" + MANIFEST, SIGNATURE); }

 /** The immutable Shield network genesis. It is also the record before the first entry of the local ledger. */
 public static String genesis() {
  return GENESIS;
 }

 /** Signed manifest together with its SHA-256 and the publisher signature. */
 public static String genesisJson() {
  // Embeds the manifest text unquoted as a JSON object and ends the output with a newline.
  return "{\"manifest\":" + MANIFEST + ",\"sha256\":\"" + GENESIS + "\",\"signature\":\"" + SIGNATURE + "\"}\n";
 }

 /**
  * Emits two lowercase hex digits per byte, masking to avoid sign extension. For example, byte -1
  * gives 255 >>> 4 = 15 and 255 & 15 = 15, so "ff".
  */
 static String hex(byte[] b) {
  StringBuilder s = new StringBuilder();
  for (byte x : b)
   s.append(Character.forDigit((x & 255) >>> 4, 16)).append(Character.forDigit(x & 15, 16));
  return s.toString();
 }

 private static int year(long ms) {
  return Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).getYear();
 }

 /**
  * Builds the credit state lazily from the mnemonic, dictionary and public key, and caches it
  * until close. Calling it while no wallet is loaded throws.
  */
 synchronized Credit credit() {
  if (wallet == null) throw new IllegalStateException("Unlock Shield first.");
  if (credit == null) credit = new Credit(words(), dictionary, pub());
  return credit;
 }

 /**
  * Returns an empty map while locked. Otherwise it passes the current clock time and trialEnd,
  * which is 0 until a certificate is accepted.
  */
 synchronized Map<String, Object> walletView() {
  return wallet == null ? java.util.Collections.emptyMap() : credit().state(clock.millis(), trialEnd);
 }

 /**
  * Renewal requires a confirmed own certificate. A pending request is not enough.
  */
 synchronized void renewIBR(String phone) {
  if (own.isEmpty()) throw new IllegalStateException("Confirm your number first.");
  credit().renew(phone, clock.millis(), trialEnd);
 }

 /**
  * A null wallet means locked, and credit() refuses to run in that state.
  */
 private final Clock clock; private final String dictionary; private DemoKey wallet; private Credit credit;
 /**
  * waiting holds a row loaded while locked. own is the confirmed certificate row, pendingRow is
  * the outgoing request and heldRequest is a paused reserved request. want and deadline hold the
  * current lookup.
  */
 private String waiting = "", own = "", pendingRow = "", heldRequest = "", problem = "", want = ""; private long trialEnd, deadline;
 /**
  * Maps a nine-digit number to the base64 key that owns it, in insertion order.
  */
 private final Map<String,String> owners = new LinkedHashMap<>();
 /**
  * Every audit page starts with AUDIT_DOMAIN, and a page carries at most PAGE_SIZE data rows.
  */
 static final String AUDIT_DOMAIN = "BRV-G1-AUDIT-1|" + GENESIS + "|"; static final int PAGE_SIZE = 26;
 private static final SecureRandom random = new SecureRandom();
 /**
  * The package-private constructor accepts any Clock, so request and trial times can be driven by
  * a fixed clock.
  */
 public Book(String dictionary) { this(dictionary, Clock.systemUTC()); } Book(String dictionary, Clock clock) { this.dictionary = dictionary; this.clock = clock; }
 private static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }
 static String b64(byte[] x) { return Base64.getEncoder().encodeToString(x); }
 static byte[] hash(String s) { try { return MessageDigest.getInstance("SHA-256").digest(utf(s)); } catch (GeneralSecurityException e) { throw new IllegalStateException("SHA-256 unavailable", e); } }
 static boolean reserved(String n) { return java.util.Arrays.binarySearch(RESERVED, n) >= 0; }
 /**
  * Returns "" for null or for input over 48 characters, then strips whitespace, parentheses and
  * hyphens. For example, "+00 (123) 456-789" becomes "+00123456789" and then "123456789".
  */
 private static String cleanNumber(String s) { if (s == null || s.length() > 48) return ""; s = s.replaceAll("[\\s()-]", ""); return s.startsWith("+00") ? s.substring(3) : s; }
 /**
  * CODE allows 28 characters from digits and uppercase letters other than I, L, O and U, which
  * register's substitutions map away beforehand.
  */
 private static final Pattern NUMBER = Pattern.compile("[0-9]{9}"), CODE = Pattern.compile("[0-9A-HJKMNP-TV-Z]{28}");
 private static IllegalArgumentException invalid() { return new IllegalArgumentException("Invalid registry entry or signature."); }
 /**
  * Rejects bad base64 and wrong lengths. It also re-encodes the bytes and compares, so each value
  * has exactly one accepted text form.
  */
 static byte[] decode(String s, int size) { byte[] v; try { v = Base64.getDecoder().decode(s); } catch (IllegalArgumentException e) { throw invalid(); } if (v.length != size || !b64(v).equals(s)) throw invalid(); return v; }
 /**
  * Requires the public key to pass full point validation before the signature is checked. Either
  * failure becomes the same generic invalid() exception.
  */
 static void verify(String key, String body, String sig) { byte[] k = decode(key, 32), s = decode(sig, 64), b = utf(body); if (!(Ed25519.validatePublicKeyFull(k, 0) && Ed25519.verify(s, 0, k, 0, b, 0, b.length))) throw invalid(); }
 /**
  * The round-trip comparison rejects forms such as "+5" or "007". Non-numeric text makes parseLong
  * throw NumberFormatException, which is itself an IllegalArgumentException.
  */
 static long natural(String s, long max) { long v = Long.parseLong(s); if (v < 0 || v > max || !Long.toString(v).equals(s)) throw invalid(); return v; }

 /**
  * A wire has ten pipe fields: prefix, "1", time, key, "-", kind, target, argument, coupon
  * signature and request signature. The -1 split keeps empty trailing fields, so the count is
  * exact. Kind J needs "-" in target, argument and coupon signature. Kind R needs a reserved
  * target, an invitation key as argument, and a coupon signature over "BRV-COUPON|" plus the first
  * eight fields. The wallet's signature always covers the first nine fields.
  */
 static final class Request { final String wire, pub, target, arg, digest; final long ms; Request(String wire, long now) { if (wire == null || wire.length() > 435 || !wire.startsWith(PREFIX)) throw invalid(); String[] p = wire.split("\\|", -1); if (p.length != 10 || !p[1].equals("1") || !p[4].equals("-")) throw invalid(); this.wire = wire; pub = p[3]; target = p[6]; arg = p[7]; digest = hex(hash(this.wire)); ms = natural(p[2], 4_102_444_799_999L); if (ms < FIRST_MS || ms > now + FUTURE_MS) throw invalid(); String unsigned = wire.substring(0, wire.lastIndexOf('|')); if (p[5].equals("J")) { if (!target.equals("-") || !arg.equals("-") || !p[8].equals("-")) throw invalid(); }
  else if (p[5].equals("R")) { if (!reserved(target) || !COUPONS.contains(arg)) throw invalid(); verify(arg, "BRV-COUPON|" + unsigned.substring(0, unsigned.lastIndexOf('|')), p[8]); } else throw invalid(); verify(pub, unsigned, p[9]); } }

 // Derives the 9-digit number from the wallet key, salt and retry counter.
 static String candidate(String owner, String salt, int attempt) { byte[] h = hash(PREFIX + "NUMBER|" + owner + "|" + salt + "|" + attempt); long v = 0; for (int i = 0; i < 7; i++) v = (v << 8) | (h[i] & 255); return Long.toString(1_000_000_000L + v % 1_000_000_000L).substring(1); }

 /**
  * Fields are: "SC1", genesis, height, previous digest, time, key, number, 32-byte salt, retry,
  * request hash, then the validator 1 signature and, unless solo, the validator 2 signature.
  * Height 1 must name GENESIS as previous and no other height may. Reserved numbers require retry
  * 0.
  */
 static final class Certificate { final String row, prev, pub, number, salt, requestHash, digest; final int retry; final long height, ms; Certificate(String wire, boolean solo, long now) { if (wire == null || wire.length() > 850) throw invalid(); String[] p = wire.split("\\|", -1); if (p.length != (solo ? 11 : 12) || !"SC1".equals(p[0]) || !GENESIS.equals(p[1])) throw invalid(); row = wire; digest = hex(hash(wire)); height = natural(p[2], 1_000_000_000L); prev = p[3]; ms = natural(p[4], 4_102_444_799_999L); pub = p[5]; number = p[6]; salt = p[7]; retry = (int) natural(p[8], 1_000_000L); requestHash = p[9]; if (height < 1 || !prev.matches("[a-f0-9]{64}") || ms < FIRST_MS || ms > now + FUTURE_MS || !NUMBER.matcher(number).matches() || !requestHash.matches("[a-f0-9]{64}") || !Ed25519.validatePublicKeyFull(decode(pub, 32), 0) || decode(salt, 32) == null || (height == 1) != prev.equals(GENESIS) || retry >= 1_000_000 || (reserved(number) && retry != 0)) throw invalid();
 // Validator 2 signs the wire without its own field, and validator 1 signs that body without its
 // field. A non-reserved number must equal candidate(). That method reads seven hash bytes, takes
 // them mod 10^9 and adds 10^9 to pad, so 42 becomes "1000000042" and then "000000042".
 String body = wire; if (!solo) { body = wire.substring(0, wire.lastIndexOf('|')); verify(VALIDATOR2, body, p[11]); } verify(VALIDATOR1, body.substring(0, body.lastIndexOf('|')), p[10]); if (!reserved(number) && !number.equals(candidate(pub, salt, retry))) throw invalid(); } }

 /**
  * Audit progress for one validator. height is how far its pages are verified, and total is the
  * record count it last claimed. The three sets hold tags seen on earlier pages so duplicates
  * across pages are caught.
  */
 private static final class Slot { int height, total; long refreshed, delay; boolean heard, bad; String challenge = ""; final Set<String> numbers = new HashSet<>(), wallets = new HashSet<>(), coupons = new HashSet<>(); }
 /**
  * chain holds record digests with index height - 1, and special marks heights whose record used a
  * coupon. observed and numbersByKey hold certificates seen. required is the highest such height.
  */
 private final Map<String,Slot> observers = new HashMap<>(); private final ArrayList<String> chain = new ArrayList<>(); private final BitSet special = new BitSet(); private final Map<Long,Certificate> observed = new HashMap<>(); private final Map<String,String> numbersByKey = new HashMap<>(); private int required, ownHeight;
 /**
  * Only the two validator keys get a slot, created on first use. Any other key is rejected.
  */
 private Slot slot(String validator) { if (!VALIDATOR1.equals(validator) && !VALIDATOR2.equals(validator)) throw invalid(); Slot v = observers.get(validator); if (v == null) observers.put(validator, v = new Slot()); return v; }
 /**
  * Height 0 maps to GENESIS, so the first record's previous link is checked the same way as every
  * later one.
  */
 private String at(int height) { return height == 0 ? GENESIS : chain.get(height - 1); }
 private static boolean digest(String s) { return s.matches("[a-f0-9]{64}"); }

 /**
  * Clears any outstanding challenge first. It skips a new audit while the validator is heard, not
  * bad, caught up to required, its own total and the chain length, and within its delay (8 s after
  * a good page). Otherwise it sends a fresh 16-byte challenge, the slot height and the digest at
  * that height.
  */
 synchronized String auditRequest(String validator) { Slot s = slot(validator); s.challenge = ""; if (own.isEmpty()) return ""; if (s.heard && !s.bad && s.height >= Math.max(required, Math.max(s.total, chain.size())) && System.nanoTime() - s.refreshed < s.delay) return ""; byte[] n = new byte[16]; random.nextBytes(n); s.challenge = b64(n); return s.challenge + "|" + s.height + "|" + at(s.height); }
 /**
  * The challenge is consumed before validation, so one page can answer it only once. An empty
  * reply marks the slot as unheard, and any failure marks it bad and rethrows.
  */
 synchronized void auditReply(String validator, String page) { Slot s = slot(validator); if (page == null || page.length() > 5_500) throw invalid(); if (page.isEmpty() && s.challenge.isEmpty()) return; String challenge = s.challenge; s.challenge = ""; if (challenge.isEmpty()) throw invalid(); if (page.isEmpty()) { s.heard = false; return; } try { validatePage(s, validator, challenge, page); } catch (RuntimeException e) { s.bad = true; throw e; } }
 /**
  * A page is AUDIT_DOMAIN, a header "challenge|height|digest|total", data rows, a newline and a
  * signature. The row count must equal min(26, total - height), so height 30 with total 40 expects
  * 10 rows. Each row links to the previous digest and must not repeat a tag. Rows at heights
  * already in chain must match it, and new rows are appended only after the whole page passes.
  */
 private void validatePage(Slot s, String validatorKey, String challenge, String page) { if (!page.startsWith(AUDIT_DOMAIN)) throw invalid(); int body = page.lastIndexOf('\n'); if (body <= AUDIT_DOMAIN.length()) throw invalid(); verify(validatorKey, page.substring(0, body), page.substring(body + 1)); String[] rows = page.substring(AUDIT_DOMAIN.length(), body).split("\n", -1); if (rows.length < 1 || rows.length > 27) throw invalid(); String[] h = rows[0].split("\\|", -1); if (h.length != 4 || !h[0].equals(challenge) || natural(h[1], 1_000_000_000L) != s.height || !h[2].equals(at(s.height))) throw invalid(); int total = (int) natural(h[3], 1_000_000_000L), count = Math.min(PAGE_SIZE, total - s.height); if (total < ownHeight || total < s.total || total < s.height || rows.length - 1 != count) throw invalid(); Set<String> n = new HashSet<>(), w = new HashSet<>(), c = new HashSet<>(); ArrayList<String> added = new ArrayList<>(); BitSet sp = new BitSet(); String prev = h[2]; for (int i = 1; i < rows.length; i++) { String[] p = rows[i].split("\\|", -1); if (p.length != 5 || !digest(p[0]) || !prev.equals(p[1]) || prev.equals(p[0])) throw invalid(); decode(p[2], 16); decode(p[3], 16); boolean coupon = !p[4].equals("-"); if (!n.add(p[3]) || s.numbers.contains(p[3]) || !w.add(p[2]) || s.wallets.contains(p[2])) throw invalid(); if (coupon) { decode(p[4], 16); if (!c.add(p[4]) || s.coupons.contains(p[4]) || s.coupons.size() + c.size() > RESERVED.length) throw invalid(); } int height = s.height + i; if (height <= chain.size()) { if (!at(height).equals(p[0]) || special.get(height) != coupon) throw invalid(); } else { added.add(p[0]); if (coupon) sp.set(i); } Certificate known = observed.get((long) height), next = observed.get(height + 1L); if (known != null && (!known.digest.equals(p[0]) || !known.prev.equals(prev) || reserved(known.number) != coupon) || next != null && !next.prev.equals(p[0])) throw invalid(); prev = p[0]; } chain.addAll(added); for (int i = sp.nextSetBit(0); i >= 0; i = sp.nextSetBit(i + 1)) special.set(s.height + i); s.numbers.addAll(n); s.wallets.addAll(w); s.coupons.addAll(c); s.height += rows.length - 1; s.total = total; s.bad = false; s.heard = true; s.refreshed = System.nanoTime(); s.delay = 8_000_000_000L; }
 /**
  * The goal is the largest of required, the chain length and any slot total. A slot counts as
  * fresh if heard within 25 s at the goal height, so a chain of 40 with goal 45 reads "Syncing ·
  * 1/2 · 40/45 records".
  */
 public synchronized String validationStatus() { if (own.isEmpty()) return "Validation starts when your number is active"; long now = System.nanoTime(); int fresh = 0, goal = Math.max(required, chain.size()); for (Slot s : observers.values()) { if (s.bad) return "Proof rejected · check the G1 nodes"; goal = Math.max(goal, s.total); } for (Slot s : observers.values()) if (s.heard && now - s.refreshed < 25_000_000_000L && s.height == goal) fresh++; return (fresh == 2 ? "Local validation" : "Syncing") + " · " + fresh + "/2 · " + (chain.size() == goal ? Integer.toString(goal) : chain.size() + "/" + goal) + " records"; }


 /**
  * Rejects a key bound to another number, a different row at the same height, and broken links or
  * backward times against neighbouring certificates. If the certificate contradicts the chain at h
  * or h - 1, all audit state is dropped, and each slot that had reached that height is marked bad.
  * It throws if both slots had.
  */
 private void observe(Certificate c) { int h = (int) c.height; Certificate exact = observed.get(c.height), below = observed.get(c.height - 1), above = observed.get(c.height + 1); String known = numbersByKey.get(c.pub); if (known != null && !known.equals(c.number) || exact != null && !exact.row.equals(c.row) || below != null && (!c.prev.equals(below.digest) || below.ms > c.ms) || above != null && (!above.prev.equals(c.digest) || above.ms < c.ms) || known != null && exact == null) throw invalid(); int rewind = 0; if (h <= chain.size() && (!at(h).equals(c.digest) || special.get(h) != reserved(c.number))) rewind = h; if (h <= chain.size() + 1 && !at(h - 1).equals(c.prev)) rewind = h - 1; if (rewind > 0) { Slot one = slot(VALIDATOR1), two = slot(VALIDATOR2); if (Math.min(one.height, two.height) >= rewind) throw invalid(); boolean changedOne = one.height >= rewind, changedTwo = two.height >= rewind; observers.clear(); chain.clear(); special.clear(); slot(VALIDATOR1).bad = changedOne; slot(VALIDATOR2).bad = changedTwo; } observed.put(c.height, c); numbersByKey.put(c.pub, c.number); required = Math.max(required, h); }

 /**
  * While locked, the row is parked in waiting for restore. A request row is reloaded only for this
  * key before a number is confirmed. Kind J becomes pending again, and kind R is held and never
  * resent. Any other row must be a certificate with both signatures, and only this key's
  * certificate is accepted.
  */
 public synchronized void load(String value) { if (value == null || value.isEmpty()) return; if (value.length() > 850) throw invalid(); if (wallet == null) { waiting = value; return; } if (value.startsWith(PREFIX)) { Request r = new Request(value, clock.millis()); if (r.pub.equals(pub()) && own.isEmpty()) { boolean reservedRequest = !r.target.equals("-"); heldRequest = reservedRequest ? value : ""; pendingRow = reservedRequest ? "" : value; problem = reservedRequest ? "Your previous request for a reserved number is paused. Shield will not resend the code. First check whether you already received your number." : ""; } return; } Certificate c = new Certificate(value, false, clock.millis()); if (c.pub.equals(pub())) accept(c, true); }
 /**
  * Gives the row to persist: the confirmed certificate, otherwise the pending request, otherwise
  * the held one.
  */
 public synchronized String dump() { return own.isEmpty() ? (pendingRow.isEmpty() ? heldRequest : pendingRow) : own; }

 public synchronized boolean hasWallet() { return wallet != null; }
 /**
  * Generates the new key before close, so a generation failure leaves the current wallet in place.
  */
 public synchronized String create() { DemoKey created = DemoKey.generate(dictionary); close(); wallet = created; return words(); }
 /**
  * Saves waiting before close clears it, then replays that row under the restored key.
  */
 public synchronized void restore(String phrase) { if (phrase == null || phrase.length() > 1024) throw invalid(); DemoKey restored = DemoKey.restore(phrase.toLowerCase(java.util.Locale.ROOT), dictionary); String stored = waiting; close(); wallet = restored; if (!stored.isEmpty()) load(stored); }
 public synchronized String pub() { return wallet == null ? "" : wallet.publicBase64(); } public synchronized String words() { return wallet == null ? "" : wallet.mnemonic(); } public synchronized String address() { return wallet == null ? "" : wallet.address(); }
 /**
  * The number is field 6 of the own certificate row. Owner queries clean the input first, so
  * formatted numbers match.
  */
 public synchronized String number() { return own.isEmpty() ? "" : own.split("\\|", -1)[6]; } public synchronized String owner(String phone) { return owners.getOrDefault(cleanNumber(phone), ""); } public synchronized boolean matches(String phone, String key) { return key != null && !key.isEmpty() && key.equals(owner(phone)); } public synchronized boolean known(String phone) { return !owner(phone).isEmpty(); }
 /**
  * Another owner's known number always counts as active. The user's own number also needs credit
  * to allow the current time, or no credit object yet. until and trialUntil both return trialEnd.
  */
 public synchronized boolean taken(String phone) { return known(phone); } public synchronized boolean active(String phone) { return known(phone) && (!number().equals(cleanNumber(phone)) || credit == null || credit.allowed(clock.millis())); } public synchronized boolean inTrial() { return trialEnd > clock.millis(); } public synchronized long trialUntil() { return trialEnd; } public synchronized long until() { return trialEnd; } public synchronized boolean pending() { return !pendingRow.isEmpty(); } public synchronized String problem() { return problem; } public synchronized String[] freeReserved() { return RESERVED.clone(); }
 /**
  * Only a valid nine-digit number other than the user's own can be looked up, and only after
  * confirmation. The request expires after 50 s.
  */
 public synchronized void lookup(String phone) { String value = cleanNumber(phone); if (!NUMBER.matcher(value).matches() || own.isEmpty() || value.equals(number())) throw invalid(); want = value; deadline = System.nanoTime() + 50_000_000_000L; }
 /**
  * The deadline is compared by subtraction, which stays correct if System.nanoTime wraps. poll
  * joins the live lookup and the pending request with a newline.
  */
 public synchronized void clearLookup() { want = ""; deadline = 0; } synchronized String wanted() { return deadline - System.nanoTime() > 0 ? want : ""; } synchronized String poll() { return wanted() + "\n" + pendingRow; }

 /**
  * A row of "X|" plus the hex hash of the pending request reports that it was refused, so pending
  * is cleared with a message. Other "X|" rows are ignored.
  */
 public synchronized boolean merge(String row) { if (wallet == null || row == null || row.isEmpty() || row.equals(own)) return false; if (pending() && row.equals("X|" + hex(hash(pendingRow)))) { pendingRow = ""; problem = "That number or code is already in use. Try a different number or an unused code."; return true; } if (row.startsWith("X|")) return false; Certificate c = new Certificate(row, false, clock.millis()); if (!c.pub.equals(pub())) throw invalid(); return accept(c, true); }
 /**
  * A number may never move to another key. For the user's record, if it answers the pending
  * request, J must not yield a reserved number, and R must yield exactly the target. The trial
  * then ends at the record time plus 2,592,000,000 ms. Peer records are refused once more than
  * 2,048 numbers are stored. The method returns true only for a newly stored number.
  */
 private boolean accept(Certificate c, boolean ownRecord) { String prior = owners.get(c.number); if (prior != null && !prior.equals(c.pub)) throw invalid(); if (ownRecord) { if (!own.isEmpty() && !own.equals(c.row)) throw invalid(); if (!pendingRow.isEmpty() && c.requestHash.equals(hex(hash(pendingRow)))) { Request r = new Request(pendingRow, c.ms); if (!c.pub.equals(r.pub) || (r.target.equals("-") ? reserved(c.number) : !c.number.equals(r.target))) throw invalid(); } observe(c); ownHeight = (int) c.height; own = c.row; trialEnd = c.ms + TRIAL; problem = ""; heldRequest = ""; pendingRow = ""; } else { if (c.pub.equals(pub())) throw invalid(); if (prior == null && owners.size() > 2_048) throw invalid(); observe(c); } owners.put(c.number, c.pub); return prior == null; }
 /**
  * The certificate's own key must equal the key the peer claimed.
  */
 synchronized void peer(String pub, String hint) { Certificate c = new Certificate(hint, false, clock.millis()); if (!c.pub.equals(pub)) throw invalid(); accept(c, false); }
 /**
  * Refuses messages of 1 byte or less than that bound above 1 MiB. It also refuses any message
  * starting with a protocol domain string, so this general signer cannot produce an audit,
  * request, certificate, coupon or genesis signature. The copy is what gets signed.
  */
 public synchronized byte[] sign(byte[] message) { if (wallet == null || message == null || message.length < 1 || message.length > 1_048_576) throw invalid(); byte[] copy = message.clone(); String[] prefixes = {"BRV-G1-AUDIT-1|", "BNT1.", "SC1|", "BRV-DEMO1|", "BRV-COUPON|", "BRV-NUMBERS-GENESIS-1|"}; for (String p : prefixes) { byte[] v = utf(p); if (copy.length >= v.length && MessageDigest.isEqual(java.util.Arrays.copyOf(copy, v.length), v)) throw invalid(); } return wallet.signBytes(copy); }

 public synchronized void register(String phone, String coupon) { if (wallet == null) throw new IllegalStateException("Create a Shield wallet first."); if (!own.isEmpty() || pending()) throw new IllegalStateException("You already have a pending request or an assigned number."); if (phone == null || coupon == null || phone.length() > 48 || coupon.length() > 128) throw invalid(); String base = PREFIX + "1|" + clock.millis() + "|" + pub() + "|-|", wire; if (phone.trim().isEmpty() && coupon.trim().isEmpty()) wire = base + "J|-|-|-"; else { String target = cleanNumber(phone); if (!NUMBER.matcher(target).matches() || !reserved(target)) throw new IllegalArgumentException("Choose a reserved number."); String code = coupon.replaceAll("[\\s-]", "").toUpperCase(java.util.Locale.ROOT).replace('O', '0').replace('I', '1').replace('L', '1'); if (!CODE.matcher(code).matches()) throw new IllegalArgumentException("The code must be 28 characters long."); byte[] seed = hash("BRV-COUPON-SEED|" + code); try { byte[] pub = new byte[32]; Ed25519.generatePublicKey(seed, 0, pub, 0); String key = b64(pub); if (!COUPONS.contains(key)) throw new IllegalArgumentException("Invalid invitation code."); String unsigned = base + "R|" + target + "|" + key, couponInput = "BRV-COUPON|" + unsigned, couponSig; byte[] signature = new byte[64], couponMessage = utf(couponInput); Ed25519.sign(seed, 0, couponMessage, 0, couponMessage.length, signature, 0); couponSig = b64(signature); wire = unsigned + "|" + couponSig; } finally { java.util.Arrays.fill(seed, (byte) 0); } } String requestSig = b64(wallet.signBytes(utf(wire))); wire += "|" + requestSig; pendingRow = new Request(wire, clock.millis()).wire; problem = ""; heldRequest = ""; }

 /**
  * These return fixed values, and renew, vote and send always throw.
  */
 public int users() { return 0; } public int price() { return 1; } public int votes() { return 0; } public int myVote() { return 0; } public int proposal() { return 0; } public int balance() { return 0; } public void renew() { throw new IllegalStateException("Review and confirm the transfer in Wallet."); } public void vote(int value) { throw new IllegalStateException("Voting is disabled."); } public void send(String recipient, int reference) { throw new IllegalStateException("Transfers are disabled."); }
 /**
  * Closes credit and wallet, then clears every audit map, chain, binding and request field. The
  * same instance can take a new wallet afterwards through create or restore.
  */
 @Override public synchronized void close() { if (credit != null) credit.close(); credit = null; if (wallet != null) wallet.close(); observers.clear(); chain.clear(); special.clear(); observed.clear(); numbersByKey.clear(); ownHeight = 0; required = 0; wallet = null; owners.clear(); problem = ""; heldRequest = ""; pendingRow = ""; own = ""; waiting = ""; trialEnd = 0; clearLookup(); } }
