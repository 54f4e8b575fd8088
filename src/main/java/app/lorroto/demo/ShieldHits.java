/*
 * Reports which comma-separated entries reappear across two consecutive updates arriving within
 * 1700 ms of each other, keeping the previous update's set between calls.
 */
package app.lorroto.demo;

import java.util.Arrays;
import java.util.LinkedHashSet;

final class ShieldHits {
    private final LinkedHashSet<String> previous = new LinkedHashSet<>();
    private long at;

    void reset() {
        previous.clear();
        at = 0L;
    }

    String update(String value, long now) {
        LinkedHashSet<String> current = new LinkedHashSet<>();
        if (!value.isEmpty()) current.addAll(Arrays.asList(value.split(", ")));
        StringBuilder seen = new StringBuilder();
        // Matches count only if time has not gone backward and the gap is at most 1700 ms; e.g.
        // "DE, FR" at 1000 then "FR, NL" at 2500 returns "FR".
        if (now >= at && now - at <= 1700L) {
            for (String country : current) {
                if (previous.contains(country)) {
                    if (seen.length() > 0) seen.append(", ");
                    seen.append(country);
                }
            }
        }
        at = now;
        previous.clear();
        previous.addAll(current);
        return seen.toString();
    }
}
