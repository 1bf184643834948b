/*
 * Starts, stops and restarts pathway processes, either by running the runit.xml Ant script, whose
 * "run" target is used for a start, or inside this JVM through the TcpServer objects the SPI hands
 * out. Running JVMs are found through VMUtils and matched on a process name of the form "gcd:pcd",
 * where "n/a" stands for no group. A stop kills the first matching PID with the OS command and
 * waits for it to end, and a restart is a stop followed by a start. serverViewCommand and
 * serverViewCommandIPM turn a start or stop message into these calls, either for one process or
 * for every process of a group.
 */
package com.fenriria.process;

import com.fenriria.booster.Pathway;
import com.fenriria.config.ProcessBean;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.exception.PathwayRunTimeException;
import com.fenriria.sdk.utils.Constants;
import com.fenriria.sdk.utils.JavaForkOutputLogger;
import com.fenriria.sdk.utils.JavaProcessViewer;
import com.fenriria.sdk.utils.JvmInfo;
import com.fenriria.sdk.utils.VMUtils;
import com.fenriria.smon.SmonMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.springframework.util.StringUtils;

/**
 * Booster process (TcpServer)를 관리하는 유틸리티성 프로그램으로 프로세스 간의 관계(GCD)를
 * 고려하여 start, stop, restart이 일어날 수 있도록 script를 실행하는 프로그램이다.<p>
 * 
 * <code> invoke() </code>를 실행하면, <code>PWY_HOME/script/runit.xml</code> 파일을 로딩해서
 * 실행하게 된다.
 * 
 */
public class ProcessCommand {
	Project project;	
	/**
	 * The Windows command whose output getServiceNameX86 and displayServiceNameX86 read line by
	 * line.
	 */
	private static final String TASKLIST = "tasklist";
	private static final String KILL_WIN = "taskkill /F /PID ";

	/**
	 * 인자의 의미는 script/runit.xml에서 참조됩니다.
	 *  
	 * @param runit runit.xml 파일의 script target name
	 * @param gcdName 대상 Process의 그룹 이름
	 * @param pcdName 대상 Process의 이름
	 * @param port debug.port 시스템 속성으로 설정할 디버깅 포트
	 * @return script 실행에 성공하면 true, 실패하면 RuntimeException을 던진다
	 * @see [PWY_HOME]/script/runit.xml
	 */
	public static boolean invoke(String runit, String gcdName, String pcdName, String port) {
		// The port reaches the script only as a JVM-wide system property, so it stays set for
		// every later invoke in this JVM.
		System.setProperty("debug.port", port);
		return invoke(runit, gcdName, pcdName);
	}
	
	/**
	 * 
	 * @param runit runit.xml 파일의 script target name
	 * @param gcdName 대상 Process의 그룹 이름
	 * @param pcdName 대상 Process의 이름
	 * @return script 실행에 성공하면 true, 실패하면 RuntimeException을 던진다
	 * @see [PWY_HOME]/script/runit.xml
	 */
	public static boolean invoke(String runit, String gcdName, String pcdName) {
		boolean success = false;
		// A PWY_HOME already given, for example with -D, wins; the runtime root is only a
		// fallback, and the build file path below is built from it.
		if (System.getProperty("PWY_HOME") == null)
			System.setProperty("PWY_HOME", Constants.RUNTIME_ROOT);
		
		// project.init() below copies the system properties into the Ant project, so these values
		// must be set before it for runit.xml to see them as ${main-class}, ${gcd} and ${pcd}.
		System.setProperty("main-class", "com.fenriria.booster.Starter");
		System.setProperty("gcd", gcdName);
		System.setProperty("pcd", pcdName);
		// Forwards build messages at INFO level and above to this JVM's stdout and stderr.
		DefaultLogger consoleLogger = new JavaForkOutputLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		
		Project project = new Project();
		File buildFile = new File(System.getProperty("PWY_HOME")
				+ Constants.FILE_SEPARATOR + "script"
				+ Constants.FILE_SEPARATOR + "runit.xml");
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		project.addBuildListener(consoleLogger);
		
		try {
			// The steps follow the order Ant's own launcher uses: announce the start, init,
			// register the project helper, then parse the file into targets before any target can
			// run.
			project.fireBuildStarted();
			project.init();
			ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
			project.addReference("ant.projectHelper", projectHelper);
			projectHelper.parse(project, buildFile);
			
			// A null or blank target name falls back to the script's default target; " run " runs
			// target "run".
			String targetToExecute = (runit != null && runit.trim().length() > 0) ? runit.trim() : project.getDefaultTarget();

			project.executeTarget(targetToExecute);
			// The build-finished event is fired on both paths so the listener can end the build
			// log; null means success.
			project.fireBuildFinished(null);
			success = true;
		} catch (BuildException buildException) {
			project.fireBuildFinished(buildException);
			// Failure is always thrown and never returned, so a normal return always yields true.
			throw new RuntimeException("!!! Unable to restart the Process !!!",
					buildException);
		}
		
		return success;
	}
	
	
	/**
	 * Returns the first tasklist line that contains serverName as a plain substring, or null if no
	 * line does, and echoes every line it reads up to that point.
	 */
	private String getServiceNameX86(String serverName) throws IOException{
    	Process p = Runtime.getRuntime().exec(TASKLIST);
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null){
            System.out.println(line);
            if(line.contains(serverName)){
            	reader.close();
            	p.destroy();
            	return line;
            }
        }
        reader.close();
        return null;        
    }

	public static void displayServiceNameX86() throws IOException{
		Process p = Runtime.getRuntime().exec(TASKLIST);
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
	
        while ((line = reader.readLine()) != null){
            System.out.println(line);
        }
	}

	
    /**
     * Runs ps through a shell and returns the second column of the first line that contains
     * serverName, which is the PID; null when nothing matches, and any further matches are
     * ignored.
     */
    private String getPID(String serverName) throws IOException{
        Process process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "ps -ef | grep '"
                + serverName + "' | grep -v grep | awk '{print $2}'" });
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String pid = reader.readLine();

        process.destroy();
        
        return pid;
    }	
    
	/**
	 * True only for a JVM running the Starter main class under the ungrouped name "n/a:SMON".
	 */
	public static boolean localhostCheckSMON(){
		boolean ret = false;
		List vmList = VMUtils.getVMs();
		for (Iterator iter = vmList.iterator(); iter.hasNext();) {
			JvmInfo vm = (JvmInfo) iter.next();
			if(vm.getMainClass().equals("com.fenriria.booster.Starter") && vm.getProcessName().equals("n/a:SMON")) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static void displayPwyProcess(){
		List vmList = VMUtils.getVMs();
		for (Iterator iter = vmList.iterator(); iter.hasNext();) {
			JvmInfo vm = (JvmInfo) iter.next();
			System.out.println(vm.getMainClass() + " "
					+ vm.getProcessName() + " pid : "
					+ vm.getProcessId());
		}
	}
	
	/**
	 * Without a group the name is prefixed with "n/a", so alivePCD("SMON") matches the JVM named
	 * "n/a:SMON".
	 */
	public static boolean alivePCD(String pcdName) {
		return alivePCD("n/a", pcdName);
	}
	  
	/**
	 * Names must match exactly: for group "G1" and process "P1" only "G1:P1" counts.
	 */
	public static boolean alivePCD(String gcdName, String pcdName) {
		boolean ret = false;
		List vmList = VMUtils.getVMs();
		for (Iterator iter = vmList.iterator(); iter.hasNext();) {
			JvmInfo vm = (JvmInfo) iter.next();
			if(vm.getProcessName().equals(gcdName+":"+pcdName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the PID of the first JVM named "gcd:pcd", or -1 when none is found.
	 */
	public static int getPID(String gcdName, String pcdName) {
		int ret = -1;
		List vmList = VMUtils.getVMs();
		for (Iterator iter = vmList.iterator(); iter.hasNext();) {
			JvmInfo vm = (JvmInfo) iter.next();
			if(vm.getProcessName().equals(gcdName+":"+pcdName)) {
				ret = vm.getProcessId();
				break;
			}
		}
        return ret;
		
	}
	   
	/**
	 * Takes the full "gcd:pcd" name. If killing a match throws, the trace is printed and the
	 * search goes on to later JVMs with the same name.
	 */
	public static void killPCD(String gcdAndpcd) {
		boolean killed = false;
		JavaProcessViewer.toCoreLog();
		List vmList = VMUtils.getVMs();
		CoreLog.debug((vmList.isEmpty() ? "vm 없다" : "있다"));
		for (Iterator iter = vmList.iterator(); iter.hasNext();) {
			JvmInfo vm = (JvmInfo) iter.next();
			CoreLog.debug("vm.getProcessName() -->" + vm.getProcessName()+"<-");
			
			if(vm.getProcessName().equals(gcdAndpcd)) {
				try {
					ProcessCommand exec = new ProcessCommand();
					exec.killProcess(Integer.toString(vm.getProcessId()));
					System.out.println("kill PID : " + vm.getProcessId() + " Process : " + gcdAndpcd );
					killed = true;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// Leaving after the first successful kill means at most one JVM is killed per
				// call.
				break;
			}
		}
		if(killed == false) {
			// For an ungrouped name only the part after the colon is shown, so "n/a:SMON" prints
			// "SMON is already dead".
			System.out.println((gcdAndpcd.startsWith("n/a") ? gcdAndpcd.split(":")[1] : gcdAndpcd) +" is already dead");
		}
	}

	/**
	 * On Windows the process is killed with taskkill /F; elsewhere plain kill sends the default
	 * signal. waitFor only waits for that command, not for the target process. A processId that is
	 * not a number makes parseLong throw.
	 */
	public void killProcess(String processId) throws Exception{
        String osName = System.getProperty("os.name");
        if(osName.startsWith("Windows")){
            Runtime.getRuntime().exec("taskkill /F /PID " + processId).waitFor();
        }else{
            Runtime.getRuntime().exec("kill " + processId).waitFor();
        }
        // The command only asks the process to end: wait (10 s at most) until it has, so that a
        // start right after it (restart) does not find it alive.
        ProcessHandle.of(Long.parseLong(processId)).ifPresent(p -> p.onExit().completeOnTimeout(p, 10, TimeUnit.SECONDS).join());
    }
    
    /**
     * On Windows the PID is cut out of the matching tasklist line and taskkill is not waited for;
     * otherwise the first ps match is killed and waited for. Nothing is done when no line matches.
     */
    public void killProcessServiceName(String serverName) throws Exception{
        String osName = System.getProperty("os.name");
        if(osName.startsWith("Windows")){
        	String realServiceName = getServiceNameX86(serverName);
        	if(realServiceName != null){
        		// tasklist's columns: the image name in 25 characters, a blank, the PID in 8
        		Runtime.getRuntime().exec("taskkill /F /PID " + realServiceName.substring(25, 34).trim());
        	}
        }else{
        	String pid = getPID(serverName);
        	if(pid != null){
        		Runtime.getRuntime().exec("kill " + pid).waitFor();
        	}
        }
    }
    
    /**
     * On Windows the line goes through cmd.exe /c, so shell syntax works; elsewhere exec splits it
     * on whitespace with no shell. It returns true once the process has been started, not when it
     * ends, and false only when starting throws.
     */
    public static boolean launch(String commandLine) {
    	try{
    		String sOS;
    	    sOS = System.getProperty("os.name");
    	    sOS = sOS.toLowerCase();
    	    
    	    if(sOS.indexOf("window") >= 0) {
    	       String[] msCommand = {"cmd.exe", "/c", commandLine};
    	       Runtime.getRuntime().exec(msCommand);
    	    }else if(sOS.indexOf("window") < 0) { 
    	       Runtime.getRuntime().exec(commandLine);
    	    }
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	      
	/**
	 * Starts every configured process whose group code equals gcdName; a failure for one process
	 * is printed and the others are still started.
	 */
	public static void startg(String gcdName) {
		String[] pcds = Pathway.getSPI().getAllProcess();
		for (String pcd : pcds) {
			ProcessBean pbean = Pathway.getSPI().getProcessBean(pcd);
			if (pbean.getGcode() != null && pbean.getGcode().equals(gcdName)) {
				try {
					start(gcdName, pbean.getCode());
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}

	public static void start(String pcdName) throws IOException {
		start("n/a", pcdName);
	}
	  
	public static void start(String gcdName, String pcdName) {
		// Refuses a second instance with the same name; the message leaves out the "n/a:" prefix,
		// for example "SMON is running already".
		if(alivePCD(gcdName, pcdName))
			throw new PathwayRunTimeException((gcdName.equals("n/a") ? "" : gcdName+":")+pcdName+" is running already");	
		
		invoke("run", gcdName, pcdName);
	}
	
	public static void restart(String pcdName) {
		restart("n/a", pcdName);
	}

	public static void restart(String gcdName, String pcdName) {
		// If the old JVM is still alive after killProcess has waited, start throws
		// PathwayRunTimeException, which is printed and then rethrown.
		stop(gcdName, pcdName);
		try {
			start(gcdName, pcdName);
		} catch (PathwayRunTimeException e) {
			e.printStackTrace();
			throw e;
		}
	}
	  
	public static void stop(String pcdName) {
		stop("n/a", pcdName);
	}
	  
	public static void stop(String gcdName, String pcdName) {
		// Joins the two names into the "gcd:pcd" form that killPCD compares against.
		killPCD(gcdName+":"+pcdName);
	}
	  
	public static void stopg(String gcdName) throws IOException {
		String[] pcds = Pathway.getSPI().getAllProcess();
		for (String pcd : pcds) {
			ProcessBean pbean = Pathway.getSPI().getProcessBean(pcd);
			if (pbean.getGcode() != null && pbean.getGcode().equals(gcdName)) {
				stop(gcdName, pbean.getCode());
			}
		}
	}
	// server view util. 
	public static void serverViewCommand(String traceNumber, SmonMessage recvFromExplorer) throws IOException{
		// command and gcd must not be null, since they are trimmed. A pcd that is null or "n/a"
		// means the whole group, and any command other than start or stop does nothing.
		String command = recvFromExplorer.command.trim();
		String gcd = recvFromExplorer.gcd.trim();
		String pcd = recvFromExplorer.pcd == null ? null : recvFromExplorer.pcd.trim();
		boolean group = pcd == null ? true : pcd.equals("n/a");
		if(command.equals("start")  && group){
			startg(gcd);
		}else if(command.equals("start") && !group){
			start(gcd,pcd);
		}else if(command.equals("stop") && group){
			stopg(gcd);
		}else if(command.equals("stop") && !group){
			stop(gcd, pcd);
		}
	}
	// server view util. 
	public static void serverViewCommandIPM(String traceNumber, SmonMessage recvFromExplorer) throws IOException{
		// Uses the same dispatch as serverViewCommand but acts on the TcpServer objects in this
		// JVM, and passes traceNumber on to each SMON report.
		String command = recvFromExplorer.command.trim();
		String gcd = recvFromExplorer.gcd.trim();
		String pcd = recvFromExplorer.pcd == null ? null : recvFromExplorer.pcd.trim();
		boolean group = pcd == null ? true : pcd.equals("n/a");
		// Prints this JVM's own PID, or -1 when it cannot be read.
		System.out.println("다음 " + getPID());
		if(command.equals("start")  && group){
			startgIPM(traceNumber, gcd);
		}else if(command.equals("start") && !group){
			startIPM(traceNumber, gcd,pcd);
		}else if(command.equals("stop") && group){
			stopgIPM(traceNumber, gcd);
		}else if(command.equals("stop") && !group){
			stopIPM(traceNumber, gcd, pcd);
		}
	}
	
	
	
	/**
	 * Stops each process of the group in this JVM, pausing 0.2 s after each one.
	 */
	private static void stopgIPM(String traceNumber, String gcd) throws IOException {
		String[] pcds = Pathway.getSPI().getAllProcess();
		for (String pcd : pcds) {
			ProcessBean pbean = Pathway.getSPI().getProcessBean(pcd);
			if (!pbean.getGcode().equals(gcd)) {
				continue;
			}
			stopIPM(traceNumber, gcd, pbean.getCode());
			try {
		        Thread.currentThread().sleep(200L);// 0.2 seconds
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }			
		}
	}

	private static void stopIPM(String traceNumber, String gcd, String pcd) {
		// Stops the server only if it is running, but always reports "stop" to SMON with the
		// configured port.
		TcpServer process = Pathway.getSPI().getTcpServer(gcd+":"+pcd);
		if(process.isRunning()) {
			process.stop();
		}
		Pathway.getSPI().reportSMon("stop", gcd, pcd, process.getAttr().getPort(), traceNumber);
	}	
	
	/**
	 * Starts each process of the group in this JVM, pausing 0.2 s before each one.
	 */
	private static void startgIPM(String traceNumber, String gcd) throws IOException {
		String[] pcds = Pathway.getSPI().getAllProcess();
		int pid = getPID();
		for (String pcd : pcds) {
			ProcessBean pbean = Pathway.getSPI().getProcessBean(pcd);
			if (pbean.getGcode() != null && pbean.getGcode().equals(gcd)) {
				try {
	            	Thread.currentThread().sleep(200L);// 0.2 seconds
	            } catch (InterruptedException e) {
	            	e.printStackTrace();
	            }
				startIPM(traceNumber, gcd, pbean.getCode());
			}
		}
	}

	private static void startIPM(String traceNumber, String gcd, String pcd) throws IOException {
		// Starts the server only if it is not running, but always reports "start" to SMON.
		TcpServer process = Pathway.getSPI().getTcpServer(gcd+":"+pcd);
		if(!process.isRunning()) {
			process.start();
		}
		Pathway.getSPI().reportSMon("start", gcd, pcd, process.getAttr().getPort(), traceNumber);		
	}	

	
	/**
	 * Reflection failures inside VMUtils are printed and lead to -1 instead of a PID.
	 */
	public static int getPID() {
		int pid = -1;
		try {
			pid = VMUtils.getSelfPID();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return pid;
	}	
	
	/**
	 * True when netstat output filtered by findstr for ":10000" yields any bytes. Only one read of
	 * at most 200 bytes is made; a read of -1 is clamped to 0, which gives an empty string and so
	 * false.
	 */
	public static boolean aliveNetStarEngineforWindows() {
		boolean ret = false;
		try {
			ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C","netstat -a -n -o | findstr :10000");
			Process process = builder.start();
			process.waitFor();
			byte[] bo = new byte[200];
			int read = process.getInputStream().read(bo);
			process.getInputStream().close();
			process.destroy();
			String relines = new String(bo, 0, Math.max(read, 0));
			if(!StringUtils.isEmpty(relines))
				ret = true;
			else
				ret = false;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Prints the tasklist output, then whether an ungrouped SMON JVM is running.
	 */
	public static void main(String[] args) throws IOException {
		displayServiceNameX86();
		if (alivePCD("SMON")) System.out.println("localhost is smon running");
		else System.out.println("localhost is smon not running");
	}

}
