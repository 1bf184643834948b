package com.fenriria.monitor2;

import com.fenriria.booster.Pathway;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.plugin.ProcessType;
import com.fenriria.sdk.utils.TailerListenerAdapter;

import org.apache.log4j.Logger;

public class LoggerListener extends TailerListenerAdapter
{
	private String topicName; 
	private String loggerName; // core, mon
	private String logFileName; //모니터링할 파일명
	
	private String sname;
	private String gcd;
	private String pcd;
	
	public LoggerListener(String loggerName, String topicName, String logFileName, String sname, String gcd, String pcd)
	{
		this.loggerName = loggerName;
		this.topicName = topicName;
		this.logFileName = logFileName;
		this.sname = sname;
		this.gcd = gcd;
		this.pcd = pcd;
	}

	/**
	 * Writes the line to the logger named loggerName, then sends it to the IDE tagged with
	 * topicName, sname, gcd and pcd.
	 */
	@Override
	public void handle(String line) {
		
		// 프로세스별 로거파일 내용 출력
		Logger.getLogger(loggerName).info(line);

		// In IPM_ENGINE processes the service name is looked up on every line, so each topic
		// carries the current name for gcd and pcd.
		if(Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE) {
			// sname 재셋팅
			this.sname = Pathway.getSPI().getServiceName(gcd, pcd);
		}
		
		// line 기반 IDE 전송용 이벤트 생성
		IDETopicEvent topic = new IDETopicEvent(topicName, this.sname, gcd, pcd);
		topic.setSubscribe(line);
		Pathway.getSPI().getNotifyTopicToExplorer().notifyTopic(topic);
	}

	
	
	
	
	public String getTopicName() {
		return topicName;
	}


	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * Read on each handled line, so a change applies from the next line on.
	 */
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
	
	public String getPcd() {
		return pcd;
	}

	public void setPcd(String pcd) {
		this.pcd = pcd;
	}


}
