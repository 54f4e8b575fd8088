/*
 * Keeps one authenticated control connection to a relay open for the identity held by book, and
 * reconnects with backoff when it drops. If a backup endpoint exists, each failure switches
 * between the primary and backup endpoints. Each round sends the poll, the peers that are still
 * visible, credit data and an audit request. The relay's reply then updates credit, audit, the
 * turn ticket, the journal and the peer list. A peer offered with init bytes gets a tunnel task on
 * the shared pool, which passes the proven socket to lan. Every loop ends once book.pub() no
 * longer equals the id captured at construction or close sets stop.
 */
package app.lorroto.demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class SingleRelay implements AutoCloseable{
/**
 * The control thread swaps endpoint on each failure while tunnel threads read it in connect, so it
 * is volatile.
 */
private final Book book;private final Lan lan;private final String id;private final RelayFrames.Endpoint primary,backup;private volatile RelayFrames.Endpoint endpoint;
/**
 * sockets holds every socket from connect until it is handed off or closed, so close can break
 * blocked connects and reads.
 */
private final Consumer<String>journal,status;private final Set<Socket>sockets=ConcurrentHashMap.newKeySet();
/**
 * opening makes sure each peer has at most one tunnel attempt in flight. The pool runs the control
 * loop and the tunnel tasks.
 */
private final Set<String>opening=ConcurrentHashMap.newKeySet();private final ExecutorService pool=Executors.newFixedThreadPool(13);
/**
 * The control loop waits on sleep between rounds. sessionRelayPub pins the relay key across
 * reconnects. vip is another relay whose tunnels take priority, and last suppresses repeated
 * status text.
 */
private volatile boolean stop,online;private final Object sleep=new Object();private volatile String ticket="";private volatile long ticketUntil=0;private boolean used;private String last="";private String sessionRelayPub;private final SingleRelay vip;
/**
 * turn returns a ticket only while online and before ticketUntil, which is set 120 seconds before
 * the signed expiry. For an expiry one hour ahead, the ticket is offered for 58 minutes.
 * acceptTurn rejects expiries more than 3 hours ahead or within 2 minutes. An empty reply keeps
 * the current ticket, and "-" clears it.
 */
String turn(){return online()&&System.currentTimeMillis()<ticketUntil?ticket:"";}void wake(){synchronized(sleep){sleep.notifyAll();}}
// Ticket format: host|expirySeconds:hex32|base64 signature; only accepted from the known relay keys.
private void acceptTurn(String s,String pub){if(s.isEmpty())return;ticketUntil=0;ticket="";if(s.equals("-"))return;String[]parts=s.split("\\|",-1);if(!(Book.VALIDATOR1.equals(pub)||Book.VALIDATOR2.equals(pub)))return;if(parts.length!=3||!ShieldRoute.TURN_HOST.equals(parts[0])||!parts[1].matches("[0-9]{10}:[0-9a-f]{32}")||!parts[2].matches("[a-zA-Z0-9+/]{27}="))return;long exp=Long.parseLong(parts[1].substring(0,10))*1000;if(exp>System.currentTimeMillis()+10800000||exp<=System.currentTimeMillis()+120000)return;ticket=s;ticketUntil=exp-120000;}
/**
 * id is fixed here from book.pub(). If the book later switches keys, current() turns false and
 * every loop stops. A backup endpoint exists only when shield is set and ShieldRoute.backup
 * returns a host.
 */
SingleRelay(Book book,Lan lan,String s,Consumer<String>journal,Consumer<String>status,SingleRelay better,boolean shield){vip=better;this.book=book;this.lan=lan;id=book.pub();endpoint=primary=new RelayFrames.Endpoint(s);String host=shield?ShieldRoute.backup(s):null;backup=host==null?null:new RelayFrames.Endpoint(host);this.journal=journal;this.status=status;}
/**
 * Validation reuses the Endpoint constructor, so any IllegalArgumentException it raises means
 * invalid.
 */
static boolean valid(String s){try{new RelayFrames.Endpoint(s);return true;}catch(IllegalArgumentException ignored){return false;}}
/**
 * The used flag and the lock make the control loop start at most once, and never after close.
 */
synchronized void start(){if(!used&&!stop){used=true;pool.execute(this::control);}}
boolean online(){return online&&!stop;}private boolean current(){return!stop&&!id.isEmpty()&&id.equals(book.pub());}private void report(String s){if(current()&&!last.equals(s)){last=s;status.accept(s);}}
/**
 * The socket is registered before connecting so close can abort a blocked connect. The identity
 * check before and after the connect stops a late connect from surviving a key change. On any
 * failure the socket is removed and closed, and the exception is rethrown.
 */
private Socket connect()throws IOException{Socket socket=new Socket();sockets.add(socket);try{if(!current())throw new IOException();endpoint.connect(socket);if(!current())throw new IOException();return socket;}catch(IOException|RuntimeException x){sockets.remove(socket);RelayFrames.close(socket);throw x;}}
/**
 * Backoff starts at 2 seconds and doubles after each failure: 2, 4, 8, 16, then 24 (capped at 5
 * for onion endpoints). It resets to 2 after any successful round. A credit query is forced once 5
 * seconds have passed since the last non-empty one. A dump is journaled only if it differs from
 * the last one received and from book.dump(). The wait between rounds is skipped if the poll
 * changed, and wake cuts it short. An interrupt from close's shutdownNow ends the loop. Other
 * errors mark the relay offline for credit, drop the ticket and swap endpoints.
 */
private void control(){int wait=2;while(current()){try(Socket socket=connect();Wire wire=RelayFrames.auth(socket,id,book::sign,endpoint,false,true)){if(sessionRelayPub!=null&&!sessionRelayPub.equals(wire.peerPub))throw new SecurityException();sessionRelayPub=wire.peerPub;Set<String>visible=Collections.emptySet();String lastJournal=null;long creditUntil=0;while(current()){Set<String>still=new HashSet<>();for(String peer:visible)if(lan.hasPeer(peer))still.add(peer);String poll=book.poll();long pnow=System.currentTimeMillis();String credit=book.number().isEmpty()?"":book.credit().query(wire.peerPub,pnow,pnow>=creditUntil);if(!credit.isEmpty())creditUntil=pnow+5000;RelayFrames.update(wire,RelayFrames.POLL09,poll,still,null,book.auditRequest(wire.peerPub),"",credit);RelayFrames frames=new RelayFrames(wire,RelayFrames.STATE09);if(!current())return;if(!frames.extra.isEmpty())book.credit().accept(wire.peerPub,frames.extra,System.currentTimeMillis());book.auditReply(wire.peerPub,frames.validate);acceptTurn(frames.turn,wire.peerPub);if(frames.dump!=null&&!frames.dump.equals(lastJournal)&&!frames.dump.equals(book.dump()))journal.accept(frames.dump);if(frames.dump!=null)lastJournal=frames.dump;visible=frames.peers.keySet();for(var entry:frames.peers.entrySet()){String peer=entry.getKey();byte[]init=entry.getValue();if(init!=null&&!peer.equals(id)&&!lan.hasPeer(peer)&&opening.add(peer))pool.execute(()->tunnel(peer,init));}online=true;wait=2;if(endpoint.onion())ShieldRoute.healthy(endpoint.host);report("Node connected · "+(visible.size()==1?"one peer online":visible.size()+" peers online"));sockets.removeIf(Socket::isClosed);synchronized(sleep){if(poll.equals(book.poll()))sleep.wait(book.pending()||!book.wanted().isEmpty()?275:650);}}return;}catch(InterruptedException x){return;}catch(Exception x){if(current()&&sessionRelayPub!=null){try{book.credit().offline(sessionRelayPub);}catch(RuntimeException ignored){}}online=false;ticket="";ticketUntil=0;if(backup!=null)endpoint=endpoint==primary?backup:primary;report(x instanceof SecurityException?"Node identity mismatch.":"Node unavailable · retrying");}finally{online=false;sockets.removeIf(Socket::isClosed);}if(!current())return;try{Thread.sleep(wait*1000L);}catch(InterruptedException x){return;}wait=Math.min(endpoint.onion()?5:24,wait*2);}}
/**
 * While vip is online, the tunnel waits up to 10 × 200 ms = 2 s so the preferred relay can reach
 * the peer first. The handshake writes a fixed int and init, reads a 32-byte nonce, and signs the
 * proof. It then needs one accept byte. The id order decides which side lan treats as first.
 * Setting socket to null stops finally from closing the socket now owned by lan, while opening is
 * always released.
 */
private void tunnel(String peer,byte[] init){Socket socket=null;try{if(vip!=null&&vip.online()){for(int i=0;i<10&&vip.online();i++){if(!current()||lan.hasPeer(peer))return;Thread.sleep(200);}}if(!current()||lan.hasPeer(peer))return;socket=connect();DataOutputStream out=new DataOutputStream(socket.getOutputStream());DataInputStream in=new DataInputStream(socket.getInputStream());out.writeInt(RelayFrames.DATA);out.write(init);out.flush();byte[]nonce=new byte[32];in.readFully(nonce);if(!current())return;out.write(book.sign(RelayFrames.proof(init,nonce)));out.flush();if(in.readUnsignedByte()!=RelayFrames.BRIDGED||!current()||lan.hasPeer(peer))return;sockets.remove(socket);lan.acceptRelay(socket,id.compareTo(peer)<0,peer);socket=null;}catch(Exception ignored){}finally{if(socket!=null){sockets.remove(socket);RelayFrames.close(socket);}opening.remove(peer);}}
/**
 * Closing stops the pool, which interrupts tunnel sleeps and the control wait, and closes every
 * tracked socket to unblock I/O.
 */
@Override public synchronized void close(){stop=true;online=false;pool.shutdownNow();for(Socket socket:sockets)RelayFrames.close(socket);sockets.clear();}
}
