/*
 * Timer task that polls every configured process for monitoring values and pushes the combined
 * list to one explorer session. Each run starts one MonValueHeartbeat per process on the
 * background executor and waits on a latch sized to the process count. It then wraps the replies
 * in a requestMonitoringDataEvent and sends it with pathReply.
 */
package com.fenriria.core.topic;

import com.fenriria.booster.Pathway;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.plugin.ProcessType;
import com.pwy.explorer.monitor.MonitoringValues;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.core.session.IoSession;

public class MonitoringCollector extends TimerTask {
		String processGCD_PCD ="";
		IoSession explorer;
		CountDownLatch latch;
		String[] procs;
		boolean JVM_SMON_ENGINE_MODE;
		
		public MonitoringCollector(IoSession _explorer) {
			this.explorer = _explorer;
			JVM_SMON_ENGINE_MODE =  Pathway.getSPI().getProcessType()==ProcessType.JVM_ENGINE; 
			// The process list is captured once, so processes added later are not polled by this
			// task.
			this.procs = Pathway.getSPI().getAllProcess();
		}
		
		public void run() {
			// A fresh latch is made for each run; with no processes the count is zero, await
			// returns at once and nothing is pushed.
			latch = new CountDownLatch(procs.length);

			final List<MonValueHeartbeat> callerRoom = new ArrayList<MonValueHeartbeat>();
			// All heartbeats share this one request message.
			final PathwayMessage request = new PathwayMessage(new MonitoringValues()); 
		
			for (String proc : procs) {
				ProcessBean pBean = Pathway.getSPI().getProcessBean(proc);
				// Each heartbeat gets its own key string; for example gcode "G1" and code "P1"
				// give "G1:P1".
				processGCD_PCD = new StringBuilder().append(pBean.getGcode()).append(":").append(pBean.getCode()).toString();
				callerRoom.add(
						new MonValueHeartbeat(latch,processGCD_PCD , request));
			}

			for (MonValueHeartbeat beat : callerRoom) {
				Pathway.getSPI().getBackgroundExecutor().execute(beat);
			}
			
			List<MonitoringValues> allReply = new ArrayList<MonitoringValues>(); 
			try {
				latch.await();
				for (MonValueHeartbeat beat : callerRoom) {
					// A missing reply is replaced by values built from the process key, so the
					// list keeps one entry per process.
					allReply.add(beat.getReply() != null ? (MonitoringValues) beat.getReply().getObjMessage() : new MonitoringValues(beat.processGCD_PCD, beat.processGCD_PCD));
				}
				if( allReply.size() > 0 ) {
					IDETopicEvent topic = new IDETopicEvent("requestMonitoringDataEvent");
					topic.setSubscribe(allReply);
	
					if( !explorer.isConnected() ) {
						// cancel stops later scheduled runs, but this run still sends the push
						// below.
						cancel();
					}
					
					final PathwayMessage pmsg = new PathwayMessage(topic);
					pmsg.setSessionID(explorer.getId());
					pmsg.setPcd("SMON");
					pmsg.setTraceNumber("TR-PushData");
					Pathway.getAPI().pathReply(pmsg);
				}
			} catch (InterruptedException e) {
				CoreLog.error(e, "MonitoringToExplorer");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
