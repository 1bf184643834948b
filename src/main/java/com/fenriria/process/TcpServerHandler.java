/*
 * Turns events from the TCP acceptor into Pathway behaviour. For each decoded `PathwayMessage` it
 * stamps the process codes, handles topic subscriptions and monitoring requests, and forwards the
 * message to the process's PBO. Session attributes set while receiving (`topic`, `timer`) are what
 * `sessionClosed` later uses to unsubscribe or stop timers. A separate hourly timer resets the
 * server's peak counters, except for system processes.
 */
package com.fenriria.process;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.MonitoringCollector;
import com.fenriria.core.topic.SystemMonitorValuesGenerator;
import com.fenriria.core.topic.Topic;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.utils.LEVEL;
import com.pwy.explorer.monitor.MonitoringValues;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class TcpServerHandler extends IoHandlerAdapter {

    final TcpServer server;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which converts to 1 hour for the timer's thread name.
     */
    private long resetPeriodMillis = 60 * 60 * 1000;
    private long resetPeriodHours = TimeUnit.MILLISECONDS.toHours(resetPeriodMillis);
    private Timer timer;

    public TcpServerHandler(TcpServer server) {
        this.server = server;
        String threadNamePrefix = String.format("Pathway[%s] ", server.getAttr().getName());
        // The timer thread is created even for system processes, which schedule nothing on it.
        // `stopMonitorResetTimer` cancels it either way.
        timer = new Timer(threadNamePrefix + "Process Monitor Reset Timer(" + resetPeriodHours + " Hour)");
        if (!server.isSystemProcess())
            timer.scheduleAtFixedRate(new HourlyResetTimer(server), 1000, resetPeriodMillis);
    }

    public void stopMonitorResetTimer() {
        timer.cancel();
    }

    /**
     * Calls `resetMaxs` on the server 1 second after construction and then once per hour.
     */
    class HourlyResetTimer extends TimerTask {

        TcpServer myServer;

        public HourlyResetTimer(TcpServer myserver) {
            this.myServer = myserver;
        }

        @Override
        public void run() {
            myServer.resetMaxs();
        }
    }

    /**
     * A message that is neither a `String` nor a `PathwayMessage` fails the cast, and
     * `exceptionCaught` then closes the session.
     */
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof String) {
            CoreLog.debug("XML 전문 수신 " + message);

            return;
        }

        PathwayMessage pmsg = (PathwayMessage) message;
        // Overwrites the codes with this server's own, so the PBO key below is always "gcode:code"
        // of this process.
        pmsg.setGcd(server.getAttr().getGcode());
        pmsg.setPcd(server.getAttr().getCode());

        if (pmsg.getUnit() == PathwayMessage.UNIT.OBJECT) {
            if (pmsg.getObjMessage() instanceof IDETopicEvent) {
                IDETopicEvent event = (IDETopicEvent) pmsg.getObjMessage();
                event.getTopic();
                // Only the first topic event on a session takes effect; later ones are ignored.
                if (session.getAttribute("topic") == null) {
                    session.setAttribute("topic", event.getTopic());
                    if (event.getTopic().equals("requestMonitoringDataEvent")) {
                        MonitoringCollector monToExpTask = new MonitoringCollector(session);
                        Timer timer = new Timer(true);
                        // Pushes monitoring data immediately and then every `intervalSec` seconds
                        // (for example, 5 → 5000 ms). An interval of 0 gives a period of 0, which
                        // `Timer` rejects with `IllegalArgumentException`. The timer is daemon so
                        // it does not hold the JVM open.
                        timer.scheduleAtFixedRate(monToExpTask, 0, event.getIntervalSec() * 1000);
                        session.setAttribute("timer", timer);
                    } else {
                        Topic.getInstance().insert(event.getTopic(), session.getId());
                        CoreLog.debug(event.getTopic() + " 주제에 " + session.getId() + "이 등록되었습니다");
                    }

                }
            } else if (pmsg.getObjMessage() instanceof MonitoringValues) {
                // Fills the received values in place and sends them back as a reply. A reply
                // failure is only printed, and processing continues to the trace-number check.
                MonitoringValues emptyValues = (MonitoringValues) pmsg.getObjMessage();
                fillMonitoringvalue(emptyValues);

                pmsg.setObjMessage(emptyValues);
                try {
                    Pathway.getAPI().pathReply(pmsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // SMON's own requests (trace numbers "SMO-...") are answered above and reach no PBO.
        if (pmsg.getTraceNumber().trim().startsWith("SMO")) return;
        Pathway.getSPI().getIndexPSO().pboExecute(pmsg.getGcd() + ":" + pmsg.getPcd(), pmsg);
    }

    /**
     * The key has the same "gcode:code" form as the PBO key. `getAllValue` must return at least
     * seven entries, read by index 0 to 6.
     */
    private void fillMonitoringvalue(MonitoringValues emptyValues) {
        String key = server.getAttr().getGcode() + ":" + server.getAttr().getCode();
        emptyValues.setModelKey(key);
        emptyValues.setName(key + ": monitor reply");

        double[] valArray = SystemMonitorValuesGenerator.getInstance().getAllValue();
        emptyValues.setCpuUsage(valArray[0]);
        emptyValues.setHeapMemory(valArray[1]);
        emptyValues.setHeapMaxMemory(valArray[2]);
        emptyValues.setPhysicalMemory(valArray[3]);
        emptyValues.setPhysicalMaxMemory(valArray[4]);
        emptyValues.setThreadsUsage(valArray[5]);
        emptyValues.setThreadsMaxUsage(valArray[6]);

        if(server.getAttr().getCode().startsWith("M07"))
            CoreLog.debug("=======================================================> " + server.getAcceptor().getStatistics().getReadMessagesThroughput() + "    " + server.getAcceptor().getStatistics().getWrittenMessagesThroughput());
        // Current and peak request, reply and session counts come from the server, and `resetMaxs`
        // clears the peaks hourly.
        emptyValues.setRequestedMsg(server.getRequestedMsg());
        emptyValues.setRequestedMaxMsg(server.getRequestedMaxMsg());
        emptyValues.setReplyedMsg(server.getReplyedMsg());
        emptyValues.setReplyedMaxMsg(server.getReplyedMaxMsg());

        emptyValues.setSessions(server.getManagedSessions());
        emptyValues.setMaxSessions(server.getLargestManagedSessions());
        emptyValues.setActiveConnectors(server.getActiveConnector());
        emptyValues.setMaxActiveConnectors(server.getLargestActiveConnector());
    }

    /**
     * Looks up a managed session by its id; the result is null when no such session is open.
     */
    public IoSession getSession(Long key) {
        return server.getAcceptor().getManagedSessions().get(key);
    }

    public Collection<IoSession> getSessions() {
        return server.getAcceptor().getManagedSessions().values();
    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // `close(true)` drops pending writes, and the resulting `sessionClosed` event performs the
        // cleanup.
        session.close(true);

    }

    /**
     * Checks are ordered: monitoring timer, then topic subscriber, then SMON connector. A
     * monitoring session also has a `topic` attribute but returns at the timer step, which matters
     * because it was never inserted into `Topic`.
     */
    public void sessionClosed(IoSession session) throws Exception {
        if (session.getAttribute("timer") != null) {
            ((Timer) session.getAttribute("timer")).cancel();
            CoreLog.debug(server.getAttr().getName() + " MCI -  monitor channel closed  : " + session.getId());
            return;
        }

        if (session.getAttribute("topic") != null) {
            String topic = (String) session.getAttribute("topic");
            // A failed delete is logged as an error, and every registered key is then dumped to
            // help find the missing subscriber.
            boolean success = Topic.getInstance().delete(topic, session.getId());
            CoreLog.log(success ? LEVEL.INFO : LEVEL.ERROR, topic + " Topic 에서 " + session.getId() + "번 Subscriber 삭제 " + (success ? "성공" : "실패(정보없음)"));
            if(!success){
                CoreLog.fatal("Subscriber 찿기 실페로 모두 출력합니다 ");
                Topic.getInstance().printAllKey();
            }
            return;
        }

        if(server.getAttr().getName().equals("SMON") && session.getAttribute("isIPMConnector") != null){
            // The attribute is compared with the string "true". Only then is the explorer notified
            // to request fresh server-view data.
            if(session.getAttribute("isIPMConnector").equals("true"))
                Pathway.getSPI().getNotifyTopicToExplorer().notifyTopic(new IDETopicEvent("requestServerViewDataEvent"));
            CoreLog.debug(server.getAttr().getName() + " MCI -  channel closed  : " + session.getId());
            return;
        }

        CoreLog.debug(server.getAttr().getName() + " MCI -  channel closed  : " + session.getId());
    }

    public void messageSent(IoSession session, Object message) throws Exception {
        // Counts each sent message with a timestamp; these counts feed the written-message
        // throughput logged for M07 processes.
        server.getAcceptor().getStatistics().increaseWrittenMessages(System.currentTimeMillis());
    }

    /**
     * Idle events end here with no action, so the idle time set on the acceptor never closes a
     * session by itself.
     */
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    }

    public void sessionCreated(IoSession session) throws Exception {
        // Every new session starts with this attribute at -1, before any data has been read.
        session.setAttribute("Decoding...", -1);
    }

}
