/*
 * Starts the client in a separate JVM with this test's classpath, a temporary home folder and an
 * isolation property, then talks to it over raw sockets. The child prints its page URL as the
 * first line of output. open() reads that line and keeps host:port as the Host and Origin to send.
 * Requests are written by hand so that Host and Origin can be set to values the client must
 * refuse. Each test's process is killed afterwards.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program as a user starts it: main() in its own process, reached over HTTP. */
class MainTest {
    @TempDir Path home;
    Process process;
    URI url;
    String origin;

    Process start(String... args) throws Exception {
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dbriva.testIsolated=true",
                DesktopClient.class.getName()));
        command.addAll(java.util.List.of(args));
        // Standard error is merged into standard output, so whatever the child prints goes to the
        // stream that open() reads.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    void open(String... args) throws Exception {
        process = start(args);
        // Blocks until the child prints its first line, which is taken as the URL.
        url = URI.create(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        origin = url.getHost() + ":" + url.getPort();
    }

    /**
     * Kills the child even after quit; by then it has already exited.
     */
    @AfterEach void stop() { if (process != null) process.destroyForcibly(); }

    /** Sends one raw request and returns the whole response. */
    String http(String method, String path, String host, String originHeader, String body) throws Exception {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // The path is appended to the URL's own path. Connection: close makes the server end
            // the stream, so readAllBytes returns the whole response.
            out.write((method + " " + url.getPath() + path + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + (originHeader == null ? "" : "Origin: " + originHeader + "\r\n")
                    + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String get(String path) throws Exception { return http("GET", path, origin, null, ""); }

    /**
     * The only Origin value the tests expect the client to accept.
     */
    String action(String body) throws Exception { return http("POST", "action", origin, "http://" + origin, body); }

    @Test void servesThePageOnlyToItsOwnOrigin() throws Exception {
        open();
        String page = get("");
        assertTrue(page.startsWith("HTTP/1.1 200"), page);
        // The page carries a script-src 'self' policy and loads its script from its own folder.
        assertTrue(page.contains("script-src 'self'") && page.contains("src=\"app.js\""));
        for (String file : new String[] {"app.js", "video.js", "aw.js", "app.css"})
            assertTrue(get(file).startsWith("HTTP/1.1 200"), file);
        assertTrue(get("state").contains("\"has\":false"));
        assertTrue(get("missing").startsWith("HTTP/1.1 404"));
        // localhost on the right port is still refused when it differs from the announced host.
        assertTrue(http("GET", "state", "localhost:" + url.getPort(), null, "").startsWith("HTTP/1.1 403"));
        // A query string is refused even on the state path.
        assertTrue(http("GET", "state?x=1", origin, null, "").startsWith("HTTP/1.1 403"));
        assertTrue(http("POST", "action", origin, null, "create\n").startsWith("HTTP/1.1 403"));
        assertTrue(http("POST", "action", origin, "http://evil.example", "create\n").startsWith("HTTP/1.1 403"));
        // The refused POSTs created no wallet.
        assertTrue(get("state").contains("\"has\":false"));
        assertTrue(action("create\n").contains("\"ok\":true"));
        Process second = start();
        assertTrue(second.waitFor(20, TimeUnit.SECONDS));
        // A second process with the same home folder exits within 20 s and reports that the
        // program is already running.
        assertTrue(new String(second.getInputStream().readAllBytes()).contains("Lorroto is already running."));
    }

    @Test void quitEndsTheProgram() throws Exception {
        open();
        assertTrue(action("quit\n").contains("\"ok\":true"));
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // quit ends the process with exit code 0.
        assertEquals(0, process.exitValue());
    }

    @Test void nativeModeQuitsOnStandardInput() throws Exception {
        open("--native");
        assertTrue(get("state").contains("\"phase\":\"idle\""));
        // In native mode, an unknown line on standard input does not stop the program, and quit
        // then ends it with code 0.
        process.getOutputStream().write("hello\nquit\n".getBytes(StandardCharsets.US_ASCII));
        process.getOutputStream().flush();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
