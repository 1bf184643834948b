/*
 * The kinds of SysEvent. SysEventListener logs each kind differently and ignores OS_EVENT.
 */
package com.fenriria.monitor;

public enum EventType {

	OS_EVENT,
	PROCESS_EVENT,
	NOTIFY,
	SHUTDOWN;
}
