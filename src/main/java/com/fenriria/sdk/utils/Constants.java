package com.fenriria.sdk.utils;

/**
 * Constants and attributes used throughout the SDK.
 */

public class Constants {
	/**	Class롸미 Tag.*/
	public static final String DECODER = "_DECODER_";
	/**	Class롸미 Tag.*/
	public static final String ENCODER = "_ENCODER_";
	public static final String DECODING = "Decoding...";
	public static final String OBJECT_MSG_PREFIX = "Pathmon";
	/**	Runtime root directory */
	public static final String RUNTIME_ROOT = System.getProperties().getProperty("user.dir");
	/**	Netstar root */
	public static final String NETSTAR_HOME = System.getProperties().getProperty("user.dir");
	/**
	 * Read once at class load, like the user.dir values above, so every path below is fixed then.
	 * CACHE_DIR, SERVICES_ROOT and SERVICES_ENGINE_ROOT end with a separator, while CONFIG_DIR and
	 * JAR_DIR do not.
	 */
	public static final String FILE_SEPARATOR = System.getProperties().getProperty("file.separator");
	/**	Config file root directory */
	public static final String CONFIG_DIR = RUNTIME_ROOT+FILE_SEPARATOR+"config";
	/**	Cache root directory */
	public static final String CACHE_DIR = RUNTIME_ROOT+FILE_SEPARATOR+"cache"+FILE_SEPARATOR;
	/**	Jar file root directory */
	public static final String JAR_DIR = RUNTIME_ROOT+FILE_SEPARATOR+"lib";
	/** configuration file for core */
	public static final String PATHWAY_XML = CONFIG_DIR+FILE_SEPARATOR+"pathway.xml";
	/** spring configuration file for core */
	public static final String PATHWAY_SPRING_XML = CONFIG_DIR+FILE_SEPARATOR+"spring_context.xml";
	/**
	 * Service Spring context, a different file from PATHWAY_SPRING_XML.
	 */
	public static final String PATHWAY_SERVICE_SPRING_XML = CONFIG_DIR+FILE_SEPARATOR+"spring-context-service.xml";
	/** logging configuration for core */
	public static final String LOG_XML =  CONFIG_DIR+FILE_SEPARATOR+"pathlog.xml";
	/**
	 * service_log.xml and log-service.xml are two different files in the config directory.
	 */
	public static final String SERVICE_LOG_XML =  CONFIG_DIR+FILE_SEPARATOR+"service_log.xml";
	public static final String LOG_SERVICE_XML = CONFIG_DIR+FILE_SEPARATOR+"log-service.xml";
	/** home directory for logs */
	public static String LOG_HOME_DIR = RUNTIME_ROOT+FILE_SEPARATOR+"logs";
	/** ANT은 설정 File */
	public static final String ANT_XML =  CONFIG_DIR+FILE_SEPARATOR+"runit.xml";
	/** pathway main Java class name */
	public static final String PROCESS_MAIN_CLASS = "com.fenriria.spi.Pathway";
	/** Debug flag*/
	public static final Boolean DEBUG = true;
	/************************************************************************/
	/* routable log Service                                              	*/
	/************************************************************************/
	/** SERVICE Job Root directory */
	public static final String SERVICES_ROOT =RUNTIME_ROOT+FILE_SEPARATOR+"services"+FILE_SEPARATOR;
	/** SERVICE Job Engine Root directory */
	public static final String SERVICES_ENGINE_ROOT =SERVICES_ROOT+"engine"+FILE_SEPARATOR;
	/** Topic Name */
	/** TOPIC Service View Data Request */
	public static final String TOPIC_SERVERVIEW = "requestServerViewDataEvent";
	/** !!! JMS Topic Monitoring Data Request*/
	public static final String TOPIC_MONITORING = "requestMonitoringDataEvent";
	/** !!! JMS Topic Core Logger Data Request*/
	public static final String TOPIC_CORE_LOGGER = "requestLoggerDataEvent";
	/** !!! JMS Topic Dump Logger Data Request*/
	public static final String TOPIC_DUMP_LOGGER = "requestDumpLoggerDataEvent";
	/** !Engine OS Commander Event*/
	public static final String OS_COMMANDER = "requestCommanderEvent";
	/** !Engine SYS Commander Event*/
	public static final String SYS_EVENT = "systemEvent";
	/** !JMS Topic Message Activity*/
	public static final String TOPIC_MESSAGEACTIVITY = "replyMessageActivity";
	/** smartTrace Number Length  */
	public static final int TRACE_NUMBER_LEN = 11;
	
}
