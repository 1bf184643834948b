/*
 * Topic event message passed to explorer sessions and receivers. Each constructor fills a
 * different subset of fields and leaves the rest null or zero. subscribe is the only field changed
 * after construction, and MonitoringCollector and NotifyTopicToExplorer use it as the payload.
 */
package com.fenriria.core.topic;

import com.fenriria.core.pmo.ObjectTopMessage;

public class IDETopicEvent extends ObjectTopMessage{

	private String topic;
	private Object subscribe;
	private int intervalSec;
	private String sname;
	
	private String eventGcd;
	private String eventPcd;
	/**
	 * Delegates to the topic-only constructor, so sname, gcd and pcd stay null.
	 */
	public IDETopicEvent(String topic, int interval) {
		this(topic);
		this.intervalSec = interval;
	}
	
	public IDETopicEvent(String topic) {
		this.topic = topic;
	}
	
	public IDETopicEvent(String topic, String sname, String gcd, String pcd) {
		this.topic = topic;
		this.sname = sname;
		this.eventGcd = gcd;
		this.eventPcd = pcd;
	}
	
	public String getSname() {
		return sname;
	}

	public int getIntervalSec() {
		return intervalSec;
	}

	public String getTopic() {
		return topic;
	}

	public Object getSubscribe() {
		return subscribe;
	}
	
	public void setSubscribe(Object subscribe) {
		this.subscribe = subscribe;
	}

	public String getEventGcd() {
		return eventGcd;
	}

	public String getEventPcd() {
		return eventPcd;
	}
}
