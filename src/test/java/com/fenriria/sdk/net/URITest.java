package com.fenriria.sdk.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * End point parsing and the round-robin pick of EndPointURIs.
 */
class URITest {

	@Test
	void parsesSchemeHostPortAndPath() throws Exception {
		URI withPath = new URI("tcp://127.0.0.1:9000/a/b");
		assertEquals("tcp", withPath.getScheme());
		assertEquals("127.0.0.1", withPath.getHost());
		assertEquals(9000, withPath.getPort());
		assertEquals("/a/b", withPath.getPath());
		assertEquals("tcp://127.0.0.1:9000/a/b", withPath.toString());

		URI named = new URI("http://localhost:80");
		assertEquals("127.0.0.1", named.getHost());
		assertEquals("", named.getPath());
		assertEquals("http://127.0.0.1:80", named.toString());

		URI ipv6 = new URI("tcp://[::1]:7000/x");
		// The bracketed IPv6 address comes back in full uncompressed form, without brackets.
		assertEquals("0:0:0:0:0:0:0:1", ipv6.getHost());
		assertEquals(7000, ipv6.getPort());
		assertEquals("/x", ipv6.getPath());
	}

	@Test
	void rejectsMalformedEndPoints() {
		// The cases cover no "://", no port, unbracketed IPv6, a port above 65535 and a host name
		// that cannot resolve.
		for (String bad : new String[] { "a:b:c", "host:80", "tcp://127.0.0.1", "tcp://::1:80", "tcp://127.0.0.1:99999",
				"tcp://no-such-host.invalid:80" }) {
			URISyntaxException e = assertThrows(URISyntaxException.class, () -> new URI(bad), bad);
			// The exception's input must be the exact string given, so callers can report it.
			assertEquals(bad, e.getInput());
		}
	}

	@Test
	void endPointsRotate() {
		EndPointURIs uris = new EndPointURIs("out", new String[] { "a", "b", "c" });
		StringBuilder picks = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			picks.append(uris.getEndPoint());
		}
		// Picks follow the order a, c, b and repeat every three calls.
		assertEquals("acbacb", picks.toString());
	}

	@Test
	void threadsPickingAtOnceGetEachEndPointInTurn() throws Exception {
		EndPointURIs uris = new EndPointURIs("out", new String[] { "a", "b", "c" });
		Map<String, AtomicInteger> picks = new ConcurrentHashMap<String, AtomicInteger>();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				// Four threads each make 30000 picks, 120000 in all, so exact rotation gives 40000
				// per end point; any lost update would skew the counts.
				for (int i = 0; i < 30000; i++) {
					picks.computeIfAbsent(uris.getEndPoint(), k -> new AtomicInteger()).incrementAndGet();
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// TreeMap sorts the keys so the printed map has a fixed order.
		assertEquals("{a=40000, b=40000, c=40000}", new TreeMap<String, AtomicInteger>(picks).toString());
	}
}
