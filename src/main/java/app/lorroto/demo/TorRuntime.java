/*
 * Runs a bundled Tor client as a child process and reports its two local SOCKS ports and its
 * bootstrap progress. enable sets the working directory and calls start, which launches a daemon
 * thread running run. That thread builds the command, starts the process and reads its log lines
 * to find the ports and the percentage. All state is static and guarded by the class lock. start,
 * disable and the shutdown hook each bump generation, so an older run thread drops its results and
 * leaves newer state alone. After a run ends, a 6-second retry delay applies, and the next port()
 * call restarts Tor.
 */
package app.lorroto.demo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * READY matches the end of a trimmed log line. The first port it reports becomes port, returned by
 * port(), and the second becomes socks, returned by updatePort(). PLATFORM selects the executable
 * name and whether library paths are set.
 */
final class TorRuntime {private static final Pattern READY=Pattern.compile("Opened Socks listener connection [(]ready[)] on 127[.]0[.]0[.]1:([0-9]{1,5})$"),PROGRESS=Pattern.compile("Bootstrapped ([0-9]{1,3})%");private static final String PLATFORM=System.getProperty("os.name","").toLowerCase(Locale.ROOT);private static volatile String progress="";private static boolean enabled,starting;private static int port;private static int socks;private static long retry;private static long generation;private static Process process;private static Path root;
static{Runtime.getRuntime().addShutdownHook(new Thread(()->{Process child;synchronized(TorRuntime.class){enabled=false;generation++;child=process;}terminate(child);},"shield-onion-exit"));}private TorRuntime(){}
/**
 * The isolation property turns Tor off entirely. The work directory is always the absolute,
 * normalized appData path plus "tor".
 */
static synchronized void enable(Path appData){if(Boolean.getBoolean("briva.testIsolated"))return;root=appData.toAbsolutePath().normalize().resolve("tor");enabled=true;start();}
/**
 * Termination runs on a daemon thread, because terminate can block up to 2 seconds and the class
 * lock is held here.
 */
static synchronized void disable(){if(!enabled)return;enabled=false;generation++;progress="";socks=0;port=0;starting=false;Process child=process;process=null;if(child!=null){Thread stop=new Thread(()->terminate(child),"shield-onion-stop");stop.setDaemon(true);stop.start();}}
/**
 * port() also calls start, so callers that poll it restart Tor once the retry delay has passed. It
 * throws until bootstrap reaches 100 percent with a live process. updatePort also needs a second
 * port distinct from the first.
 */
static String status(){return progress;}static synchronized int port()throws IOException{if(!enabled)throw new IOException("Tor is off.");start();if(port<=0||process==null||!process.isAlive())throw new IOException("Preparing the Tor connection.");return port;}static synchronized int updatePort()throws IOException{port();if(socks<1||socks==port)throw new IOException("Tor update route unavailable.");return socks;}
/**
 * The retry check compares nanoTime differences, which stays correct across wraparound, and retry
 * 0 means no delay is pending. Because && binds tighter than ||, the delay only blocks when it is
 * set.
 */
private static synchronized void start(){if(!enabled||starting||process!=null||System.nanoTime()-retry<0&&retry!=0)return;long gen=++generation;starting=true;progress="Starting Tor";Path dir=root;Thread thread=new Thread(()->run(dir,gen),"shield-onion");thread.setDaemon(true);thread.start();}
/**
 * The process gets 2 seconds to exit after destroy before being forced. On interrupt it is forced
 * at once, and the interrupt flag is restored.
 */
private static void terminate(Process child){if(child==null||!child.isAlive())return;child.destroy();try{if(!child.waitFor(2,TimeUnit.SECONDS))child.destroyForcibly();}catch(InterruptedException e){child.destroyForcibly();Thread.currentThread().interrupt();}}
/**
 * The executable must be a regular, non-symlink, executable file, and the work directory must not
 * be a symlink. On POSIX file systems the work directory is restricted to its owner. A fresh,
 * empty temp config serves as both the defaults and main torrc. Relative paths such as "data"
 * resolve against work. __OwningControllerProcess ties Tor's lifetime to this JVM's pid.
 */
static ProcessBuilder command(Path work,Path resources)throws IOException{Path exe=resources.resolve("tor").resolve(PLATFORM.startsWith("windows")?"tor.exe":"tor");if(!Files.isRegularFile(exe,LinkOption.NOFOLLOW_LINKS)||!Files.isExecutable(exe))throw new FileNotFoundException("Tor component missing.");if(Files.isSymbolicLink(work))throw new IOException();Files.createDirectories(work);if(Files.getFileStore(work).supportsFileAttributeView("posix"))Files.setPosixFilePermissions(work,PosixFilePermissions.fromString("rwx------"));Path client=Files.createTempFile(work,"client-",".conf");Files.writeString(client,"",StandardCharsets.US_ASCII,StandardOpenOption.TRUNCATE_EXISTING);String conf=client.getFileName().toString();ArrayList<String> args=new ArrayList<>(List.of(exe.toString(),"--defaults-torrc",conf,"-f",conf,"--DataDirectory","data","--ClientOnly","1","--SafeSocks","1","--SocksPort","127.0.0.1:auto OnionTrafficOnly","--SocksPort","127.0.0.1:auto NoOnionTraffic IsolateDestAddr IsolateDestPort","--ControlPort","0","--Log","notice stdout","--__OwningControllerProcess",Long.toString(ProcessHandle.current().pid())));for(String name:List.of("geoip","geoip6")){Path file=resources.resolve("data").resolve(name);if(Files.isRegularFile(file)){args.add(name.equals("geoip")?"--GeoIPFile":"--GeoIPv6File");args.add(file.toString());}}ProcessBuilder builder=new ProcessBuilder(args).directory(work.toFile()).redirectErrorStream(true);if(PLATFORM.contains("linux"))builder.environment().put("LD_LIBRARY_PATH",exe.getParent().toString());return builder;}
/**
 * The bundle sits inside the code location when that is a directory, or beside it when it is a
 * jar. Index 2 of the command is the temp config name, which is deleted at the end. The process is
 * recorded only if this generation is still current. A repeated, out-of-range or third port throws
 * and ends the run. The finally block always kills the child, but resets shared state only for the
 * current generation.
 */
private static void run(Path work,long gen){Process child=null;Path client=null;String message="Tor stopped. Trying again.";try{Path code=Path.of(TorRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());Path resources=Files.isDirectory(code)?code.resolve("tor-bundle"):code.getParent().resolve("tor-bundle");ProcessBuilder builder=command(work,resources);client=work.resolve(builder.command().get(2));synchronized(TorRuntime.class){if(!enabled||gen!=generation)return;process=child=builder.start();starting=false;}int detectedPort=0,detectedSocks=0,percent=0;try(BufferedReader log=child.inputReader(StandardCharsets.UTF_8)){for(String line;(line=log.readLine())!=null;){Matcher ready=READY.matcher(line.trim()),progressLine=PROGRESS.matcher(line);if(ready.find()){int parsed=Integer.parseInt(ready.group(1));if(parsed<1||parsed>65535||parsed==detectedPort||detectedSocks!=0)throw new IOException();if(detectedPort==0)detectedPort=parsed;else detectedSocks=parsed;}if(progressLine.find())percent=Integer.parseInt(progressLine.group(1));synchronized(TorRuntime.class){if(gen!=generation||!enabled)return;if(percent==100&&detectedPort>0){port=detectedPort;socks=detectedSocks;progress="Tor connected";}else progress="Starting Tor · "+percent+"%";}}}}catch(FileNotFoundException e){message="Tor unavailable. Check the extracted files and their permissions.";}catch(Exception e){message="Could not start Tor. Check the app folder.";}finally{terminate(child);if(client!=null)try{Files.deleteIfExists(client);}catch(IOException ignored){}synchronized(TorRuntime.class){if(gen==generation){starting=false;process=null;socks=0;port=0;retry=System.nanoTime()+TimeUnit.SECONDS.toNanos(6);progress=message;}}}}
}
