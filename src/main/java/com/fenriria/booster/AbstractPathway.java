/*
 * Boots the process by pointing its settings and logging at config files, then building a Spring
 * annotation context from PluginActivator. The SETTING_FILE and LOG_FILE system properties must be
 * set before that context is built, because PluginActivator's property source reads SETTING_FILE.
 * The SPI and API services are then looked up by bean name from the context. shutdown notifies
 * smon unless PCD is SMON or EXP, stops the connector pool and closes the context. The Shutdown
 * hook registered at boot does the same work, unless the context is already closed.
 */
package com.fenriria.booster;

import com.fenriria.config.PathwayXMLConfig;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.pathlog.LoggerStream;
import com.fenriria.plugin.APIService;
import com.fenriria.plugin.SPIService;
import com.fenriria.smon.SmonMessage;

import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public abstract class AbstractPathway {

	/**
	 * Null until booting reaches the context creation, so getService called earlier throws
	 * NullPointerException.
	 */
	private AbstractApplicationContext annoCtx;

	public AbstractApplicationContext getAnnoCtx() {
		return annoCtx;
	}

	public void booting() throws Exception {
		LogLog.setQuietMode(true);

		// Unless stdoutlog is on, System.out and System.err are rerouted to the "sys" logger at
		// INFO and ERROR, with autoflush on.
		if (!Pathway.stdoutlog) {
			System.setOut(new PrintStream(new LoggerStream(Logger.getLogger("sys"), Level.INFO, System.out), true));
			System.setErr(new PrintStream(new LoggerStream(Logger.getLogger("sys"), Level.ERROR, System.err), true));
		}

		// 그룹 설정이 필요한지 ?
		boolean grouping = System.getProperty("GCD") == null ? false : !System.getProperty("GCD").equals("n/a");
		PathwayXMLConfig pathwayXMLConfig = PathwayXMLConfig.load();
		ProcessBean processBean = pathwayXMLConfig.getProcessBeanMap().get(System.getProperty("PCD"));
		if (processBean != null && processBean.getGcode() != null) {
			System.setProperty("GCD", processBean.getGcode());
		}

		// For example, with user.dir /app, GCD unset and PCD P1, this gives
		// /app/config/P1.setting.properties; with GCD G1 it gives
		// /app/config/G1.setting.properties.
		System.setProperty("SETTING_FILE", grouping //
				? System.getProperty("user.dir") + File.separator + "config" + File.separator + System.getProperty("GCD") + ".setting.properties" //
				: System.getProperty("user.dir") + File.separator + "config" + File.separator + System.getProperty("PCD") + ".setting.properties" //
		);
		if (new File(System.getProperty("SETTING_FILE")).exists() == false) { // 옵션 설정 파일이 없으면 공통 설정 파일 참조
			String defaultSetting = System.getProperty("user.dir") + File.separator + "config" + File.separator + "default.setting.properties";
			if (new File(defaultSetting).exists() == false) {
				throw new Exception("can not found " + defaultSetting);
			}
			System.setProperty("SETTING_FILE", defaultSetting);
		}

		// Follows the same group-or-process rule and the same fallback as the setting file.
		System.setProperty("LOG_FILE", grouping //
				? System.getProperty("user.dir") + File.separator + "config" + File.separator + System.getProperty("GCD") + ".log.xml" //
				: System.getProperty("user.dir") + File.separator + "config" + File.separator + System.getProperty("PCD") + ".log.xml" //
		);
		if (new File(System.getProperty("LOG_FILE")).exists() == false) { // 옵션 설정 파일이 없으면 공통 설정 파일 참조
			String defaultLogFile = System.getProperty("user.dir") + File.separator + "config" + File.separator + "default.log.xml";
			if (new File(defaultLogFile).exists() == false) {
				throw new Exception("can not found " + defaultLogFile);
			}
			System.setProperty("LOG_FILE", defaultLogFile);
		}

		// Building the context resolves ${SETTING_FILE} in PluginActivator, which is why it comes
		// after the property setup.
		annoCtx = new AnnotationConfigApplicationContext(PluginActivator.class);
		// The config loaded at the start of booting is handed to the SPI bean.
		getSPI_internal().setPathwayXMLConfig(pathwayXMLConfig);
		// Registered only after the context exists, because the hook first checks whether the
		// context is active.
		addShutdownHook();

		LogLog.setQuietMode(false);
	}

	/**
	 * Looks the bean up by name; Spring throws if no bean has that name.
	 */
	protected Object getService(String targetBeanName) {
		return annoCtx.getBean(targetBeanName);
	}

	public SPIService getSPI_internal() {
		// The name matches the spiService @Bean method in PluginActivator.
		return (SPIService) getService("spiService");
	}

	public APIService getAPI_internal() {
		return (APIService) getService("apiService");
	}

	/**
	 * Failure to notify smon is only logged, so the connector pool and context are still released.
	 * PCD must be non-null here; an unset GCD counts as "n/a".
	 */
	public void shutdown() {
		CoreLog.info(System.getProperty("GCD") + ":" + System.getProperty("PCD") + " " + " Process Shutdown");
		if (!System.getProperty("PCD").equals("SMON") && !System.getProperty("PCD").equals("EXP")) {
			// With GCD unset and PCD P1, this gives ":P1  Process Stopped ".
			String logContext = (System.getProperty("GCD", "n/a").equals("n/a") ? "" : System.getProperty("GCD")) + ":" + System.getProperty("PCD") + " " + " Process Stopped ";
			try {
				SmonMessage smonReply = new SmonMessage();
				smonReply.command = "start";
				smonReply.gcd = System.getProperty("GCD");
				smonReply.pcd = System.getProperty("PCD");
				smonReply.direction = "reply";
				smonReply.arg = logContext;
				// Sent on this thread: the pool and the context are released right after.
				Pathway.getAPI().new CallNoWaitThread("smon", new PathwayMessage(smonReply)).run();
				CoreLog.info(logContext);
			} catch (Exception e) {
				CoreLog.info("Shutdown  --> " + e.getMessage());
			}

		}

		// The pool is stopped before the context is closed, because getSPI fetches its bean from
		// that context.
		Pathway.getSPI().stopConnectorPool();
		CoreLog.info("release Connector");

		// Closing this context makes the Shutdown hook return early when it sees the context is no
		// longer active.
		Pathway.getInstance().getAnnoCtx().close();
		CoreLog.info("release Context");
	}

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Shutdown());
	}

}
