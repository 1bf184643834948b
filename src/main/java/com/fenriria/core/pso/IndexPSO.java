package com.fenriria.core.pso;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pbo.PBOLoaders;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;
import com.fenriria.core.pmo.TopMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.exception.ErrorCode;
import com.fenriria.sdk.exception.PathwayConfigException;
import com.fenriria.sdk.utils.Constants;
import com.fenriria.sdk.utils.DirUtils;
import com.fenriria.sdk.utils.PathwayStopWatch;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 서비스 디렉토리별 클래스로더를 만들고 PBO, PMO 클래스를 인덱싱한다.
 */
public class IndexPSO {

	/**
	 * 하나의 서비스를 담당한다
	 */
	private String serviceDir;
	
	/**
	 * 서비스명 - classLoader
	 */
	public ConcurrentMap<String, PBOLoaders> classloadersMap = new ConcurrentHashMap<String, PBOLoaders>();
	/**
	 * messageNo - service, pbo class, method names.
	 */
	public Multimap<String, String> businessMap = Multimaps.synchronizedMultimap(ArrayListMultimap.<String, String>create());
	
	public Multimap<String, String> businessNotExistMsgNoMap = Multimaps.synchronizedMultimap(ArrayListMultimap.<String, String>create());
	/**
	 * messageNo - service, pmo class names.
	 */
	public Multimap<String, String> messageMap = Multimaps.synchronizedMultimap(ArrayListMultimap.<String, String>create());
	final int maxPoolCount = 200;
	
	public IndexPSO(String serviceDir) {
		this.serviceDir = serviceDir;
		classloadersMap.clear();
		businessMap.clear();
		businessNotExistMsgNoMap.clear();
	}
	
	public PBOLoaders lookup(String serviceName) throws PathwayConfigException {
		PBOLoaders loader = classloadersMap.get(serviceName);
		if (loader == null ) {
			// E0007 is raised for a service name that has not been indexed by buildup.
			throw new PathwayConfigException(ErrorCode.getErrorMessage("E0007", new String[]{serviceName}));
		}
		return loader;
	}
	
	/**
	 * 모든 서비스 디렉토리에 대해 서비스별 loader 를 만들고 PBO 를 인덱싱한다.
	 */
	public IndexPSO buildupAll() {
		PathwayStopWatch sw = new PathwayStopWatch("\nPathway Services " + this.serviceDir + " Indexing");
		// messageTypeList is cleared by buildMessageTypes, which runs after the build.
		classloadersMap.clear();
		businessMap.clear();
		messageMap.clear();
		businessNotExistMsgNoMap.clear();
		
		List<String> serviceDirs = getServiceDirs();
		
		for (String sname : serviceDirs) {
			sw.start(String.format("%s \t PBO Indexing", sname)); 
			buildupPBO(sname);
			sw.stop("");
		}
		CoreLog.info(sw.prettyPrint());
		return this;
	}
	
	public IndexPSO buildup() {
		return buildup(this.serviceDir);
	} 

	/**
	 * 하나의 서비스 Dir 만 가진 loader 를 만들고 PBO 를 인덱싱한다.
	 */
	public IndexPSO buildup(String sname) {
		PathwayStopWatch sw = new PathwayStopWatch("\nPathway Services " + sname + " Indexing");
		
		sw.start(String.format("%s PBO\t Business Object", sname)); 
		buildupPBO(sname);
		sw.stop("");
		CoreLog.info(sw.prettyPrint());
		return this;
	}
	
	
	/**
	 * pmo 정의된 message Type pmo 메세지 타입 관리하기
	 */
	private List<Class<?>> messageTypeList = new ArrayList<>();
	
	/**
	 * HeaderTopMessage 의 서브클래스
	 * @return List<Class<?>>
	 */
	public List<Class<?>> getMessageTypeList() {
		return messageTypeList;
	}
	
	/**
	 * 전문 정의된 PMO message type 을 확인하고, 정의한다.
	 */
	public void buildMessageTypes() {
		// Reads whatever loaders exist now, so buildup must run first. Each call lists them anew.
		messageTypeList.clear();
		Collection<PBOLoaders> pls = classloadersMap.values();
		
		for (PBOLoaders serviceClassLoader : pls) {
			ArrayList<String> cnames = serviceClassLoader.getAllClassNameList();
			for (String cname : cnames) {
				try {
					Class<?> clazz = serviceClassLoader.loadClass(cname);
					Type type = clazz.getGenericSuperclass();
					
					// 상위 클래스가 없는 경우 제외 
					if ( type == null) continue;	
					// HeaderTopMessage 를 상속한 클래스만 등록한다
					if (type.toString().endsWith("HeaderTopMessage")) {
						messageTypeList.add(clazz);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		classloadersMap.keySet();
		if ( messageTypeList. size() == 0) {
			CoreLog.info("There is no message types ");
		}else {
			CoreLog.info(messageTypeList.size() +" message types : " + messageTypeList);
		}
	}

	/**
	 * 사용자 정의 전문 : 전문을 수신시 변환되는 전문(PMO) 클래스
	 * @param serviceName - 서비스 이름 
	 * @param serviceClassLoader - 서비스 클래스로더
	 */
	public void buildupPMO(String serviceName, PBOLoaders serviceClassLoader) {

		ArrayList<String> cnames = serviceClassLoader.getAllClassNameList();
		int countPMO = 0;
		for (String cname : cnames) {
			try {
				Class<?> clazz = serviceClassLoader.loadClass(cname);
				Type superType = clazz.getGenericSuperclass();
				
				if ( superType == null) continue;	// 상위 클래스가 없는 경우 				
				String parantClassName = superType.toString();

				// This suffix also matches HeaderTopMessage subclasses, so they are indexed here
				// too.
				if (parantClassName.endsWith("TopMessage")) {
					// 허용 전문 번호마다 messageMap 에 등록한다.
					try {
						// Requires a public no-arg constructor. If construction fails, the class
						// is skipped and its message numbers are not registered.
						TopMessage pmo = (TopMessage) ConstructorUtils
								.invokeConstructor(clazz, org.apache.commons.lang3.ArrayUtils.EMPTY_CLASS_ARRAY);
	
						String[] msgs =  pmo.getAcceptableMsg(); 
						// A class that accepts no message number (an embedded part) registers none.
						if (msgs == null) continue;
						for (String msg : msgs) { 
							// The value format is "service,class", for example "svc,com.a.B".
							// getPMO splits it on "," and reads index 0 as the service and index 1
							// as the class.
							messageMap.put(msg, (new StringBuilder().append(serviceName).append(",").append(cname).toString())); 
							// 공통서비스를 제외하고 등록된 전문 모두 공개
							if (!serviceName.equals("smon"))
								CoreLog.info(String.format("%s 전문 수신시 변환되는 전문(PMO) 클래스는 %s입니다", msg, cname));
							// Counts registered message numbers, not classes. One PMO accepting
							// three numbers adds 3.
							countPMO++;
						}
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
							| InstantiationException e) {
						e.printStackTrace();
					}
				}
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		CoreLog.info(serviceName + " 사용자 정의 PMO : " + countPMO + " 개");
	}
	

	/**
	 * pmo Index 한건 등록한다 
	 * @param serviceName
	 * @param messageNo
	 * @param serviceClassLoader
	 * @return pmo 리턴한다 
	 */
	private TopMessage addMessageMap(String serviceName, String messageNo, PBOLoaders serviceClassLoader) {
		
		ArrayList<String> cnames = serviceClassLoader.getAllClassNameList();
		TopMessage pmo = null;
		
		for (String cname : cnames) {
			try {
				Class<?> clazz = serviceClassLoader.loadClass(cname);
				Type type = clazz.getGenericSuperclass();
				
				// 상위 클래스가 없는 경우 제외 
				if ( type == null) continue;	
				// HeaderTopMessage는 제외한다 
				if (type.toString().endsWith("TopMessage") && !type.toString().endsWith("HeaderTopMessage")) {
					pmo = (TopMessage) ConstructorUtils.invokeConstructor(clazz, org.apache.commons.lang3.ArrayUtils.EMPTY_CLASS_ARRAY);
					// A class that accepts no message number (an embedded part) accepts none here.
					if ( pmo.getAcceptableMsg() != null && pmo.acceptable(messageNo)) {
						messageMap.put(messageNo, (new StringBuilder().append(serviceName).append(",").append(cname).toString()));
						break;
					}else {
						continue;
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}

		// This is not necessarily a match. Callers get the last constructed instance even when
		// acceptable() was false for all of them.
		return pmo;
	}

	/**
	 * 기본적으로 Business Logic - PBO(Pathway Business Object) Class를 인덱스한다. 
	 * @param serviceName
	 */
	public void buildupPBO(String serviceName) {
		// The smon service is indexed without logging its directory.
		if ( !serviceName.equals("smon") ) CoreLog.info("Service directory is " + Constants.SERVICES_ROOT + serviceName);
		PBOLoaders serviceClassLoader = new PBOLoaders(this, Constants.SERVICES_ROOT + serviceName);
		
		// A second build of the same service name replaces the earlier loader.
		classloadersMap.put(serviceName, serviceClassLoader);
		
		// 개발자 정의 PBO와 PMO 사용액션 확인하기
		ArrayList<String> cnames = serviceClassLoader.getAllClassNameList();
		for (String cname : cnames) {
			try {
				Class<?> clazz = serviceClassLoader.loadClass(cname);
				Type types = clazz.getGenericSuperclass();
				
				if ( types == null) continue;	// 상위 클래스가 없는 경우 				
				String parantClassName = clazz.getGenericSuperclass().toString();
				
				// PBO Abstract class 정의 여부 검증하기 
				if (parantClassName.endsWith("AbstractPBO")) {
					// Interface 가 두개 이상의 messageNo 를 허용한다면, 1개 이상의 method가 등록될 것이고,
					// serviceName(해당 서비스), 전문번호, 처리 클래스(pbo), 처리 method 롤 index 된다.
					// abstract pbo class 확인 
					if (Modifier.isAbstract(clazz.getModifiers())) {
						continue;	// abstract class 일 경우는 계승 객체 생성이 불가능 하다 
					}
					
					Method[] methods = clazz.getMethods();
					for (java.lang.reflect.Method m : methods) {
						// getMethods() includes inherited public methods. An onMessage method is
						// therefore recorded under the service key and skips the annotation check.
						if ( m.getName().equals("onMessage") )  { 
							// onMessage을  Multimap에 등록 하고 전문 번호에  - 전문설정 미정의 
							CoreLog.info(serviceName + ": 전문번호가 없는 경우 onMessage " + serviceName + "," + cname + "," + m.getName());
							businessNotExistMsgNoMap.put(serviceName, (new StringBuilder().append(serviceName).append(",").append(cname).append(",").append(m.getName()).toString())); 
							continue;
						}
						PathwayMessageHandler pathwayMessageHandler = m.getAnnotation(PathwayMessageHandler.class);
						if (pathwayMessageHandler != null) {
							String[] messageNoArray = pathwayMessageHandler.messageNo();
							for (String messageNo : messageNoArray) {
								// The value format is "service,class,method". One entry is added
								// for each message number listed on the annotation.
								businessMap.put(messageNo, (new StringBuilder().append(serviceName).append(",").append(cname).append(",").append(m.getName()).toString())); 
								// Returns the first subclass that accepts messageNo. If none
								// accepts it, the result is the last TopMessage subclass built, or
								// null when no class was built, and nothing is added to
								// messageMap.
								TopMessage pmo = addMessageMap(serviceName, messageNo, serviceClassLoader);
								if ( !serviceName.equals("smon") )
									CoreLog.info(String.format("%s 전문 수신시 %s로 변환되어 %s 서비스 %s의 %s 메쏘드가 호출됩니다", messageNo, pmo == null ? null : pmo.getClass().getSimpleName(), serviceName, clazz.getSimpleName(), m.getName()));
								else if (serviceName.equals("smon") && "SMON".equals(System.getProperty("PCD"))) {
									CoreLog.info(String.format("%s 전문 수신시 %s로 변환되어 %s 서비스 %s의 %s 메쏘드가 호출됩니다", messageNo, pmo == null ? null : pmo.getClass().getSimpleName(), serviceName, clazz.getSimpleName(), m.getName()));
								}
							}
						}
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 서비스 디렉토리 이름 목록을 가져온다. 디렉토리가 없으면 만든다.
	 * @return 서비스 디렉토리 이름 목록
	 */
	public List<String> getServiceDirs() {
		List<String> businessList = new ArrayList<String>();
		// 서비스 디렉토리 확인
		File[] subfolders = DirUtils.listDirectories(Constants.SERVICES_ROOT);
		// A null listing means the root is missing. The root is created and an empty list is
		// returned, and a creation failure is silently ignored.
		if (subfolders == null) {
			try {
				DirUtils.createDir(Constants.SERVICES_ROOT);
			} catch (PathwayConfigException e) {
				;
			}
			return businessList;
		}
		
		for (File folder : subfolders) {
			businessList.add(folder.getName());
		}
		return businessList;
	}

	/**
	 * 서비스명에 해당하는 클래스로더를 가져온다.
	 * @param sname - serviceName
	 * @return every PBO(Pathway Business Object) object loader by sname
	 */
	public PBOLoaders getServiceClassLoader(String sname) {
		return classloadersMap.get(sname);
	}

	/**
	 * PBO(onMessage) 수행
	 * @param pathwayMessage - 메시지
	 */
	public void pboExecute( String gcdpcd, PathwayMessage pathwayMessage) {
		
		//# 호출되는 tcp Server의 디렉토리를 확인하고, 그 직속 부하단의 디렉토리에서 pbo 실행한다.
		String sname = Pathway.getSPI().getTcpServer(gcdpcd).getAnchor().getServiceDir();
		PBOLoaders loader = getServiceClassLoader(sname);
		if (loader == null) {
			CoreLog.error(sname + " 서비스는 존제하지 않습니다(서비스명 확인)"); 
			return;
		}
		
		//# 실행 action
		loader.pboInvoke(pathwayMessage);
	}

	public void safExecute( String gcdpcd, PathwayMessage pathwayMessage) {
		
		//# 호출되는 tcp Server의 디렉토리를 확인하고, 그 직속 부하단의 디렉토리에서 pbo 실행한다.
		String sname = Pathway.getSPI().getTcpServer(gcdpcd).getAnchor().getServiceDir();
		PBOLoaders loader = getServiceClassLoader(sname);
		if (loader == null) {
			CoreLog.error(sname + " 서비스는 존제하지 않습니다(서비스명 확인)"); 
			return;
		}
		
		//# 실행 action
		loader.onSAF(pathwayMessage);
	}

	
	/**
	 * 특정 전문을 수신했을 때 자동으로 변환 될 PMO 객체를 가져온다.
	 * @param messageNo
	 * @return
	 */
	public Object getPMO(String messageNo) {
		// Looks only at entries registered under the service named "pmo".
		return getPMO("pmo", messageNo);
	}
	
	public Object getPMO(String sname, String messageNo) {
		//# find messageNo Proper
		Collection<String> targetObject = messageMap.get(messageNo);
		Iterator<String> tpit = targetObject.iterator();
		while(tpit.hasNext()) {
			String targetInfo = tpit.next();
			String sinfo[] = targetInfo.split(",");
			
			// With "ALL", no entry is filtered out. The first entry whose class loads and
			// instantiates is returned.
			if (sname.equals("ALL")) {
				List<String> allsname = this.getServiceDirs();
				for (String onename : allsname) {
					if (!onename.equals(sinfo[0])) {
						 
					}
				 
				}
			}else {
				if (!sname.equals(sinfo[0])) continue;
			}
			 
			try {
				Class targetClazz = this.classloadersMap.get(sinfo[0]).loadClass(sinfo[1]);
				// Needs an accessible no-arg constructor. On failure the error is printed and the
				// next registered entry for this messageNo is tried.
				return targetClazz.newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	
	private static final Class<?>[] parameters = new Class[] {URL.class};
    public static void addURL(URL u) throws IOException 
    {
        // The cast holds only where the system class loader is a URLClassLoader. Otherwise
        // ClassCastException is thrown before the try.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        
        Class<?> sysclass = URLClassLoader.class;

        try {
            // addURL is protected in URLClassLoader, so it is reached by reflection and forced
            // accessible.
            Method method = sysclass.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, new Object[] {u});
        } catch (Throwable t) {
            t.printStackTrace();
            // Any reflective failure is reported as IOException. The original cause is only
            // printed.
            throw new IOException("Error, could not add URL to system classloader");
        }
    }   
}
