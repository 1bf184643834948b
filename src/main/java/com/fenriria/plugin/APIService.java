/*
 * Sends messages to named endpoints over Connectors borrowed from the SPI's connector pool, and
 * writes replies back to TCP sessions. The short overloads read a timeout property in seconds,
 * convert it to milliseconds and delegate. Before delegating they wrap a byte array in an IoBuffer
 * or a TopMessage in a PathwayMessage. The full call paths invalidate the connector and rethrow
 * when the call throws, and otherwise return it to the pool. ASyncCall hands the connector back
 * right after sending, callNoWait runs on a background executor, and pathReply writes to the
 * session found by gcd, pcd and session id.
 */
package com.fenriria.plugin;

import com.fenriria.booster.Pathway;
import com.fenriria.config.ConnectorBean;
import com.fenriria.core.connector.Connector;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.TopMessage;
import com.fenriria.filter.DumpFilter;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.process.TcpServer;
import com.fenriria.sdk.exception.EndpointPoolException;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup a fresh instance, so each one has its own name and its
 * own lock for testCallAPI.
 */
@Service(value = "apiService")
@Scope(value ="prototype")
public class APIService implements AbstractAPI{
	String name = "APIService";
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
	public APIService() {
		
	}
	@PostConstruct
	public void init() {
		
	}
	
	//syncCall   Connector Pool 이용 
	// 메시지 :: byte[], 대기 시간은 설정값(초)
	public Object syncCall(String endpoint, byte[] request ) throws Exception  {
		// The value stays in seconds here because the overload it calls does the conversion: the
		// default 10 becomes 10000 ms.
		int timeout = (Integer) Pathway.getSPI().getProperty("runtime.syncCall.waitTimeoutSecs", Integer.class, 10);
		return syncCall(endpoint, request, timeout);
	}
	
	//syncCall   Connector Pool 이용
	// 메시지 :: byte[]를 IoBuffer로 변환, 대기 시간(초)
	public Object syncCall(String endpoint, byte[] request, int timeoutSecs) throws Exception{
		// The buffer is sized to the request exactly and flipped after the put, so it reads from
		// position 0 up to the request length; a null request fails here.
		IoBuffer convertIoBuffer = IoBuffer.allocate(request.length);
		convertIoBuffer.put(request);
		convertIoBuffer.flip();
		return syncCall(endpoint, Pathway.getSPI().generatorTRNum(), convertIoBuffer, timeoutSecs*1000);
	}
	
	//syncCall   Connector Pool 이용
	public Object syncCall(String endpoint, String trcode, IoBuffer ibuf, int timeoutMs) throws Exception{
		
		Connector conn = null;
		Object ret = null;
		// A borrowed connector gets one pool call: invalidateObject when the call throws,
		// returnObject when it completes.
		conn = Pathway.getSPI().getConnectorPool().borrowObject(endpoint);
		if(conn == null) {
			throw new EndpointPoolException("Check endpoint : " + endpoint);
		}
		try {
			ret = conn.syncCall_Test_Split(ibuf, timeoutMs);
		} catch (Exception e) {
			Pathway.getSPI().getConnectorPool().invalidateObject(endpoint, conn);
			throw e;
		}
		Pathway.getSPI().getConnectorPool().returnObject(endpoint, conn);
		return ret;	
	}
	
	//PATHWAYMESSAGE 응답 있을 떄까지 기다림 
	public Object syncCall(String endpoint, PathwayMessage request) throws Exception {
		// The next overload takes milliseconds, so the multiply happens here: 10 seconds becomes
		// 10000.
		int timeout = (Integer) Pathway.getSPI().getProperty("runtime.syncCall.waitTimeoutSecs", Integer.class, 10);
		return syncCall(endpoint, request, timeout*1000);
	}
	
	//TOPMESSAGESYNCALL
	public Object syncCall(String endpoint, TopMessage req, int readTimeOutMillis) throws Exception{
		return syncCall(endpoint, new PathwayMessage(req), readTimeOutMillis);
	}
	
	//PATHWAYMESSAGE 응답 있을 떄까지 기다림 -> syncCall
	public Object syncCall(String endpoint, PathwayMessage request, int readTimeoutMs) throws Exception{
	
		//EndPoint의 Connectionpool 에서 Client를 꺼낸다.
		Connector conn = Pathway.getSPI().getConnectorPool().borrowObject(endpoint);
			
		//반환객체 
		Object ret = null;
		/*Connector가 생성되었는지 여부*/
		if (conn == null) {
			throw new EndpointPoolException("Check endpoint : " + endpoint);
		} else if (!conn.isConnected()) /*연결 되었는지 여부 분석*/
		{
			//실패를 기록하고 Exception 던진다.
			CoreLog.fatal("Disconnected connection  :  Pool is Fault");
			// A connector that is not connected is logged at FATAL and thrown before its waiting
			// flag is changed.
			throw new EndpointPoolException("Disconnected connection  :  Pool is Fault");
		}
		// The flag is false during the call and is set back to true only on success, just before
		// the return to the pool; a failing connector is invalidated with the flag still false.
		conn.setWaitingToBeCalled(false);

		//응답을 대기한다.
		try {
			ret = conn.syncCall(request, readTimeoutMs);
		} catch (Exception e) {
			// A failed call's connector leaves the pool: a read still pending on it would take the
			// next caller's reply.
			Pathway.getSPI().getConnectorPool().invalidateObject(endpoint, conn);
			throw e;
		}
		//Connection 재활용을 위해 Pool에 반환한다.
		conn.setWaitingToBeCalled(true);
		Pathway.getSPI().getConnectorPool().returnObject(endpoint, conn);
		// 반환된 값을 Client에게 돌려준다.

		return ret;
		
	}
	
	//대기 시간은 설정값(초)
	public Object ASyncCall(String endpoint, PathwayMessage request) throws Exception{
		// Uses its own key, separate from the sync one; the default 10 arrives as 10000 ms.
		int timeout = (Integer) Pathway.getSPI().getProperty("runtime.AsyncCall.waitTimeoutSecs", Integer.class, 10);
		return ASyncCall(endpoint, request, timeout*1000);
	}
	
	
	public PathwayMessage makeRequest(PathwayMessage source, TopMessage req) {
		PathwayMessage pmsg = new PathwayMessage(req);
		pmsg.setTraceNumber(source.getTraceNumber());
		pmsg.setGcd(source.getGcd());
		pmsg.setPcd(source.getPcd());
		return pmsg;
	}
	
	public Object ASyncCall(String endpoint, TopMessage req, int readTimeoutMillis) throws Exception{
		return ASyncCall(endpoint, new PathwayMessage(req), readTimeoutMillis);
	}
	
	/*
	 * ASync Call: 송신 후 Connector를 Pool에 반환하고
	 * UniqueKey 별로 ASyncReceive에서 응답을 받는다.
	 */
	public Object ASyncCall(String endpoint, PathwayMessage request, int readTimeoutMs) throws Exception{
		// The connector returns to the pool as soon as the send completes, so other callers can
		// use it while this one waits.
		Connector conn = Pathway.getSPI().getConnectorPool().borrowObject(endpoint);
		try {
			conn.ASyncSend(request);
		} catch (Exception e) {
			Pathway.getSPI().getConnectorPool().invalidateObject(endpoint, conn);
			throw e;
		}
		Pathway.getSPI().getConnectorPool().returnObject(endpoint, conn);
		// The SPI matches the reply by endpoint and the request's unique key, not by connector.
		return Pathway.getSPI().ASyncReceive(endpoint, request.getUniqueKey(), readTimeoutMs);
	}
	
	
	public void displayStatusConnectPool() {
		Pathway.getSPI().getConnectorPool();
	}
	
	/**
	 * Returns once the task is queued; failures inside the task are logged there and never reach
	 * this caller.
	 */
	public void callNoWait(String endpoint, PathwayMessage request) throws Exception {
		//WaitTime없이 call - background executor에서 실행
		Pathway.getSPI().getBackgroundExecutor().execute(new CallNoWaitThread(endpoint, request));
	}
	
	public class CallNoWaitThread implements Runnable {
		String endpoint;
		PathwayMessage pwy;
		public CallNoWaitThread(String endpoint, PathwayMessage pwy) {
			this.endpoint = endpoint;
			this.pwy = pwy;
		}
		
		/**
		 * A failure is rethrown to the outer catch, which logs the exception text, then the
		 * context "(source : <PCD property>, APIService.callNoWait -> Target : <endpoint>)", then
		 * the stack.
		 */
		public void run() {
			try {
				Connector conn = Pathway.getSPI().getConnectorPool().borrowObject(endpoint);
				try {
					conn.callNoWait(pwy);
				} catch (Exception e) {
					Pathway.getSPI().getConnectorPool().invalidateObject(endpoint, conn);
					throw e;
				}
				Pathway.getSPI().getConnectorPool().returnObject(endpoint, conn);
			} catch (InterruptedException e) {
				CoreLog.error(e, "source : "+System.getProperty("PCD")+", APIService.callNoWait -> Target : " + endpoint);
			} catch (Exception e) {
				CoreLog.error(e, "source : "+System.getProperty("PCD")+", APIService.callNoWait -> Target : " + endpoint);
			}
		}
	}
	
	@Override
	public Object aSyncCall(ConnectorBean attr, PathwayMessage request) throws Exception {
		return null;
	}
	@Override
	public Object aSyncCall(ConnectorBean attr, PathwayMessage request, boolean waitResponse) throws Exception {
		return null;
	}
	
	/**
	 * The other overload finds the session through getSessionID, so the id is stored on the reply
	 * first.
	 */
	@Override
	public boolean pathReply(long sessionID, PathwayMessage reply) throws Exception {
		reply.setSessionID(sessionID);
		return pathReply(reply);
	}
	public boolean pathReply(PathwayMessage reply) throws Exception {
		// Servers are keyed by gcd and pcd joined with a colon, so "A" and "B" look up "A:B". If
		// no server is found, the error names this class, the hashCode and this method's line
		// number, and false is returned.
		TcpServer tcpServer = Pathway.getSPI().getTcpServer(reply.getGcd()+":"+reply.getPcd());
		if(tcpServer == null) {
			String content = String.format("There is no %s process", reply.getGcd()+":"+reply.getPcd());
			CoreLog.error(String.format("%s at %s(hashCode->%d, lineNumber->%d)", content, getClass().getName(),
					hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));
			return false;
		}
		IoSession session = Pathway.getSPI().getTcpServer(reply.getGcd()+":"+reply.getPcd()).getSession(reply.getSessionID());
		if(session == null) {
			CoreLog.error("Can't reply to message send to session( session is null) ");
			return false;
		}
		
		String trNo = reply.getTraceNumber() == null ? "There is no traceNumber " : reply.getTraceNumber(); 
		
		if(session != null) {
			if(session.isConnected() == false) {
				CoreLog.error("Can't reply to message send to session (TraceNumber : " + trNo + ")");
				return false;
			} else {
				IoBuffer wb = null;
				// An OBJECT reply is the bytes of "Pathmon" followed by MINA's putObject encoding,
				// in a buffer that starts at 150 bytes and grows.
				if(reply.getUnit() == PathwayMessage.UNIT.OBJECT) {
					wb = IoBuffer.allocate(150);
					wb.setAutoExpand(true);
					wb.put("Pathmon".getBytes());
					wb.putObject(reply.getObjMessage());
				} else {
					byte[] temp = reply.getPMO().toMessage();
					System.out.println("응답 bytes : " + temp.length); 
					wb = IoBuffer.allocate(temp.length);
					wb.put(temp);
				}
				// With 20 bytes written, position is 20. The first flip gives 0..20, get copies
				// them into log and moves position to 20, and the second flip rewinds to 0..20 for
				// the write.
				int wbLen = wb.position();
				byte[] log = new byte[wbLen];
				wb.flip();
				//log dump를 남기기 위해
				wb.get(log);
				wb.flip();
				
				// The write blocks until MINA completes it, and the dump through the "Logging"
				// filter happens only if the write succeeded. True is returned either way.
				boolean written = session.write(wb).awaitUninterruptibly().isWritten();
				if(written) {
					DumpFilter loggingFilter = (DumpFilter) session.getFilterChain().get("Logging");
					loggingFilter.recvOrReplyLog(reply.getPcd() + "->SEND", trNo, log);
				}
				return true;
			}
		} else {
			CoreLog.error("Can't reply to message send to session (TraceNumber : " + trNo + ")");
			return false;
		}
	}
	
	public void pathReply(long sessionID, byte[] msg) {

	}
	
	public String getName() {
		((Integer) Pathway.getSPI().getProperty("env.monitoring.interval", Integer.class, 6)).intValue();
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * SyncCall TPS 과 ApplicationWorker Thread 개수와 연관 테스트를 위해서 
	 * */
	   public synchronized int testCallAPI() {
		   /* Sleep한 상태에서는 Thread가 이 시간만큼 계속 잡혀 있다. 
		    * */
		    try {
		    	
				// Because the method is synchronized, three threads calling together on one
				// instance finish roughly 3, 6 and 9 seconds later.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	System.out.println(format.format(new Date()) +  " > id --> " + Thread.currentThread().getId());
	    	return 7;
	     }

}
