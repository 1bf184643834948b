package com.fenriria.core.topic;

import com.google.common.eventbus.AsyncEventBus;
import com.fenriria.config.AnchorBean;
import com.fenriria.config.ConnectorBean;
import com.fenriria.core.connector.Connector;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.exception.PathwayConfigException;

import java.util.concurrent.Executors;

import org.apache.mina.core.session.IoSession;

/**
 * 수신한 토픽 이벤트를 등록된 리스너들에게 EventBus로 전달한다
 * 
 */
public class Receiver extends Connector {

	/**
	 * Cached pool. Listeners run on pool threads, apart from the thread that calls
	 * messageReceived.
	 */
	private AsyncEventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool());
	private PathwayMessage subscribeRequest;
	
	/**
	 * Connects at once. subscribeRequest is kept so start can send it later.
	 */
	public Receiver(String connName,  PathwayMessage subscribeRequest) throws PathwayConfigException{
		super(connName);
		this.subscribeRequest = subscribeRequest;
		connect();
	}
	/**
	 * 커넥터와 앵커 설정을 직접 지정하여 생성
	 * @param name
	 * @param remoteIp
	 * @param remotePort
	 * @param idleTime
	 * @param logPlain
	 * @param serviceDirforAnchor
	 * @param pmoClassNameforAnchor
	 */
	public Receiver(String name,  String remoteIp,  String remotePort ,   String idleTime, boolean logPlain , String serviceDirforAnchor, String pmoClassNameforAnchor ) {
		// This constructor leaves subscribeRequest null and does not connect.
		super(new ConnectorBean(name,remoteIp,remotePort,"laterSetting"),
				 new AnchorBean("anchor:"+name,idleTime,(logPlain ? "PlainLog" : "HexLog"),serviceDirforAnchor, pmoClassNameforAnchor));
	}
	
	/**
	 * Sends the subscription once and waits for no reply. Register listeners first: events posted
	 * while none are registered reach no one.
	 */
	public void start() throws Exception {
		// 발행자 -> 구독자들 신청  1회
		callNoWait(subscribeRequest);
	}
	
	public void addListener(Object listener) {
		eventBus.register(listener);
	}
	
	/**
	 * resultSet must be a PathwayMessage. A payload that is not an IDETopicEvent fails the cast
	 * before it is posted.
	 */
	public void messageReceived(final IoSession session, final Object resultSet) throws Exception {
		if( ((PathwayMessage)resultSet).getObjMessage() == null ) {
			CoreLog.fatal(new StringBuilder("Subcribe(").append(getName()).append(") : 여기에 오면 절대 안됨").toString());
		} else {
			IDETopicEvent objMessage = (IDETopicEvent) ((PathwayMessage)resultSet).getObjMessage();
		}
		// AsyncEventBus hands the payload to every registered subscriber method whose parameter
		// type accepts it.
		eventBus.post(((PathwayMessage)resultSet).getObjMessage());
	}

	public void sessionClosed(IoSession session) {
		CoreLog.debug(new StringBuilder("Subcribe(").append(getName()).append(") : disconnected").toString());
	}

}
