/*
 * Keeps an optional replacement model on disk as a 64-character lowercase hex header followed by
 * exactly LENGTH bytes. The header must equal the SHA-256 of those bytes. The constructor reads
 * the header into selected, and load re-reads and re-verifies the whole file on each call. check
 * accepts a model only if hashing it with every RANGES span zeroed gives TEMPLATE, and every float
 * in those spans is bounded. In effect, only those spans may differ. install verifies a model,
 * writes it through a temporary file and atomic move, and then updates selected.
 */
package app.lorroto.demo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

final class ModelFiles {
    /**
     * When selected equals ORIGINAL, no stored file is used and load returns null.
     */
    static final String ORIGINAL =
            "2474e80a1fcd4bc9d7c46fb2cda96d42980a7a6f1415ef40ea9b4ddccfb346d4";
    static final int LENGTH = 9291652;
    /**
     * TEMPLATE is the digest expected from a model whose RANGES bytes are all zeroed.
     */
    private static final String TEMPLATE =
            "634db54d6a6f901ef88eaf8bd42a6275414c5b3ed6884df2d6d01e54dde6c250";
    private static final byte[] ZERO = new byte[8192];
    /**
     * Start and length pairs. check hashes from the end of one span up to the next start, so the
     * pairs must be ascending and must not overlap.
     */
    private static final int[] RANGES = {
            135770,6912, 142731,96, 142885,6912, 149847,288,
            150193,15360, 165603,128, 165789,15360, 181199,480,
            181737,15360, 197147,128, 197333,15360, 212743,480,
            213285,230400, 443736,480, 444278,230400, 674730,1920,
            676713,451584, 1128349,672, 1129084,451584, 1580720,2688,
            1583464,451584, 2035093,672, 2035821,451584, 2487450,2688,
            2490199,230400, 2720649,480, 2721190,230400, 2951641,1920,
            2953622,230400, 3184072,480, 3184613,230400, 3415064,1920,
            3417052,145152, 3562261,216, 3562545,103680, 3666282,216,
            3666566,110592, 3777215,216, 3777499,55296, 3832852,216,
            3833136,55296, 3888489,216, 3888773,27648, 3916478,216,
            3916758,64512, 3981322,96, 3981482,46080, 4027614,96,
            4027774,49152, 4076978,96, 4077138,24576, 4101766,96,
            4101926,24576, 4126554,96, 4126712,12288, 4139052,96,
            4139181,1728, 4140934,64, 4141031,576, 4141632,64,
            4141729,1024, 4142778,64, 4142875,4096, 4146998,256,
            4147287,2304, 4149618,256, 4149907,6144, 4156076,96,
            4156205,6912, 4163144,288, 4163465,2592, 4166084,288,
            4166405,6912, 4173342,96, 4173471,6912, 4180410,288,
            4180731,7200, 4187958,288, 4188279,11520, 4199826,160,
            4200021,19200, 4219248,480, 4219761,12000, 4231788,480,
            4232303,19200, 4251530,160, 4251725,19200, 4270952,480,
            4271465,12000, 4283492,480, 4284007,19200, 4303234,160,
            4303430,38400, 4341858,960, 4342852,8640, 4351520,960,
            4352516,76800, 4429343,320, 4429699,64000, 4493727,800,
            4494561,7200, 4501789,800, 4502625,64000, 4566652,320,
            4567008,58880, 4625916,736, 4626686,6624, 4633338,736,
            4634110,58880, 4693017,320, 4693373,58880, 4752281,736,
            4753051,6624, 4759703,736, 4760475,58880, 4819382,320,
            4819738,153600, 4973366,1920, 4975322,17280, 4992630,1920,
            4994586,215040, 5209653,448, 5210137,301056, 5511221,2688,
            5513945,24192, 5538165,2688, 5540889,301056, 5841972,448,
            5842456,301056, 6143540,2688, 6146264,67200, 6213492,2688,
            6216216,215040, 6431283,320, 6431639,153600, 6585267,1920,
            6587223,48000, 6635251,1920, 6637207,153600, 6790834,320,
            6791190,153600, 6944818,1920, 6946774,48000, 6994802,1920,
            6996758,153600, 7150385,320, 7150741,153600, 7304369,1920,
            7306326,491520, 7797874,1024, 7798932,9216, 7808176,1024,
            7809237,524288, 8333553,2048, 8335638,262144, 8597810,512,
            8598356,4608, 8602992,512, 8603541,131072, 8734641,1024,
            8735702,131072, 8866802,512, 8867348,4608, 8871984,512,
            8872533,131072, 9003633,1024, 9004693,65536, 9070256,256,
            9070545,2304, 9072876,256, 9073168,32768, 9105964,512,
            9106512,24192, 9130732,2688, 9133456,17280, 9150764,1920,
            9152720,18432, 9171180,2048, 9173262,9216, 9182506,1024,
            9183564,9216, 9192808,1024, 9193866,4608, 9198502,512,
            9199050,24192, 9223270,2688, 9225994,17280, 9243302,1920,
            9245258,18432, 9263718,2048, 9265800,9216, 9275044,1024,
            9276102,9216, 9285346,1024, 9286404,4608, 9291040,512};
    final File file;
    /**
     * Volatile so that id() can read it without the lock. An empty string marks a stored header
     * that could not be read.
     */
    private volatile String selected;

    ModelFiles(File directory) {
        file = new File(directory, "shield-current.bin");
        selected = ORIGINAL;
        // A missing file means ORIGINAL. A bad header leaves selected empty, so id() returns ""
        // and load always throws, because header never returns an empty string.
        if (file.exists()) {
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                selected = header(input);
            } catch (IOException rejected) {
                selected = "";
            }
        }
    }

    private static String header(DataInputStream input) throws IOException {
        // readFully throws if fewer than 64 bytes remain. The pattern accepts only the lowercase
        // hex that hex() produces.
        byte[] raw = new byte[64]; input.readFully(raw);
        String value = new String(raw, StandardCharsets.US_ASCII);
        if (!value.matches("[a-f0-9]{64}")) throw new IOException("Header");
        return value;
    }

    String id() { return selected.isEmpty() ? "" : selected.substring(0, 12); }

    static byte[] read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Input");
        DataInputStream data = new DataInputStream(input);
        // readFully fails on a short stream, and the extra read fails on a long one, so only
        // exactly LENGTH bytes pass.
        byte[] model = new byte[LENGTH]; data.readFully(model);
        if (data.read() != -1) throw new IOException("Size");
        return model;
    }

    static String hex(byte[] value) {
        // Writes two lowercase digits per byte, so a 32-byte SHA-256 digest becomes the 64
        // characters that header accepts.
        StringBuilder output = new StringBuilder();
        for (byte next : value)
            output.append(Character.forDigit((next >>> 4) & 0xf, 16))
                    .append(Character.forDigit(next & 0xf, 16));
        return output.toString();
    }

    /**
     * Returns the full SHA-256 hex of the model after the size, template and weight checks pass.
     * Each failure raises an IOException with its own message.
     */
    static String check(byte[] model) throws Exception {
        if (model.length != LENGTH) throw new IOException("Size");
        ByteBuffer bytes = ByteBuffer.wrap(model).order(ByteOrder.LITTLE_ENDIAN);
        MessageDigest skeleton = MessageDigest.getInstance("SHA-256");
        int offset = 0;
        for (int index = 0; index < RANGES.length; index += 2) {
            int start = RANGES[index], length = RANGES[index + 1];
            // For example, the first pair hashes bytes 0 to 135769 unchanged, then 6912 zero
            // bytes, and offset becomes 142682.
            skeleton.update(model, offset, start - offset);
            for (int done = 0; done < length; done += ZERO.length)
                skeleton.update(ZERO, 0, Math.min(length - done, ZERO.length));
            offset = start + length;
            // Each span is read as little-endian floats. The negated comparison also rejects NaN
            // along with magnitudes above 256.
            for (int pos = start; pos < offset; pos += 4)
                if (!(Math.abs(bytes.getFloat(pos)) <= 256f)) throw new IOException("Weight");
        }
        skeleton.update(model, offset, model.length - offset);
        if (!TEMPLATE.equals(hex(skeleton.digest()))) throw new IOException("Graph");
        return hex(MessageDigest.getInstance("SHA-256").digest(model));
    }

    synchronized byte[] load() throws Exception {
        if (ORIGINAL.equals(selected)) return null;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // The header must still match selected, and the content's own digest must equal it, so
            // a file changed since the last check is rejected.
            if (!selected.equals(header(input))) throw new IOException("Header");
            byte[] model = read(input);
            if (!selected.equals(check(model))) throw new IOException("Integrity");
            return model;
        }
    }

    synchronized void install(byte[] model, String expected) throws Exception {
        // A null model, or ORIGINAL as expected, reverts to no stored file.
        if (model == null || ORIGINAL.equals(expected)) {
            if (file.exists() && !file.delete()) throw new IOException("Delete");
            selected = ORIGINAL;
            return;
        }
        if (!check(model).equals(expected)) throw new IOException("Mismatch");
        // The temporary file sits in the target's directory, so the atomic move stays within it.
        // The header and model are written and synced before the move.
        File part = File.createTempFile("shield-", ".part", file.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(part)) {
                output.write(expected.getBytes(StandardCharsets.US_ASCII));
                output.write(model);
                output.getFD().sync();
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // selected changes only after the move succeeds. If the move throws, finally removes
            // the leftover temporary file.
            selected = expected;
        } finally {
            if (part.exists()) part.delete();
        }
    }
}
