/*
 * Builds ServerViewModel snapshots of configured processes and connectors, using the local jvmstat
 * monitor to tell which processes are running. getVMs attaches read-only to each local JVM, keeps
 * those whose command line is the Starter class, and names each "gcd:pcd" from its -DGCD and -DPCD
 * arguments. The three getServerViewModel overloads read processes and connectors through
 * Pathway.getSPI(). The first takes pid and state from its caller, the second checks one process
 * against getVMs, and the third checks every process. getSelfPID reads the current process id
 * through reflection.
 */
package com.fenriria.sdk.utils;

import com.fenriria.booster.Pathway;
import com.fenriria.config.ConnectorBean;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.topic.ConnectorModel;
import com.fenriria.core.topic.ProcessModel;
import com.fenriria.core.topic.ServerViewModel;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.MonitoredVmUtil;
import sun.jvmstat.monitor.VmIdentifier;

/**
 * Looks up local JVMs launched through com.fenriria.booster.Starter and matches them to configured
 * processes by the key "gcode:code".
 */
public class VMUtils {
	/**
	 * Builds a model for the one process whose "gcode:code" equals matchKey, taking pid and
	 * running state from the caller rather than from a JVM scan; returns null when no process
	 * matches, and a pid that is not an int throws NumberFormatException.
	 */
	public static ServerViewModel getServerViewModel(String command,
			String matchKey, String pid) {
		ProcessBean pBean = null;
		boolean running;
		ServerViewModel model;
		ProcessModel processModel;
		String[] procArray;
		model = new ServerViewModel();
		procArray = Pathway.getSPI().getAllProcess();
		// The loop leaves pBean at the match, or at the last bean when none matches, which is why
		// the key is tested again after it.
		for (String proc : procArray) {
			pBean = Pathway.getSPI().getProcessBean(proc);
			// A null gcode is set to "n/a" on the bean, so the key becomes e.g. "n/a:P01", the
			// same form getVMs gives JVMs started without -DGCD.
			if (pBean.getGcode() == null)
				pBean.setGcode("n/a");
			if (matchKey.equals(pBean.getGcode() + ":" + pBean.getCode())) {
				break;
			}
		}
		if (!matchKey.equals(pBean.getGcode() + ":" + pBean.getCode())) {
			return null;
		}
		// Only the command "start" marks the process running; "stop" or anything else gives false.
		running = command.equals("start")?true:false;
		processModel = new ProcessModel(pBean,Integer.parseInt(pid),running);
		model.allProcess.add(processModel);
		
		procArray = Pathway.getSPI().getAllConnector();
		for (String connectorName : procArray) {
			ConnectorBean cBean = Pathway.getSPI().getConnectorBean(connectorName);
			// Each port string goes through Integer.parseInt, so a non-numeric port throws
			// NumberFormatException.
			model.allConnector.add(new ConnectorModel(cBean.getName(), cBean
					.getIp(), Integer.parseInt(cBean.getPort()), cBean
					.getAnchor()));
		}
		// This engine type marks the caller-driven model, as against JVM_SMON_ENGINE from the
		// scan-based overload.
		model.enginProcessType = "IPM_SMON_ENGINE";
		return model;
	}
	
	/**
	 * Same process lookup as the three-argument overload, but pid and state come from getVMs:
	 * running when a Starter JVM is named matchKey, otherwise pid -1 and not running; null when no
	 * configured process matches.
	 */
	public static ServerViewModel getServerViewModel(String matchKey) {
		int pid = -1;
		boolean running = false;
		ProcessBean pBean = null;
		ServerViewModel model;
		ProcessModel processModel;
		String[] procArray;
		model = new ServerViewModel();
		procArray = Pathway.getSPI().getAllProcess();
		List<JvmInfo> jvmInfos = null;
		jvmInfos = VMUtils.getVMs();
		for (String proc : procArray) {
			pBean = Pathway.getSPI().getProcessBean(proc);
			if (pBean.getGcode() == null)
				pBean.setGcode("n/a");
			if (matchKey.equals(pBean.getGcode() + ":" + pBean.getCode())) {
				break;
			}
		}
		if (!matchKey.equals(pBean.getGcode() + ":" + pBean.getCode())) {
			return null;
		}
		// The first JVM with the name wins; later JVMs with the same name are ignored.
		for (JvmInfo jvmInfo : jvmInfos) {
			if (jvmInfo.getProcessName().equals(matchKey)) {
				running = true;
				pid = jvmInfo.getProcessId();
				break;
			}
		}

		processModel = new ProcessModel(pBean, pid, running);
		model.allProcess.add(processModel);

		procArray = Pathway.getSPI().getAllConnector();
		for (String connectorName : procArray) {
			ConnectorBean cBean = Pathway.getSPI().getConnectorBean(connectorName);
			model.allConnector.add(new ConnectorModel(cBean.getName(), cBean
					.getIp(), Integer.parseInt(cBean.getPort()), cBean
					.getAnchor()));
		}
		model.enginProcessType = "JVM_SMON_ENGINE";
		return model;
	}

	/**
	 * Builds a model for every configured process in SPI order, each with the pid of the first
	 * Starter JVM named "gcode:proc", or -1 and not running; no engine type is set.
	 */
	public static ServerViewModel getServerViewModel() {
		ServerViewModel model = new ServerViewModel();
		ProcessBean pBean = null;
		ProcessModel processModel = null;
		boolean running;
		String[] procArray = Pathway.getSPI().getAllProcess();

		List<JvmInfo> jvmInfos = VMUtils.getVMs();
		for (String proc : procArray) {
			running = false;
			pBean = Pathway.getSPI().getProcessBean(proc);
			for (JvmInfo jvmInfo : jvmInfos) {
				// The key uses the process name from getAllProcess, not getCode; with a null gcode
				// the first test matches "n/a:P01", since the concatenation alone would give
				// "null:P01".
				if((pBean.getGcode()==null && jvmInfo.getProcessName().equals("n/a:" + proc)) 
						|| jvmInfo.getProcessName().equals(pBean.getGcode() + ":" + proc)) {
					running = true;
					processModel = new ProcessModel(pBean,jvmInfo.getProcessId(),running);
					model.allProcess.add(processModel);
					break;
				}
			}
			// Each configured process gets exactly one ProcessModel, running or not.
			if(!running) {
				processModel = new ProcessModel(pBean, -1, running);
				model.allProcess.add(processModel);
			}
		}

		procArray = Pathway.getSPI().getAllConnector();
		for (String connectorName : procArray) {
			ConnectorBean cBean = Pathway.getSPI().getConnectorBean(connectorName);
			model.allConnector.add(new ConnectorModel(cBean.getName(), cBean
					.getIp(), Integer.parseInt(cBean.getPort()), cBean
					.getAnchor()));
		}
		return model;
	}

	/**
	 * Returns one JvmInfo per local Starter JVM; a JVM that cannot be read is printed and skipped,
	 * while host-level failures surface as IllegalStateException from the helpers.
	 */
	public static List<JvmInfo> getVMs() {
		List<JvmInfo> jvmInfos = new ArrayList<JvmInfo>();

		MonitoredHost monitoredHost = getHost();

		Set<Integer> processIds = getActiveJavaPid(monitoredHost);

		for (Integer pid : processIds) {
			MonitoredVm vm = null;
			try {
				vm = getMonitoredVm(monitoredHost, pid);
				JvmInfo info = createJvmInfo(pid, vm);
				String commandLine = MonitoredVmUtil.commandLine(vm);
				// Exact equality keeps only JVMs whose recorded command is the Starter class name
				// alone.
				if (commandLine.equals("com.fenriria.booster.Starter")) {
					String gcd = null, pcd = null;
					// Arguments split on single spaces: "-DGCD=G1 -DPCD=P01 -Xmx512m" gives gcd
					// "G1" and pcd "P01", so the name is "G1:P01"; a missing -DPCD leaves
					// "G1:null".
					String[] vmargs = info.getJvmArguments().split(" ");
					for (String vmArg : vmargs) {
						if (vmArg.startsWith("-DGCD=")) {
							gcd = vmArg.split("=")[1];
						} else if (vmArg.startsWith("-DPCD=")) {
							pcd = vmArg.split("=")[1];
						}
					}
					// A missing -DGCD becomes "n/a", the placeholder the getServerViewModel
					// overloads use for a null gcode.
					gcd = (gcd == null) ? "n/a" : gcd;
					info.setProcessName(gcd + ":" + pcd);
					jvmInfos.add(info);
				}
			} catch (MonitorException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} finally {
				// Every attached JVM is detached: a Starter, any other JVM, or one whose read failed.
				if (vm != null) {
					vm.detach();
				}
			}

		}

		return jvmInfos;
	}

	/**
	 * Each call creates a new MonitoredHost for localhost; both lookup failures become
	 * IllegalStateException.
	 */
	private static MonitoredHost getHost() {
		MonitoredHost monitoredHost = null;
		try {
			HostIdentifier hostId = new HostIdentifier("localhost");
			monitoredHost = MonitoredHost.getMonitoredHost(hostId);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("fail to indentify localhost", e);
		} catch (MonitorException e) {
			throw new IllegalStateException("fail to monitor localhost", e);
		}
		return monitoredHost;
	}

	private static Set<Integer> getActiveJavaPid(MonitoredHost monitoredHost) {
		Set<Integer> processIds = null;
		try {
			processIds = monitoredHost.activeVms();
		} catch (MonitorException e) {
			throw new IllegalStateException("fail to get pid", e);
		}
		return processIds;
	}

	private static MonitoredVm getMonitoredVm(MonitoredHost monitoredHost,
			Integer pid) throws URISyntaxException, MonitorException {
		// For pid 1234 this builds "//1234?mode=r", a read-only identifier for that local JVM.
		String vmId = "//" + pid + "?mode=r";
		VmIdentifier id = new VmIdentifier(vmId);
		return monitoredHost.getMonitoredVm(id, 0);
	}

	private static JvmInfo createJvmInfo(Integer pid, MonitoredVm vm)
			throws MonitorException {
		JvmInfo info = new JvmInfo();
		info.setProcessId(pid);
		// Passing true asks for the full main class name.
		info.setMainClass(MonitoredVmUtil.mainClass(vm, true));
		info.setMainArguments(MonitoredVmUtil.mainArgs(vm));
		info.setJvmArguments(MonitoredVmUtil.jvmArgs(vm));
		info.setJvmFlags(MonitoredVmUtil.jvmFlags(vm));
		return info;
	}

	/**
	 * Reads the private "jvm" field of the runtime management bean and invokes its getProcessId
	 * reflectively; on a runtime lacking that field or method, the matching reflection exception
	 * is thrown.
	 */
	public static int getSelfPID() throws java.lang.NoSuchFieldException,
			java.lang.SecurityException, java.lang.IllegalArgumentException,
			java.lang.IllegalAccessException, java.lang.NoSuchMethodException,
			java.lang.reflect.InvocationTargetException {
		java.lang.management.RuntimeMXBean runtime = java.lang.management.ManagementFactory
				.getRuntimeMXBean();
		java.lang.reflect.Field jvm = runtime.getClass().getDeclaredField("jvm");
		jvm.setAccessible(true);
		sun.management.VMManagement mgmt = (sun.management.VMManagement) jvm
				.get(runtime);
		java.lang.reflect.Method pid_method = mgmt.getClass()
				.getDeclaredMethod("getProcessId");
		pid_method.setAccessible(true);

		return (Integer) pid_method.invoke(mgmt);
	}

}
