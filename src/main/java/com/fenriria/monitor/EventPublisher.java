/*
 * Samples process CPU, thread, heap and file-descriptor figures each time its timer fires, then
 * posts them to the SystemMonitor as a PROCESS_EVENT SysEvent. The constructor records a starting
 * uptime and process CPU time. Each run measures the change since the previous run and then moves
 * that baseline forward, so the CPU figure covers only the last interval.
 */
package com.fenriria.monitor;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.TimerTask;

public class EventPublisher extends TimerTask {

    private SystemMonitor sysmon;

    private com.sun.management.OperatingSystemMXBean operatingSystemMXBean;
    private RuntimeMXBean runtimeMXBean;

    private int availableProcessors;
    private long prevUpTime;
    private long prevProcessCpuTime;

    public EventPublisher(SystemMonitor sysmon) {

        this.sysmon = sysmon;

        operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        availableProcessors = operatingSystemMXBean.getAvailableProcessors();
        prevUpTime = runtimeMXBean.getUptime();
        prevProcessCpuTime = operatingSystemMXBean.getProcessCpuTime();

    }

    public void run() {
    	
        // Session and queue counts are not measured here and always go out as 0.
        int sessionCount = 0;
        int queueCount = 0;

        long upTime = runtimeMXBean.getUptime();
        long processCpuTime = operatingSystemMXBean.getProcessCpuTime();

        long elapsedCpu = processCpuTime - prevProcessCpuTime;
        long elapsedTime = upTime - prevUpTime;

        String pid = runtimeMXBean.getName().split("@")[0];

        // elapsedCpu is in nanoseconds and elapsedTime in milliseconds, so dividing by
        // elapsedTime*10000*processors gives a percent of all processors, capped at 99. For
        // example, 500,000,000 ns of CPU over 1000 ms on 2 processors gives 5e8/2e7 = 25.
        double cpuUsage = Math.min(99F, elapsedCpu / (elapsedTime * 10000F * availableProcessors));
        // Rounds to two decimals: 12.3456 becomes 1234.56, which rounds to 1235, which becomes
        // 12.35.
        cpuUsage = Math.round(cpuUsage*Math.pow(10,2))/Math.pow(10,2);

        prevUpTime = upTime;
        prevProcessCpuTime = processCpuTime;
        
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        
    	int  threadCount       = threadMXBean.getThreadCount();  
    	int  peakThreadCount   = threadMXBean.getPeakThreadCount(); 

    	MemoryMXBean  memoryMXBean  = ManagementFactory.getMemoryMXBean();
    	MemoryUsage   heapMemUsage  = memoryMXBean.getHeapMemoryUsage();
    	
    	// Integer division truncates to whole MiB. If getMax reports -1 because no maximum is
    	// defined, -1/1024/1024 evaluates to 0.
    	long heapUsed = heapMemUsage.getUsed() / 1024 / 1024;
    	long heapMax  = heapMemUsage.getMax()  / 1024 / 1024 ;
    	
    	/* Number of Open File Descriptor */
    	long fdOpenCnt = 0;
    	long fdMaxCnt = 0;
    	
    	// The descriptor counts exist only on the Unix bean; on other platforms both counts are
    	// sent as 0.
    	if (operatingSystemMXBean instanceof UnixOperatingSystemMXBean) {
    	    fdOpenCnt = ((UnixOperatingSystemMXBean) operatingSystemMXBean).getOpenFileDescriptorCount();
    	    fdMaxCnt = ((UnixOperatingSystemMXBean) operatingSystemMXBean).getMaxFileDescriptorCount();
    	}

        SysEvent event = new SysEvent(EventType.PROCESS_EVENT,sessionCount,queueCount,cpuUsage
        		,fdOpenCnt, fdMaxCnt ,threadCount, peakThreadCount, heapMax ,heapUsed);
        sysmon.invokeEvent(event);
    }
}
