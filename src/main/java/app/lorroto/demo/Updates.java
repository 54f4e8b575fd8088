/*
 * Fetches a signed update manifest through a local Tor SOCKS5 port and TLS, verifies its RSA
 * signature, and turns it into per-platform Release offers that are newer than a given version.
 * check and refresh go through normalizeDomain, catalog, fetch (which uses tunnel, contentLength
 * and line) and then parse. Downloads are bounded by the signed size, written to a temp file,
 * checked by SHA-256 and then moved atomically into place. AI model releases are tracked in three
 * signed record files, and the choice among them is cached in the static directory and selected
 * fields under the class monitor. The updater lock is always taken before the class monitor, and
 * openAI decrypts the selected model, falling back to older records on failure.
 */
package app.lorroto.demo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// The downloader uses Tor streams and validates a Web PKI chain over TLS 1.2 or 1.3.
public final class Updates {
    /**
     * No instances exist; every entry point and all shared state are static.
     */
    private Updates() {}

    public static final String DEFAULT_DOMAIN = "https://updates.example";
    /**
     * The running application's version; download, refresh and the offered record all compare
     * against it.
     */
    public static final String APP_VERSION = "1.0.0";
    /**
     * Base64 X.509 SubjectPublicKeyInfo of the RSA key that parse uses for every manifest,
     * including record files read back from disk, so replacing it makes existing records
     * unreadable.
     */
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAv9pTBlLjmY8LvjFXFSa7vEkxZZYJoUDDlU6ff8ebr5EigkR2KZmoH+IOz0AS1KQ2VnXlf9zMcmLj+AFrnOApB60oWAsZ5bedah0ex37cSHhZkiZEkogf7Kw46kTTVynqp7BN2zGViK1yP3XpW7Cg/fE/C8cJLIEcEmnz6ac4U+0I6SKrIKxZCxoNenDLJDflpb2W+EWm+yWONpqtAPrj6khtZ1Nt+1ZIdB8eY1iHASLyaw7V6APj/RKa6ocFUBsm8XvG8wAAxgOKuV0qQ76BlLSsR92JlZWz1KQLE+aoUk2k2WMJA8Spjs6az73+qGl/6V+90Oc8CrEzSqNUXrvoYLJz/riXAy6a0ry2xo+urCGJt3jx+iSk9rM4oamhoJaKLWyIHs9Hy5ApH15BYx60KvfRR6TH9qwVIZmthd4mWqjpDUuWFOHE3MISZdFesqoZ9oMpIVtn67khpjcKxt5rVQKKZuvV2JNDVfXA94KH+Xuo9a3FOfj9+vUp40FAp4ChAgMBAAE=";
    /**
     * Model version reported when no model record is selected, and the floor an ai release must
     * exceed in parse.
     */
    public static final String BASE_AI = "0.10.0";
    /**
     * Cap in bytes on a manifest or record file; fetch also picks its short 90-second deadline
     * when the maximum is at most this value.
     */
    private static final int LIMIT = 16 * 1024;
    /**
     * Exact byte length every ai release must declare, and the number of bytes decrypt reads.
     */
    private static final int AI_SIZE = 9291744;
    /**
     * Its key set is the platform whitelist; each value is the extension a release filename for
     * that platform must end with.
     */
    private static final Map<String, String> EXT = new HashMap<>();
    static {
        EXT.put("windows", ".zip");
        EXT.put("macos", ".zip");
        EXT.put("android", ".apk");
        EXT.put("ai", ".brvai");
    }

    /**
     * Turns a failed check into an IOException, so callers handle validation failures and I/O
     * errors the same way.
     */
    private static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    public static String normalizeDomain(String raw) throws IOException {
        if (raw == null || raw.trim().isEmpty()) return "";
        String value = raw.trim();
        // The prefix test ignores case. Any other scheme text ends up inside the authority, where
        // the host checks below reject it.
        if (!value.regionMatches(true, 0, "https://", 0, 8)) value = "https://" + value;
        String error = "Enter an HTTPS domain without a path, username or query string.";
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // The host must be at most 253 ASCII letters, digits, dots or hyphens, contain a dot,
            // not end in one, and have a last label that starts with a letter and is at least two
            // characters long. It must not be .onion. The path must be empty or "/", with no user
            // info, query or fragment. Port 0 is refused, and so is a bare trailing colon, which
            // URI would otherwise report as port -1.
            require(host != null && host.length() <= 253 && !host.endsWith(".") &&
                        host.contains(".") && host.matches("[A-Za-z0-9.-]+") &&
                        host.substring(host.lastIndexOf('.') + 1).matches("[A-Za-z][A-Za-z0-9-]+") &&
                        !host.toLowerCase(Locale.ROOT).endsWith(".onion") &&
                        uri.getUserInfo() == null && uri.getFragment() == null &&
                        uri.getQuery() == null && ("".equals(uri.getPath()) || "/".equals(uri.getRawPath())) &&
                        uri.getPort() != 0 && uri.getPort() <= 65535 &&
                        !uri.getRawAuthority().endsWith(":"), error);
            // An absent port and port 443 both drop the port, so one server always maps to one
            // string. fetch later sends this authority as the Host header.
            return "https://" + host.toLowerCase(Locale.ROOT) +
                (uri.getPort() < 0 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
        } catch (URISyntaxException e) { throw new IOException(error); }
    }

    /**
     * Accepts exactly three dot-separated decimal parts with no leading zeros and at most six
     * digits each, so parseInt cannot overflow. "1.02.3" and "1.2" both throw.
     */
    private static int[] parts(String version) throws IOException {
        require(version != null && version.matches("(0|[1-9][0-9]{0,5})([.](0|[1-9][0-9]{0,5})){2}"), "Invalid version.");
        String[] value = version.split("[.]");
        return new int[] {Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(value[2])};
    }

    /**
     * Strictly newer: the first differing part decides, and equal versions give false. Example:
     * "1.10.0" against "1.9.9" compares 1 to 1, then 10 to 9, and returns true.
     */
    static boolean newer(String candidate, String reference) throws IOException {
        int[] a = parts(candidate), b = parts(reference);
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return a[i] > b[i];
        return false;
    }

    /**
     * One validated manifest row, together with a copy of the whole signed manifest it came from,
     * so record can store it and readRecord can verify it again later.
     */
    public static final class Release {
        public final String platform, version, url, sha256, filename;
        public final long size;
        private final byte[] signed;

        /**
         * Row columns are platform, version, filename, size and sha256. The filename must be
         * derived from the others: platform android, version 1.2.0 and a hash starting
         * 0123456789abcdef must give "android-1.2.0-0123456789abcdef.apk", so it never contains a
         * path separator.
         */
        private Release(String domain, String[] p, byte[] bytes) throws IOException {
            String error = "Invalid update details.";
            require(p.length == 5, error); platform = p[0]; version = p[1]; filename = p[2]; sha256 = p[4];
            // Validates the version before it is spliced into the expected filename.
            parts(version);
            require(EXT.containsKey(platform) && sha256.matches("[0-9a-f]{64}") &&
                        filename.equals(platform + "-" + version + "-" +
                            sha256.substring(0, 16) + EXT.get(platform)) &&
                        p[3].matches("[1-9][0-9]{0,9}"), error);
            size = Long.parseLong(p[3]);
            // Sizes above 2 GiB are refused, and an ai row must declare exactly AI_SIZE.
            require(size <= 2147483648L && (!platform.equals("ai") || size == AI_SIZE), error);
            // readRecord passes an empty domain, so releases read back from disk carry only the
            // "/updates/..." path as their url.
            url = domain + "/updates/" + filename; signed = bytes.clone();
        }
    }

    /**
     * Buffers the whole stream and fails as soon as the running total would pass LIMIT; record
     * files are read through it.
     */
    private static byte[] limited(InputStream source) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int read;
        while ((read = source.read(buffer)) != -1) {
            require(output.size() + read <= LIMIT, "File too large.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * The manifest is exactly two Base64 lines, payload then signature, each ending in a newline.
     * The signature is checked before the payload is read. The payload is a header line, one to
     * four tab-separated rows and a final newline. Every row is validated, so one bad row rejects
     * the whole manifest. The result is the row for the requested platform if it is strictly newer
     * than installed; otherwise it is null.
     */
    static Release parse(byte[] data, String domain, String platform, String installed) throws IOException {
        String error = "Invalid update manifest or signature.";
        // installed is validated up front, so a bad version fails even when no row matches.
        require(data.length <= LIMIT && EXT.containsKey(platform), error); parts(installed);
        try {
            // The -1 limit keeps trailing empty strings: "a\nb\n" splits into three items with an
            // empty last one. A missing final newline or an extra line fails the count.
            String[] lines = new String(data, StandardCharsets.US_ASCII).split("\n", -1);
            require(lines.length == 3 && lines[2].isEmpty(), error);
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] payload = decoder.decode(lines[0]), signature = decoder.decode(lines[1]);
            // Re-encoding must reproduce each line, which refuses non-canonical Base64 such as
            // stray padding or line breaks, so a payload has one accepted text form.
            require(Base64.getEncoder().encodeToString(payload).equals(lines[0]) &&
                        Base64.getEncoder().encodeToString(signature).equals(lines[1]), error);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoder.decode(PUBLIC_KEY))));
            verifier.update(payload); require(verifier.verify(signature), error);
            String[] rows = new String(payload, StandardCharsets.US_ASCII).split("\n", -1);
            // Between 3 and 6 rows means 1 to 4 release rows, which is at most one per EXT
            // platform once duplicates are refused.
            require(rows.length >= 3 && rows.length <= 6 && rows[0].equals("LORROTO-UPDATE-1") &&
                        rows[rows.length - 1].isEmpty(), error);
            Set<String> seen = new HashSet<>(); Release best = null;
            for (int i = 1; i < rows.length - 1; i++) {
                Release release = new Release(domain, rows[i].split("\t", -1), data);
                // A second row for the same platform fails here.
                require(seen.add(release.platform), error);
                // Platforms are unique, so at most one row can match; best is that row or null.
                if (release.platform.equals(platform) && newer(release.version, installed)) best = release;
            }
            return best;
        } catch (GeneralSecurityException | IllegalArgumentException e) { throw new IOException(error, e); }
    }

    // Opens a SOCKS5 connection through the local Tor port to host:port.
    private static Socket tunnel(String host, int port) throws IOException {
        // The port reported for update traffic must lie in 1 to 65535 before any connection is
        // tried.
        int proxyPort = TorRuntime.updatePort();
        require(proxyPort > 0 && proxyPort <= 65535, "Tor not ready.");
        // NO_PROXY makes the hop to the loopback Tor port direct, whatever the JVM's proxy
        // settings are.
        Socket socket = new Socket(Proxy.NO_PROXY);
        try {
            // Loopback is built from raw bytes, so no name lookup happens.
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            // Connecting gets 3 seconds. Every later read, including the TLS handshake layered on
            // this socket, gets 45 seconds.
            socket.connect(new InetSocketAddress(loopback, proxyPort), 3000);
            socket.setSoTimeout(45000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication). The reply must
            // be 05 00, read as a single short.
            output.write(new byte[] {5, 1, 0}); output.flush();
            require(input.readUnsignedShort() == 0x0500, "Tor update circuit unavailable.");
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            require(name.length > 0 && name.length <= 253, "Invalid hostname.");
            // CONNECT with address type 3 sends the hostname itself, so the proxy resolves it. The
            // name is length-prefixed and followed by the big-endian port.
            output.writeInt(0x05010003); output.writeByte(name.length);
            output.write(name); output.writeShort(port); output.flush();
            // The reply must start with version 5, status 0 (success) and reserved byte 0.
            require(input.readUnsignedShort() == 0x0500 && input.readUnsignedByte() == 0,
                "Cannot reach update domain over Tor.");
            int type = input.readUnsignedByte();
            // Bound address length is 4 for IPv4 (type 1), 16 for IPv6 (type 4), or a length byte
            // for a domain (type 3). Any other type gives -1 and fails. Reading the address plus
            // its 2-byte port leaves the stream at the first tunnelled byte.
            int bytes = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? input.readUnsignedByte() : -1;
            require(bytes > 0, "Invalid SOCKS reply."); input.readFully(new byte[bytes + 2]);
            return socket;
        } catch (IOException | RuntimeException e) {
            // On failure the socket is closed here. On success the caller owns it.
            try { socket.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    /**
     * Reads a CRLF-terminated line and returns it without the CRLF. Only tab and printable ASCII
     * are accepted, so end of stream (-1) or a lone CR fails the check. Reaching limit characters
     * without a CRLF throws.
     */
    private static String line(InputStream input, int limit) throws IOException {
        StringBuilder value = new StringBuilder();
        while (value.length() < limit) {
            int data = input.read();
            if (data == '\r' && input.read() == '\n') return value.toString();
            require(data == '\t' || data >= 32 && data <= 126, "Invalid HTTPS response.");
            value.append((char) data);
        }
        throw new IOException("Oversize HTTPS line.");
    }

    /**
     * The status line must be HTTP/1.0 or 1.1 with status 200. Headers share a 32768-byte budget
     * that counts each CRLF, and each line is capped at 8192. At the blank line, exactly one of
     * Content-Length or chunked must have appeared. Example: "Content-Length: 120" followed by a
     * blank line returns 120 if that is at most maximum. Chunked returns -1.
     */
    private static long contentLength(InputStream input, long maximum) throws IOException {
        require(line(input, 2048).matches("HTTP/1[.][01] 200( .*)?"), "Update server did not return 200.");
        long length = -1; boolean chunked = false; int total = 32768;
        while (total > 0) {
            // Subtracting the line plus its 2-byte CRLF ensures a flood of short headers ends in
            // "Too many HTTPS headers."
            String head = line(input, Math.min(total, 8192)); total -= head.length() + 2;
            if (head.isEmpty()) { require(chunked ? length < 0 : length >= 0, "Invalid response framing."); return length; }
            int separator = head.indexOf(':');
            require(separator > 0, "Invalid HTTPS header.");
            String key = head.substring(0, separator).toLowerCase(Locale.ROOT);
            String value = head.substring(separator + 1).trim();
            // Header names must be token characters; headers other than the three below are
            // otherwise ignored.
            require(key.matches("[a-z0-9!#$%&'*+.^_|`~-]+"), "Invalid header name.");
            if (key.equals("content-length")) {
                // A second Content-Length fails. Ten digits fit in a long, and the size is checked
                // against maximum before any body byte is read.
                require(length < 0 && value.matches("[0-9]{1,10}"), "Invalid response size.");
                length = Long.parseLong(value); require(length <= maximum, "File too large.");
            } else if (key.equals("transfer-encoding")) {
                require(!chunked && value.equalsIgnoreCase("chunked"), "Invalid transfer encoding.");
                chunked = true;
            } else if (key.equals("content-encoding")) require(value.equalsIgnoreCase("identity"), "Compressed updates are not supported.");
        }
        throw new IOException("Too many HTTPS headers.");
    }

    /**
     * Only an https URL whose path is "/updates/" plus one segment of letters, digits, dots and
     * hyphens is fetched. At most maximum body bytes go to output. The deadline is 90 seconds when
     * maximum is at most LIMIT and one hour otherwise. Any framing, size or timeout problem
     * throws, possibly after part of the body was already written.
     */
    private static void fetch(String address, long maximum, OutputStream output) throws IOException {
        URI uri = URI.create(address);
        require("https".equals(uri.getScheme()) && uri.getHost() != null &&
                    uri.getRawPath().matches("/updates/[a-zA-Z0-9.\\-]+") &&
                    uri.getRawQuery() == null && uri.getFragment() == null &&
                    uri.getRawUserInfo() == null, "Invalid update request.");
        // A missing port defaults to 443, the same rule normalizeDomain uses when it drops the
        // port.
        int port = uri.getPort() < 0 ? 443 : uri.getPort(); String host = uri.getHost();
        // TLS is layered over the Tor tunnel with autoClose true, so closing the SSLSocket also
        // closes the tunnel. try-with-resources closes both.
        try (Socket tcp = tunnel(host, port);
             SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                 .createSocket(tcp, host, port, true)) {
            socket.setSoTimeout(45000);
            SSLParameters settings = socket.getSSLParameters();
            // "HTTPS" endpoint identification makes the handshake check the certificate against
            // host, and SNI sends the same name.
            settings.setEndpointIdentificationAlgorithm("HTTPS");
            settings.setServerNames(Collections.singletonList(new SNIHostName(host)));
            List<String> protocols = new ArrayList<>();
            // Keeps only TLS 1.3 and 1.2 from what the default factory enables, and fails if
            // neither is enabled.
            for (String protocol : socket.getEnabledProtocols())
                if ("TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol)) protocols.add(protocol);
            require(!protocols.isEmpty(), "Modern TLS is unavailable.");
            settings.setProtocols(protocols.toArray(new String[0]));
            socket.setSSLParameters(settings); socket.startHandshake();
            // The Host header uses the raw authority, so a non-default port from normalizeDomain
            // is sent as well. Connection: close means the server ends the stream after one
            // response.
            String request = "GET " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getRawAuthority() +
                "\r\nUser-Agent: Lorroto-Update\r\nAccept-Encoding: identity\r\n" +
                "Cache-Control: no-cache\r\nConnection: close\r\n\r\n";
            OutputStream sent = socket.getOutputStream(); sent.write(request.getBytes(StandardCharsets.US_ASCII));
            sent.flush(); InputStream input = new BufferedInputStream(socket.getInputStream(), 32768);
            // A fixed length was already checked against maximum in contentLength. Chunked bodies
            // are checked chunk by chunk against maximum minus what has been written.
            long length = contentLength(input, maximum), written = 0; byte[] buffer = new byte[32768];
            long started = System.nanoTime(); int chunks = 0;
            // A negative length means chunked transfer encoding.
            while (true) {
                // With a fixed length, one pass of the inner loop copies the whole body. In
                // chunked mode each pass reads a hex size line: "1a" means 26 bytes, followed by a
                // CRLF. Chunk extensions fail the pattern.
                long remaining = length;
                if (length < 0) {
                    String size = line(input, 80);
                    require(chunks <= 262144 && size.matches("[0-9A-Fa-f]{1,10}"), "Invalid chunk framing.");
                    remaining = Long.parseLong(size, 16);
                    require(remaining <= maximum - written, "File too large.");
                    // A zero-size chunk ends the body, and it must be followed directly by the
                    // final empty line, with no trailers.
                    if (remaining == 0) { require(line(input, 4).isEmpty(), "Unexpected trailers."); return; }
                }
                while (remaining > 0) {
                    // Interruption and the deadline, counted from the end of the headers, are
                    // checked before every read.
                    require(!Thread.currentThread().isInterrupted() &&
                            System.nanoTime() - started < (maximum <= LIMIT ? 90L : 3600L) * 1_000_000_000L,
                            "Update timed out.");
                    // A read of -1 means the server closed early, and that is reported as an
                    // incomplete download.
                    int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length)); require(read > 0, "Incomplete download.");
                    output.write(buffer, 0, read); remaining -= read; written += read;
                }
                // A fixed-length body ends here; any bytes the server sends beyond the declared
                // length are never read.
                if (length >= 0) return;
                require(line(input, 4).isEmpty(), "Invalid chunk boundary.");
                chunks++;
            }
        }
    }

    /**
     * The manifest always lives at /updates/manifest.txt under the normalized domain and is capped
     * at LIMIT bytes.
     */
    private static byte[] catalog(String domain) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        fetch(domain + "/updates/manifest.txt", LIMIT, data);
        return data.toByteArray();
    }

    /**
     * Returns null when updates are disabled or no newer release exists. Unlike refresh, it reads
     * and writes no record files.
     */
    public static Release check(String rawDomain, String platform, String installed) throws IOException {
        String domain = normalizeDomain(rawDomain);
        return domain.isEmpty() ? null : parse(catalog(domain), domain, platform, installed);
    }

    /**
     * A missing SHA-256 provider is reported as an IOException, so callers need to catch only one
     * type.
     */
    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Hashes the stream and, when output is non-null, copies it as well. It returns false as soon
     * as more than the signed size arrives. It returns true only if the total equals the size and
     * the hex digest equals sha256.
     */
    private static boolean copy(InputStream input, OutputStream output,
            Release release) throws IOException {
        MessageDigest digest = digest();
        byte[] b = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(b)) != -1) {
            total += read;
            if (total > release.size) return false;
            digest.update(b, 0, read);
            if (output != null) output.write(b, 0, read);
        }
        return total == release.size && ModelFiles.hex(digest.digest()).equals(release.sha256);
    }

    /**
     * The length check refuses a wrong-size file before reading anything; a null output makes copy
     * only hash.
     */
    public static boolean verify(File file, Release release) throws IOException {
        if (!file.isFile() || file.length() != release.size) return false;
        try (InputStream input = new FileInputStream(file)) {
            return copy(input, null, release);
        }
    }

    /**
     * ATOMIC_MOVE leaves destination as either the old or the new file. It needs source and
     * destination on the same file system, which is why the temp files are created next to their
     * targets.
     */
    private static void commit(File source, File destination) throws IOException {
        Files.move(source.toPath(), destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Only application releases strictly newer than APP_VERSION are saved here; ai releases go
     * through installAI.
     */
    public static void download(Release release, File destination) throws IOException {
        require(release != null && !"ai".equals(release.platform) && newer(release.version, APP_VERSION),
            "Only a newer signed application can be saved.");
        saveDownload(release, destination);
    }

    /**
     * The absolute path guarantees a parent directory for the temp file. fetch is capped at the
     * signed size, and the data is synced to disk before it is verified.
     */
    private static void saveDownload(Release release, File destination) throws IOException {
        destination = destination.getAbsoluteFile();
        File partial = File.createTempFile("briva-", ".part", destination.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(partial)) {
                fetch(release.url, release.size, output); output.getFD().sync();
            }
            require(verify(partial, release), "File size or SHA-256 does not match the signed release.");
            // An ai container must also begin with 64 lowercase hex characters, the model-hash
            // header that decrypt expects.
            if ("ai".equals(release.platform)) {
                byte[] header = new byte[64];
                try (DataInputStream input = new DataInputStream(new FileInputStream(partial))) {
                    input.readFully(header);
                }
                require(new String(header, StandardCharsets.US_ASCII).matches("[a-f0-9]{64}"),
                    "Invalid AI container.");
            }
            commit(partial, destination);
        } finally {
            // After a successful move the temp file is gone and this delete does nothing. After a
            // failure it removes the partial download.
            partial.delete();
        }
    }

    /**
     * app is the newer application offer or null. aiVersion is the model version after refresh.
     * aiChanged compares that version with the one before. aiFailed is set only when the model
     * step threw.
     */
    public static final class Result {
        public final Release app;
        public final String aiVersion;
        public final boolean aiChanged, aiFailed;

        Result(Release app, String aiVersion, boolean aiChanged,
                boolean aiFailed) {
            this.app = app;
            this.aiVersion = aiVersion;
            this.aiChanged = aiChanged;
            this.aiFailed = aiFailed;
        }
    }

    /**
     * Serializes refresh and installAI. Code holding it may then take the Updates.class monitor,
     * never the reverse; aiVersion and openAI take only the class monitor.
     */
    private static final Object updater = new Object();

    /**
     * Errors in the application path propagate. Errors in the model path are reduced to aiFailed,
     * so the app offer is still returned.
     */
    public static Result refresh(String rawDomain, String platform,
            File directory) throws IOException {
        synchronized (updater) {
            require(EXT.containsKey(platform) && !platform.equals("ai"),
                "Unknown application platform.");
            String domain = normalizeDomain(rawDomain);
            require(!domain.isEmpty(), "Updates disabled.");
            directory = directory.getAbsoluteFile();
            require(directory.isDirectory() || directory.mkdirs(),
                "Update directory unavailable.");
            // Both offers come from one fetched and signed manifest.
            byte[] signedCatalog = catalog(domain);
            Release app = parse(signedCatalog, domain, platform, APP_VERSION);
            Release ai = parse(signedCatalog, domain, "ai", BASE_AI);
            // Stores the newest app release offered so far for this platform. Reading it with
            // APP_VERSION as the current version yields null once the running app has caught up.
            File offered = new File(directory, "app-" + platform + "-offered.signed");
            Release seen = readRecord(offered, platform, APP_VERSION);
            // If an offer was recorded, the fresh manifest must still offer an app release that is
            // not older, and at the same version it must carry the same hash. Example: recorded
            // 1.3.0 with the server now offering 1.2.0 gives newer("1.3.0","1.2.0") true, so the
            // check throws.
            require(seen == null || app != null && !newer(seen.version, app.version) &&
                (!seen.version.equals(app.version) || seen.sha256.equals(app.sha256)),
                "Replayed or inconsistent application release.");
            // The record only moves forward to strictly newer versions.
            if (app != null && (seen == null || newer(app.version, seen.version)))
                record(offered, app);
            // aiVersion also rebinds the shared directory and reselects if it differs from the
            // last one seen.
            String beforeAI = aiVersion(directory);
            boolean aiFailed = false;
            // A newer model is installed. The same version must match the selected model's hash.
            // An older one is ignored.
            if (ai != null) try {
                if (newer(ai.version, beforeAI)) installAI(ai, directory);
                else if (ai.version.equals(beforeAI)) synchronized (Updates.class) {
                    require(Updates.selected == null || ai.sha256.equals(Updates.selected.sha256),
                        "Inconsistent model release.");
                }
            }
            catch (IOException failed) {
                aiFailed = true;
            }
            String afterAI = aiVersion(directory);
            return new Result(app, afterAI, !beforeAI.equals(afterAI), aiFailed);
        }
    }

    /**
     * active holds the model last decrypted successfully in openAI, previous holds the one it
     * displaced, and candidate holds the last one installed by installAI.
     */
    private static File active(File directory) {
        return new File(directory, "shield-update.signed");
    }

    private static File previous(File directory) {
        return new File(directory, "shield-previous.signed");
    }

    private static File candidate(File directory) {
        return new File(directory, "shield-candidate.signed");
    }

    /**
     * Returns null if the file is absent. A symlink or any other non-regular file throws.
     * Otherwise the stored bytes must pass the full signed-manifest parse, and the release is
     * returned only if it is newer than current.
     */
    private static Release readRecord(File file, String platform,
            String current) throws IOException {
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null;
        require(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS), "Invalid update record.");
        try (InputStream input = new FileInputStream(file)) {
            return parse(limited(input), "", platform, current);
        }
    }

    /**
     * Writes the signed manifest bytes to a temp file beside the target, syncs them, then moves
     * them over the target atomically.
     */
    private static void record(File file, Release release) throws IOException {
        File partial = File.createTempFile("shield-", ".part", file.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(partial)) {
                output.write(release.signed); output.getFD().sync();
            }
            commit(partial, file);
        } finally {
            partial.delete();
        }
    }

    /**
     * Returns the record's model release only if its file exists as a regular file of the declared
     * size; any error gives null. The content is not hashed here, since decrypt does that.
     */
    private static Release available(File record, File directory) {
        try {
            Release release = readRecord(record, "ai", BASE_AI);
            if (release == null) return null;
            File file = new File(directory, release.filename);
            return Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.length() == release.size
                ? release : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Nulls are skipped. On equal versions, or if comparing fails, left wins.
     */
    private static Release newest(Release left, Release right) {
        if (left == null) return right;
        if (right == null) return left;
        try {
            return newer(right.version, left.version) ? right : left;
        } catch (IOException e) {
            return left;
        }
    }

    /**
     * Because ties keep the left argument, an equal version prefers candidate, then active, then
     * previous.
     */
    private static void reselect(File directory) {
        Release next = newest(available(candidate(directory), directory),
            newest(available(active(directory), directory),
                available(previous(directory), directory)));
        selected = next;
    }

    /**
     * Last directory passed to aiVersion; openAI reads its models from here.
     */
    private static volatile File directory;
    /**
     * Currently chosen model release, or null for BASE_AI. It is written under the class monitor.
     */
    private static volatile Release selected;

    /**
     * Rescans the records only when the directory changes; otherwise it returns the cached choice.
     */
    public static synchronized String aiVersion(File base) {
        base = base.getAbsoluteFile();
        if (!base.equals(directory)) { directory = base; reselect(base); }
        return selected == null ? BASE_AI : selected.version;
    }

    /**
     * Deletes the release's model file unless any of the three records still points at a present
     * file with the same name.
     */
    private static void discardUnused(File directory, Release release) {
        if (release == null) return;
        for (File record : new File[] {candidate(directory), active(directory),
                previous(directory)}) {
            Release reference = available(record, directory);
            if (reference != null && release.filename.equals(reference.filename)) return;
        }
        new File(directory, release.filename).delete();
    }

    /**
     * The offer must be an ai release newer than the selected version and newer than every
     * readable record, even one whose model file is gone.
     */
    private static void requireNewAI(File directory, Release offer) throws IOException {
        require(offer != null && offer.platform.equals("ai") &&
            newer(offer.version, aiVersion(directory)), "This model is not newer.");
        for (File record : new File[] {candidate(directory), active(directory),
                previous(directory)}) {
            Release seen = readRecord(record, "ai", BASE_AI);
            require(seen == null || newer(offer.version, seen.version),
                "Rejected model replay.");
        }
    }

    /**
     * source is the model directory. The long download runs with only the updater lock held.
     * requireNewAI runs again afterwards because openAI can change selected meanwhile. Then the
     * offer becomes the candidate record and the selection, and the replaced candidate's file is
     * deleted if nothing else uses it.
     */
    public static void installAI(Release offer, File source) throws IOException {
        synchronized (updater) {
            File directory = source.getAbsoluteFile();
            require(directory.isDirectory() || directory.mkdirs(), "Folder unavailable.");
            synchronized (Updates.class) { requireNewAI(directory, offer); }
            saveDownload(offer, new File(directory, offer.filename));
            synchronized (Updates.class) {
                requireNewAI(directory, offer);
                Release replaced = available(candidate(directory), directory);
                record(candidate(directory), offer); selected = offer; discardUnused(directory, replaced);
            }
        }
    }

    // Container layout: 64-char model hash, 12-byte GCM nonce, then ciphertext with tag.
    private static byte[] decrypt(File directory, Release offer,
            byte[] key) throws Exception {
        // Reads exactly AI_SIZE bytes, requires end of file, and matches the whole container
        // against the signed hash. Bytes 64 to 75 are the nonce, and the remaining AI_SIZE - 76
        // bytes are ciphertext plus its 16-byte tag.
        File file = new File(directory, offer.filename);
        byte[] plain = null; boolean ready = false;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            byte[] container = new byte[AI_SIZE];
            input.readFully(container);
            require(input.read() == -1 &&
                ModelFiles.hex(digest().digest(container)).equals(offer.sha256), "SHA-256");
            String modelHash = new String(container, 0, 64, StandardCharsets.US_ASCII);
            require(modelHash.matches("[a-f0-9]{64}"), "Model");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, container, 64, 12));
            // The associated data binds the fixed label, the value from Book.genesis(), the
            // release version and the model hash, so decryption fails if any of them differs.
            cipher.updateAAD(("Brivacoin/Shield/10/" + Book.genesis() + "/" +
                offer.version + "/" + modelHash).getBytes(StandardCharsets.US_ASCII));
            plain = cipher.doFinal(container, 76, AI_SIZE - 76);
            // The plaintext must reproduce the model hash from the header according to
            // ModelFiles.check.
            require(modelHash.equals(ModelFiles.check(plain)), "Incompatible model.");
            ready = true; return plain;
        } finally {
            // Plaintext that was produced but failed the check is zeroed. On success the caller
            // owns the returned array.
            if (!ready && plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Makes up to three attempts. After a failure the model file is deleted and the next best
     * record is selected. The selection is cleared if the same filename comes back, which stops
     * the loop. On success the choice becomes the active record and the old active becomes
     * previous. Record-write errors are ignored, and the plaintext is still returned.
     */
    static synchronized byte[] openAI(byte[] key) {
        if (selected == null) return null;
        File directory = Updates.directory;
        for (int attempt = 0; attempt < 3 && selected != null; attempt++) {
            Release choice = selected; byte[] plain;
            try {
                plain = decrypt(directory, choice, key);
            } catch (Exception e) {
                new File(directory, choice.filename).delete(); reselect(directory);
                // The same filename can be reselected only if the delete failed; clearing it
                // prevents decrypting the same file again.
                if (selected != null && selected.filename.equals(choice.filename)) selected = null;
                continue;
            }
            Release current = available(active(directory), directory);
            if (current == null || !current.filename.equals(choice.filename)) try {
                Release old = available(previous(directory), directory);
                if (current != null) record(previous(directory), current);
                // The file of the displaced previous record is deleted only if no record still
                // refers to it.
                record(active(directory), choice); discardUnused(directory, old);
            } catch (IOException remembered) {}
            return plain;
        }
        return null;
    }
}
