/*
 * Envelope passed between decoder and encoder, carrying either a TopMessage (PMO unit) or an
 * arbitrary object (OBJECT unit). Each constructor stamps the creation time and reads the GCD and
 * PCD system properties. The message number is copied from a HeaderTopMessage when one is passed
 * or set, and otherwise keeps an explicit value or its placeholder. Key and field-format lookups
 * delegate to the wrapped TopMessage.
 */
package com.fenriria.core.pmo;

import java.io.Serializable;

/**
 * 디코더와 엔코더간의 데이타 교화는 PathwayMessage 형태로 처리된다. 
 *
 */
public class PathwayMessage  implements Serializable{
	  	
	/**
	 * Stays 0 until setSessionID is called.
	 */
	private long sessionID;
	
	private String gcd;
	private String pcd;
	
	private TopMessage pmo;
	
	public enum UNIT {
		PMO, OBJECT;
	}

	private String traceNumber = null;
	
	/**
	 * Only the Object constructor switches this to OBJECT; the other constructors keep PMO.
	 */
	private UNIT unit = UNIT.PMO;
	
	private long createdTime;
	
	// PMO 방식이 아닌경우 인코더와 디코더 사이에서만 사용되어질 공통 오브젝트, Encoder <-> ObjectSessionHandler <-> Decoder 간
	private Object objMessage;
			
	/**
	 * Kept when the wrapped message is not a HeaderTopMessage.
	 */
	private String msgNo = "N/A-RAWMessage";
	
	public PathwayMessage(TopMessage _pmo) {
		pmo = _pmo;
		
		if(_pmo instanceof HeaderTopMessage){
			msgNo = (((HeaderTopMessage)_pmo).getMsgNo());
		}
		createdTime = System.currentTimeMillis();
		// System.getProperty returns null when the property is not set, so gcd and pcd may be
		// null.
		this.gcd = System.getProperty("GCD");// Gateway Connection Driver
		this.pcd =  System.getProperty("PCD");// Peer Connection Driver
	}
	
	/**
	 * The explicit number wins, even when _pmo is a HeaderTopMessage.
	 */
	public PathwayMessage(String msgNo, TopMessage _pmo) {
		this.msgNo = msgNo;
		pmo = _pmo;	
		createdTime = System.currentTimeMillis();
		this.gcd = System.getProperty("GCD");// Gateway Connection Driver
		this.pcd =  System.getProperty("PCD");// Peer Connection Driver
	}

	public PathwayMessage(Object objMessage) {
		this.objMessage = objMessage;
		this.unit = UNIT.OBJECT;
		createdTime = System.currentTimeMillis();
		this.gcd = System.getProperty("GCD");// Gateway Connection Driver
		this.pcd =  System.getProperty("PCD");// Peer Connection Driver
	}
	
	public TopMessage getPMO() {
		return pmo;
	}
	
	/**
	 * Setting a message that is not a HeaderTopMessage leaves the previous msgNo unchanged.
	 */
	public void setPMO(TopMessage _pmo) {
		pmo = _pmo;	
		
		if(_pmo instanceof HeaderTopMessage){
			msgNo = (((HeaderTopMessage)_pmo).getMsgNo());
		}
	}	
	
	public void setObjMessage(Object objMessage) {
		this.objMessage = objMessage;
	}

	public Object getObjMessage() {
		return objMessage;
	}

	public void setMsgNo(String msgNo) {
		this.msgNo = msgNo;
	}
	
	public String getMsgNo() {
		return this.msgNo;
	}
	
	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	public String getGcd() {
		return gcd;
	}
	
	public String getPcd() {
		return pcd;
	}

	public void setGcd(String gcd) {
		this.gcd = gcd;
	}

	public void setPcd(String pcd) {
		this.pcd = pcd;
	}	
	
	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}
	
	public String getTraceNumber() {		
		return this.traceNumber ;
	}
	
	public UNIT getUnit() {
		return unit;
	}

	public void setUnit(UNIT unit) {
		this.unit = unit;
	}
	
	/**
	 * Reflection and format failures from the wrapped message are printed to stderr and yield null
	 * instead of propagating.
	 */
	public String getUniqueKey() {
		
		String uniqueKey = null;
		try {
			uniqueKey = this.pmo.getUniqueKey();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (PathwayMessageFormatException e) {
			e.printStackTrace();
		}
		return uniqueKey;
	}
	

	/**
	 * Reads from the message passed in, not from the wrapped one.
	 */
	public String getFormattedField(TopMessage pmo, String member) {
		return pmo.getFormattedField(member);
	}

	public String getFormattedField(String member) {		
		return getPMO().getFormattedField(member);
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
}
