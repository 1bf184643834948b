/*
 * Lazily creates one shared SystemMonitor. interval must be set before the first getSystemMonitor
 * call, because the constructor reads it.
 */
package com.fenriria.monitor;

public class SystemMonitorFactory {

    public static int interval;

    private static SystemMonitor sysmon = null;

    public synchronized static SystemMonitor getSystemMonitor() {
        if (sysmon == null)
            sysmon = new SystemMonitor();
        return sysmon;
    }

}
