package com.fenriria.plugin;

import com.fenriria.config.ConnectorBean;
import com.fenriria.core.pmo.PathwayMessage;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 하부 TCP/IP 메시지 송수신 담당 API Interface.
 */
public interface AbstractAPI {
	/**
	 * Timeout units differ by overload. The byte[] form takes seconds, the IoBuffer and
	 * PathwayMessage forms take milliseconds, and the forms without a timeout read a configured
	 * value. A caller passing a timeout must match the unit of the overload it picks. In
	 * APIService, ASyncCall and callNoWait return the connector to the pool before any reply
	 * arrives, and both aSyncCall methods return null.
	 */
	String getName();
	/**
	 * byte[] 요청을 보내고 응답을 대기 (설정된 대기 시간)
	 * @param endpoint
	 * @param request
	 * @return
	 * @throws Exception
	 */
	Object syncCall(String endpoint, byte[] request) throws Exception;

	/**
	 * byte[] 요청을 보내고 응답을 대기
	 * @param endpoint
	 * @param request
	 * @param timeoutSecs
	 * @return
	 * @throws Exception
	 */
	Object syncCall(String endpoint, byte[] request, int timeoutSecs) throws Exception;

	/**
	 * trcode와 IoBuffer를 이용 요청에 대한 응답을 대기
	 * @param endpoint
	 * @param trcode
	 * @param ibuf
	 * @param timeoutMs
	 * @return
	 * @throws Exception
	 */
	Object syncCall(String endpoint, String trcode, IoBuffer ibuf, int timeoutMs) throws Exception;

	/**
	 * PathwayMessage를 이용 요청에 대한 응답을 대기 (설정된 대기 시간)
	 * @param endpoint
	 * @param request
	 * @return
	 * @throws Exception
	 */
	Object syncCall(String endpoint, PathwayMessage request) throws Exception;

	/**
	 * PathwayMessage를 이용 요청에 대한 응답을 대기
	 * @param endpoint
	 * @param request
	 * @param readTimeoutMs
	 * @return
	 * @throws Exception
	 */
	Object syncCall(String endpoint, PathwayMessage request, int readTimeoutMs) throws Exception;

	/**
	 * PathwayMessage를 비동기로 보내고 응답을 수신 (설정된 대기 시간)
	 * @param endpoint
	 * @param request
	 * @return
	 * @throws Exception
	 */
	Object ASyncCall(String endpoint, PathwayMessage request) throws Exception;

	/**
	 * PathwayMessage를 비동기로 보내고 응답을 수신
	 * @param endpoint
	 * @param request
	 * @param readTimeoutMs
	 * @return
	 * @throws Exception
	 */
	Object ASyncCall(String endpoint, PathwayMessage request, int readTimeoutMs) throws Exception;

	/**
	 * PathwayMessage를 응답 대기 없이 송신
	 * @param endpoint
	 * @param request
	 * @throws Exception
	 */
	void callNoWait(String endpoint, PathwayMessage request) throws Exception;

	/**
	 * 
	 * @param attr
	 * @param request
	 * @return
	 * @throws Exception
	 */
	Object aSyncCall(ConnectorBean attr, PathwayMessage request) throws Exception;

	/**
	 * 
	 * @param attr
	 * @param request
	 * @param waitResponse
	 * @return
	 * @throws Exception
	 */
	Object aSyncCall(ConnectorBean attr, PathwayMessage request, boolean waitResponse) throws Exception;

	/**
	 * 
	 * @param sessionID
	 * @param reply
	 * @return
	 * @throws Exception
	 */
	boolean pathReply(long sessionID, PathwayMessage reply) throws Exception;

	/**
	 * 
	 * @param reply
	 * @return
	 * @throws Exception
	 */
	boolean pathReply(PathwayMessage reply) throws Exception;



}
