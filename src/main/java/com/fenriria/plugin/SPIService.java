/*
 * Boots one process of the platform and then serves it at run time. After construction, init reads
 * the GCD and PCD system properties, sets up log4j, and fixes the process type and version. It can
 * also start system monitoring. Callers then use startProcess, indexBuildPSO and
 * startConnectorPool. startProcess creates TcpServer instances and keeps them in tcpServerMap
 * under "gcode:code" keys, then reports them to smon. Configuration lookups go to
 * getPathwayXMLConfig. Several methods read processType, so init must have run before them. The
 * class also issues trace numbers, waits for replies on the shared AsyncQueue, and starts or stops
 * other processes through ProcessCommand.
 */
package com.fenriria.plugin;

import com.google.common.collect.Ordering;
import com.fenriria.booster.NetStarVersion;
import com.fenriria.booster.Pathway;
import com.fenriria.config.AnchorBean;
import com.fenriria.config.ConnectorBean;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.connector.Connector;
import com.fenriria.core.connector.ConnectorFactory;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pso.IndexPSO;
import com.fenriria.core.queue.AsyncQueue;
import com.fenriria.core.topic.ConnectorModel;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.NotifyTopicToExplorer;
import com.fenriria.core.topic.ProcessModel;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.filter.SessionEventListsner;
import com.fenriria.monitor.EventType;
import com.fenriria.monitor.SysEvent;
import com.fenriria.monitor.SysEventListener;
import com.fenriria.monitor.SystemMonitorFactory;
import com.fenriria.monitor2.LoggerListener;
import com.fenriria.monitor2.LoggerMonitor;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.process.ProcessCommand;
import com.fenriria.process.TcpServer;
import com.fenriria.sdk.concurrent.ThreadPoolExecutor;
import com.fenriria.sdk.exception.PathwayRunTimeException;
import com.fenriria.sdk.net.AuthKey;
import com.fenriria.sdk.utils.Constants;
import com.fenriria.sdk.utils.VMUtils;
import com.fenriria.smon.SmonMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("spiService")
public class SPIService extends AbstractSPI {

	/**
	 * In the engine modes this executor runs the explorer notifier. getBackgroundExecutor exposes
	 * it as a TaskExecutor, and stopConnectorPool calls shutdownNow on it.
	 */
	public ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor("Pathway - SPI Background ThreadPoolExecutor", false);
	
	/**
	 * Built from SETTING_FILE plus a context file name. For example, SETTING_FILE=app with no
	 * env.context.file.name resolves to "app.app_context.xml".
	 */
	@Value("${SETTING_FILE}.${env.context.file.name:${SETTING_FILE}_context.xml}")
	private String contextFile;
	/**
	 * init chooses between this and the Windows path by testing whether os.name contains
	 * "Windows", then stores the choice in Constants.LOG_HOME_DIR.
	 */
	@Value("${env.log.home.unix:${user.dir}/logs}")
	private String logHomeUnix;
	@Value("${env.log.home.win:${user.dir}\\logs}")
	private String logHomeWin;
	@Value("${env.monitoring.interval:5}")
	private int monitoringInterval;
	/**
	 * When true, init hands monitoringInterval to SystemMonitorFactory and notifyMonitor raises
	 * events. When false, neither of those happens.
	 */
	@Value("${env.monitoring:false}")
	private boolean monitoring;

	/**
	 * Becomes "n/a" when the GCD property is missing or empty. pcd keeps the raw PCD property,
	 * which can be null.
	 */
	private String gcd;
	private String pcd;

	@Autowired
	private Environment environment;

	// Connector, Process
	public ConcurrentMap<String, TcpServer>	tcpServerMap =	new ConcurrentHashMap<String, TcpServer>();
	// Index PSO Service
	private IndexPSO indexService;

	// Process & IDE Connection
	private NotifyTopicToExplorer notifyTopicToExplorer;

	private AsyncQueue<String, PathwayMessage> asyncQueue = new AsyncQueue<String, PathwayMessage>();
	/**
	 * Stays null until startConnectorPool runs, so getConnectorPool returns null before then.
	 */
	private GenericKeyedObjectPool<String, Connector> connectorPool;
	
	public GenericKeyedObjectPool<String, Connector> getConnectorPool() {
		return connectorPool;
	}

	private ConnectorFactory factory = new ConnectorFactory();
	private GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
	
	/**
	 * The range 1..9999999 fits the seven zero-padded digits that getNewTraceNumber prints.
	 */
	protected TraceNumberGenerator	trGen		= new TraceNumberGenerator(1, 9999999);
	private ProcessType				processType;
	private NetStarVersion			version;
	private String					buildDate;


	public ProcessType getProcessType() {
		return processType;
	}

	public String getGcd() {
		return gcd;
	}

	public String getPcd() {
		return pcd;
	}

	/**
	 * Walks every logger currently known to log4j. "core" and "mon" take the requested level and
	 * "dump" is always set to DEBUG. For any other logger, the root logger's appender that has the
	 * same name as that logger is removed. The logger itself is left in place.
	 */
	private void alterAppender(Level level) {
		Logger root = Logger.getRootLogger();
		Enumeration allLoggers = root.getLoggerRepository().getCurrentCategories();
		while (allLoggers.hasMoreElements()) {
			Category logger = (Category) allLoggers.nextElement();
			String name = logger.getName();
			if (name.equals("core") || name.equals("mon")) {
				logger.setLevel(level);
				continue;
			}
			if (name.equals("dump")) {
				logger.setLevel(Level.DEBUG);
				continue;
			}
			root.removeAppender(name);
		}
	}

	@PostConstruct
	public void init() {

		// Any value other than a missing or empty GCD is kept as given. That includes a literal
		// "n/a", which is then treated the same as no group.
		this.gcd = StringUtils.isEmpty(System.getProperty("GCD"))? "n/a" : System.getProperty("GCD");
		this.pcd = System.getProperty("PCD");

		// 기존에 설정되어 있을 경우 그대로 사용하고 설정되지 않았을 경우 프로젝트 하위 경로에 logs\BRX\AGW 형태로 설정
		Constants.LOG_HOME_DIR = System.getProperty("os.name").contains("Windows") ? logHomeWin : logHomeUnix;

		String logDir = Constants.LOG_HOME_DIR + File.separator;
		// With LOG_HOME_DIR=/x/logs, GCD=BRX and PCD=AGW this gives /x/logs/BRX/AGW. Without a GCD
		// it gives /x/logs/AGW.
		logDir += (this.gcd.equals("n/a")) ? System.getProperty("PCD") : System.getProperty("GCD") + File.separator + System.getProperty("PCD");
		// Set before DOMConfigurator.configure, so the XML file named by LOG_FILE can refer to
		// log.dir as a system property.
		System.setProperty("log.dir", logDir);

		DOMConfigurator.configure(System.getProperty("LOG_FILE"));

		String levelStr = System.getProperty("LOG") == null ? "DEBUG" : System.getProperty("LOG");
		// An unknown name falls back to DEBUG. For example, "warn" becomes WARN and "foo" becomes
		// DEBUG.
		Level level = Level.toLevel(levelStr.toUpperCase(), Level.DEBUG);
		// Must follow configure, because it adjusts the loggers and appenders that configure
		// created.
		alterAppender(level);

		// Only UnknownHostException from getLocalHost is caught here. Any other exception thrown
		// during startup leaves init.
		try {
			CoreLog.info("=========================================================================================================");
			CoreLog.info(String.format("\t\t\t\t\t NetStar Hostname :%s,  GCD(=Group Code) : %s,\tPCD(=Process Code) : %s",
					InetAddress.getLocalHost().getHostName(), this.gcd, this.pcd));
			CoreLog.info("=========================================================================================================");

			File logFile = new File(System.getProperty("LOG_FILE"));
			File setFile = new File(System.getProperty("SETTING_FILE"));

			CoreLog.info("config directory : " + Constants.CONFIG_DIR + "(pathway.xml, " + logFile.getName() + ", " + setFile.getName() + ")");
			CoreLog.info("logs directory : " + System.getProperty("log.dir"));
			CoreLog.info("logs level : " + level.toString());
			
			// Must run before the version line below, because version is null until setProcessType
			// assigns it.
			setProcessType();

			URL codeLocation = SPIService.class.getProtectionDomain().getCodeSource().getLocation();
			
			// The build date is the last-modified time of the jar or classes directory that this
			// class was loaded from.
			Date buildDT = new Date(new File(codeLocation.getFile()).lastModified());
			DateFormat buildFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			buildDate = buildFormat.format(buildDT);

			CoreLog.info(version + getProcessType().commentString() + " VER " + version.getVersion() + ", Build Date " + buildDate);
			CoreLog.info("JRE - build " + System.getProperty("java.version") + 
			" " + System.getProperty("sun.arch.data.model") + "bit");

			if (this.monitoring) {
				SystemMonitorFactory.interval = this.monitoringInterval;
				SystemMonitorFactory.getSystemMonitor().addListener(new SysEventListener());
			}
			CoreLog.info("System monitoring is " + (this.monitoring ? "started" : "not started "));

		} catch (UnknownHostException e) {
			CoreLog.fatal(e, "startup failed ");
		}
	}

	/**
	 * Linear search for the process whose "gcode:code" equals the message's "gcd:pcd". Returns
	 * null when nothing matches.
	 */
	public String getProcessName(PathwayMessage pMessage) {
		String procName = null;
		for (String proc : getAllProcess()) {
			ProcessBean pBean = Pathway.getSPI().getProcessBean(proc);
			if (((pBean.getGcode() + ":" + pBean.getCode()).equals(pMessage.getGcd() + ":" + pMessage.getPcd()))) {
				procName = pBean.getName();
				break;
			}
		}
		return procName;
	}

	/**
	 * Examples: GCD=IPM with PCD=SMON gives IPM_ENGINE 3.0.1. GCD=IPM with PCD=AGW gives JVM_PROC
	 * 1.0.0. No GCD with PCD=EXP gives EXPLORER 2.0.
	 */
	private void setProcessType() {
		// Branch order matters. A null GCD matches only the first branch, so any other code falls
		// through to JVM_PROC. JVM_ENGINE needs GCD to be the literal "n/a", because this
		// reads the raw property and not the defaulted gcd field.
		if (System.getProperty("GCD") == null && System.getProperty("PCD").equals("EXP")) {			// explorer
			this.processType = ProcessType.EXPLORER;
			this.version = NetStarVersion.get("2.0");
		} else if ("n/a".equals(System.getProperty("GCD")) && System.getProperty("PCD").equals("SMON")) {		// Main Process
			this.processType = ProcessType.JVM_ENGINE;
			this.version = NetStarVersion.get("3.0.0");
		} else if ("IPM".equals(System.getProperty("GCD")) && System.getProperty("PCD").equals("IPM")) {		// in single jvm process
			this.processType = ProcessType.IPM_VM_PROCS;
			this.version = NetStarVersion.get("1.0.1");
		} else if ("IPM".equals(System.getProperty("GCD")) && System.getProperty("PCD").equals("SMON")) {		// in single jvm engine 
			this.processType = ProcessType.IPM_ENGINE;
			this.version = NetStarVersion.get("3.0.1");
		} else {
			this.processType = ProcessType.JVM_PROC;																					// exclusive process  jvm type
			this.version = NetStarVersion.get("1.0.0");
		}
	}

	/**
	 * Needs a server registered under the message's "gcd:pcd" key, then looks up the session by
	 * its ID inside that server.
	 */
	public IoSession getSession(PathwayMessage pwyMessage) {
		return getTcpServer(pwyMessage.getGcd() + ":" + pwyMessage.getPcd()).getSession(pwyMessage.getSessionID());
	}

	/**
	 * Returns the anchor service directory of the first process whose group and process codes both
	 * match, or "unknown" when none match.
	 */
	public String getServiceName(String gcd, String pcd) {
		String ret = "unknown";

		for (String proc : getAllProcess()) {
			ProcessBean procBean = getProcessBean(proc);
			if (gcd.equals(procBean.getGcode()) && pcd.equals(procBean.getCode())) {
				ret = getAnchorBean(procBean.getAnchor()).getServiceDir();
				break;
			}
		}
		return ret;
	}

	/**
	 * Switches the appender named loggerName+"Appender" (for example "dumpAppender") to a "%d %p
	 * [%m]%n" layout. It then starts one LoggerMonitor per configured process on that process's
	 * log file. In IPM_ENGINE only the first monitor starts, because whereIsLogHomeDir returns the
	 * same IPM/IPM directory for every process in that mode.
	 */
	@Async
	public void startLogMonitoring(String loggerName, String topicName) {
		String[] allProcess = getAllProcess();
		Logger.getLogger(loggerName).getAppender(loggerName + "Appender").setLayout(new PatternLayout("%d %p [%m]%n"));
		for (String proc : allProcess) {
			ProcessBean procBean = getProcessBean(proc);
			String gcd = procBean.getGcode();
			String pcd = procBean.getCode();
			String sname = getAnchorBean(procBean.getAnchor()).getServiceDir();

			// With a log home of /data/logs, gcd BRX, pcd AGW and loggerName "dump", the file is
			// /data/logs/BRX/AGW/dump/dump.log.
			String logFileName = whereIsLogHomeDir(gcd, pcd) + Constants.FILE_SEPARATOR + loggerName + Constants.FILE_SEPARATOR + loggerName + ".log";
			LoggerMonitor mon = new LoggerMonitor(new LoggerListener(loggerName, topicName, logFileName, sname, gcd, pcd));
			mon.start();
			
			if (processType == ProcessType.IPM_ENGINE) {
				break;
			}
		}
	}	

	/**
	 * Tries the settings file in this order: "<gcd>.setting.properties" (only when grouped), then
	 * "<pcd>.setting.properties", then "default.setting.properties". If the chosen file cannot be
	 * read, the error is printed and the properties stay empty, so home falls back to
	 * Constants.LOG_HOME_DIR.
	 */
	private String whereIsLogHomeDir(String gcd, String pcd) {
		boolean grouping = !(gcd.equals("n/a"));
		// read setting file for this gcd and pcd 
		String settingProperties = grouping ? gcd + ".setting.properties" : pcd + ".setting.properties";
		File settingFile = new File(Constants.CONFIG_DIR + Constants.FILE_SEPARATOR + settingProperties);
		if (!settingFile.exists() && grouping) {  // gcd 설정파일이 없으면 pcd 설정파일을 사용한다.
			settingFile = new File(Constants.CONFIG_DIR + Constants.FILE_SEPARATOR + pcd + ".setting.properties");
		}
		if (!settingFile.exists()) {  // 그래도 없으면 default 설정파일을 사용한다.
			settingFile =new File(Constants.CONFIG_DIR+Constants.FILE_SEPARATOR+"default.setting.properties");
		}

		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(settingFile.getAbsolutePath())) {
			settings.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String home = System.getProperty("os.name").contains("Windows") ?
				settings.getProperty("env.log.home.win") : settings.getProperty("env.log.home.unix");
		if(home == null) {
			home = Constants.LOG_HOME_DIR;
		}
		// In IPM_ENGINE the settings file result is ignored. Every process then resolves to
		// LOG_HOME_DIR/IPM/IPM.
		if (processType == ProcessType.IPM_ENGINE) {
			return Constants.LOG_HOME_DIR+Constants.FILE_SEPARATOR+"IPM"+Constants.FILE_SEPARATOR+"IPM";
		}
		home += Constants.FILE_SEPARATOR + (grouping ?  gcd + File.separator + pcd : pcd);
		return home;
	}

	public AsyncQueue<String, PathwayMessage> getAsyncQueue() {
		return this.asyncQueue;
	}

	/**
	 * Each lookup below delegates to the pathway XML configuration held by the parent class. An
	 * unknown key returns null from the map.
	 */
	public ProcessBean getProcessBean(String key) {
		return getPathwayXMLConfig().getProcessBeanMap().get(key);
	};

	public ConnectorBean getConnectorBean(String key) {
		return getPathwayXMLConfig().getConnectorBeanMap().get(key);
	};

	public String[] getAllProcess() {
		return getPathwayXMLConfig().getAllProcess();
	};

	public String[] getAllConnector() {
		return getPathwayXMLConfig().getAllConnector();
	};

	public AnchorBean getAnchorBean(String key) {
		return getPathwayXMLConfig().getAnchorBeanMap().get(key);
	};

	public String[] getAllAnchor() {
		return getPathwayXMLConfig().getAllAnchor();
	};


	/**
	 * The Environment converts the property to the given type. A missing property yields
	 * defaultVal.
	 */
	public Object getProperty(String key, Class type, Object defaultVal) {
		Object ret = environment.getProperty(key, type);
		return (ret == null) ? defaultVal : ret;
	}

	public String getProperty(String key, String defaultVal) {
		String ret = environment.getProperty(key);
		return (ret == null) ? defaultVal : ret;
	}

	/**
	 * An event is raised only when monitoring is enabled; otherwise nothing is sent.
	 */
	public void notifyMonitor(String msg) {
		if (monitoring) {
			SystemMonitorFactory.getSystemMonitor().invokeEvent(new SysEvent(EventType.NOTIFY, msg));
		} else {
			String os = System.getProperty("os.name");
			if(os.contains("Windows")) {
				
			} else {

			}
		}
	}

	public IndexPSO getIndexPSO() {
		return indexService;
	}

	/**
	 * Replaces the current index with one built for a single service directory. Unlike the
	 * no-argument version, it does not call buildMessageTypes.
	 */
	public void indexBuildPSO(String serviceDir) {
		indexService = new IndexPSO(serviceDir);
		indexService.buildup();
	}

	/**
	 * Borrowers wait without limit when a key is exhausted, because maxWait is -1. Each object is
	 * validated on borrow and the most recently returned one is handed out first. Each key holds
	 * up to 20 connectors and keeps 4 idle. The JMX name settings are assigned twice, and the
	 * later "pwy" values win.
	 */
	public void startConnectorPool() {

		config.setBlockWhenExhausted(true);
		config.setMaxWaitMillis(-1);
		config.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
		config.setTestOnBorrow(true);
		config.setLifo(true);
		config.setJmxNamePrefix("PathwayConnectorPool");
		config.setJmxNameBase("PathwayConnectorPool");
		config.setMaxTotalPerKey(20);
		config.setMinIdlePerKey(4);
		config.setMinEvictableIdleTimeMillis(100);
		config.setSoftMinEvictableIdleTimeMillis(100);
		config.setJmxEnabled(true);
		config.setJmxNameBase("pwy");
		config.setJmxNamePrefix("pwy");
		config.setTestOnBorrow(true);

		// The pool takes its settings from config when it is constructed, so every setter above
		// must come before this line.
		connectorPool = new GenericKeyedObjectPool<String, Connector>(factory, config);
		CoreLog.info("Initialize the internal structures of the ConnectorPool");
	}

	/**
	 * Besides stopping the background executor, this clears the pool, which destroys its idle
	 * connectors.
	 */
	public void stopConnectorPool() {
		backgroundExecutor.shutdownNow();
		connectorPool.clear();
	}

	public void indexBuildPSO() {
		indexService = new IndexPSO("smon");
		// Engine, IPM and explorer types index every service. JVM_PROC replaces the "smon"
		// instance with one for its own anchor's service directory. buildMessageTypes then runs on
		// whichever instance is current.
		// A JVM_PROC whose PCD is not in pathway.xml is a client and is indexed like the explorer.
		if (processType == ProcessType.IPM_ENGINE || processType == ProcessType.IPM_VM_PROCS || processType == ProcessType.JVM_ENGINE || processType == ProcessType.EXPLORER
				|| getProcessBean(System.getProperty("PCD")) == null)
			indexService.buildupAll();
		else if (processType == ProcessType.JVM_PROC) {
			// pBean cannot be null here, because a PCD missing from pathway.xml already took the
			// buildupAll branch.
			ProcessBean pBean = getProcessBean(System.getProperty("PCD"));
			AnchorBean aBean = getAnchorBean(pBean.getAnchor());
			indexService = new IndexPSO(aBean.getServiceDir());
			indexService.buildup();
		}
		indexService.buildMessageTypes();
	}

	/**
	 * Keys are sorted as strings, so "100" comes before "20". For each message, only the first
	 * messageMap entry is read, and the message is kept only if its first field starts with
	 * service. For example, entry "svcA,PmoX" with business entry "svcA,Bo,run" yields
	 * "0001,PmoX,Bo->run". If no business entry matches, pbo stays "N/A".
	 */
	public List<String> getMessageActivity(String service) {
		List<String> ret = new ArrayList<String>();
		List<String> orderKeys = Ordering.natural().sortedCopy(indexService.messageMap.keySet());
		for (String msgNo : orderKeys) {
			String[] msgFields = indexService.messageMap.get(msgNo).iterator().next().split(",");
			if (!msgFields[0].startsWith(service)) 
				continue;
			String pmo = msgFields[1];

			Collection<String> pbos = indexService.businessMap.get(msgNo);
			String pbo = "N/A";
			for (String myPbo : pbos) {
				if (myPbo.startsWith(service)) {
					String[] pboFields = myPbo.split(",");
					pbo = pboFields[1] + "->" + pboFields[2];
					break;
				}
			}
			System.out.println(msgNo + "," + pmo + "," + pbo);
			ret.add(msgNo + "," + pmo + "," + pbo);
		}
		return ret;
	}


	/**
	 * Unfiltered form. It uses the first entry of both maps for every message number, so each
	 * number needs a business entry with at least three comma-separated fields.
	 */
	public List<String> getMessageActivity() {
		List<String> ret = new ArrayList<String>();
		List<String> orderKeys = Ordering.natural().sortedCopy(indexService.messageMap.keySet());
		for (String msgNo : orderKeys) {
			String[] msgFields = indexService.messageMap.get(msgNo).iterator().next().split(",");
			String[] pboFields = indexService.businessMap.get(msgNo).iterator().next().split(",");
			String pmo = msgFields[1];
			String pbo = pboFields[1] + "->" + pboFields[2];
			System.out.println(msgNo + "," + pmo + "," + pbo);
			ret.add(msgNo + "," + pmo + "," + pbo);
		}
		return ret;
	}


	/**
	 * On IOException the error is logged and nothing is registered. A later startProcess for the
	 * same bean then returns early.
	 */
	public void createProcess(ProcessBean processBean) {

		try {
			TcpServer process = new TcpServer(processBean);
			tcpServerMap.put(processBean.getGcode() + ":" + processBean.getCode(), process);
		} catch (IOException e) {
			CoreLog.info(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}


	/**
	 * If start throws, gcd and pcd were already assigned, so the "start" report to smon still goes
	 * out with them.
	 */
	public void startProcess(ProcessBean processBean) {

		String gcd = "";
		String pcd = "";

		try {
			TcpServer process = tcpServerMap.get(processBean.getGcode() + ":" + processBean.getCode());
			// No server when createProcess failed (it logged why), so nothing starts or is reported.
			if (process == null) {
				return;
			}
			gcd = process.getAttr().getGcode();
			pcd = process.getAttr().getCode();
			process.start();
		} catch (IOException e1) {
			CoreLog.info(e1.getLocalizedMessage());
			e1.printStackTrace();
		}

		reportSMon("start", gcd, pcd, processBean.getPort(), null);
	}

	/**
	 * Sends an INIT message with direction "report" and this JVM's PID as arg. callNoWait makes
	 * the send fire-and-forget. Any exception is logged and not rethrown.
	 */
	public void reportSMon(String command, String gcd, String pcd, String port, String traceNumber) {
		try {
			String logContext = "";
			if (command.equals("start")) {
				logContext = gcd + ":" + pcd + " " + " Process Started (LISTEN: " + port + ")";
			} else {
				logContext = "  Process Stoped";
			}

			SmonMessage smonReply = new SmonMessage();
			smonReply.header.msgNo = "INIT";
			smonReply.command = command;
			smonReply.gcd = gcd;
			smonReply.pcd = pcd;
			smonReply.direction = "report";
			smonReply.arg = ProcessCommand.getPID()+ "";

			PathwayMessage pwyMessage = new PathwayMessage(smonReply);
			// Without a caller-supplied trace number, the message keeps whatever PathwayMessage
			// assigned.
			if(traceNumber != null) {
				pwyMessage.setTraceNumber(traceNumber);
			}
			pwyMessage.setPcd(pcd);
			Pathway.getAPI().callNoWait("smon", pwyMessage);
			CoreLog.info(logContext);
		} catch(Exception e) {
			CoreLog.info(e, "reportSMon");
		}
	}

	/**
	 * Chooses the start-up path by processType. JVM_PROC with a configured bean starts one server.
	 * JVM_ENGINE and IPM_ENGINE start the explorer notifier, a command-port server and dump log
	 * monitoring. IPM_VM_PROCS hosts every configured process in this JVM. Anything else only logs
	 * that it is a client. Exceptions from any branch are logged.
	 */
	public void startProcess() {
		ProcessBean processBean = getProcessBean(System.getProperty("PCD"));
		try {
			if (processBean != null  && processType == ProcessType.JVM_PROC) {
				createProcess(processBean);
				startProcess(processBean);
			} else if (processType == ProcessType.JVM_ENGINE) {
				// Explorer notify
				this.notifyTopicToExplorer = new NotifyTopicToExplorer();
				// notifyTopicToExplorer is set only in the two engine branches.
				// processStateChanged and processStateChangedIPM rely on it being set.
				backgroundExecutor.execute(notifyTopicToExplorer);

				// command port
				TcpServer engineSMON = new TcpServer(getPathwayXMLConfig().enginePort);
				tcpServerMap.put(engineSMON.getAttr().getGcode() + ":" + engineSMON.getAttr().getCode(), engineSMON);
				engineSMON.start();
				CoreLog.info(System.getProperty("PCD") + " Process Ready (LISTEN: " + getPathwayXMLConfig().enginePort + ")");

				ServerViewModel model = VMUtils.getServerViewModel();
				for (ProcessModel pm : model.allProcess) {
					CoreLog.info(pm.gcd + ":" + pm.pcd + "\t" + pm.name + "(" + pm.port + ")" + (pm.running ? " is running" : " is stopped"));
				}
				Pathway.getSPI().startLogMonitoring("dump", "requestDumpLoggerDataEvent");
			} else if (processType == ProcessType.IPM_ENGINE) {
				// Explorer notify
				this.notifyTopicToExplorer = new NotifyTopicToExplorer();
				backgroundExecutor.execute(notifyTopicToExplorer);
				TcpServer engineSMON = new TcpServer(getPathwayXMLConfig().enginePort);
				tcpServerMap.put(engineSMON.getAttr().getGcode() + ":" + engineSMON.getAttr().getCode(), engineSMON);
				engineSMON.start();
				CoreLog.info(System.getProperty("PCD") + " Process Ready (LISTEN: " + getPathwayXMLConfig().enginePort + ")");
				Pathway.getSPI().startLogMonitoring("dump", "requestDumpLoggerDataEvent");
				CoreLog.info("NetStarEngine : IPM Mode ");
			} else if (processType == ProcessType.IPM_VM_PROCS) {
				// The IPM process listens one port above the engine. For example, an engine port
				// of 9000 gives 9001.
				TcpServer ipmProcess = new TcpServer(getPathwayXMLConfig().enginePort+1);
				tcpServerMap.put(ipmProcess.getAttr().getGcode() + ":" + ipmProcess.getAttr().getCode(), ipmProcess);
				ipmProcess.start();
				int lstnPort = getPathwayXMLConfig().enginePort + 1;
				CoreLog.info( System.getProperty("PCD") + " Process Ready (LISTEN: " + lstnPort + ")" );  
				CoreLog.info("NetStar : IPM Plugin Mode");
				
				// Each configured process gets its own TcpServer in this JVM and its own "start"
				// report to smon.
				for( String procName : getAllProcess() ) {
					createProcess( getProcessBean(procName) );
					startProcess( getProcessBean(procName) );
				}
				
				// Running states come from this JVM's tcpServerMap rather than from VMUtils,
				// because every process lives here.
				ServerViewModel model = getAllProcessesStatusFromIPM();
				
				for (ProcessModel pm : model.allProcess) {
					CoreLog.info(pm.gcd + ":" + pm.pcd + "\t" + pm.name + "(" + pm.port + ")" + (pm.running ? " is running" : " is stopped"));
				}
			} 
			else {
				if(System.getProperty("GCD") == null) {
					CoreLog.info(System.getProperty("PCD") + " include pathway API  - 클라이언트 유형의 한 종류로 pathway.xml 에 표기된 연결자를 사용할 수 " + "있습니다!");
				} else {
					CoreLog.info(System.getProperty("GCD") + "  " + System.getProperty("PCD") + " include pathway API  - 클라이언트 유형의 한 종류로 pathway.xml 에 표기된 연결자를 사용할 수 " + "있습니다!");
				}
			}
		} catch (Exception e) {
			CoreLog.error(e, "SPIService startProcess");
		}
		// The explorer returns here, before either the timed exit or AuthKey.
		if (System.getProperty("PCD").equals("EXP")) {
			return;
		}
		if (isWindows() || isMac()) {
			// exits the process after the given time
			Reminder reminder = new Reminder(60*60);
		} else {
			AuthKey auth = new AuthKey();	
		}
	}

	/**
	 * Every process is reported with this JVM's PID, or -1 if the PID lookup failed. Each process
	 * needs a server registered under its "gcode:code" key. A connector port that is not numeric
	 * makes parseInt throw.
	 */
	public ServerViewModel getAllProcessesStatusFromIPM() {
		ServerViewModel model = new ServerViewModel();
		int pid = -1;
		try {
			pid = VMUtils.getSelfPID();
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			CoreLog.error(e, " SPIService.getAllProcessesStatusFromIPM(), VMUtils.getSelfPID() ");
		}
		
		for (String proc : getAllProcess()) {
			ProcessBean pBean = getProcessBean(proc);
			TcpServer tcpServer = tcpServerMap.get(pBean.getGcode() + ":" + pBean.getCode());
			model.allProcess.add(new ProcessModel(pBean, pid, tcpServer.isRunning()));
		}

		for (String conn : Pathway.getSPI().getAllConnector()) {
			ConnectorBean cBean = Pathway.getSPI().getConnectorBean(conn);
			model.allConnector.add(new ConnectorModel(cBean.getName(), cBean.getIp(), Integer.parseInt(cBean.getPort()), cBean.getAnchor()));
		}
		return model;
	}


	public NotifyTopicToExplorer getNotifyTopicToExplorer() {
		return notifyTopicToExplorer;
	}

	public TcpServer getTcpServer(String gcdpcd) {
		return tcpServerMap.get(gcdpcd);
	}

	/**
	 * Uses this service's own key. Without a GCD that key is "n/a:<PCD>", for example "n/a:AGW".
	 */
	public void addSessionListener(SessionEventListsner listener) {
		getTcpServer(gcd + ":" + pcd).addSessionListener(listener);
	}

	public String generatorTRNum() {
		
		return "";
	}

	/**
	 * Counts from initialValue up to maxValue. When the counter passes maxValue, or the day of
	 * month differs from the last one seen, it returns to initialValue. With initial 1 and max 3,
	 * next() returns 1, 2, 3, 1.
	 */
	public class TraceNumberGenerator {
		protected volatile int value;

		private java.util.Calendar c = java.util.Calendar.getInstance();
		private int today = c.get(java.util.Calendar.DAY_OF_MONTH);
		protected int initialValue, maxValue;

		public TraceNumberGenerator() { this(1, Integer.MAX_VALUE); }
		public TraceNumberGenerator(int initialValue) { this(initialValue, Integer.MAX_VALUE); }
		public TraceNumberGenerator(int initialValue, int maxValue) {
			// Zero passes this check; only negative starting values are rejected.
			if (initialValue < 0) {
				throw new IllegalArgumentException("Initial value '" + initialValue + "' must be a positive number.");
			}

			if (maxValue <= initialValue) {
				throw new IllegalArgumentException("Max value '" + maxValue + "' is less or equals to initial value '" + initialValue + "'.");
			}

			this.value = initialValue;
			this.initialValue = initialValue;
			this.maxValue = maxValue;
		}

		public synchronized long next() {
			long id = value;
			value ++;
			// resets on overflow or when the day changes
			c = java.util.Calendar.getInstance();
			// value < 0 catches int wraparound: with max Integer.MAX_VALUE, incrementing MAX_VALUE
			// gives a negative number. The reset happens after id is taken, so the call that
			// crosses a day still returns the old number, and the following call returns
			// initialValue.
			if (value > maxValue || value < 0 || today != c.get(java.util.Calendar.DAY_OF_MONTH)) {
				today = c.get(java.util.Calendar.DAY_OF_MONTH);
				value = initialValue;
			}
			return id;
		}
	}

	public static String getCurrentTimeStamp() {
		// A new formatter is made on each call, because SimpleDateFormat must not be shared
		// between threads.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfDate.format(new Date());
	}

	public String getNewTraceNumber(String code) {
		// A code longer than three characters is cut to its first three.
		if(code.length() > 3) {
			code = code.substring(0, 3);
		}
		// The code is left-justified to three characters and the number is zero-padded to seven
		// digits. For example, "ABCD" with number 42 gives "ABC-0000042", and "X" gives "X
		// -0000042".
		return String.format("%-3s-%07d", code, trGen.next());
	}

	public TaskExecutor getBackgroundExecutor() {
		return backgroundExecutor;
	}
	/**
	 * Being synchronized on the service, only one receive runs at a time across all keys. On
	 * success the key is committed with false. On timeout it is committed with true, the future is
	 * cancelled and the exception is rethrown. Interrupted and execution failures are rethrown
	 * without a commit.
	 */
	public synchronized Object ASyncReceive(String connName, String key, int readTimeoutMs) throws Exception {
		Future<?> replyFuture = null;
		try{
			replyFuture = getAsyncQueue().select(key, readTimeoutMs);
			Object ret = replyFuture.get(readTimeoutMs, TimeUnit.MILLISECONDS);

			String traceNumber = getAsyncQueue().getSendTraceNumber(key);
			IoBuffer replyBuffer = ((PathwayMessage)ret).getPMO().toIoBuffer();
			// duplicate().slice() gives a view with its own position, so reading bytes into bt
			// leaves replyBuffer's position unchanged.
			final IoBuffer dup = replyBuffer.duplicate().slice();

			final byte[] bt = new byte[dup.limit()];
			dup.get(bt);
			Logger.getLogger("dump").debug(connName+"<-RCVH "+String.format(" %s ",traceNumber) + " ["+((PathwayMessage) ret).getPMO().getClass().getName());

			CoreLog.debug(getCurrentTimeStamp() + " ============ 정상 수신");
			getAsyncQueue().selectCommit(key, false);
			replyFuture.cancel(true);
			
			return ret;
		} catch (InterruptedException e) {
			throw e;
		} catch (ExecutionException e) {
			throw e;
		} catch (TimeoutException e) {
			CoreLog.debug(getCurrentTimeStamp() + " ============ timeout");
			Pathway.getSPI().getAsyncQueue().selectCommit(key, true);
			replyFuture.cancel(true);
			throw e;
		}
	}

	/**
	 * Starts every process whose group code matches. A process that is already running makes start
	 * throw; that exception is printed and the loop moves on to the next process.
	 */
	public void startg(String gcd){
		for(String procName : this.getAllProcess()) {
			ProcessBean pbean = this.getProcessBean(procName);
			if(pbean.getGcode().equals(gcd)) {
				try {
					this.start(pbean.getGcode(), pbean.getCode());
					CoreLog.info("process started  = " + gcd + ", " + pbean.getCode());
				} catch (PathwayRunTimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each stop also schedules its own delayed explorer notification.
	 */
	public void stopg(String gcd){
		for(String procName : this.getAllProcess()) {
			ProcessBean pbean = this.getProcessBean(procName);
			if(pbean.getGcode().equals(gcd)) {
				this.stop(pbean.getGcode(), pbean.getCode());
				CoreLog.info("process stopped  = " + gcd + ", " + pbean.getCode());
			}
		}
	}

	public void restartg(String gcd){
		this.stopg(gcd);
		this.startg(gcd);
	}

	/**
	 * Single-code calls pass the literal "${gcd}" as the group code.
	 */
	public void start(String pcd) throws IOException {
		ProcessCommand.start("${gcd}", pcd);
	}

	public void start(String gcd, String pcd) throws PathwayRunTimeException {
		if(ProcessCommand.alivePCD(gcd, pcd)) {
			// The message is empty when gcd is the literal "${gcd}". Otherwise the codes are
			// joined with no separator, for example "BRXAGW is running already".
			throw new PathwayRunTimeException(gcd.equals("${gcd}") ? "" : gcd + pcd + " is running already");
		}
		ProcessCommand.invoke("run", gcd, pcd);
		CoreLog.info("process started  = " + gcd + ", " + pcd);
	}

	public void restart(String pcd){
		ProcessCommand.restart("${gcd}", pcd);
	}

	/**
	 * The exception is printed and then rethrown. Since this method declares no throws clause,
	 * PathwayRunTimeException is unchecked.
	 */
	public void restart(String gcd, String pcd) {
		ProcessCommand.stop(gcd, pcd);
		try {
			ProcessCommand.start(gcd, pcd);
		} catch (PathwayRunTimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void stop(String pcd) {
		ProcessCommand.stop("${gcd}", pcd);
	}

	/**
	 * Kills the process by its "gcd:pcd" key, then schedules the explorer update for that key.
	 */
	public void stop(String gcd, String pcd) {
		ProcessCommand.killPCD(gcd + ":" + pcd);
		processStateChanged(gcd + ":" + pcd);
	}

	// ipm 인 경우의 프로세스 상태 변경 통지
	public void processStateChangedIPM(String command, String matchKey, String pid) {
		// Publishes at once, unlike processStateChanged. It needs notifyTopicToExplorer to have
		// been created in an engine mode.
		IDETopicEvent topic = new IDETopicEvent("requestServerViewDataEvent");
		topic.setSubscribe(VMUtils.getServerViewModel(command, matchKey, pid));
		Pathway.getSPI().getNotifyTopicToExplorer().notifyTopic(topic);
	}

	/**
	 * Each call creates its own Timer, which runs the job once after 500 ms.
	 */
	public void processStateChanged(String matchKey) {
		ScheduledJob job = new ScheduledJob(matchKey);
		Timer jobScheduler = new Timer();
		jobScheduler.schedule(job, 500);
	}

	class ScheduledJob extends TimerTask {
		String matchKey;
		public ScheduledJob(String matchKey) {
			this.matchKey = matchKey;
		}
		@Override
		public void run() {
			IDETopicEvent topic = new IDETopicEvent("requestServerViewDataEvent");
			topic.setSubscribe(VMUtils.getServerViewModel(matchKey));
			Pathway.getSPI().getNotifyTopicToExplorer().notifyTopic(topic);
		}
	}

	/**
	 * Read and lower-cased once when the class loads. For example, "Linux" matches isUnix through
	 * "nux", and "Windows 10" matches isWindows through "win".
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	public boolean isWindows() {
		if ( (OS.indexOf("win") >= 0) ) {
			return true;
		} 
		return false;
	}

	public boolean isMac() {
		 if ( (OS.indexOf("mac") >= 0)) {
			return true;
		} 
		return false;
	}

	public boolean isUnix() {
		if  ( (OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) || (OS.indexOf("aix") >= 0 ) ) {
			return true;
		} 
		return false;
	}

	public boolean isSolaris() {
		if (OS.indexOf("sunos") >= 0) {
			return true;
		} 
		return false;
	}

	/**
	 * RemindTask reads this outer field; Reminder holds its own separate timer.
	 */
	Timer timer;
 
	class Reminder {
		  Timer timer;
		 
		  /**
		   * The delay is seconds*1000 ms. The call in startProcess passes 60*60, which gives
		   * 3,600,000 ms, or one hour.
		   */
		  public Reminder(int seconds) {
			timer = new Timer();
			timer.schedule(new RemindTask(), seconds*1000);
		  }
	}

	class RemindTask extends TimerTask {
		  @Override
		  public void run() {
			CoreLog.info("Time's up!%n");
			// Runtime.exit(0) ends the whole JVM with status 0, together with every process it
			// hosts.
			Runtime.getRuntime().exit(0);
			timer.cancel();
		  }
	}
	
}
