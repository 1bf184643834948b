/*
 * Converts one object graph to and from EUC-KR XML with XStream, either through a file or as a
 * string. Each instance owns an XStream set up once in the constructor, with no references,
 * restricted types and the given class's annotations, so aliases depend on the class passed in.
 * save and toString prepend the same XML declaration.
 */
package com.fenriria.config;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class XmlBeanTemplate {
	private String filename;
	private XStream xStream;

	public XmlBeanTemplate(String filename, Class clazz) {
		this.filename = filename;
		xStream = new XStream(new DomDriver("EUC-KR"));
		// Objects met more than once are written out in full each time, with no reference
		// attributes; a cyclic graph cannot be written, so save returns false for one.
		xStream.setMode(XStream.NO_REFERENCES);
		configureTypePermissions(xStream, clazz);
		xStream.processAnnotations(clazz);
	}

	/**
	 * Leaves filename null, so only the string methods are usable: save returns false and load
	 * throws.
	 */
	public XmlBeanTemplate(Class clazz) {
		xStream = new XStream(new DomDriver("EUC-KR"));
		xStream.setMode(XStream.NO_REFERENCES);
		configureTypePermissions(xStream, clazz);
		xStream.processAnnotations(clazz);
	}

	/**
	 * On top of XStream's defaults, only types under com.fenriria and the given class may be read
	 * back. Any other type in the XML is rejected.
	 */
	private static void configureTypePermissions(XStream xStream, Class clazz) {
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypesByWildcard(new String[] { "com.fenriria.**" });
		xStream.allowTypes(new Class[] { clazz });
	}

	/**
	 * Any earlier file is deleted before writing, so a failure, reported as false, can leave no
	 * file or a partial one.
	 */
	public boolean save(Object object) {
		OutputStream outputStream = null;
		Writer writer = null;
		try {
			File f = new File(filename);
			if (f.exists())
				f.delete();
			outputStream = new FileOutputStream(new File(filename));
			writer = new OutputStreamWriter(outputStream, Charset.forName("EUC-KR"));
			writer.write("<?xml version=\"1.0\" encoding=\"euc-kr\" ?>\r\n");
			xStream.toXML(object, writer);
			writer.close();
			return true;
		} catch (Exception exp) {
			return false;
		} finally {
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(outputStream);
		}

	}

	public Object load() throws FileNotFoundException {
		InputStream inputStream;
		inputStream = new FileInputStream(new File(filename));
		Reader reader = new InputStreamReader(inputStream, Charset.forName("EUC-KR"));
		try {
			return xStream.fromXML(reader);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public Object convertBean(String xml) {
		return xStream.fromXML(xml);
	}

	public String convertXml(Object bean) {
		return this.toString(bean);
	}

	public String toString(Object object) {
		return "<?xml version=\"1.0\" encoding=\"euc-kr\" ?>\r\n" + xStream.toXML(object);
	}

}
