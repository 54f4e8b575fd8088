/*
 * Derives a deterministic Ed25519 wallet from a restored Shield key. It then signs and checks two
 * kinds of message: a binding of the wallet key to its Shield key, and a fixed-amount transfer
 * written as JSON. The constructor turns the Shield mnemonic and a newline-separated word list
 * into a twelve-word mnemonic, stretches that into a 32-byte signing seed, and caches the public
 * key, its Base64 text and its ibr1 address. Signing and mnemonic access hold the object's lock
 * and fail once close has wiped the seed and words. The static verifiers rebuild the exact signed
 * bytes from text and return false or throw IllegalArgumentException on any mismatch.
 */
package app.lorroto.demo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class VaultWallet implements AutoCloseable {
  final static String VAULT_GENESIS="3e09d20123b2b425534385cca98081a4646d00854b37a0e0183678290e8c4e17";
  final static String CHAIN_ID="ibr-lab-public-v2-community-pair-v1-s0-3b3d04ed0a39cf1c3fe84ce2";
  final static long PRICE_ATOMS=100000000L;

  private final static String SHIELD_GENESIS="0fd3c2348d09641c739b8d2321aa08d912575498385a88178faea427ca4f46dd";
  /**
   * Both genesis hashes, joined by a NUL, go into the derivation and binding labels, so the
   * derived words and binding signatures change if either genesis changes.
   */
  private final static String NETWORKS=SHIELD_GENESIS+'\0'+VAULT_GENESIS;
  private final static String KDF="Lorroto/Shield/IBR/entropy/v1\0"+NETWORKS;
  private final static String BIND="Lorroto/Shield/IBR/binding/v1\0"+NETWORKS+'\0';
  private final static String BASE32="abcdefghijklmnopqrstuvwxyz234567";
  private final static String JSON_START="{\"version\":6,\"chain_id\":\""+CHAIN_ID+"\",\"genesis_id\":\""+VAULT_GENESIS+"\",\"kind\":\"transfer\",\"public_key\":\"";
  /**
   * Accepts only the exact text signTransfer emits: same field order, no whitespace, a
   * 44-character key, an ibr1 address of 40 base32 characters, the fixed amount, a nonce of 1 to
   * 19 digits with no leading zero, and an 88-character signature. A 19-digit nonce above
   * Long.MAX_VALUE still matches here, and Long.parseLong then throws NumberFormatException, which
   * is an IllegalArgumentException.
   */
  private final static Pattern TX=Pattern.compile(Pattern.quote(JSON_START)+"([A-Za-z0-9+/]{43}=)\",\"to\":\"(ibr1[a-z2-7]{40})\",\"amount\":"+PRICE_ATOMS+",\"nonce\":([1-9][0-9]{0,18}),\"signature\":\"([A-Za-z0-9+/]{86}==)\"\\}");
  private final byte[] seed;
  private final byte[] pub=new byte[32];
  private final String parent,pub64,addr;
  /**
   * Set to null by close; requireOpen tests this field.
   */
  private char[] words;

  VaultWallet(final String key,final String entropy){
    // The restored Shield key is closed as soon as its public key and mnemonic are read; parent
    // later decides which Shield key binding will sign for.
    try(final var s=DemoKey.restore(key,entropy)){parent=s.publicBase64();words=deriveWords(s.mnemonic(),entropy);}
    byte[] signing=null;
    try{
      signing=signingSeed(words);
      Ed25519.generatePublicKey(signing,0,pub,0);
      pub64=to64(pub);
      addr=address(pub);
      seed=signing;
    }catch(final RuntimeException|Error e){
      wipe(signing);
      Arrays.fill(words,'\0');
      throw e;
    }
  }

  private static byte[] utf(final String s){return s.getBytes(StandardCharsets.UTF_8);}
  private static String to64(final byte[] data){return Base64.getEncoder().encodeToString(data);}
  private static void wipe(final byte[] d){if(d!=null)Arrays.fill(d,(byte)0);}

  /**
   * Feeds the parts into one SHA-256 in order, so hash(a,b) is the digest of a followed by b with
   * no separator.
   */
  private static byte[] hash(final byte[]...parts){
    try{
      final var md=MessageDigest.getInstance("SHA-256");
      for(final var part:parts)md.update(part);
      return md.digest();
    }catch(final GeneralSecurityException e){throw new IllegalStateException("SHA-256 unavailable",e);}
  }

  private static byte[] hmac(final byte[] key,final byte[] data){
    try{
      final var mac=Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key,"HmacSHA256"));
      return mac.doFinal(data);
    }catch(final GeneralSecurityException e){throw new IllegalStateException("HMAC unavailable",e);}
  }

  // 128 bits of entropy plus an 8-bit checksum, read as twelve 11-bit indices into the word list
  private static char[] deriveWords(final String mnemonic,final String txt){
    // Each line of txt is one word, and CRLF is normalised so both line-ending styles split alike.
    // Indices reach 2047, so a list shorter than 2048 lines throws ArrayIndexOutOfBoundsException.
    final var words=txt.replace("\r\n","\n").trim().split("\n");
    final var shield=utf(mnemonic);
    byte[] intermediate=null,checksum=null,bits=new byte[16];
    final var out=new StringBuilder(110);
    try{
      // HMAC-SHA256 keyed by the Shield mnemonic gives 32 bytes, and only the first 16 serve as
      // entropy. Byte 16 is then overwritten with the checksum byte, so the 132 bits read below
      // lie in bytes 0 to 16.
      intermediate=hmac(shield,utf(KDF));
      System.arraycopy(intermediate,0,bits,0,bits.length);
      checksum=hash(bits);
      intermediate[bits.length]=checksum[0];
      for(var i=0;i<12;++i){
        var index=0;
        for(var j=0;j<11;++j){
          final var bit=i*11+j;
          // Reads bits most significant first. Example: for i=1, j=0, bit is 11, so it takes byte
          // 1 shifted right by 7-3=4 and masked to one bit.
          index=index*2+(intermediate[bit/8]>>>7-bit%8&1);
        }
        if(i>0)out.append(' ');
        out.append(words[index]);
      }
      final var result=new char[out.length()];
      out.getChars(0,out.length(),result,0);
      return result;
    }finally{
      wipe(shield);wipe(intermediate);wipe(checksum);wipe(bits);
      // StringBuilder cannot be wiped as a whole, so its characters are overwritten one at a time.
      for(var i=0;i<out.length();++i)out.setCharAt(i,'\0');
    }
  }

  private static byte[] signingSeed(final char[] mnemonic){
    // PBKDF2-HMAC-SHA512 over the mnemonic characters, with the salt "mnemonic", 2048 rounds and a
    // 512-bit output.
    final var spec=new PBEKeySpec(mnemonic,utf("mnemonic"),2048,512);
    byte[] password=null,prk=null;
    try{
      password=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
      // HKDF-SHA256 in two HMAC steps: an extract with a 32-byte zero salt, then one expand block
      // whose info ends in counter byte 1, giving exactly the 32 bytes of an Ed25519 seed.
      prk=hmac(new byte[32],password);
      return hmac(prk,utf("IBR/v2/HKDF/wallet-signing/v2\1"));
    }catch(final GeneralSecurityException e){throw new IllegalStateException("IBR wallet derivation failed",e);}
    finally{spec.clearPassword();wipe(password);wipe(prk);}
  }

  private static byte[] decode(final String text,final int size){
    // Base64 of size bytes has ((size+2)/3)*4 characters, so 32 bytes need 44 and 64 need 88.
    // Re-encoding and comparing rejects text whose padding bits are nonzero, leaving one accepted
    // spelling per value.
    if(text==null||text.length()!=((size+2)/3)*4)throw new IllegalArgumentException("Invalid field length");
    final var data=Base64.getDecoder().decode(text);
    if(data.length!=size||!text.equals(to64(data)))throw new IllegalArgumentException("Non-canonical encoding");
    return data;
  }

  private static byte[] publicKey(final String key){
    final var data=decode(key,32);
    // Full validation also rejects encodings that do not decode to a valid curve point.
    if(!Ed25519.validatePublicKeyFull(data,0))throw new IllegalArgumentException("Invalid public key");
    return data;
  }

  private static byte[] checksum(final byte[] data){
    // Only the version byte and the 20-byte hash, the first 21 bytes, are covered. That lets
    // address compute the checksum before bytes 21 to 24 are filled, and lets validAddress compare
    // against them.
    return hash(utf("IBR/v2/address-checksum\0"),Arrays.copyOf(data,21));
  }

  // version byte, 20-byte key hash and 4-byte checksum, base32 encoded
  private static String address(final byte[] key){
    // 25 bytes are 200 bits, exactly 40 base32 characters, so no partial group remains and every
    // address has 44 characters with its prefix.
    final var payload=new byte[25];
    payload[0]=2;
    System.arraycopy(hash(utf("IBR/v2/address\0"),key),0,payload,1,20);
    System.arraycopy(checksum(payload),0,payload,21,4);
    final var out=new StringBuilder("ibr1");
    var bits=0;
    var accumulator=0;
    for(final var b:payload){
      // The accumulator is never masked. Upper bits may shift out, but only the low bits counted
      // by bits, at most 12, are ever read.
      accumulator=accumulator<<8|b&255;
      bits+=8;
      while(bits>=5)out.append(BASE32.charAt(accumulator>>>(bits-=5)&31));
    }
    return out.toString();
  }

  static String addressOf(final String publicKey){return address(publicKey(publicKey));}

  static boolean validAddress(final String text){
    if(text==null||text.length()!=44||!text.startsWith("ibr1"))return false;
    final var payload=new byte[25];
    var bits=0;
    var accumulator=0;
    var index=0;
    // Forty characters give exactly 200 bits, filling payload indices 0 to 24.
    for(var i=4;i<44;++i){
      final var value=BASE32.indexOf(text.charAt(i));
      if(value<0)return false;
      accumulator=accumulator<<5|value;
      bits+=5;
      if(bits>=8)payload[index++]=(byte)(accumulator>>>(bits-=8));
    }
    // Only the version byte and the checksum are checked here; the checksum compare uses
    // MessageDigest.isEqual.
    return payload[0]==2&&MessageDigest.isEqual(Arrays.copyOf(checksum(payload),4),Arrays.copyOfRange(payload,21,25));
  }

  String address(){return addr;}

  String publicBase64(){return pub64;}

  private void requireOpen(){if(words==null)throw new IllegalStateException("IBR wallet is locked");}

  synchronized String mnemonic(){requireOpen();return new String(words);}

  private String sign(final byte[] data){
    requireOpen();
    final var signature=new byte[64];
    // The seed is wiped on close, but requireOpen above stops signing before that matters.
    Ed25519.sign(seed,0,pub,0,data,0,data.length,signature,0);
    return to64(signature);
  }

  private static byte[] bindBytes(final byte[] shield,final byte[] wallet){
    final var data=utf(BIND);
    // The message is the BIND label, then the Shield key, then the wallet key, 32 bytes each, so
    // the buffer size is exact.
    return ByteBuffer.allocate(data.length+64).put(data).put(shield).put(wallet).array();
  }

  synchronized String binding(final String shield){
    // Signs only for the Shield key this wallet was restored from, compared as Base64 text.
    if(!parent.equals(shield))throw new IllegalArgumentException("Different Shield identity");
    return sign(bindBytes(publicKey(shield),pub));
  }

  static boolean verifyBinding(final String shield,final String wallet,final String signature){
    // A wallet equal to the Shield key is rejected. Any null or malformed field throws
    // IllegalArgumentException inside the try and turns into false.
    if(shield==null||shield.equals(wallet))return false;
    try{
      final var sig=decode(signature,64);
      final var walletKey=publicKey(wallet);
      final var message=bindBytes(publicKey(shield),walletKey);
      return Ed25519.verify(sig,0,walletKey,0,message,0,message.length);
    }catch(final IllegalArgumentException e){return false;}
  }

  private static void put(final ByteBuffer buf,final byte[] field){buf.putLong(field.length).put(field);}

  private static byte[] signingBytes(final byte[] key,final String to,final long nonce){
    // A self-transfer is detected by comparing to with the address derived from key.
    if(nonce<=0||!validAddress(to)||to.equals(address(key)))throw new IllegalArgumentException("Invalid IBR recipient or nonce");
    final var buffer=ByteBuffer.allocate(512);
    // Each variable field is preceded by its length as an 8-byte big-endian long, so adjacent
    // fields cannot run together.
    put(buffer,utf("IBR/v6/transaction"));
    buffer.put((byte)6);
    put(buffer,utf(CHAIN_ID));
    put(buffer,utf(VAULT_GENESIS));
    put(buffer,utf("transfer"));
    put(buffer,key);
    put(buffer,utf(to));
    buffer.putLong(PRICE_ATOMS).putLong(nonce);
    for(var i=0;i<5;++i)buffer.putLong(0);
    // Keeps only the written prefix of the 512-byte buffer.
    return Arrays.copyOf(buffer.array(),buffer.position());
  }

  synchronized String signTransfer(final String to,final long nonce){
    final var signature=sign(signingBytes(pub,to,nonce));
    // This layout must stay identical to JSON_START and TX, or parse rejects the output.
    return JSON_START+pub64+"\",\"to\":\""+to+"\",\"amount\":"+PRICE_ATOMS+",\"nonce\":"+nonce+",\"signature\":\""+signature+"\"}";
  }

  private static Matcher parse(final String json){
    if(json==null||json.length()>1024)throw new IllegalArgumentException("Invalid IBR transfer length");
    final var matcher=TX.matcher(json);
    if(!matcher.matches())throw new IllegalArgumentException("Invalid IBR transfer");
    return matcher;
  }

  private static byte[] checkedId(final Matcher matcher){
    final var key=publicKey(matcher.group(1));
    // The signed bytes are rebuilt from the parsed fields, so the nonce, recipient and
    // self-transfer rules are checked again before the signature.
    final var message=signingBytes(key,matcher.group(2),Long.parseLong(matcher.group(3)));
    final var signature=decode(matcher.group(4),64);
    if(!Ed25519.verify(signature,0,key,0,message,0,message.length))throw new IllegalArgumentException("Invalid transfer signature");
    // The transaction id is SHA-256 of the message followed by the signature.
    return hash(message,signature);
  }

  static boolean verifyTransfer(final String key,final String to,final long nonce,final String transaction){
    try{
      final var matcher=parse(transaction);
      // Key and recipient are compared as exact strings and the nonce as a number, before any
      // signature work.
      if(!matcher.group(1).equals(key)||!matcher.group(2).equals(to)||Long.parseLong(matcher.group(3))!=nonce)return false;
      checkedId(matcher);
      return true;
    }catch(final IllegalArgumentException ignored){return false;}
  }

  static String txId(final String transaction){
    final var digits="0123456789abcdef".toCharArray();
    final var out=new StringBuilder(64);
    // Two lowercase hex digits per byte give 64 characters. Unlike verifyTransfer, parse or
    // signature failures propagate as IllegalArgumentException.
    for(final var b:checkedId(parse(transaction)))out.append(digits[(b&255)>>>4]).append(digits[b&15]);
    return out.toString();
  }

  @Override public synchronized void close(){
    wipe(seed);
    // The public key, its Base64 and the address stay readable after close; only signing and
    // mnemonic access stop.
    if(words!=null)Arrays.fill(words,'\0');
    words=null;
  }
}
