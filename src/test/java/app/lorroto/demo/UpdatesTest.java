/*
 * Tests the update checker's three gates with plain inputs. normalizeDomain turns an entered
 * source into a canonical https origin or refuses it, and newer compares strict three-part
 * versions. parse refuses manifests whose signature line is absent, malformed or not made by the
 * validator.
 */
package app.lorroto.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The rules an update check rests on: the source domain, version order and the signed manifest. */
class UpdatesTest {
    @Test void domainsAreNormalizedOrRefused() throws Exception {
        // Surrounding space, the scheme's case, the host's case, the default 443 port and a
        // trailing slash are all dropped; a bare host gets https and keeps a non-default port.
        assertEquals("https://example.org", Updates.normalizeDomain(" HTTPS://Example.org:443/ "));
        assertEquals("https://example.org:8443", Updates.normalizeDomain("example.org:8443"));
        // A blank entry normalizes to the empty string rather than failing.
        assertEquals("", Updates.normalizeDomain("  "));
        // Refused inputs are a host without a dot, a trailing dot, an onion name, an empty or zero
        // port, a path, a query, a numeric top label and a scheme other than https.
        for (String bad : new String[] {"example", "example.org.", "hidden.onion", "example.org:0", "example.org:",
                "example.org/path", "example.org?q", "example.1", "ftp://example.org"})
            assertThrows(IOException.class, () -> Updates.normalizeDomain(bad), bad);
    }

    @Test void versionsCompareByPartAndRefuseOtherForms() throws Exception {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(Updates.newer("1.10.0", "1.9.9"));
        assertFalse(Updates.newer("1.2.3", "1.2.3"));
        assertFalse(Updates.newer("0.9.9", "1.0.0"));
        // Leading zeros, two or four parts and an overlong part are all refused.
        for (String bad : new String[] {"1.02.3", "1.2", "1.2.3.4", "1234567.0.0"})
            assertThrows(IOException.class, () -> Updates.newer(bad, "1.0.0"), bad);
    }

    @Test void manifestsWithoutTheValidatorSignatureAreRefused() {
        Base64.Encoder encoder = Base64.getEncoder();
        // The payload is one header line and one entry of tab-separated fields for windows version
        // 9.0.0.
        String payload = encoder.encodeToString(("LORROTO-UPDATE-1\nwindows\t9.0.0\twindows-9.0.0-"
            + "0".repeat(16) + ".zip\t10\t" + "0".repeat(64) + "\n").getBytes(StandardCharsets.US_ASCII));
        // The signature line holds 256 zero bytes, which parse must refuse.
        String forged = payload + "\n" + encoder.encodeToString(new byte[256]) + "\n";
        // Also refused are the same manifest without its final newline, an empty signature line
        // and text that is not base64.
        for (String manifest : new String[] {forged, forged.strip(), payload + "\n\n", "not base64\nx\n"})
            assertThrows(IOException.class, () -> Updates.parse(manifest.getBytes(StandardCharsets.US_ASCII),
                "https://example.org", "windows", "1.0.0"));
        // The forged manifest is refused for a different platform as well.
        assertThrows(IOException.class, () -> Updates.parse(forged.getBytes(StandardCharsets.US_ASCII),
            "https://example.org", "linux", "1.0.0"));
    }
}
