/*
 * Builds, starts and later tears down the MINA TCP listener for one configured Pathway process.
 * `initialize` creates the thread pools, assembles the filter chain and session options, installs
 * a `TcpServerHandler` and binds the port. All of these are kept in fields that `close` later
 * drains and disposes, so `close` must only run after a successful `initialize`. A JVM shutdown
 * hook stops the owning process if it is still running.
 */
package com.fenriria.process;

import com.fenriria.booster.Pathway;
import com.fenriria.config.AnchorBean;
import com.fenriria.config.ProcessBean;
import com.fenriria.decoder.PathwayCodecFactory;
import com.fenriria.filter.DumpFilter;
import com.fenriria.filter.SessionEvent;
import com.fenriria.filter.SessionEventFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IoEventType;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Holds every pool, the processor and the acceptor created by one `initialize` call, so `close`
 * can release them.
 */
public class TcpServerAcceptor {
    private TcpServer process;
    private ProcessBean attr;
    private AnchorBean anchor;
    private String serviceDir;
    private SocketAcceptor socketAcceptor;
    private Class[] messageTypes;
    private ExecutorService acceptorExecutorService;
    private ExecutorService onRecvExecute;
    private ExecutorService ioExecute;
    private NioProcessor ioProcessor;
    private ExecutorService parallelExecute;
    private SessionEventFilter sessionEventFilter;

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 10;

    /**
     * Only copies settings from the process; no socket or thread exists until `initialize`.
     */
    public TcpServerAcceptor(TcpServer process) {
        this.process = process;
        this.attr = process.getAttr();
        this.anchor = process.getAnchor();
        this.serviceDir = process.getAnchor().getServiceDir();
    }

    /**
     * Throws `IOException` if the port cannot be bound, and `NumberFormatException` if the
     * idle-time or port setting is not an integer.
     */
    public void initialize() throws IOException {

        Pathway.getSPI().getIndexPSO().getMessageTypeList();
        String threadNamePrefix = String.format("Pathway[%s] ", attr.getName());
        // Acceptor threads are non-daemon, so while they are alive they keep the JVM running until
        // `close` shuts their pool down.
        final CustomizableThreadFactory acceptThreadFactory = new CustomizableThreadFactory(threadNamePrefix + "Accept Executor -");
        acceptThreadFactory.setDaemon(false);
        acceptorExecutorService = Executors.newCachedThreadPool(acceptThreadFactory);

        final CustomizableThreadFactory ioThreadFactory = new CustomizableThreadFactory(threadNamePrefix + "NioSocketAcceptor - ");
        ioThreadFactory.setDaemon(false);
        // A fixed pool of 10 threads backs the NIO processor that performs the actual socket reads
        // and writes for every session.
        ioExecute = Executors.newFixedThreadPool(10, ioThreadFactory);
        ioProcessor = new NioProcessor(ioExecute);
        socketAcceptor = new NioSocketAcceptor(acceptorExecutorService, ioProcessor);
        // Session lifecycle and message-sent events are silenced, so this filter only logs the
        // events it still has levels for, such as received data and exceptions.
        LoggingFilter dumpFilter = new DumpFilter(attr.getCode(), true, anchor.getLog());
        dumpFilter.setSessionClosedLogLevel(LogLevel.NONE);
        dumpFilter.setSessionCreatedLogLevel(LogLevel.NONE);
        dumpFilter.setSessionIdleLogLevel(LogLevel.NONE);
        dumpFilter.setSessionOpenedLogLevel(LogLevel.NONE);
        dumpFilter.setMessageSentLogLevel(LogLevel.NONE);
        dumpFilter.setMessageSentLogLevel(LogLevel.NONE);


        final CustomizableThreadFactory parallelThreadFactory = new CustomizableThreadFactory(threadNamePrefix + "Parallel Processing Thread Pool -");
        parallelThreadFactory.setDaemon(false);
        parallelExecute = Executors.newFixedThreadPool(30, parallelThreadFactory);
        // Placed first in the chain, so the filters after it and the handler run on the 30-thread
        // pool rather than on the I/O threads.
        socketAcceptor.getFilterChain().addLast("executor", new ExecutorFilter(parallelExecute));

        sessionEventFilter = new SessionEventFilter();
        sessionEventFilter.addSessionEventListener(new SessionEvent(this.process));
        socketAcceptor.getFilterChain().addLast("sessionEvent", sessionEventFilter);
        // Logging sits before the codec, so incoming data is dumped before decoding, and outgoing
        // data is dumped after encoding.
        socketAcceptor.getFilterChain().addLast("Logging", dumpFilter);
        socketAcceptor.getFilterChain().addLast(
                "codec",
                new ProtocolCodecFilter(new PathwayCodecFactory(attr.getGcode(), attr.getCode(), anchor.getServiceDir(), anchor.getMessageType(), true)));

        // The setting is in minutes. For example, "5" gives 60 × 5 = 300 seconds of read-and-write
        // idleness before an idle event fires. Zero or a negative value skips the idle timer and
        // turns on TCP keep-alive instead.
        if(Integer.parseInt(anchor.getTcpIdleTime()) > 0){ 
            // Socket Option IdleTime 설정
            socketAcceptor.getSessionConfig().setBothIdleTime( 60* Integer.parseInt(anchor.getTcpIdleTime())); //second
        }else{
            socketAcceptor.getSessionConfig().setKeepAlive(true);
        }

        final CustomizableThreadFactory onReceiveThreadPoolFactory = new CustomizableThreadFactory(threadNamePrefix + "Pathway Receive Executor -");
        onReceiveThreadPoolFactory.setDaemon(false);
        onRecvExecute = Executors.newCachedThreadPool(onReceiveThreadPoolFactory);
        ((ThreadPoolExecutor) onRecvExecute).getActiveCount();
        // Last in the chain and limited to `MESSAGE_RECEIVED`, so only decoded messages reach the
        // handler through this cached pool; other events stay on the parallel pool.
        socketAcceptor.getFilterChain().addLast("onReceive", new ExecutorFilter(onRecvExecute, IoEventType.MESSAGE_RECEIVED));

        // Session throughput is recalculated every second, while acceptor-wide figures use a
        // 3-second interval. The initial `updateThroughput` call gives them a starting timestamp.
        socketAcceptor.getSessionConfig().setThroughputCalculationInterval(1);
        socketAcceptor.getStatistics().setThroughputCalculationInterval(3);
        socketAcceptor.getStatistics().updateThroughput(System.currentTimeMillis());
        socketAcceptor.setHandler(new TcpServerHandler(this.process));

        //  bind
        socketAcceptor.setReuseAddress(true);
        // Binds the configured port on all local addresses.
        socketAcceptor.bind(new InetSocketAddress(Integer.parseInt(attr.getPort())));

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (process.isRunning()) {
                    process.stop();
                }
            }
        });
    }

    /**
     * Gives callers the filter that carries the `SessionEvent` listener for this process.
     */
    public SessionEventFilter getSessionEventFilter() {
        return this.sessionEventFilter;
    }

    /**
     * Prints final read statistics, then shuts down in this order: sessions, handler timer,
     * executors, listener, processor.
     */
    public void close() {

        IoServiceStatistics statistics = this.socketAcceptor.getStatistics();
        statistics.updateThroughput(System.currentTimeMillis());

        System.out.println(String.format("Total read bytes: %d, read throughtput: %f (b/s)", statistics.getReadBytes(), statistics.getReadBytesThroughput()));
        System.out.println(String.format("Total read msgs: %d, read msg throughtput: %f (msg/s)", statistics.getReadMessages(), statistics.getReadMessagesThroughput()));

        // `close(false)` lets each session flush its queued writes before closing. Sessions
        // already closing are skipped.
        for (IoSession session : this.socketAcceptor.getManagedSessions().values()) {
            if (session.isConnected() && !session.isClosing()) {
                session.close(false);
            }
        }

        ((TcpServerHandler) this.socketAcceptor.getHandler()).stopMonitorResetTimer();
        // `shutdownNow` interrupts receive tasks still in progress, whereas the other pools are
        // only asked to stop taking new work.
        this.onRecvExecute.shutdownNow();
        this.acceptorExecutorService.shutdown();

        this.socketAcceptor.unbind();
        this.socketAcceptor.dispose();
        // The acceptor disposes neither a processor nor pools it was given.
        this.ioProcessor.dispose();
        this.ioExecute.shutdown();
        this.parallelExecute.shutdown();

    }

    public SocketAcceptor getSocketAcceptor() {
        return this.socketAcceptor;
    }

}
