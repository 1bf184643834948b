/*
 * Receives events from a Guava EventBus and acts by topic name: a server-view request prints the
 * names of every connector and then every process carried by its ServerViewModel, logger and
 * console requests print the topic, other topics do nothing, and system events are received
 * without action.
 */
package com.fenriria.core.topic;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.fenriria.monitor.SysEvent;

import java.util.List;

/**
 * @fname	TopicListener
 * @brief	특정 Topic을 subscribe 했을때 실행시키는 액션을 노티합니다.
 **/
public class TopicListener
{

    @Subscribe
    @AllowConcurrentEvents
    public void onSysEvent(SysEvent event) {
    }

    @Subscribe
    @AllowConcurrentEvents
    public void onServerViewEvent(IDETopicEvent event) {
        if(event.getTopic().equals("requestServerViewDataEvent")) {
            // For this topic getSubscribe() must hold a ServerViewModel, or the cast throws
            // ClassCastException.
            List<ProcessModel> procs = ((ServerViewModel)event.getSubscribe()).allProcess;
            List<ConnectorModel> conns = ((ServerViewModel)event.getSubscribe()).allConnector;
            
            for(ConnectorModel conn : conns) {
                System.out.println(conn.name);
            }
            for(ProcessModel proc : procs) {
                System.out.println(proc.name);
            }
         
        } else if(event.getTopic().equals("requestLoggerDataEvent")) {
            System.out.println(event.getTopic());
        } else if(event.getTopic().equals("requestConsoleDataEvent")) {
            System.out.println(event.getTopic());
        }
    }

}
