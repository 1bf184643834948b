/*
 * Holds the Pathway configuration, processes, connectors and anchors, in sorted maps, and persists
 * it as XML through an XmlBeanTemplate. load reads Constants.PATHWAY_XML, attaches the template
 * and fills any missing map; if the file is absent it writes an empty configuration and reads it
 * back. Each add method rejects a duplicate key, inserts, then saves, so a template must be
 * attached first, as load does. toString renders the same XML without writing any file.
 */
package com.fenriria.config;

import com.fenriria.sdk.exception.ErrorCode;
import com.fenriria.sdk.exception.PathwayConfigException;
import com.fenriria.sdk.utils.Constants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

@XStreamAlias("Pathway")
public class PathwayXMLConfig {
	@XStreamAsAttribute
	private String siteName = "Write your site name";
	@XStreamAsAttribute
	private String businessName;
	@XStreamAsAttribute
	public int enginePort = 10000;
	/**
	 * name of pathway log file 
	 */
	@XStreamAsAttribute
	public String logFile;
	/**
	 * Implicit maps are written as repeated elements straight under the root with no wrapper; on
	 * reading, each entry is keyed by its own code field, or by its name field for the two maps
	 * below.
	 */
	@XStreamImplicit(keyFieldName = "code")
	private TreeMap<String, ProcessBean> processBeanMap;
	@XStreamImplicit(keyFieldName = "name")
	private TreeMap<String, ConnectorBean> connectorBeanMap;
	@XStreamImplicit(keyFieldName = "name")
	private TreeMap<String, AnchorBean> anchorBeanMap;
	/**
	 * Not serialized; null until setXmlDBTable is called, so an instance built by a constructor
	 * cannot save until a template is attached.
	 */
	@XStreamOmitField
	XmlBeanTemplate xmlDBTable;
	@XStreamOmitField
	private String xmlFileName = Constants.PATHWAY_XML;
	@XStreamOmitField
	private String logDir = Constants.LOG_HOME_DIR;

	/**
	 * @return logDir
	 */
	public String getLogDir() {
		return logDir;
	}

	/**
	 * @param logDir
	 */
	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public PathwayXMLConfig() {
		this(Constants.PATHWAY_XML);
	}

	/**
	 * Starts with three empty maps so the add and list methods work before any load; no template
	 * is attached here.
	 */
	public PathwayXMLConfig(String xmlFileName) {
		this.xmlFileName = xmlFileName;
		processBeanMap = new TreeMap<String, ProcessBean>();
		connectorBeanMap = new TreeMap<String, ConnectorBean>();
		anchorBeanMap = new TreeMap<String, AnchorBean>();
	}

	public void init(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

	/**
	 * @param process
	 * @throws PathwayConfigException
	 */
	public void addProcess(ProcessBean process) throws PathwayConfigException {
		// Keyed by code, as the file is read back. A duplicate code is rejected, so an existing
		// entry is never replaced. Each successful add rewrites the whole file at once.
		if (processBeanMap.containsKey(process.getCode()))
			throw new PathwayConfigException(process.getName() + " is duplicate process.");
		processBeanMap.put(process.getCode(), process);
		// The new entry stays in the map even when save returns false and the exception is thrown.
		if (!save())
			throw new PathwayConfigException(ErrorCode.getErrorMessage("E0004"));
	}

	/**
	 * @param connect
	 * @throws PathwayConfigException
	 */
	public void addConnector(ConnectorBean connect) throws PathwayConfigException {
		if (connectorBeanMap.containsKey(connect.getName()))
			throw new PathwayConfigException(connect.getName() + " is duplicate connector.");
		connectorBeanMap.put(connect.getName(), connect);
		if (!save())
			throw new PathwayConfigException(ErrorCode.getErrorMessage("E0004"));
	}

	/**
	 * @param anchor
	 * @throws PathwayConfigException
	 */
	public void addAnchor(AnchorBean anchor) throws PathwayConfigException {
		if (anchorBeanMap.containsKey(anchor.getName()))
			throw new PathwayConfigException(anchor.getName() + " is duplicate anchor.");
		anchorBeanMap.put(anchor.getName(), anchor);
		if (!save())
			throw new PathwayConfigException(ErrorCode.getErrorMessage("E0004"));
	}

	/**
	 * An unknown key throws instead of returning null, and the key is passed into the E2001
	 * message.
	 */
	public AnchorBean getAnchor(String key) throws PathwayConfigException {
		if (!anchorBeanMap.containsKey(key))
			throw new PathwayConfigException(ErrorCode.getErrorMessage("E2001", new String[] { key }));
		return anchorBeanMap.get(key);
	}

	/**
	 * Keys come back in ascending order since the map is a TreeMap, e.g. anchors added as b then a
	 * give [a, b]; null comes back only if the map itself is null.
	 */
	public String[] getAllAnchor() {
		if (anchorBeanMap == null)
			return null;
		Set<Map.Entry<String, AnchorBean>> set = anchorBeanMap.entrySet();
		String[] ret = new String[set.size()];
		Iterator<Map.Entry<String, AnchorBean>> iterator = set.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			ret[index++] = iterator.next().getKey();
		}
		return ret;
	}

	public String[] getAllProcess() {
		Set<Map.Entry<String, ProcessBean>> set = processBeanMap.entrySet();
		String[] ret = new String[set.size()];
		Iterator<Map.Entry<String, ProcessBean>> iterator = set.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			ret[index++] = iterator.next().getKey();
		}
		return ret;
	}

	public String[] getAllConnector() {
		Set<Map.Entry<String, ConnectorBean>> set = connectorBeanMap.entrySet();
		String[] ret = new String[set.size()];
		Iterator<Map.Entry<String, ConnectorBean>> iterator = set.iterator();
		int index = 0;
		while (iterator.hasNext())
			ret[index++] = iterator.next().getKey();
		return ret;
	}

	/**
	 * Writes to the attached template's file, not to xmlFileName, and reports any write failure as
	 * false instead of throwing.
	 */
	public boolean save() {
		return xmlDBTable.save(this);
	}

	public void setXmlDBTable(XmlBeanTemplate xmlDBTable) {
		this.xmlDBTable = xmlDBTable;
	}

	public static PathwayXMLConfig load() throws PathwayConfigException {
		XmlBeanTemplate xmlDBTable = new XmlBeanTemplate(Constants.PATHWAY_XML, PathwayXMLConfig.class);
		PathwayXMLConfig ret;
		try {
			ret = (PathwayXMLConfig) xmlDBTable.load();
			ret.setXmlDBTable(xmlDBTable);
			// Reading can leave a map null, for example when the file has no entries of that kind,
			// so each is replaced with an empty TreeMap.
			if (ret.processBeanMap == null) {
				ret.setProcessBeanMap(new TreeMap<String, ProcessBean>());
			}
			if (ret.connectorBeanMap == null) {
				ret.setConnectorBeanMap(new TreeMap<String, ConnectorBean>());
			}
			if (ret.anchorBeanMap == null) {
				ret.setAnchorBeanMap(new TreeMap<String, AnchorBean>());
			}
		} catch (FileNotFoundException e) {
			ret = new PathwayXMLConfig(Constants.PATHWAY_XML);
			try {
				FileUtils.writeStringToFile(new File(Constants.PATHWAY_XML), ret.toString());
				ret = load();
			} catch (IOException e1) {
				throw new PathwayConfigException(ErrorCode.getErrorMessage("E0004") + e1.getLocalizedMessage());
			}
		}
		return ret;
	}

	public void setXmlFileName(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

	public String getXmlFileName() {
		return xmlFileName;
	}

	@Override
	public String toString() {
		XmlBeanTemplate xmlDBTable = new XmlBeanTemplate(xmlFileName, PathwayXMLConfig.class);
		return xmlDBTable.toString(this);
	}

	/**
	 * For each property, sets the field of that exact name declared on obj's own class, private or
	 * not; inherited fields are not found. Unmatched names print to stderr and are skipped. E.g.
	 * enginePort=1 on PathwayXMLConfig throws IllegalArgumentException, since the value stays a
	 * String.
	 */
	public static void bind(Properties props, Object obj) throws Exception {
		Class<?> clazz = obj.getClass();
		Field field;
		for (String prop : props.stringPropertyNames()) {
			try {
				field = clazz.getDeclaredField(prop);
				if (!field.isAccessible())
					field.setAccessible(true);
				field.set(obj, props.get(prop));
			} catch (NoSuchFieldException e) {
				System.err.println("no luck");
			}

		}

	}

	/**
	 * Returns the live map; changes made through it reach the file only on the next save.
	 */
	public TreeMap<String, ProcessBean> getProcessBeanMap() {
		return processBeanMap;
	}

	public void setProcessBeanMap(TreeMap<String, ProcessBean> processBeanMap) {
		this.processBeanMap = processBeanMap;
	}

	public TreeMap<String, ConnectorBean> getConnectorBeanMap() {
		return connectorBeanMap;
	}

	public void setConnectorBeanMap(TreeMap<String, ConnectorBean> connectorBeanMap) {
		this.connectorBeanMap = connectorBeanMap;
	}

	public TreeMap<String, AnchorBean> getAnchorBeanMap() {
		return anchorBeanMap;
	}

	public void setAnchorBeanMap(TreeMap<String, AnchorBean> anchorBeanMap) {
		this.anchorBeanMap = anchorBeanMap;
	}

}
