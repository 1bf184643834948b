/*
 * Reads JVM and host metrics from the platform MBean server and the com.sun OperatingSystemMXBean.
 * getInstance creates one shared instance lazily. Each getter queries a live attribute on every
 * call, converts memory byte counts to megabytes, and wraps any lookup failure in a
 * RuntimeException. getAllValue gathers seven of the getters into one array.
 */
package com.fenriria.core.topic;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

public class SystemMonitorValuesGenerator {
	
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile SystemMonitorValuesGenerator instance = null;

	private String PROCESS_CPU_TIME = "ProcessCpuTime";
	private String CPU_OBJECT_NAME_ATTRIBUTE = "java.lang:type=OperatingSystem";

	private MBeanServerConnection mBeanServerConnection;// 자바서버접속객체
	private OperatingSystemMXBean osBean;
	private ObjectName cpuObjectName;

	private long time;
	private long processTime;

	private static final String COMMITTED = "committed";
	private static final String USED = "used";
	private static final String HEAP_MEMORY_USAGE = "HeapMemoryUsage";
	private static final String HEAP_OBJECT_NAME_ATTRIBUTE = "java.lang:type=Memory";
	private ObjectName heapObjectName;

	private static final String TOTAL_PHYSICAL_MEMORY_SIZE = "TotalPhysicalMemorySize";
	private static final String FREE_PHYSICAL_MEMORY_SIZE = "FreePhysicalMemorySize";
	private static final String PHYSICAL_OBJECT_NAME_ATTRIBUTE = "java.lang:type=OperatingSystem";
	private ObjectName physicalObjectName;

	private static final String PEAK_THREAD_COUNT = "PeakThreadCount";
	private static final String THREAD_COUNT = "ThreadCount";
	private static final String THREAD_OBJECT_NAME_ATTRIBUTE = "java.lang:type=Threading";
	private ObjectName threadObjectName;

	public static SystemMonitorValuesGenerator getInstance() {
		if (instance == null) {
			synchronized (SystemMonitorValuesGenerator.class) {
				if (instance == null) {
					instance = new SystemMonitorValuesGenerator();
				}
			}
		}
		return instance;
	}
	
	public SystemMonitorValuesGenerator() {
		try {
			mBeanServerConnection = ManagementFactory.getPlatformMBeanServer();
			cpuObjectName = new ObjectName(CPU_OBJECT_NAME_ATTRIBUTE);
			heapObjectName = new ObjectName(HEAP_OBJECT_NAME_ATTRIBUTE);
			physicalObjectName = new ObjectName(PHYSICAL_OBJECT_NAME_ATTRIBUTE);
			threadObjectName = new ObjectName(THREAD_OBJECT_NAME_ATTRIBUTE);

			osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

		} catch (MalformedObjectNameException e) {
				e.printStackTrace();
		}
	}
	
	public double[] getAllValue() {
		// Fixed order: 0 CPU load, 1 used heap, 2 committed heap, 3 used physical, 4 total
		// physical (all memory in MB), 5 live threads, 6 peak threads; getCpuMaxValue is not
		// included.
		double ret[] = new double[7];	
		
		ret[0] =getCpuValue();
		ret[1] =getHeapValue();
		ret[2] =getHeapMaxValue();
		ret[3] =getPhysicalValue();
		ret[4] =getPhysicalMaxValue();
		ret[5] =getThreadValue();
		ret[6] =getThreadMaxValue();

		return ret;
	}
	
	/**
	 * 	double getProcessCpuLoad()
	 * : 자바 프로세스의 CPU 점유율(0.0 ~ 1.0)을 나타냅니다
	 */
	public double getCpuValue() {
		return osBean.getProcessCpuLoad();
	}
	
	public double getCpuMaxValue() {
		// Upper bound matching the 0.0 to 1.0 scale of getCpuValue.
		return 1.0;
	}

	/**
	 * 	사용 중인 Heap 메모리(MB)를 나타냅니다
	 */
	public double getHeapValue() {
		double ret = 0;
		try {
			
			// The attribute is a CompositeData whose "used" entry is a byte count; 268435456 bytes
			// / 1024 / 1024 gives 256.0 MB.
			ret =  ((Long) (((CompositeDataSupport) mBeanServerConnection.getAttribute(heapObjectName, HEAP_MEMORY_USAGE)).get(USED))).longValue() / 1024D / 1024D; 
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * 	할당(committed)된 Heap 메모리(MB)를 나타냅니다
	 */
	public double getHeapMaxValue() {
		double ret = 0;
		try {
			// Committed is the heap memory the JVM currently holds, so it can change between calls
			// rather than being a fixed maximum.
			ret =  ((Long)(((CompositeDataSupport) mBeanServerConnection.getAttribute(heapObjectName, HEAP_MEMORY_USAGE)).get(COMMITTED))).longValue() / 1024D / 1024D ; 
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	int kb = 1024;

	/**
	 * TotalPhysicalMemorySize :총 물리 메모리 바이트수
	 * 
	 * FreePhysicalMemorySize :PM 잔량
	 */
	public double getPhysicalValue() {
		try {
			double memSize =  ((Long) mBeanServerConnection.getAttribute(physicalObjectName, FREE_PHYSICAL_MEMORY_SIZE)).longValue() / 1024D / 1024D; 
			// Used memory is total minus free: with 16384 MB total and 4096 MB free this returns
			// 12288 MB. Total and free come from two separate queries, so they are not read at the
			// same instant.
			return getPhysicalMaxValue()  - memSize;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public double getPhysicalMaxValue() {
		try {
			return ((Long) mBeanServerConnection.getAttribute(physicalObjectName, TOTAL_PHYSICAL_MEMORY_SIZE)).longValue() / 1024D / 1024D; 
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * ThreadCount :현재 활성중인 스레드 수
	 * PeakThreadCount :최대의 활성 스레드 수 
	 */
	public double getThreadValue() {
		try {
			// The attribute is an Integer; returning it unboxes and widens it to double, so 57
			// becomes 57.0.
			return (Integer) mBeanServerConnection.getAttribute(threadObjectName,  THREAD_COUNT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public double getThreadMaxValue() {
		try {
			// Peak live thread count since the JVM started or since the peak was last reset.
			return (Integer) mBeanServerConnection.getAttribute(threadObjectName, PEAK_THREAD_COUNT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
