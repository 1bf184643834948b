/*
 * Broadcasts each queued topic event to every session registered under requestServerViewDataEvent.
 * notifyTopic only enqueues. run, started on its own thread, loops forever taking one event at a
 * time and sending it to each session as an SMON push through pathReply.
 */
package com.fenriria.core.topic;

import com.google.common.collect.Queues;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 모든 IDE접속 클라이언트로 동일한 이벤트를 통지합니다
 *
 */
public class NotifyTopicToExplorer implements Runnable {
	/**
	 * Unbounded queue. offer never rejects a topic, and notifyTopic never blocks.
	 */
	LinkedBlockingQueue<IDETopicEvent> queue;
	public NotifyTopicToExplorer() {
		queue = Queues.newLinkedBlockingQueue();
	}
	
	public void notifyTopic(IDETopicEvent topic) {
		queue.offer(topic);
	}

	public void run() {
		IDETopicEvent topic;
		
		while (true) {
			try {
				topic = queue.take();
				// The session list is looked up for each event, so sessions that subscribe later
				// receive later events.
				List<Long> topicServerViewSessions = Topic.getInstance().select("requestServerViewDataEvent");
				
				//모든 클라이언트로 동일한 데이터 행을 push
				if( topicServerViewSessions != null ) {
					for (Long sessionID : topicServerViewSessions) {
						if(topic.getSubscribe() instanceof String ){
							// "0x"로 시작하는 문자열 이벤트는 통지하지 않음
							if( ((String)topic.getSubscribe()).startsWith("0x") ) { continue; }
						}
						CoreLog.debug(new StringBuilder("EXP 통지  : ").append(sessionID).append(", Topic :  ").append(topic.getSubscribe()).toString());

						final PathwayMessage pmsg = new PathwayMessage(topic);
						pmsg.setSessionID(sessionID);
						pmsg.setPcd("SMON");
						pmsg.setTraceNumber("TR-PushData");
						// A send failure for one session is printed, and the loop moves on to the
						// next session.
						try {
							Pathway.getAPI().pathReply(pmsg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// The log text carries the class name, this object's hashCode and the position
					// of this call taken from a fresh stack trace; afterwards all Topic keys are
					// dumped.
					CoreLog.debug(String.format("%s at %s(hashCode->%d, lineNumber->%d)", "통보대상 EXP가 없습니다", this.getClass().getName(), hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));
					Topic.getInstance().printAllKey();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		
	}

	
}
