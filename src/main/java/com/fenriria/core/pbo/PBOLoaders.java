/*
 * Class loader for one service directory. The constructor adds every .jar in that directory to its
 * search path and records the class names inside them. The directory's name becomes the server
 * name. pboInvoke and onSAF look up the message number in IndexPSO's maps, whose entries have the
 * form "server,class,method". Each takes the first entry for this server, loads that class through
 * the loader IndexPSO gives for the server, creates it as an AbstractPBO and calls the method
 * reflectively with the message.
 */
package com.fenriria.core.pbo;

import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pso.IndexPSO;
import com.fenriria.pathlog.CoreLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

public class PBOLoaders extends URLClassLoader {

	/**
	 * Fully qualified names of every .class entry in the loaded jars, in jar order. Duplicates
	 * across jars are kept.
	 */
	private ArrayList<String> classes = new ArrayList<String>();
	private IndexPSO indexPSO;
	private String sname; // 服务器名称 

	public PBOLoaders(IndexPSO indexPSO, String businessPath) {
		// Starts with no URLs and uses the thread's context loader as parent; each jar is added
		// afterwards with addURL.
		super(new URL[0], Thread.currentThread().getContextClassLoader());

		this.indexPSO = indexPSO;
		File file = new File(businessPath);
		// The last path element is used as the server name; for example, "/srv/biz/svcA" gives
		// "svcA". Entries whose first field does not match it are skipped.
		this.sname = file.getName();
		Set<URL> jars = listJars(file);

		for (URL jar : jars) {
			// smon.jar is still added and scanned; only its log line is left out.
			if (!jar.toString().endsWith("smon.jar")) {
				CoreLog.info("Loading service : " + jar);
			}
			addURL(jar);
			addClasseNames(jar);
		}
	}

	/**
	 * 判定是否存在PBO实现
	 */
	public boolean existPBO(PathwayMessage pathwayMessage) {
		// The map result is used directly, so a null for an unknown message number would throw
		// NullPointerException.
		return !indexPSO.businessMap.get(pathwayMessage.getMsgNo()).isEmpty();
	}

	/**
	 * 不处理冲正
	 */
	public void pboInvoke(PathwayMessage pathwayMessage) {

		Collection<String> targetObject = indexPSO.businessMap.get(pathwayMessage.getMsgNo());

		// With no entry for the message number, it falls back to this server's default entries.
		if (targetObject.isEmpty()) {
			targetObject = indexPSO.businessNotExistMsgNoMap.get(sname);
		}
		// An empty list is only logged, and the loop below then does nothing.
		if (targetObject.isEmpty()) {
			CoreLog.error(sname + " : " + "[" + pathwayMessage.getMsgNo() + "]" + "  PBO upload? ");
		}
		for (String targetInfo : targetObject) {
			// An entry such as "svcA,com.x.Pay,doPay" splits into server, class name and method
			// name.
			String[] info = targetInfo.split(",");

			if (!sname.equals(info[0])) {
				// 不是当前服务器的
				continue;
			}

			try {
				final Class targetClazz = indexPSO.getServiceClassLoader(info[0]).loadClass(info[1]);
				// newInstance needs an accessible no-argument constructor, and the cast fails with
				// ClassCastException if the class is not an AbstractPBO.
				final AbstractPBO pbo = (AbstractPBO) targetClazz.newInstance();
				final Method method = ReflectionUtils.findMethod(pbo.getClass(), info[2], new Class[] { PathwayMessage.class });
				ReflectionUtils.invokeMethod(method, pbo, new Object[] { pathwayMessage });

			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalStateException e) {
				e.printStackTrace();
			}
			// The loop stops after the first entry for this server, even when that call failed.
			break; /* 同名服务只允许调用一遍 */
		}
	}

	/**
	 * 处理连机冲正
	 */
	public void onSAF(PathwayMessage pathwayMessage) {

		Collection<String> targetObject = indexPSO.businessMap.get(pathwayMessage.getMsgNo());

		if (targetObject.isEmpty()) {
			targetObject = indexPSO.businessNotExistMsgNoMap.get(sname);
		}
		if (targetObject.isEmpty()) {
			CoreLog.error(sname + " : " + "[" + pathwayMessage.getMsgNo() + "]" + "  PBO upload? ");
		}

		for (String targetInfo : targetObject) {
			String[] info = targetInfo.split(",");

			if (!sname.equals(info[0])) {
				// 不是当前服务器的
				continue;
			}

			try {
				final Class targetClazz = indexPSO.getServiceClassLoader(info[0]).loadClass(info[1]);
				final AbstractPBO pbo = (AbstractPBO) targetClazz.newInstance();
				// Unlike pboInvoke, this ignores the method named in the entry and always calls
				// onStoreAndForword.
				final Method method = ReflectionUtils.findMethod(pbo.getClass(), "onStoreAndForword", new Class[] { PathwayMessage.class });
				ReflectionUtils.invokeMethod(method, pbo, new Object[] { pathwayMessage });

			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalStateException e) {
				e.printStackTrace();
			}

			break; /* 同名服务只允许调用一遍 */
		}
	}

	public ArrayList<String> getAllClassNameList() {
		return this.classes;
	}

	/**
	 * Reads the jar as a stream and turns each entry such as "com/x/Pay.class" into "com.x.Pay".
	 * On any failure it prints the stack trace and keeps the names read so far.
	 */
	public void addClasseNames(URL url) {
		try {
			File file = new File(url.toURI());
			JarInputStream jarFile = new JarInputStream(new FileInputStream(file));
			JarEntry jarEntry;

			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if (jarEntry.getName().endsWith(".class")) {
					classes.add(
							StringUtils.removeEnd(jarEntry.getName().replaceAll("/", "\\."), ".class"));
				}
			}
			jarFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists only the top level of the folder. listFiles returns null when the path is missing or
	 * not a directory, and that case is logged like an empty folder.
	 */
	private Set<URL> listJars(File folder) {
		LinkedHashSet urls = new LinkedHashSet();
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".jar");
			}
		});
		if ((files == null) || (files.length == 0)) {
			CoreLog.error(("No availabile jars in " + folder + ", forgot upload ?, at PBOLoaders->listJars"));
			return urls;
		}

		for (File file : files) {
			try {
				urls.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
				// A jar whose URL cannot be formed is logged and left out of the set.
				CoreLog.error(e, file.toURI().toString());
			}
		}
		return urls;
	}

}
