package com.fenriria;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.NotifyTopicToExplorer;
import com.fenriria.core.topic.Receiver;
import com.fenriria.core.topic.Topic;
import com.fenriria.plugin.SPIService;
import com.fenriria.process.TcpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;

import com.google.common.eventbus.Subscribe;

/**
 * A scratch runtime home for one test JVM (surefire gives each test class its own): config/,
 * services/smon/smon.jar and script/runit.xml copied from the project. create() points user.dir
 * at it, so it must run before anything reads com.fenriria.sdk.utils.Constants.
 */
public final class TestHome {

	public static final Path PROJECT = Paths.get(System.getProperty("basedir", System.getProperty("user.dir"))).toAbsolutePath();
	public static final String JVM_OPENS = "--add-exports jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED --add-exports java.management/sun.management=ALL-UNNAMED --add-opens java.management/sun.management=ALL-UNNAMED";

	public static Path home;

	public static Path create(String name) throws IOException {
		home = PROJECT.resolve("target/homes/" + name);
		FileUtils.deleteDirectory(home.toFile());
		Files.createDirectories(home.resolve("services/smon"));
		FileUtils.copyDirectory(PROJECT.resolve("config").toFile(), home.resolve("config").toFile());
		Files.deleteIfExists(home.resolve("config/pathway.xml"));
		FileUtils.copyDirectory(PROJECT.resolve("script").toFile(), home.resolve("script").toFile());
		Files.copy(PROJECT.resolve("services/smon/smon.jar"), home.resolve("services/smon/smon.jar"), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("user.dir", home.toString());
		return home;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** config/pathway.xml with the given elements inside Pathway. */
	public static void pathway(int enginePort, String elements) throws IOException {
		write("config/pathway.xml", "<?xml version=\"1.0\" encoding=\"ecu-kr\" ?>\n<Pathway siteName=\"test\" enginePort=\"" + enginePort + "\">\n" + elements + "\n</Pathway>\n");
	}

	public static String process(String code, int port, String anchor, String gcode) {
		return "<process name=\"" + code + "\" code=\"" + code + "\" port=\"" + port + "\" anchor=\"" + anchor + "\" gcode=\"" + gcode + "\"/>\n";
	}

	public static String anchor(String name, String serviceDir, String messageType) {
		return "<anchor name=\"" + name + "\"><tcpIdleTime>-1</tcpIdleTime><log>PlainLog</log><serviceDir>" + serviceDir + "</serviceDir><messageType>" + messageType + "</messageType></anchor>\n";
	}

	public static void write(String file, String text) throws IOException {
		Path path = home.resolve(file);
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes("EUC-KR"));
	}

	/** services/<service>/<service>.jar holding the given classes from the test classpath. */
	public static void service(String service, Class<?>... classes) throws IOException {
		Path dir = Files.createDirectories(home.resolve("services/" + service));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve(service + ".jar")))) {
			for (Class<?> clazz : classes) {
				String entry = clazz.getName().replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(entry));
				jar.write(Files.readAllBytes(Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), entry)));
				jar.closeEntry();
			}
		}
	}

	/** Boots this JVM as the process gcd:pcd (gcd null leaves GCD unset) up to its index build. */
	public static void boot(String gcd, String pcd) {
		if (gcd != null) {
			System.setProperty("GCD", gcd);
		}
		System.setProperty("PCD", pcd);
		Pathway.getSPI().startConnectorPool();
		Pathway.getSPI().indexBuildPSO();
	}

	/** What SPIService.startProcess() does for the engine before the licence check. */
	public static void startEngine() throws Exception {
		SPIService spi = Pathway.getSPI();
		java.lang.reflect.Field notify = SPIService.class.getDeclaredField("notifyTopicToExplorer");
		notify.setAccessible(true);
		notify.set(spi, new NotifyTopicToExplorer());
		spi.getBackgroundExecutor().execute(spi.getNotifyTopicToExplorer());
		TcpServer engine = new TcpServer(spi.getPathwayXMLConfig().enginePort);
		spi.tcpServerMap.put(engine.getAttr().getGcode() + ":" + engine.getAttr().getCode(), engine);
		engine.start();
	}

	/** An explorer's listener: the topic events SMON pushes to it, queued. */
	public static class Events {
		public final BlockingQueue<IDETopicEvent> events = new LinkedBlockingQueue<IDETopicEvent>();

		@Subscribe
		public void on(IDETopicEvent event) {
			events.add(event);
		}

		/** The next event of the topic, skipping others; fails after 10 s without one. */
		public IDETopicEvent next(String topic) throws InterruptedException {
			for (IDETopicEvent e = events.poll(10, TimeUnit.SECONDS); e != null; e = events.poll(10, TimeUnit.SECONDS)) {
				if (e.getTopic().equals(topic)) {
					return e;
				}
			}
			throw new AssertionError("no " + topic);
		}
	}

	/** A Receiver subscribed to this JVM's engine with the topic, its events going to events. */
	public static Receiver subscribe(IDETopicEvent topic, Events events) throws Exception {
		Receiver receiver = new Receiver("smon", new PathwayMessage(topic));
		receiver.addListener(events);
		receiver.start();
		return receiver;
	}

	/** Waits until the engine holds count requestServerViewDataEvent subscribers. */
	public static void waitSubscribers(int count) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			List<Long> sessions = Topic.getInstance().select("requestServerViewDataEvent");
			if ((sessions == null ? 0 : sessions.size()) == count) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("subscribers are not " + count);
	}

	/** A child JVM in the home with this JVM's classpath, its output written to out.log there. */
	public static Process java(String out, List<String> jvmArgs, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(Arrays.asList(JVM_OPENS.split(" ")));
		command.addAll(jvmArgs);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve(out).toFile()).start();
	}

	/** Waits up to timeoutMs for the file to hold the text, and returns its content. */
	public static String waitFor(String file, String text, long timeoutMs) throws Exception {
		File f = home.resolve(file).toFile();
		long end = System.currentTimeMillis() + timeoutMs;
		String content = "";
		while (System.currentTimeMillis() < end) {
			content = f.exists() ? FileUtils.readFileToString(f, Charset.defaultCharset()) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(200);
		}
		throw new AssertionError(file + " has no \"" + text + "\" after " + timeoutMs + " ms:\n" + content);
	}

	public static void append(String file, String line) throws IOException {
		try (OutputStream out = Files.newOutputStream(home.resolve(file), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)) {
			out.write((line + "\n").getBytes());
		}
	}

	private TestHome() {
	}
}
