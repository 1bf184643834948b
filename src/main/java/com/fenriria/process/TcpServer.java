/*
 * Holds one server process's configuration and its network acceptor, and tracks whether the server
 * is running. A server is built either from a configured ProcessBean, with its anchor looked up in
 * the pathway XML config, or as the SMON system process from the PCD and GCD system properties and
 * a given port. start() creates and initializes a new TcpServerAcceptor, and the acceptor,
 * session, listener and throughput methods go through it, so they need start() to have run first.
 * The current-value getters also record the highest value seen since the last resetMaxs, and the
 * matching max getters never report less than 3.
 */
package com.fenriria.process;

import com.fenriria.booster.Pathway;
import com.fenriria.config.AnchorBean;
import com.fenriria.config.ProcessBean;
import com.fenriria.filter.SessionEventListsner;

import java.io.IOException;
import java.util.Collection;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;

/**
 * {@link TcpServerAcceptor} 를 감싸서 전달하는 기능과 세션 이벤트 리스너를 등록하는 기능을 제공합니다.
 */
public class TcpServer {			
	private ProcessBean attr;
	private AnchorBean anchor;
	private TcpServerAcceptor pathwayAcceptor;
	private boolean running = false;
	private boolean systemProcess = false;
	
    protected int minaPollInterval = 2000;
    	
	public TcpServer(ProcessBean attr) throws IOException {		
		this.attr = attr;
		systemProcess = false;
		anchor = Pathway.getSPI().getPathwayXMLConfig().getAnchor(attr.getAnchor()); 		
	}	
	
	public TcpServer(int smonPort) throws IOException {			
		// The anchor is named after the process, so PCD "SMON" gives "SMONAnchor".
		String anchorName = System.getProperty("PCD") + "Anchor";
		systemProcess = true;
		anchor = new AnchorBean(anchorName, "-1", "PlainLog", "smon", "com.fenriria.smon.SmonHeader");
		attr = new ProcessBean(System.getProperty("PCD"), System.getProperty("PCD"), 
				new Integer(smonPort).toString(), anchorName, System.getProperty("GCD"));		
	}	
	
	/**
	 * 내부 {@link TcpServerAcceptor} 의 SocketAcceptor를 외부에서 사용할 수 있도록 합니다. 
	 * @return {@link TcpServerAcceptor} 가 가진 SocketAcceptor.
	 */
	public SocketAcceptor getAcceptor() {
		return pathwayAcceptor.getSocketAcceptor();
	}
	
	/**
	 * 네트워크 접속에 대한 정보를 알림받는 리스너를 등록한다. 
	 * @param listener 이벤트를 알림받을 리스너
	 */
	public void addSessionListener(SessionEventListsner listener){
		pathwayAcceptor.getSessionEventFilter().addSessionEventListener(listener);
	}
	
	public ProcessBean getAttr() {
		return attr;
	}
	
	public void start() throws IOException {	
		   // Every start builds a new acceptor. running becomes true only after initialize
		   // returns, so a failed start leaves it false.
		   pathwayAcceptor = new TcpServerAcceptor(this);		   
		   pathwayAcceptor.initialize();		   
		   running = true;		   
	}
	
    public boolean isSystemProcess(){
    	return this.systemProcess;
    }
		
	public IoSession getSession(Long key){
		return this.getAcceptor().getManagedSessions().get(key);
	}
	
	public Collection<IoSession> getSessions(){
		return this.getAcceptor().getManagedSessions().values();
	}
	
	double requestedMsg = 0, requestedMaxMsg = 0, replyedMsg = 0, replyedMaxMsg = 0;
	public double getRequestedMsg(){
		double curr =this.getAcceptor().getStatistics().getReadMessagesThroughput(); 
		// The peak is updated only when this getter is called, so it is the highest sampled value,
		// not the highest that actually occurred.
		requestedMaxMsg = Math.max(curr, requestedMaxMsg); 
		return curr;
	}
	public double getRequestedMaxMsg(){
		// Values below 3 are reported as 3, so a peak of 0 or 1.5 shows as 3.
		return requestedMaxMsg < 3 ? 3 : requestedMaxMsg; 
	}
	public double getReplyedMsg(){
		double curr = this.getAcceptor().getStatistics().getWrittenMessagesThroughput();
		System.out.println("replyed : " + curr);
		replyedMaxMsg = Math.max(curr, replyedMaxMsg);
		return curr;
	}
	public double  getReplyedMaxMsg(){
		return replyedMaxMsg < 3 ? 3 : replyedMaxMsg;
	}
	
	int maxManagedSessions = 0;
	public int getLargestManagedSessions(){
		return this.maxManagedSessions < 3 ? 3 : this.maxManagedSessions; 
	}
	public int getManagedSessions(){
		int curr = this.getAcceptor().getManagedSessions().size();
		maxManagedSessions = Math.max(curr, maxManagedSessions);
		return curr;		
	}
	int maxNumActiveConnector = 0;
	public int getLargestActiveConnector(){
		return this.maxNumActiveConnector < 3 ? 3 : this.maxNumActiveConnector;
	}
	public int getActiveConnector(){
		// The count comes from the SPI's connector pool, not from this server's acceptor.
		int curr = Pathway.getSPI().getConnectorPool().getNumActive();
		maxNumActiveConnector = Math.max(curr, maxNumActiveConnector);
		return curr;
	}
	
	public void resetMaxs(){
		// Clears all stored peaks, so the max getters report 3 until a higher value is sampled.
		requestedMaxMsg = requestedMsg = replyedMaxMsg = replyedMsg = maxNumActiveConnector = maxManagedSessions = 0; 
	}
	
	public void stop() {	
		pathwayAcceptor.close();
		running = false;
	} 
	
	public boolean isRunning() {
		return running;
	}
	
	public AnchorBean getAnchor() {
		return anchor;
	}

}
