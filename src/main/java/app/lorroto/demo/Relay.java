/*
 * Combines one or more SingleRelay links, built from the targets ShieldRoute lists for an address,
 * into one status and one TURN lookup. Each link calls refresh() when its state changes, and the
 * combined text goes to the status consumer only when it differs from the last text sent.
 */
package app.lorroto.demo;

import java.util.function.Consumer;

final class Relay implements AutoCloseable {
	private final SingleRelay[] links;
	private final String mode;
	private final Consumer<String> report;
	private volatile String last = "";
	private volatile boolean closed;

	Relay(Book book, Lan lan, String address, Consumer<String> state, Consumer<String> status) {
		mode = address;
		report = status;
		String[] targets = ShieldRoute.list(address);
		links = new SingleRelay[targets.length];
		for (int i = 0; i < targets.length; i++)
			links[i] = new SingleRelay(book, lan, targets[i], state, this::refresh, i == 0 ? null : links[0],
					ShieldRoute.AUTO.equals(mode));
	}

	private synchronized void refresh(String text) {
		if (closed)
			return;
		// With a single link, that link's text passes through unchanged.
		String now = links.length == 1 ? text : statusText();
		if (!now.equals(last)) {
			last = now;
			// With several links and none online, an empty string is reported instead of the
			// status text.
			if (links.length == 1 || online())
				report.accept(now);
			else
				report.accept("");
		}
	}

	String turn() {
		// Returns the first non-empty value in link order, or "" once the relay is closed.
		if (!closed)
			for (SingleRelay relay : links) {
				String value = relay.turn();
				if (!value.isEmpty())
					return value;
			}
		return "";
	}

	void wake() {
		for (SingleRelay relay : links)
			relay.wake();
	}

	int count() {
		int result = 0;
		for (SingleRelay relay : links)
			result += relay.online() ? 1 : 0;
		return result;
	}

	boolean online() {
		return !closed && count() > 0;
	}

	String statusText() {
		if (links.length == 1)
			return online() ? "Node connected" : "Node unavailable";
		int value = count();
		return "Shield · " + value + "/2 nodes"
				+ (value == 0 ? " · reconnecting" : value == 1 ? " · node " + (links[0].online() ? "1" : "2") : "");
	}

	static boolean valid(String address) {
		return ShieldRoute.automatic(address) || SingleRelay.valid(address);
	}

	synchronized void start() {
		if (!closed)
			for (SingleRelay relay : links)
				relay.start();
	}

	@Override
	public synchronized void close() {
		closed = true;
		for (SingleRelay relay : links)
			relay.close();
	}
}
