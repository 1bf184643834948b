package com.fenriria.monitor2;

import com.fenriria.booster.Pathway;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.plugin.ProcessType;
import com.fenriria.sdk.utils.TailerListenerAdapter;

import org.apache.log4j.Logger;

public class LoggerListener extends TailerListenerAdapter
{
	private String loggerType; 
	private String loggerName; // core, mon
	private String logFileName; //모니터링할 파일명
	
	private String sname;
	private String gcd;
	private String pcd;
	
	public LoggerListener(String loggerName, String loggerType, String logFileName, String sname, String gcd, String pcd)
	{
		this.loggerName = loggerName;
		this.loggerType = loggerType;
		this.logFileName = logFileName;
		this.sname = sname;
		this.gcd = gcd;
		this.pcd = pcd;
	}

	/**
	 * Writes the line to the logger named loggerName, then sends it to the IDE tagged with
	 * loggerType, sname, gcd and pcd.
	 */
	@Override
	public void handle(String xline) {
		
		// 프로세스별 로거파일 내용 출력
		Logger.getLogger(loggerName).info(xline);

		// In IPM_ENGINE processes the service name is looked up on every line, so each topic
		// carries the current name for gcd and pcd.
		if(Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE) {
			// sname 재셋팅
			this.sname = Pathway.getSPI().getServiceName(gcd, pcd);
		}
		
		// xline 기반 IDE 전송용 이벤트 생성
		IDETopicEvent topic = new IDETopicEvent(loggerType, this.sname, gcd, pcd);
		topic.setSubscribe(xline);
		Pathway.getSPI().getNotifyTopicToExplorer().notity(topic);
	}

	
	
	
	
	public String getLoggerType() {
		return loggerType;
	}


	public void setLoggerType(String loggerType) {
		this.loggerType = loggerType;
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
