/*
 * Base type for listeners that SessionEventFilter calls on session creation and close. Holds a
 * TcpServer, which stays null when the no-argument constructor is used.
 */
package com.fenriria.filter;

import com.fenriria.process.TcpServer;

import org.apache.mina.core.session.IoSession;

/**
 * 此类是session事件接口
 */
public abstract  class SessionEventListsner{
	
	private TcpServer tcpServer;
	
	public SessionEventListsner(){
		
	}
	
	public SessionEventListsner(TcpServer tcpServer){
		this.tcpServer = tcpServer;
	}
	
	public TcpServer getTcpServer(){
		return this.tcpServer;
	}
	
	public abstract void sessionCreated(IoSession session) throws Exception;

	public abstract void sessionClosed(IoSession session) throws Exception;
	
}
