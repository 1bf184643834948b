/*
 * Connects a periodic EventPublisher to an asynchronous Guava event bus. Every posted SysEvent is
 * delivered to the registered listeners on threads from a cached pool. The constructor starts the
 * timer at once, so listeners added afterward can miss the first events.
 */
package com.fenriria.monitor;

import com.google.common.eventbus.AsyncEventBus;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class SystemMonitor {

    private ThreadPoolExecutor tpe;

    private AsyncEventBus sysEventBus;

    private Timer timer;

    public SystemMonitor() {

        CustomizableThreadFactory factory = new CustomizableThreadFactory("Pathway - SystemMonitor AsyncEvent Thread -");
        // Pool threads are non-daemon, so a busy or not-yet-expired pool thread keeps the JVM
        // running.
        factory.setDaemon(false);

        this.tpe = (ThreadPoolExecutor) Executors.newCachedThreadPool(factory);

        this.sysEventBus = new AsyncEventBus(tpe);

        this.timer = new Timer("Pathway - SystemMonitor Timer (interval : " + SystemMonitorFactory.interval + " sec)");

        // The first run comes after 1 s and later runs follow every interval seconds.
        // SystemMonitorFactory.interval must be set above 0 beforehand, because Timer.schedule
        // rejects a period of 0 or less.
        timer.schedule(new EventPublisher(this), 1000, SystemMonitorFactory.interval*1000);
    }

    public void addListener(Object listener) {
        sysEventBus.register(listener);
    }

    public void invokeEvent(SysEvent event) {
        sysEventBus.post(event);
    }

}
