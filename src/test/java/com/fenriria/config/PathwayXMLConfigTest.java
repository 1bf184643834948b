/*
 * Exercises the pathway.xml store in a scratch home. load() writes a default file when none
 * exists, with engine port 10000 and no process, connector or anchor. Each add call saves at once,
 * so a fresh load() reads the entry back, and a second entry with the same key is refused. A
 * folder in the file's place makes both load and add fail with PathwayConfigException. bind and
 * the service-name roles are checked on their own.
 */
package com.fenriria.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.sdk.exception.PathwayConfigException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * pathway.xml written, saved and read back in a scratch home; the service roles.
 */
class PathwayXMLConfigTest {

	static Path home;

	@BeforeAll
	static void scratchHome() throws Exception {
		home = TestHome.create("PathwayXMLConfigTest");
	}

	/**
	 * bind target: host is private and port has a default value, so both field access and
	 * overwriting are covered.
	 */
	static class Target {
		private String host;
		String port = "0";
	}

	@Test
	void loadWritesDefaultThenReadsBackWhatWasAdded() throws Exception {
		Path xml = home.resolve("config/pathway.xml");
		// Holds only if no other test leaves a file here; the failure test removes its folder in
		// finally for that reason.
		assertFalse(Files.exists(xml));
		PathwayXMLConfig config = PathwayXMLConfig.load();
		assertTrue(Files.exists(xml));
		assertEquals(10000, config.enginePort);
		assertEquals(0, config.getAllProcess().length + config.getAllConnector().length + config.getAllAnchor().length);

		config.addAnchor(new AnchorBean("demoAnchor", "-1", "PlainLog", "demo", "com.example.DemoHeader"));
		// Arguments run name, code, port, anchor, group; the process map is keyed by the code
		// "P1", the connector map below by the connector's name "toP1".
		config.addProcess(new ProcessBean("Process One", "P1", "9001", "demoAnchor", "G1"));
		config.addConnector(new ConnectorBean("toP1", "127.0.0.1", "9001", "demoAnchor"));

		// A new instance shows the adds reached the file, not just the first object.
		PathwayXMLConfig again = PathwayXMLConfig.load();
		assertArrayEquals(new String[] { "P1" }, again.getAllProcess());
		ProcessBean process = again.getProcessBeanMap().get("P1");
		assertEquals("Process One", process.getName());
		assertEquals("9001", process.getPort());
		assertEquals("G1", process.getGcode());
		ConnectorBean connector = again.getConnectorBeanMap().get("toP1");
		assertEquals("127.0.0.1", connector.getIp());
		assertEquals("demoAnchor", connector.getAnchor());
		AnchorBean anchor = again.getAnchor("demoAnchor");
		assertEquals("demo", anchor.getServiceDir());
		assertEquals("com.example.DemoHeader", anchor.getMessageType());

		// The same code P1 under a different name is still a duplicate; the message names the
		// rejected bean by its name, "Other".
		PathwayConfigException process2 = assertThrows(PathwayConfigException.class,
				() -> again.addProcess(new ProcessBean("Other", "P1", "9002", "demoAnchor", "G1")));
		assertEquals("Other is duplicate process.", process2.getMessage());
		PathwayConfigException connector2 = assertThrows(PathwayConfigException.class,
				() -> again.addConnector(new ConnectorBean("toP1", "127.0.0.2", "9002", "demoAnchor")));
		assertEquals("toP1 is duplicate connector.", connector2.getMessage());
		PathwayConfigException anchor2 = assertThrows(PathwayConfigException.class,
				() -> again.addAnchor(new AnchorBean("demoAnchor", "-1", "PlainLog", "x", "y")));
		assertEquals("demoAnchor is duplicate anchor.", anchor2.getMessage());
		// An unknown anchor name raises an error with code E2001 rather than returning null.
		PathwayConfigException unknown = assertThrows(PathwayConfigException.class, () -> again.getAnchor("noAnchor"));
		assertEquals("Error Code[E2001] : noAnchor anchor 가 pathway.xml 에 없습니다. < anchor 설정 확인요 >", unknown.getMessage());
		// The refused duplicate left the saved port at 9001.
		assertEquals("9001", PathwayXMLConfig.load().getProcessBeanMap().get("P1").getPort());
	}

	@Test
	void loadAndAddFailWhenPathwayXmlCannotBeWritten() throws Exception {
		// a folder where pathway.xml belongs: the file can be neither read nor written
		Path xml = home.resolve("config/pathway.xml");
		Files.deleteIfExists(xml);
		// Creating a child makes pathway.xml a non-empty folder, so it can be neither read nor
		// replaced as a file.
		Files.createDirectories(xml.resolve("x"));
		try {
			assertThrows(PathwayConfigException.class, PathwayXMLConfig::load);
			PathwayXMLConfig config = new PathwayXMLConfig();
			// Binds the store to the blocked path directly, since load() gives no instance here,
			// so addAnchor fails when it saves.
			config.setXmlDBTable(new XmlBeanTemplate(xml.toString(), PathwayXMLConfig.class));
			assertThrows(PathwayConfigException.class, () -> config.addAnchor(new AnchorBean("a", "-1", "PlainLog", "demo", "x")));
		} finally {
			FileUtils.deleteDirectory(xml.toFile());
		}
	}

	@Test
	void bindSetsOwnStringFields() throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "example.org");
		props.setProperty("port", "8080");
		// A property with no matching field is skipped without error.
		props.setProperty("unknown", "skipped");
		Target target = new Target();
		PathwayXMLConfig.bind(props, target);
		assertEquals("example.org", target.host);
		assertEquals("8080", target.port);
	}

	@Test
	void serviceRoles() {
		ServerProcessProperties props = new ServerProcessProperties();
		props.setServiceName("pathmon");
		// "pathmon" and "pathlog" are engine roles; the match is case-sensitive, so "PathMon"
		// falls to CustomService and is not an engine.
		assertEquals(AbstractProcessProperties.ROLE.PathMonitoring, props.getServiceRole());
		assertTrue(props.isEngine());
		props.setServiceName("pathlog");
		assertEquals(AbstractProcessProperties.ROLE.PathLogCollector, props.getServiceRole());
		assertTrue(props.isEngine());
		props.setServiceName("PathMon");
		assertEquals(AbstractProcessProperties.ROLE.CustomService, props.getServiceRole());
		assertFalse(props.isEngine());
	}
}
