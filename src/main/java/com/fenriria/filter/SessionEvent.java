/*
 * Listener that prints a line with the owning TcpServer's getAttr().getName() each time a session
 * is created or closed. The server is passed to the superclass and read back through getTcpServer.
 */
package com.fenriria.filter;

import com.fenriria.process.TcpServer;

import org.apache.mina.core.session.IoSession;

/**
 * 该类是session事件实现类
 */
public class SessionEvent extends SessionEventListsner {
	
	public SessionEvent(TcpServer tcpServer){
		super(tcpServer);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		System.out.println(getTcpServer().getAttr().getName() + "=== session created");
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println(getTcpServer().getAttr().getName() + "=== session closed");
	}
}
