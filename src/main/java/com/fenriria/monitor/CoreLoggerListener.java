package com.fenriria.monitor;

import com.fenriria.booster.Pathway;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.sdk.utils.TailerListenerAdapter;

import org.apache.log4j.Logger;

/**
 * 모니터링 중인 로그 파일의 새 라인을 core 로거에 기록하고 IDE 로 전달한다.
 */
public class CoreLoggerListener extends TailerListenerAdapter
{
	private String logFileName; //모니터링할 파일명
	private String pcd;

	public CoreLoggerListener(String logFileName,  String pcd)
	{
		this.logFileName = logFileName;
		this.pcd = pcd;
	}

	public String getLogFileName() {
		return logFileName;
	}
	
	public String getPcd() {
		return pcd;
	}

	/**
	 * Each new line is written to the "core" log first, then sent to the IDE as a
	 * requestLoggerDataEvent topic that carries the line.
	 */
	@Override
	public void handle(String line) {
		Logger.getLogger("core").info(line);

		// line 기반 IDE 전송용 이벤트 생성
		IDETopicEvent topic = new IDETopicEvent("requestLoggerDataEvent");
		topic.setSubscribe(line);
		Pathway.getSPI().getNotifyTopicToExplorer().notifyTopic(topic);
	}
}
