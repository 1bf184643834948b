/*
 * Runnable that makes one synchronous monitoring call to a process addressed as "gcd:pcd" and
 * keeps the reply for MonitoringCollector.
 */
package com.fenriria.core.topic;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;

import java.util.concurrent.CountDownLatch;

/**
 * 모니터링 수집을 위한 Heartbeat요청 
 * 단순 조회 용이며 상태만 가져 온다
 */
public class MonValueHeartbeat implements Runnable {
	CountDownLatch latch ;
	String processGCD_PCD;
	PathwayMessage request;
	/**
	 * Stays null when the call fails or throws, which the collector checks.
	 */
	PathwayMessage reply = null;
	 	
	public MonValueHeartbeat(CountDownLatch _latch, String processGCD_PCD ,PathwayMessage request) {
		this.latch = _latch;
		this.processGCD_PCD = processGCD_PCD;
		this.request = request;
	}
	
	@Override
	public void run() {
		try {
			reply =(PathwayMessage) Pathway.getAPI().syncCall(this.processGCD_PCD, request, 1000);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Counting down in finally lets the collector's await return even when this call
			// throws.
			latch.countDown();
		}
		
	}



	public String getProcessGCD_PCD() {
		return processGCD_PCD;
	}

	public void setProcessGCD_PCD(String processGCD_PCD) {
		this.processGCD_PCD = processGCD_PCD;
	}


	public PathwayMessage getReply() {
		return reply;
	}
}
