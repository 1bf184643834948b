/*
 * Holds one Apache MINA socket session to a named target and sends framed requests over it, either
 * waiting for a reply or not. A constructor resolves the address and anchor settings. connect()
 * must then run once before any send, because it builds the filter chain and stores the session
 * that every call writes to. While the session's read operation is off, each decoded message goes
 * through messageReceived to the shared async queue; syncCall turns it on so that its reply lands
 * in a ReadFuture instead. Local targets get the trace number bytes written in front of each
 * payload.
 */
package com.fenriria.core.connector;

import com.fenriria.booster.Pathway;
import com.fenriria.config.AnchorBean;
import com.fenriria.config.ConnectorBean;
import com.fenriria.config.ProcessBean;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.decoder.MasterDecoder;
import com.fenriria.decoder.PathwayEncoder;
import com.fenriria.filter.DumpFilter;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.exception.PathwayConfigException;
import com.fenriria.sdk.exception.PathwayRunTimeException;
import com.fenriria.sdk.utils.NetUtils;
import com.fenriria.sdk.utils.StringUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.demux.DemuxingProtocolDecoder;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class Connector implements IoHandler {
    String name;
    String target;
    NioSocketConnector connector;
    /**
     * Stays null until connect succeeds, so any send before then fails on this field.
     */
    IoSession session = null;
    ConnectorBean connBean;
    AnchorBean    anchor;

    boolean running = false;
    DumpFilter loggingFilter;

    /**
     * Decides the framing used by every send: a local address gets the trace number prepended, a
     * remote one gets the payload unchanged.
     */
    boolean localConnector = false;
    boolean waitingToBeCalled = true;

    CloseFuture closeFuture;

    /**
     * Resolves a key to connection and anchor settings. "SMON" and "IPM", in any letter case, map
     * to loopback at the engine port and the port after it, so an engine port of 7000 gives 7000
     * and 7001. Any other key is looked up as a configured connector, then as a process. Throws
     * PathwayConfigException when nothing matches; name and target keep the key exactly as given.
     */
    public Connector(String key) throws PathwayConfigException {
        name = key;
        target = key;

        if (target.toUpperCase().equals("SMON")) {
            connBean = new ConnectorBean("smon", "127.0.0.1"
                    , String.valueOf(Pathway.getSPI().getPathwayXMLConfig().enginePort)
                    , "laterSetting");
            anchor = new AnchorBean("smonAnchor", "-1", "PlainLog", "smon", "com.fenriria.smon.SmonMessage");
        } else if (target.toUpperCase().equals("IPM")) {
            connBean = new ConnectorBean("ipm", "127.0.0.1"
                    , String.valueOf(Pathway.getSPI().getPathwayXMLConfig().enginePort + 1)
                    , "laterSetting");
            anchor = new AnchorBean("ipmAnchor", "-1", "PlainLog", "smon", "com.fenriria.smon.SmonMessage");
        } else {
            connBean = Pathway.getSPI().getConnectorBean(key);
            // A configured connector takes its anchor from its own bean; a matching process
            // supplies its port and its anchor, with the address fixed to loopback.
            if (connBean == null) {
                ProcessBean pBean = getInnerProcess(key);
                if (pBean != null) {
                    connBean = new ConnectorBean(key, "127.0.0.1", pBean.getPort(), "laterSetting");
                    anchor = Pathway.getSPI().getAnchorBean(pBean.getAnchor());
                }
            } else {
                anchor = Pathway.getSPI().getAnchorBean(connBean.getAnchor());
            }
        }
        if (connBean == null)
            throw new PathwayConfigException(key + " Connector create failed");

        localConnector = NetUtils.isLocalIpAddress(connBean.getIp());

        connector = new NioSocketConnector();
        // Connect attempts give up after 3 seconds, and this object is the handler, so session
        // events arrive at the methods below.
        connector.setConnectTimeoutMillis(3000);
        connector.setHandler(this);
    }

    /**
     * Returns the first process, in getAllProcess order, whose "gcode:code" pair or whose name
     * equals the key; gcode 3 with code A1 matches the key "3:A1". Returns null when none matches.
     */
    private ProcessBean getInnerProcess(String key) { //-- search T-process
        String[] procs = Pathway.getSPI().getAllProcess();
        for (String proc : procs) {
            ProcessBean pBean = Pathway.getSPI().getProcessBean(proc);
            if (new StringBuilder(String.valueOf(pBean.getGcode())).append(":").append(pBean.getCode()).toString()
                    .equals(key)
                    || pBean.getName().equals(key)) {
                return pBean;
            }
        }
        return null;
    }

    /**
     * Uses the given beans without any lookup, so no config exception is thrown; cBean must not be
     * null, since its name and address are read at once.
     */
    public Connector(ConnectorBean cBean, AnchorBean aBean) {
        target = name = cBean.getName();
        connBean = cBean;
        anchor = aBean;
        localConnector = NetUtils.isLocalIpAddress(connBean.getIp());

        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(3000);
        connector.setHandler(this);
    }

    public void connect() throws PathwayConfigException {
        try {
            connector.getSessionConfig().setKeepAlive(true);
            // MINA counts idle time in seconds, so sessionIdle fires after 20000 seconds without
            // traffic in either direction.
            connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 20000);
            loggingFilter = new DumpFilter(target, false, anchor.getLog());

            // Lifecycle, exception and sent events are silenced here, leaving only the filter's
            // other events to be logged by it.
            loggingFilter.setSessionClosedLogLevel(LogLevel.NONE);
            loggingFilter.setSessionCreatedLogLevel(LogLevel.NONE);
            loggingFilter.setSessionIdleLogLevel(LogLevel.NONE);
            loggingFilter.setSessionOpenedLogLevel(LogLevel.NONE);
            loggingFilter.setExceptionCaughtLogLevel(LogLevel.NONE);
            loggingFilter.setMessageSentLogLevel(LogLevel.NONE);
            // Logging is added before the codec, so it sees raw bytes as they arrive and already
            // encoded bytes as they leave.
            connector.getFilterChain().addLast("Logging", loggingFilter);

            DemuxingProtocolDecoder decoder = new DemuxingProtocolDecoder();
            // MasterDecoder is the only decoder in the demux set, so every incoming byte stream is
            // decoded by it.
            decoder.addMessageDecoder(
                    new MasterDecoder(name + "-connector", connBean.getIp(), anchor.getServiceDir()));
            ProtocolEncoder encoder = new PathwayEncoder();
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(encoder, decoder));

            ConnectFuture cf = connector.connect(new InetSocketAddress(connBean.getIp(),
                    Integer.parseInt(connBean.getPort())));
            {
                // Blocks until the attempt ends or the 3-second timeout passes; getSession fails
                // when no connection was made, and the catch below turns that into a
                // PathwayRunTimeException.
                cf.awaitUninterruptibly();
                session = cf.getSession();
                // Read operation starts off, so messages arriving before any syncCall go to
                // messageReceived.
                session.getConfig().setUseReadOperation(false);
                session.setAttribute("Decoding...", -1);
                closeFuture = session.getCloseFuture();
            }
        } catch (Exception e) {
            // A disposed connector cannot connect again; the cause's message, when there is one,
            // becomes the error text.
            connector.dispose();
            Throwable reason = e.getCause() != null ? e.getCause() : e;
            throw new PathwayRunTimeException(reason.getLocalizedMessage());
        }
    }

    public String getName() {
        return this.name;
    }

    public IoSession getSession() {
        return session;
    }

    public boolean isWaitingToBeCalled() {
        return waitingToBeCalled;
    }

    public void setWaitingToBeCalled(boolean waitingToBeCalled) {
        this.waitingToBeCalled = waitingToBeCalled;
    }

    public boolean isLocalConnector() {
        return localConnector;
    }

    public boolean isConnected() {
        // False before connect has stored a session, and false once the peer or this side has
        // closed it.
        return (session != null) && session.isConnected();
    }

    /**
     * Disposes with awaitTermination, so this waits for the connector's threads to stop; the pool
     * factory calls it when it destroys a connector.
     */
    public void disConnect() {
        loggingFilter.shutdown();
        connector.dispose(true);
    }

    public Object syncCall(String source, String traceNumber, byte[] requestBytes, int readTimeoutMs) throws Exception {
        // Copies the bytes into a buffer flipped to position 0 and limit equal to their length,
        // then goes through the buffer overload.
        IoBuffer buffer = IoBuffer.allocate(requestBytes.length);
        buffer.put(requestBytes);
        buffer.flip();

        return syncCall(source, traceNumber, buffer, readTimeoutMs);
    }

    public Object syncCall(String source, String traceNumber, IoBuffer remoteRequest, int readTimeoutMs) throws Exception {
        IoBuffer request = null;

        // Copies the remaining bytes without moving the caller's buffer position, so bt serves
        // both the local prefix and the log line.
        IoBuffer dup = remoteRequest.duplicate().slice();
        byte[] bt = new byte[dup.limit()];
        dup.get(bt);
        CoreLog.debug("syncCall is " + (isLocalConnector() ? "local" : "remote"));

        // local peers receive the trace number in front of the payload
        if (isLocalConnector()) {
            // Trace number bytes use the platform charset; a 5-byte trace number and a 20-byte
            // payload give a 25-byte request.
            request = IoBuffer.allocate(traceNumber.getBytes().length + bt.length);
            request.put(traceNumber.getBytes());
            request.put(bt);
            request.flip();
        } else {
            request = remoteRequest;
        }

        // The attribute is replaced on every call, so it always names the latest request on this
        // session.
        session.setAttribute("traceNumber", traceNumber);
        // Must be on before the write: a reply that arrived first would otherwise go to
        // messageReceived and the async queue instead of the ReadFuture below.
        session.getConfig().setUseReadOperation(true);
        WriteFuture writeFuture = session.write(request);
        writeFuture.awaitUninterruptibly();
        loggingFilter.setSource(source);
        // Logs a request only when it was written and the anchor's log is not "n/a"; the logged
        // bytes are the payload without the trace prefix.
        if (writeFuture.isWritten() && (!anchor.getLog().equals("n/a")))
            loggingFilter.recvOrReplyLog(source + "->" + target, traceNumber, bt);

        ReadFuture readFuture = session.read();
        // Waits at most readTimeoutMs; on timeout the future is not done and read operation stays
        // on.
        readFuture.awaitUninterruptibly(readTimeoutMs, TimeUnit.MILLISECONDS);
        // Once the reply is read, the read operation goes off again so later unsolicited messages
        // reach the async queue. This is done here: a future's listener runs after the waiting
        // thread wakes, and could turn it off under this connector's next call.
        if (readFuture.isDone())
            session.getConfig().setUseReadOperation(false);

        // A read failure becomes a RuntimeException. A missing message becomes a TimeoutException
        // while the session is still open, or a PathwayRunTimeException once the server has closed
        // it.
        if (readFuture.getException() != null) {
            loggingFilter.recvOrReplyLog(source + "->" + target, traceNumber, "Exception".getBytes());
            throw new RuntimeException(readFuture.getException().getLocalizedMessage());
        }
        Object ret = readFuture.getMessage();
        if (ret == null) {
            loggingFilter.recvOrReplyLog(source + "->" + target, traceNumber, "Timeout".getBytes());
            throw session.isConnected() ? new TimeoutException("Timeout : Message not received")
                    : new PathwayRunTimeException("Connector Closed by Server");
        }
        return ret;
    }

    public Object syncCall(PathwayMessage pMessage, int readTimeoutMs) throws Exception {
        // OBJECT messages go out as the ASCII bytes "Pathmon" followed by the Java-serialized
        // object, in a buffer that grows past its first 100 bytes. Hex dump mode is switched on
        // before the send and stays on for later calls.
        if (pMessage.getUnit() == PathwayMessage.UNIT.OBJECT) {
            loggingFilter.setDumpHexMode(true);
            IoBuffer buf = IoBuffer.allocate(100);
            buf.setAutoExpand(true);
            buf.put("Pathmon".getBytes());
            buf.putObject(pMessage.getObjMessage());
            buf.flip();

            return syncCall(pMessage.getPcd(), getTraceNumber(pMessage), buf, readTimeoutMs);
        } else {
            byte[] send = null;
            // Flips the buffer that toIoBuffer returns, then copies getMessageSize bytes out of
            // getByteBuffer into send.
            pMessage.getPMO().toIoBuffer().flip();

            send = new byte[pMessage.getPMO().getMessageSize()];
            pMessage.getPMO().getByteBuffer().get(send);

            System.out.println("서버로 전송 "
                    + pMessage.getPMO().getByteBuffer().remaining() + "  " + pMessage.getPMO().getMessageSize());

            return syncCall(pMessage.getPcd(), getTraceNumber(pMessage), send, readTimeoutMs);
        }
    }

    /**
     * Frames the request like syncCall but never turns read operation on and does not wait for a
     * reply, so an answer goes through messageReceived while read operation is off.
     */
    public void callNoWait(String traceNumber, IoBuffer remoteRequest, String source) throws Exception {
        IoBuffer request = null;

        IoBuffer dup = remoteRequest.duplicate().slice();
        byte[] bt = new byte[dup.limit()];
        dup.get(bt);

        if (isLocalConnector()) {
            request = IoBuffer.allocate(traceNumber.getBytes().length + bt.length);
            request.put(traceNumber.getBytes());
            request.put(bt);
            request.flip();
        } else {
            request = remoteRequest;
        }

        session.setAttribute("traceNumber", traceNumber);
        WriteFuture writeFuture = session.write(request);
        writeFuture.awaitUninterruptibly();
        loggingFilter.setSource(source);
        // target is compared case-sensitively with "smon"; a written smon request goes to
        // reportSMON, any other to the ordinary request log.
        if (writeFuture.isWritten() && (!anchor.getLog().equals("n/a")) && (!target.equals("smon")))
            loggingFilter.recvOrReplyLog(source + "->" + target, traceNumber, bt);
        else if (writeFuture.isWritten() && (!anchor.getLog().equals("n/a")) && (target.equals("smon")))
            loggingFilter.reportSMON(source + "->" + target, traceNumber, bt);
    }

    public void callNoWait(PathwayMessage pMessage) throws Exception {
        if (pMessage.getUnit() == PathwayMessage.UNIT.OBJECT) {
            loggingFilter.setDumpHexMode(true);
            IoBuffer buf = IoBuffer.allocate(100);
            buf.setAutoExpand(true);
            buf.put("Pathmon".getBytes());
            buf.putObject(pMessage.getObjMessage());
            buf.flip();
            callNoWait(getTraceNumber(pMessage), buf, pMessage.getPcd());
        } else {
            // The PMO path hands on the buffer from toIoBuffer as it is, where syncCall first
            // copies getMessageSize bytes out of it.
            callNoWait(getTraceNumber(pMessage), pMessage.getPMO().toIoBuffer(), pMessage.getPcd());
        }
    }

    /**
     * Keeps the message's own trace number. A null one is replaced by a new number keyed by the
     * message's PCD, or by the PCD system property when the message has none.
     */
    private String getTraceNumber(PathwayMessage pMessage) {
        String ret = pMessage.getTraceNumber();
        if (ret == null)
            ret = Pathway.getSPI().getNewTraceNumber(
                    pMessage.getPcd() == null ? System.getProperty("PCD") : pMessage.getPcd());
        return ret;
    }

    /**
     * Sends one request as two writes one second apart, then waits for a single reply. The trace
     * number is new and keyed by this connector's name. Each local part starts with a 4-byte
     * length of the trace number, then the trace number and its half, so a 5-byte trace number
     * puts the int 5 first. Returns null on timeout instead of throwing.
     */
    public Object syncCall_Test_Split(IoBuffer request, int readTimeoutMs) throws Exception {
        IoBuffer dup = request.duplicate().slice();
        byte[] bt = new byte[dup.limit()];
        dup.get(bt);
        dup.flip();

        // The payload is turned into a String and back with the platform charset, so both halves
        // are re-encoded before sending.
        String[] halves = StringUtil.splitN(new String(bt), 2);

        String traceNumber = Pathway.getSPI().getNewTraceNumber(getName());
        IoBuffer pre, aft;
        if (isLocalConnector()) {
            pre = IoBuffer.allocate(4 + traceNumber.getBytes().length + halves[0].getBytes().length);
            pre.putInt(traceNumber.getBytes().length);
            pre.put(traceNumber.getBytes());
            pre.put(halves[0].getBytes());

            aft = IoBuffer.allocate(4 + traceNumber.getBytes().length + halves[1].getBytes().length);
            aft.putInt(traceNumber.getBytes().length);
            aft.put(traceNumber.getBytes());
            aft.put(halves[1].getBytes());
        } else {
            pre = IoBuffer.allocate(halves[0].getBytes().length).put(halves[0].getBytes());
            aft = IoBuffer.allocate(halves[1].getBytes().length).put(halves[1].getBytes());
        }

        pre.flip();
        aft.flip();

        session.getConfig().setUseReadOperation(true);
        session.setAttribute("traceNumber", traceNumber);

        boolean written = session.write(pre).awaitUninterruptibly().isWritten();
        Thread.sleep(1000L);
        written = session.write(aft).awaitUninterruptibly().isWritten();
        if (written && (!anchor.getLog().equals("n/a"))) {
            loggingFilter.recvOrReplyLog("->SNDH", traceNumber, "쪼개서 보냄".getBytes());
        }

        ReadFuture readFuture = session.read();
        readFuture.awaitUninterruptibly(readTimeoutMs, TimeUnit.MILLISECONDS);
        // Replied or not, later unsolicited messages go to messageReceived again.
        session.getConfig().setUseReadOperation(false);
        if (readFuture.getException() != null) {
            session.getConfig().setUseReadOperation(false);
            throw new RuntimeException(readFuture.getException().getLocalizedMessage());
        }

        return readFuture.getMessage();
    }

    /**
     * Sends without waiting and returns whether the write completed. The trace number is stored
     * back on the message, and read operation is forced off so the reply reaches messageReceived
     * and the async queue.
     */
    public boolean ASyncSend(PathwayMessage pMessage) throws Exception {
        String traceNumber = getTraceNumber(pMessage);
        pMessage.setTraceNumber(traceNumber);
        IoBuffer localRequest = null;
        IoBuffer remoteRequest = pMessage.getPMO().toIoBuffer();

        IoBuffer dup = remoteRequest.duplicate().slice();
        byte[] bt = new byte[dup.limit()];
        dup.get(bt);

        if (isLocalConnector()) {
            localRequest = IoBuffer.allocate(traceNumber.getBytes().length + bt.length);
            localRequest.put(traceNumber.getBytes());
            localRequest.put(bt);
            localRequest.flip();
        }

        session.getConfig().setUseReadOperation(false);
        // Runs before the write, so it has finished before any reply to this request can reach
        // messageReceived.
        Pathway.getSPI().getAsyncQueue().preparingSessionWrite(pMessage);
        loggingFilter.setSource(pMessage.getPcd());

        boolean written = session.write(isLocalConnector() ? localRequest : remoteRequest).awaitUninterruptibly().isWritten();
        if (written && (!anchor.getLog().equals("n/a"))) {
            loggingFilter.recvOrReplyLog(pMessage.getPcd() + "->" + target, traceNumber, bt);
        }
        return written;
    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Only logs the error with the target and its address; the session is left open.
        CoreLog.error(cause.getLocalizedMessage() + "( remote : " + target + " " + connBean.getIp() + ":" + connBean.getPort());
        System.out.println("Connector.javaexceptionCaught");
    }

    public void inputClosed(IoSession session) throws Exception {
        System.out.println("Connector.javainputClosed");
        // Closes the session at once when the peer closes its side, which leads to sessionClosed.
        session.closeNow();
    }

    public void messageReceived(IoSession session, Object message) throws Exception {
        // MINA still calls this handler while read operation is on, so this return keeps a
        // syncCall reply from also entering the async queue.
        if (session.getConfig().isUseReadOperation())
            return;
        // Casts to PathwayMessage, so any other decoded type throws ClassCastException here; the
        // queue entry is tied to this connector and keyed by the message's unique key.
        Pathway.getSPI().getAsyncQueue().insert(this,
                ((PathwayMessage) message).getUniqueKey(),(PathwayMessage) message);
    }

    public void messageSent(IoSession session, Object message) throws Exception {
    }

    public void sessionClosed(IoSession conn) throws Exception {
        CoreLog.info(target + " connector#" + conn.getId() + " is closed");
        // running follows the session: set on creation, cleared on close.
        running = false;
    }

    public void sessionCreated(IoSession conn) throws Exception {
        running = true;
        CoreLog.info(target + " connector#" + conn.getId() + " is created");
    }

    public void sessionIdle(IoSession conn, IdleStatus idle) throws Exception {
        CoreLog.info(target + " connector#" + conn.getId() + " IdleStatus -> " + idle.toString());
    }

    public void sessionOpened(IoSession session) throws Exception {
    }

    public void event(IoSession session, FilterEvent event) throws Exception {
    }

    public NioSocketConnector getConnector() {
        return connector;
    }
}
