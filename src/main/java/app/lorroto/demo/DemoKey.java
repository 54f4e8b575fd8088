/*
 * Creates or restores a 12-word recovery phrase checked against a pinned word list, and derives an
 * Ed25519 key and a checksummed address from it. generate and restore both end in the constructor,
 * which runs derive, then builds the public key, then addressOf. Scratch byte arrays are zeroed
 * after use. After close, mnemonic and signBytes throw, while address and publicBase64 keep
 * working.
 */
package app.lorroto.demo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class DemoKey implements AutoCloseable {
    /**
     * Alphabet for the 5-bit groups in addressOf.
     */
    private static final String BASE32="abcdefghijklmnopqrstuvwxyz234567";
    /**
     * Digest the normalised word list must hash to.
     */
    private static final String WORDS_SHA256=
            "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda";
    private final byte[] seed; private final byte[] pub=new byte[32]; private final String address;
    private String phrase;
    private DemoKey(String value){phrase=value;seed=derive(value);Ed25519.generatePublicKey(seed,0,pub,0);address=addressOf(pub);}
    private static byte[] utf(String text){return text.getBytes(StandardCharsets.UTF_8);}
    private static byte[] hash(byte[]...parts){try{MessageDigest d=MessageDigest.getInstance("SHA-256");for(byte[]p:parts)d.update(p);return d.digest();}catch(GeneralSecurityException e){throw new IllegalStateException("SHA-256 unavailable",e);}}
    private static String hex(byte[]bytes){char[]d="0123456789abcdef".toCharArray();StringBuilder out=new StringBuilder(bytes.length*2);for(byte b:bytes)out.append(d[(b&255)>>>4]).append(d[b&15]);return out.toString();}
    /**
     * Converts CRLF to LF, trims, and appends one newline before hashing, so the split returns one
     * word per line. restore's binary search depends on this pinned order.
     */
    private static String[] dictionary(String value){if(value==null||value.length()>20000)throw new IllegalArgumentException("Word list unavailable");String text=value.replace("\r\n","\n").trim()+"\n";if(!WORDS_SHA256.equals(hex(hash(utf(text)))))throw new IllegalArgumentException("Invalid BIP-39 word list");return text.split("\n");}
    /**
     * Twelve 11-bit words cover 132 bits: the 128 entropy bits plus the top four bits of byte 16,
     * which come from the first hash byte. Word 0, for example, reads all of byte 0 and the top
     * three bits of byte 1. Only the scratch buffers are wiped; the returned String is unaffected.
     */
    private static String encode(byte[]entropy,String[]words){byte[]bits=Arrays.copyOf(entropy,17);byte[]check=hash(entropy);bits[16]=(byte)(check[0]^(15<<4));Arrays.fill(check,(byte)0);StringBuilder out=new StringBuilder();try{for(int word=0;word<12;word++){int val=0;for(int bit=0;bit<11;bit++){int pos=word*11+bit;val=(val<<1)|((bits[pos>>>3]>>>(7-(pos&7)))&1);} if(word>0)out.append(' ');out.append(words[val]);}return out.toString();}finally{Arrays.fill(bits,(byte)0);for(int i=0;i<out.length();i++)out.setCharAt(i,'\0');}}
    /**
     * 16 random bytes give the 128 entropy bits.
     */
    public static DemoKey generate(String wordList){String[]words=dictionary(wordList);byte[]entropy=new byte[16];try{new SecureRandom().nextBytes(entropy);return new DemoKey(encode(entropy,words));}finally{Arrays.fill(entropy,(byte)0);}}
    /**
     * NFKD normalisation and whitespace collapsing precede the lookup. Bit positions 128 and above
     * are skipped because they are checksum bits. Re-encoding and comparing the whole phrase then
     * checks both the checksum and the canonical spacing.
     */
    public static DemoKey restore(String value,String wordList){if(value==null||value.length()>1024)throw new IllegalArgumentException("The recovery phrase must contain 12 words");String[]dictionary=dictionary(wordList);String phrase=Normalizer.normalize(value,Normalizer.Form.NFKD).trim().replaceAll("[\\s\\p{Z}]+"," ");String[]words=phrase.split(" ");if(words.length!=12)throw new IllegalArgumentException("The recovery phrase must contain 12 words");byte[]bits=new byte[16];try{for(int i=0;i<words.length;i++){int idx=Arrays.binarySearch(dictionary,words[i]);if(idx<0)throw new IllegalArgumentException("Unknown word");for(int bit=0;bit<11;bit++){int pos=i*11+bit;if(pos<128)bits[pos>>>3]|=((idx>>>(10-bit))&1)<<(7-(pos&7));}} if(!phrase.equals(encode(bits,dictionary)))throw new IllegalArgumentException("Enter only the 12 words from Shield. Never use a currency wallet phrase.");return new DemoKey(phrase);}finally{Arrays.fill(bits,(byte)0);}}
    /**
     * PBKDF2-HMAC-SHA512 with a fixed salt and 2048 rounds gives 64 bytes. An HMAC-SHA256 extract
     * and one expand block, using the identity label and counter 1, reduce that to the 32-byte
     * Ed25519 seed.
     */
    private static byte[] derive(String value){char[]pwd=value.toCharArray();PBEKeySpec spec=new PBEKeySpec(pwd,utf("BrivacoinDemo/local/v1"),2048,512);Arrays.fill(pwd,'\0');byte[]master=null,prk=null;try{master=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(new byte[32],"HmacSHA256"));prk=mac.doFinal(master);mac.init(new SecretKeySpec(prk,"HmacSHA256"));mac.update(utf("BrivacoinDemo/HKDF/identity/v1"));mac.update((byte)1);return mac.doFinal();}catch(GeneralSecurityException e){throw new IllegalStateException("Could not derive the Shield key",e);}finally{spec.clearPassword();if(master!=null)Arrays.fill(master,(byte)0);if(prk!=null)Arrays.fill(prk,(byte)0);}}
    /**
     * Hashes only the first 21 bytes: the version byte and the key hash.
     */
    private static byte[] checksum(byte[]value){return hash(utf("LorrotoDemo/v1/address-checksum\0"),Arrays.copyOf(value,21));}
    /**
     * The payload is 25 bytes: a version byte, 20 bytes of key hash and 4 checksum bytes. That is
     * 200 bits, exactly forty 5-bit characters, so no bits are left over after the prefix.
     */
    private static String addressOf(byte[]key){byte[]payload=new byte[25];payload[0]=(byte)19;System.arraycopy(hash(utf("LorrotoDemo/v1/address\0"),key),0,payload,1,20);System.arraycopy(checksum(payload),0,payload,21,4);StringBuilder out=new StringBuilder("demo1");int value=0,bits=0;for(byte item:payload){value=(value<<8)|(item&255);bits+=8;while(bits>=5){bits-=5;out.append(BASE32.charAt((value>>>bits)&31));}}return out.toString();}
    /**
     * close sets phrase to null, so this marks the key as locked.
     */
    private void requireOpen(){if(phrase==null)throw new IllegalStateException("Wallet locked");}
    public synchronized String mnemonic(){requireOpen();return phrase;}
    public String address(){return address;}
    public String publicBase64(){return Base64.getEncoder().encodeToString(pub);}
    /**
     * Returns a fresh 64-byte signature over the whole message.
     */
    synchronized byte[] signBytes(byte[]message){requireOpen();byte[]sig=new byte[64];Ed25519.sign(seed,0,pub,0,message,0,message.length,sig,0);return sig;}
    @Override public synchronized void close(){phrase=null;Arrays.fill(seed,(byte)0);}
}
