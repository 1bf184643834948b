/*
 * Passes MINA session-created and session-closed events to the registered SessionEventListsner
 * objects, then fires every event on down the chain. Registration and the copy taken in filter all
 * lock on this filter. Listeners can therefore be added or removed during delivery, and each event
 * goes to the list as it stood when the copy was made.
 */
package com.fenriria.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.core.filterchain.IoFilterEvent;
import org.apache.mina.filter.util.CommonEventFilter;

/**
 * 该类是session事件过滤器
 *
 */
public class SessionEventFilter  extends CommonEventFilter {

    /**
     * Holds no duplicates, because add skips a listener that is already present by equals.
     */
    private ArrayList<SessionEventListsner> sessionEventListsnerList = new ArrayList<>();

    @SuppressWarnings("unchecked")
    protected void filter(IoFilterEvent event) throws Exception {
        List<SessionEventListsner> tempSessionEventListsnerList = null;
        synchronized (this) {
            if (sessionEventListsnerList.size() == 0) {
                // No listener to call, but the event is still passed on below.
                tempSessionEventListsnerList = new ArrayList<>();
            } else {
                tempSessionEventListsnerList = (List<SessionEventListsner>) sessionEventListsnerList
                        .clone();
            }
        }

        for (Iterator iterator = tempSessionEventListsnerList.iterator(); iterator
                .hasNext();) {
            SessionEventListsner listener = (SessionEventListsner) iterator
                    .next();
            // Only these two event types reach listeners; all others are only fired below.
            switch (event.getType()) {
                case SESSION_CREATED:
                    listener.sessionCreated(event.getSession());
                    break;
                case SESSION_CLOSED:
                    listener.sessionClosed(event.getSession());
                    break;
                default:
                    break;
            }
        }

        event.fire();
    }

    public synchronized void addSessionEventListener(SessionEventListsner listener) {
        if (!sessionEventListsnerList.contains(listener)) {
            sessionEventListsnerList.add(listener);
        }
    }

    public synchronized void removeSessionEventListener(SessionEventListsner listener) {
        if (sessionEventListsnerList.contains(listener)) {
            sessionEventListsnerList.remove(listener);
        }
    }

}
