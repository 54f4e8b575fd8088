/*
 * Tracks what two fixed nodes report about this account's paid plan and turns that into a status
 * map and a one-shot renewal. Each node's response goes through accept into a parsed View keyed by
 * endpoint. state compares the two views, detects when a submitted transfer has landed, and issues
 * a token that renew must echo back before it signs a transfer for the next nonce. The signed
 * transfer then rides on query's outgoing requests until it settles or ages out. Every method that
 * touches shared state is synchronized, and close wipes it all.
 */
package app.lorroto.demo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Credit implements AutoCloseable {
    /**
     * Smallest units per whole coin and also the renewal price, so 150000000 units formats as
     * "1.50000000".
     */
    static final long PRICE = 100000000L;
    /**
     * Thirty days in milliseconds, 2,592,000,000.
     */
    static final long PERIOD = 30L*24*60*60*1000L;
    static final long TRIAL = PERIOD;
    /**
     * Lowest accepted non-zero plan start in epoch milliseconds; View rejects an earlier start.
     */
    static final long GENESIS = 1798761600000L;
    private final VaultWallet keys; private final String shield;
    private final String request; private final Map<String,View> views=new HashMap<>();
    /**
     * tried holds endpoints that already received the current transaction; requested and
     * submittedNonce record when and at which nonce renew signed it.
     */
    private final Set<String> tried=new HashSet<>(); private long requested, submittedNonce;
    /**
     * transaction is empty when nothing is pending; settled keeps the last id confirmed to match
     * expectedId.
     */
    private String transaction="", expectedId="", settled=""; private boolean closed;

    Credit(String name, String password, String shield) {
        this.shield=shield; keys=new VaultWallet(name,password);
        // Built once, so every query sends the same identity prefix.
        request="W1|"+keys.publicBase64()+"|"+keys.binding(shield);
    }
    String address(){return keys.address();}
    String recovery(){return keys.mnemonic();}
    private static long num(String text){return Book.natural(text,Long.MAX_VALUE);}
    /**
     * Splits units by PRICE, e.g. 250000001 gives "2.50000001".
     */
    static String coins(long units){return String.format(Locale.ROOT,"%d.%08d",units/PRICE,units%PRICE);}

    /**
     * One node's parsed reply: thirteen pipe-separated fields tagged V1, stamped with the local
     * time it arrived.
     */
    static final class View {
        final long height,start,funds,nonce,until,seen; final long count;
        final String to,id,ack,tip,consensus; final boolean available,active;
        /**
         * The -1 limit keeps trailing empty fields, so an empty ack or id still counts toward the
         * required 13.
         */
        View(String text,long now){String[] f=text.split("[|]",-1);
            if(f.length!=13||!"V1".equals(f[0]))throw new IllegalArgumentException();
            height=num(f[1]);tip=f[2];funds=num(f[3]);nonce=num(f[4]);to=f[5];start=num(f[6]);until=num(f[7]);count=num(f[8]);
            id=f[9]; available=flag(f[10]); active=flag(f[11]); ack=f[12];
            // Invariants: to is empty exactly when start is 0, tip and id are 64 lowercase hex or
            // empty, count is 0 exactly when id is empty, available needs a full tip, and nonce
            // stays below Long.MAX_VALUE so renew's nonce+1 cannot overflow.
            if((!to.isEmpty()&&!VaultWallet.validAddress(to))||(to.isEmpty()!=(start==0))||
              (start!=0&&start<GENESIS)||!tip.matches("[a-f0-9]{64}|")||
              !id.matches("[a-f0-9]{64}|")||count==0!=id.isEmpty()||
              !ack.matches("OK|BUSY|SENT|CHECK|FAILED|CONFLICT|INVALID")||(available&&tip.length()!=64)||
              nonce==Long.MAX_VALUE||funds>7500000000000000L)throw new IllegalArgumentException();
            // consensus covers fields 0 to 11 and leaves out ack, so two nodes can agree while
            // acknowledging differently.
            seen=now;consensus=String.join("|",Arrays.copyOfRange(f,0,12));}
        /**
         * Fresh for 35 seconds and never when the clock is behind arrival: seen 1000 is fresh at
         * 30000 and stale at 36000.
         */
        boolean fresh(long now){return now>=seen&&now-seen<35_000;}
        private static boolean flag(String text){if("1".equals(text))return true; if("0".equals(text))return false; throw new IllegalArgumentException();}
    }
    synchronized String query(String endpoint,long now,boolean locked){
        if(closed||(!"Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q=".equals(endpoint)&&!"PNywQ8bKcl89xXcNo96q6WnVUQ/iH8wWJOwcFqfUf8I=".equals(endpoint)))return "";
        // Transaction data is attached only while a send is recent, and only once per node.
        if(transaction.isEmpty()||now<requested||now-requested>=90_000||!tried.add(endpoint))return locked?request:"";
        // The transaction goes after a separator as Base64 of its ASCII bytes.
        return request+"|"+Base64.getEncoder().encodeToString(transaction.getBytes(StandardCharsets.US_ASCII));}
    synchronized void accept(String endpoint,String response,long now){
        // An empty response keeps the previous view.
        if(closed||response.isEmpty())return;
        if(!endpoint.equals("Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q=")&&!endpoint.equals("PNywQ8bKcl89xXcNo96q6WnVUQ/iH8wWJOwcFqfUf8I="))throw new SecurityException();
        // A malformed response throws inside View before put, so the older view survives.
        views.put(endpoint,new View(response,now));}
    /**
     * Dropping the view makes state treat that node as not fresh.
     */
    synchronized void offline(String endpoint){views.remove(endpoint);}
    /**
     * Returns false if any fresh view reports inactive; with no fresh views it returns true.
     */
    synchronized boolean allowed(long now){for(View view:views.values())
        if(view.fresh(now)&&!view.active)return false;return true;}
    private static String shortId(String text){return Book.hex(Book.hash(text));}
    /**
     * Covers recipient, start, nonce, funds and last id, so any change between state and renew
     * changes the token and renew refuses.
     */
    private String token(View v){return shortId("IBR-REVIEW-1|"+shield+"|"+address()+"|"+v.to+"|"+v.start+"|"+v.nonce+"|"+v.funds+"|"+v.id);}
    synchronized Map<String,Object> state(long now,long shieldUntil){
        Map<String,Object> out=new LinkedHashMap<>(); View a=views.get("Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q="); View b=views.get("PNywQ8bKcl89xXcNo96q6WnVUQ/iH8wWJOwcFqfUf8I=");
        boolean fresh=a!=null&&b!=null&&a.fresh(now)&&b.fresh(now);
        // known reads only a's available flag, but equal consensus means b carries the same value.
        boolean consistent=fresh&&a.consensus.equals(b.consensus); boolean known=consistent&&a.available;
        boolean allowed=allowed(now); boolean pending=!transaction.isEmpty(); boolean settledNow=false;
        // Once the agreed nonce reaches the submitted one, pending is cleared. If the reported id
        // is not the expected one, settledNow flags a surprise; otherwise settled records it.
        // Example: submittedNonce 5, a.nonce 5 and a.id equal to expectedId sets settled to that
        // id.
        if(known&&pending&&a.nonce>=submittedNonce){settledNow=!expectedId.equals(a.id);settled=settledNow?"":a.id;transaction="";tried.clear();pending=false;}
        // After 120 seconds a pending payment counts as delayed rather than held; query stopped
        // attaching it at 90 seconds.
        boolean delayed=pending&&now-requested>=120_000; boolean held=pending&&!delayed;
        boolean ready=false,linked=shieldUntil!=0; String status;
        // The first matching branch wins, and ready becomes true only in the last branch.
        if(!linked)status="Finish registering your Shield number to check your balance.";
        else if(!fresh)status="Connect to both G1 nodes to verify your Vault balance.";
        else if("CONFLICT".equals(a.ack)||"CONFLICT".equals(b.ack))status="Wallet link conflict. Keep your recovery words safe and check this account before paying.";
        else if("INVALID".equals(a.ack)||"INVALID".equals(b.ack))status="The payment could not be verified. Check Vault before retrying.";
        else if(!consistent)status="The two nodes are synchronising. Payment is paused.";
        else if(!known)status="Waiting for an up-to-date Vault balance. Payments are paused.";
        else if(a.start==0)status="Receiving is enabled. Calls are free while subscriptions are inactive.";
        else if(now<a.start)status="The paid plan has not started. No payment is due.";
        else if(a.height==0)status="Waiting for the first confirmed Vault block.";
        else if(settledNow)status="Your Vault balance changed. Check the last transfer before continuing.";
        else if(held)status="Payment signed. Waiting for both nodes to confirm. Do not pay again.";
        else if(address().equals(a.to))status="The receiving account cannot pay itself.";
        else if(a.funds<PRICE&&!settled.isEmpty()&&settled.equals(a.id))status="Both validators confirmed your renewal.";
        else if(a.funds<PRICE)status="Send IBR to your receiving address in Wallet. A renewal requires 1 confirmed IBR.";
        else if(a.until>now+315360000000L)status="You already have more than ten years of service.";
        else{ready=true;status=delayed?"Confirmation is delayed. Check Vault first. A retry uses the same transaction if your balance and nonce are unchanged.":(!settled.isEmpty()&&settled.equals(a.id)?"Both validators confirmed your renewal.":"One payment adds 30 days. It will never renew automatically.");}
        out.put("address",address()); out.put("balance",known?coins(a.funds):"");
        // Without agreement, until falls back to the caller's shieldUntil.
        out.put("recipient",consistent?a.to:""); out.put("until",consistent?a.until:shieldUntil);
        out.put("start",consistent?a.start:0L); out.put("paid",consistent&&a.count>0); out.put("open",allowed);
        out.put("ready",ready); out.put("token",ready?token(a):""); out.put("pending",held);
        out.put("renewals",consistent?a.count:0L); out.put("last",consistent?a.id:""); out.put("status",status);
        return out;
    }
    synchronized void renew(String token,long now,long shieldUntil){
        // Recomputed under the same lock so the token is checked against the current views.
        Map<String,Object> state=state(now,shieldUntil);
        if(closed||!Boolean.TRUE.equals(state.get("ready"))||token==null||token.isEmpty()||!token.equals(state.get("token")))
            throw new IllegalArgumentException("Payment details changed or are unavailable. Review your wallet again.");
        // Uses node a's view; consistency was already required by ready.
        View view=views.get("Ip4jf21d6fBtFzcNeTKJroNlE4xBM+YOUzKOyViXT1Q="); String next=keys.signTransfer(view.to,view.nonce+1);
        // A retry is allowed only when re-signing gives the same id, that is, recipient and nonce
        // are unchanged.
        String id=VaultWallet.txId(next); if(!transaction.isEmpty()&&!id.equals(expectedId))
            throw new IllegalStateException("Check your previous Vault payment first.");
        // Clearing tried lets each node receive the new transaction once more.
        submittedNonce=view.nonce+1; requested=now; transaction=next; expectedId=id; tried.clear();
    }
    @Override public synchronized void close(){closed=true;keys.close();views.clear();transaction=settled=expectedId="";tried.clear();}
}
