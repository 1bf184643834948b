/*
 * Builds one pathway.xml with four processes in group G1, boots this JVM as client T1 and starts
 * P1 to P4 inside it. The tests then call them over TCP in sync, async and no-wait style, and by
 * raw sockets. The processes share state, DemoBusiness.notes and DemoBusiness.saf, and tests poll
 * those queues to see deliveries that return no reply. Other tests check the connector pool, a
 * server stopped and started again, a missing anchor, handler indexing and MINA filter
 * passthrough. The @BeforeAll setup must finish before any test, because every call needs P1 to P4
 * to be listening.
 */
package com.fenriria.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;
import com.fenriria.demo.PlainBusiness;
import com.fenriria.filter.SessionEventFilter;
import com.fenriria.pathlog.LogMessage;
import com.fenriria.sdk.exception.PathwayConfigException;
import com.pwy.explorer.monitor.MonitoringValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls from this JVM (a client, T1, not in pathway.xml) to processes P1, P2, P4 (service demo)
 * and P3 (service plain, no onMessage), started as the IPM mode starts them.
 */
class CallsTest {

	@BeforeAll
	static void startProcesses() throws Exception {
		TestHome.create("CallsTest");
		// Each process gets its own free port, and the connector "toP1" reuses P1's port so that a
		// call by connector name reaches the same server as "P1".
		int p1 = TestHome.freePort(), p2 = TestHome.freePort(), p3 = TestHome.freePort(), p4 = TestHome.freePort();
		TestHome.pathway(TestHome.freePort(), TestHome.process("P1", p1, "demoAnchor", "G1") + TestHome.process("P2", p2, "demoAnchor", "G1")
				+ TestHome.process("P3", p3, "plainAnchor", "G1") + TestHome.process("P4", p4, "demoAnchor", "G1") + "<connector name=\"toP1\" ip=\"127.0.0.1\" port=\"" + p1 + "\" anchor=\"demoAnchor\"/>\n"
				+ TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()) + TestHome.anchor("plainAnchor", "plain", DemoHeader.class.getName()));
		// "demo" and "plain" share the header and message classes and differ only in the business
		// class, so P3 gets the same D100 messages but has no onMessage.
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.service("plain", DemoHeader.class, DemoMessage.class, PlainBusiness.class);
		// handlers whose jar holds no message class, or only a message class that accepts no number
		TestHome.service("bare", PlainBusiness.class);
		// "parted" carries LogMessage as its only message class, which accepts no number.
		TestHome.service("parted", LogMessage.class, PlainBusiness.class);
		// a client program sets PCD alone
		TestHome.boot(null, "T1");
		// Each process is created before it is started; both steps look up the bean by PCD from
		// pathway.xml.
		for (String pcd : new String[] { "P1", "P2", "P3", "P4" }) {
			Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean(pcd));
			Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean(pcd));
		}
	}

	/**
	 * Sends D100 with no delay and a 5 s timeout, and unwraps the DemoMessage from the reply's
	 * PMO.
	 */
	private static DemoMessage add(String endpoint, String seq, int a, int b) throws Exception {
		PathwayMessage reply = (PathwayMessage) Pathway.getAPI().syncCall(endpoint, DemoMessage.of("D100", seq, a, b, 0), 5000);
		return (DemoMessage) reply.getPMO();
	}

	@Test
	void syncCallReachesTheHandlerByConnectorProcessNameOrGroupKey() throws Exception {
		// The same handler is reached by three kinds of address: the connector name, the bare
		// process name and the "group:process" key.
		DemoMessage reply = add("toP1", "000001", 2, 3);
		assertEquals(5, reply.sum);
		assertEquals("000001", reply.seq);
		assertEquals(30, add("P2", "000002", 10, 20).sum);
		// 1 + (-2) gives -1, which checks that negative operands survive encoding.
		assertEquals(-1, add("G1:P1", "000003", 1, -2).sum);

		// A MonitoringValues object sent as the message comes back filled in by P1 itself, with
		// its model key and JVM figures.
		PathwayMessage monitored = (PathwayMessage) Pathway.getAPI().syncCall("G1:P1", new PathwayMessage(new MonitoringValues()), 5000);
		MonitoringValues values = (MonitoringValues) monitored.getObjMessage();
		assertEquals("G1:P1", values.getModelKey());
		// Sessions is at least 1 because the connection carrying this very call is open.
		assertTrue(values.getHeapMemory() > 0 && values.getThreadsUsage() > 0 && values.getSessions() >= 1, values.getName());
	}

	@Test
	void unnamedNumberGoesToOnMessageElseTheCallerTimesOut() throws Exception {
		// A plain String has no message number, so P1's onMessage handles it and answers with the
		// text in upper case.
		PathwayMessage reply = (PathwayMessage) Pathway.getAPI().syncCall("G1:P1", new PathwayMessage("hello"), 5000);
		assertEquals("HELLO", reply.getObjMessage());

		// P3's business class has no onMessage, so nothing replies and the call ends by timeout
		// after 1000 ms.
		assertThrows(TimeoutException.class, () -> Pathway.getAPI().syncCall("G1:P3", new PathwayMessage("hello"), 1000));
		// After the timeout the borrowed connector must be back in the pool; zero active means it
		// was not leaked.
		assertEquals(0, Pathway.getSPI().getConnectorPool().getNumActive("G1:P3"), "the timed-out call keeps its connector");
		TestHome.waitFor("logs/T1/core/core.log", "plain : [N/A-RAWMessage]  PBO upload?", 5000);
	}

	@Test
	void asyncCallsAreMatchedByKeyAndALateReplyGoesToSaf() throws Exception {
		// The slow call asks P1 to wait 700 ms before replying; the 100 ms sleep makes sure it is
		// sent first.
		CompletableFuture<Object> slow = CompletableFuture.supplyAsync(() -> asyncAdd("000011", 1, 1, 700, 5000));
		Thread.sleep(100);
		// The fast call is sent second but returns first. Each reply must carry its own seq and
		// sum, which shows replies are matched by key and not by arrival order.
		DemoMessage fast = (DemoMessage) ((PathwayMessage) asyncAdd("000012", 5, 5, 0, 5000)).getPMO();
		assertEquals("000012", fast.seq);
		assertEquals(10, fast.sum);
		DemoMessage first = (DemoMessage) ((PathwayMessage) slow.get(10, TimeUnit.SECONDS)).getPMO();
		assertEquals("000011", first.seq);
		assertEquals(2, first.sum);

		// P2 calls P1; the reply comes after P2 gave up, so P2's PBO gets it
		PathwayMessage late = new PathwayMessage(DemoMessage.of("D100", "000013", 3, 4, 1500));
		// With GCD G1 and PCD P2 set, the late reply is delivered to P2's PBO as store-and-forward
		// instead of being dropped, and lands in DemoBusiness.saf.
		late.setGcd("G1");
		late.setPcd("P2");
		assertThrows(TimeoutException.class, () -> Pathway.getAPI().ASyncCall("G1:P1", late, 500));
		PathwayMessage saf = DemoBusiness.saf.poll(10, TimeUnit.SECONDS);
		assertNotNull(saf, "no SAF");
		assertEquals("000013", ((DemoMessage) saf.getPMO()).seq);
		// 3 + 4 = 7 shows the late reply was still computed in full.
		assertEquals(7, ((DemoMessage) saf.getPMO()).sum);
	}

	/**
	 * Turns checked exceptions into IllegalStateException so the call can run inside
	 * CompletableFuture.supplyAsync, whose supplier cannot throw them.
	 */
	private static Object asyncAdd(String seq, int a, int b, int delayMs, int timeoutMs) {
		try {
			return Pathway.getAPI().ASyncCall("G1:P1", DemoMessage.of("D100", seq, a, b, delayMs), timeoutMs);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void callNoWaitReturnsAtOnceAndIsDelivered() throws Exception {
		// The 500 ms bound checks that callNoWait does not wait for the handler; delivery is
		// checked separately through DemoBusiness.notes.
		long start = System.nanoTime();
		Pathway.getAPI().callNoWait("G1:P2", new PathwayMessage(DemoMessage.of("D200", "000021", 0, 0, 0)));
		assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(500));
		PathwayMessage note = DemoBusiness.notes.poll(10, TimeUnit.SECONDS);
		assertNotNull(note, "not delivered");
		assertEquals("000021", ((DemoMessage) note.getPMO()).seq);
	}

	@Test
	void aProcessStoppedAndStartedAgainOnItsPortAnswersTheClientAtOnce() throws Exception {
		assertEquals(3, add("G1:P4", "000041", 1, 2).sum);
		// Console output is captured only while P4's server is stopping, to count the connector's
		// "inputClosed" prints.
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			// the server closes the client's connection, whose connector must close its side
			Pathway.getSPI().getTcpServer("G1:P4").stop();
			// The 1 s pause gives a connector that failed to close time to print repeatedly before
			// System.out is restored.
			Thread.sleep(1000);
		} finally {
			System.setOut(out);
		}
		// split with limit -1 yields occurrences + 1 pieces, so a length of at most 3 allows at
		// most two "inputClosed" prints.
		assertTrue(console.toString().split("Connector.javainputClosed", -1).length <= 3, "the closed connection spins");
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The acceptor and worker threads are named after the PCD, so any such thread still
			// alive means the stop left them running.
			assertTrue(!t.getName().startsWith("Pathway[P4] NioSocketAcceptor") && !t.getName().startsWith("Pathway[P4] Parallel"), t.getName() + " outlives the stop");
		}
		// The same server object is started again on the same port, and the client's next call
		// must succeed at once, without a retry.
		Pathway.getSPI().getTcpServer("G1:P4").start();
		assertEquals(7, add("G1:P4", "000042", 3, 4).sum);
	}

	@Test
	void startingAProcessWhoseAnchorIsMissingFailsForItAlone() throws Exception {
		// "noAnchor" is not defined in pathway.xml, yet createProcess and startProcess must not
		// throw. The failure only means no TCP server is registered for G1:P9.
		ProcessBean noAnchor = new ProcessBean("P9", "P9", String.valueOf(TestHome.freePort()), "noAnchor", "G1");
		Pathway.getSPI().createProcess(noAnchor);
		Pathway.getSPI().startProcess(noAnchor);
		assertNull(Pathway.getSPI().getTcpServer("G1:P9"));
	}

	@Test
	void aRequestArrivingInTwoReadsIsAnswered() throws Exception {
		// The expected reply is the request with sum set to 9, encoded the same way.
		DemoMessage reply = DemoMessage.of("D100", "000051", 4, 5, 0);
		reply.sum = 9;
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(Pathway.getSPI().getProcessBean("P1").getPort()))) {
			socket.setSoTimeout(5000);
			// Both requests go over one socket, so the second also checks that the connection is
			// reusable after a split read.
			sendInTwoReads(socket, DemoMessage.of("D100", "000051", 4, 5, 0).toMessage(), reply.toMessage());
			sendInTwoReads(socket, object("hello"), object("HELLO"));
		}
	}

	private static void sendInTwoReads(Socket socket, byte[] request, byte[] reply) throws Exception {
		OutputStream out = socket.getOutputStream();
		// The frame starts with a trace number in the format SPIServiceTest checks. ISO-8859-1
		// maps each byte to one char and back, so the binary half survives the String round trip.
		out.write(("T1 -0000051" + new String(request, 0, request.length / 2, "ISO-8859-1")).getBytes("ISO-8859-1"));
		// The 500 ms pause makes the server see two separate reads, for example 5 bytes then 6 of
		// an 11-byte body, and it must join them before decoding.
		Thread.sleep(500);
		out.write(request, request.length / 2, request.length - request.length / 2);
		// readNBytes blocks until the whole reply arrives or the 5 s socket timeout fires.
		assertEquals(Arrays.toString(reply), Arrays.toString(socket.getInputStream().readNBytes(reply.length)));
	}

	private static byte[] object(Object text) {
		// The buffer auto-expands past its 64-byte start; after flip its limit equals the bytes
		// written, namely the "Pathmon" prefix plus the serialized object.
		IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true).put("Pathmon".getBytes()).putObject(text).flip();
		// array() returns the whole backing array, so it is cut to the limit to drop unused
		// capacity.
		return Arrays.copyOf(buf.array(), buf.limit());
	}

	@Test
	void anObjectOfAClassTheProgramsDoNotSendIsRefused() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(Pathway.getSPI().getProcessBean("P1").getPort()))) {
			// A File array is serialized in the same framing as an accepted object, but the
			// receiver must refuse the class and log it instead of deserializing it.
			socket.getOutputStream().write(("T1 -0000061" + new String(object(new File[0]), "ISO-8859-1")).getBytes("ISO-8859-1"));
			TestHome.waitFor("logs/T1/core/core.log", "java.io.File is not accepted", 5000);
		}
	}

	@Test
	void aSessionEventFilterWithoutListenersPassesEventsOn() {
		List<Object> received = new ArrayList<Object>();
		DummySession session = new DummySession();
		// A SessionEventFilter with no listeners added is the only filter in the chain.
		session.getFilterChain().addLast("sessionEvent", new SessionEventFilter());
		session.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession s, Object message) {
				received.add(message);
			}
		});
		// The message must reach the handler unchanged, which shows the filter forwards events
		// when it has nobody to notify.
		session.getFilterChain().fireMessageReceived("hello");
		assertEquals(List.of("hello"), received);
	}

	@Test
	void unknownEndpointFailsWithTheConnectorError() {
		// The preemptive 10 s limit turns a hang on an unknown endpoint into a failure. The call
		// itself must fail fast with the connector config error, not wait for its 1 s timeout.
		PathwayConfigException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(PathwayConfigException.class, () -> Pathway.getAPI().syncCall("nowhere", DemoMessage.of("D100", "000031", 0, 0, 0), 1000)));
		assertEquals("nowhere Connector create failed", e.getMessage());
	}

	@Test
	void messageActivityListsTheIndexedHandlers() {
		List<String> rows = Pathway.getSPI().getMessageActivity();
		// Rows have the form "number,message class,business class->method".
		assertTrue(rows.contains("D100," + DemoMessage.class.getName() + "," + DemoBusiness.class.getName() + "->add"), rows.toString());
		assertTrue(rows.contains("INIT,com.fenriria.smon.SmonMessage,com.fenriria.smon.SmonBusiness->processReport"), rows.toString());
		// D200 is handled by both services, demo and plain, and is listed once
		assertEquals(1, rows.stream().filter(row -> row.startsWith("D200,")).count(), rows.toString());
		for (String service : new String[] { "demo", "plain" }) {
			List<String> own = Pathway.getSPI().getMessageActivity(service);
			assertEquals(own.stream().distinct().count(), own.size(), own.toString());
		}
	}

	@Test
	void handlersWithoutTheirOwnMessageClassAreIndexed() {
		for (String service : new String[] { "bare", "parted" }) {
			// businessMap entries for D200 have the form "service,class,method", and both services
			// with no message class of their own must appear.
			assertTrue(Pathway.getSPI().getIndexPSO().businessMap.get("D200").contains(service + "," + PlainBusiness.class.getName() + ",note"), service);
		}
	}
}
