package com.fenriria.filter;

import com.fenriria.booster.Pathway;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.concurrent.OrderedExecutor;
import com.fenriria.sdk.utils.Constants;
import com.fenriria.sdk.utils.HexDump;
import com.fenriria.sdk.utils.HexUtils;
import com.fenriria.sdk.utils.NetUtils;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dump filter. Received messages get a trace number put in front before going down the chain, and
 * are logged to the "dump" or "core" logger.
 */
public class DumpFilter  extends LoggingFilter {
	
	private final String name = "dump";
	private final Logger dumpLogger;//NOSONAR
	private final Logger coreLogger;//NOSONAR
	private LogLevel exceptionCaughtLevel = LogLevel.WARN;
	private LogLevel messageSentLevel = LogLevel.INFO;
	private LogLevel messageReceivedLevel = LogLevel.DEBUG;
	private LogLevel sessionCreatedLevel = LogLevel.INFO;
	private LogLevel sessionOpenedLevel = LogLevel.INFO;
	private LogLevel sessionIdleLevel = LogLevel.INFO;
	private LogLevel sessionClosedLevel = LogLevel.INFO;
	private String pcode;
	private boolean isTcpServer;
	private boolean isLog;
	private boolean dumpHexMode;//十六进制dump模式.
	
	private OrderedExecutor logExecutor; //线程池进行异步log

	private boolean systemProc = false;//默认是通信数据dump, 如果是系统进程,则是对日志记录的dump
	
	/**
	 * Creates a new instance.
	 */
	public DumpFilter(String pcode,Boolean isTcpServer,String log) {
		
		// "N/A" in any case clears isLog. A null log or pcode throws NullPointerException here.
		this.isLog =!log.toUpperCase().equals("N/A");
		this.pcode=pcode;
		this.isTcpServer=isTcpServer;
		this.dumpHexMode = true; //默认都以16进制dump.
		dumpLogger = LoggerFactory.getLogger(name);

		coreLogger = LoggerFactory.getLogger("core");
		// Message dumps are handed to this executor instead of being written on the calling
		// thread. shutdown() stops it.
		logExecutor = new OrderedExecutor(pcode);

		// For SMON or IPM (case-insensitive), LogTask writes to the core logger instead of dump.
		systemProc = pcode.toUpperCase().equals("SMON") || pcode.toUpperCase().equals("IPM") ? true : false;
	}

	public String getName() {
		return name;
	}

	//写dump数据
	private void log(LogLevel eventLevel, String message,Throwable cause) {

		switch (eventLevel) {//NOSONAR
		case TRACE:
			dumpLogger.trace(message, cause);
			break;
		case DEBUG:
            dumpLogger.debug(message, cause);
			break;
		case INFO:
            dumpLogger.info(message, cause);
			break;
		case WARN:
            dumpLogger.warn(message, cause);
			break;
		case ERROR:
            dumpLogger.error(message, cause);
			break;
		case NONE:
			break;
		}
	}
	
	//异步写LOG日志(参数一个)
	private void log(LogLevel eventLevel, String message,Object param) {

		// The message string is built on the caller's thread. The "{}" substitution happens when
		// the task runs.
		LogTask task = new LogTask(eventLevel, message, param);
		logExecutor.execute(task);

	}

	//异步写core日志(参数一个)
	private void logReportSMon(LogLevel eventLevel, String message,Object param) {

		LogTaskToCore task = new LogTaskToCore(eventLevel, message, param);
		logExecutor.execute(task);

	}

	/**
	 * Picks the logger from systemProc when the task runs.
	 */
	class LogTask implements Runnable {

		LogLevel eventLevel;
		String message;
		Object param;


		public LogTask(LogLevel eventLevel, String message,Object param) {

			this.eventLevel = eventLevel;
			this.message = message;
			this.param = param;
		}

		@Override
		public void run() {
			Logger selectedLogger = systemProc ? coreLogger : dumpLogger;
			switch (eventLevel) {//NOSONAR
			case TRACE:
                selectedLogger.trace(message, param);
				break;
			case DEBUG:
                selectedLogger.debug(message, param);
				break;
			case INFO:
                selectedLogger.info(message, param);
				break;
			case WARN:
                selectedLogger.warn(message, param);
				break;
			case ERROR:
                selectedLogger.error(message, param);
				break;
			case NONE:
				break;
			}
 
		}


	}


	/**
	 * Always writes to the core logger, whatever systemProc is.
	 */
	class LogTaskToCore implements Runnable {

		LogLevel eventLevel;
		String message;
		Object param;

		public LogTaskToCore(LogLevel eventLevel, String message,Object param) {
			this.eventLevel = eventLevel;
			this.message = message;
			this.param = param;
		}


		@Override
		public void run() {


			switch (eventLevel) {//NOSONAR
			case TRACE:
                coreLogger.trace(message, param);
				break;
			case DEBUG:
                coreLogger.debug(message, param);
				break;
			case INFO:
                coreLogger.info(message, param);
				break;
			case WARN:
                coreLogger.warn(message, param);
				break;
			case ERROR:
                coreLogger.error(message, param);
				break;
			case NONE:
				break;
			}
 
		}

	}

	public void shutdown() {
		logExecutor.shutdown();
	}
	
	//写LOG日志
	private void log(LogLevel eventLevel, String message) {

		switch (eventLevel) {//NOSONAR
		case TRACE:
			coreLogger.trace(message);
			break;
		case DEBUG:
            coreLogger.debug(message);
			break;
		case INFO:
            coreLogger.info(message);
			break;
		case WARN:
            coreLogger.warn(message);
			break;
		case ERROR:
            coreLogger.error(message);
			break;
		case NONE:
			break;
		}
	}

	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session,
			Throwable cause) throws Exception {
			log(exceptionCaughtLevel, "{}", String.format("%s<-EXCEPTION na [%s  %s", pcode, session.getRemoteAddress().toString(), cause.getLocalizedMessage() ) );
		nextFilter.exceptionCaught(session, cause);
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		// The stack trace's first frame is this method, so the number logged is this line's. This
		// costs one stack capture per message.
		CoreLog.debug(String.format("%s at %s(hashCode->%d, lineNumber->%d)","DumpFilter",this.getClass().getName(),DumpFilter.this.hashCode(),new Throwable().getStackTrace()[0].getLineNumber()));
		// The remote address must be an InetSocketAddress, or this cast throws.
		boolean isLocalSession = NetUtils.isLocalIpAddress(((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress());
        // The duplicate keeps the original message's position unchanged. The slice starts at its
        // position, so limit equals the bytes remaining.
        IoBuffer dup = ((IoBuffer) message).duplicate().slice();
		byte[] traceNumber;
		byte[] bt = new byte[dup.limit()];
		dup.get(bt);
		// After the full read, position equals limit. flip sets position back to 0 so the payload
		// can be read again.
		dup.flip();
		if (isTcpServer)
		{
			if (isLocalSession && session.getAttribute("TraceNumber") == null)
			{//如果是本地session, 获取过来的trace_number
				// Local peers send an 11-byte trace number first. A 30-byte message gives 11 bytes
				// of trace and a 19-byte body. Fewer than 11 bytes throws on this get. While the
				// decoder holds part of a message it keeps the session's TraceNumber, and the rest
				// of the message comes without one.
				traceNumber = new byte[Constants.TRACE_NUMBER_LEN];
				dup.get(traceNumber);
				bt = new byte[dup.remaining()];
				dup.get(bt);
				System.out.println(new String(bt));
			} else {
				// Remote peers, and the rest of a local peer's message, get a new trace number, and
				// the whole payload is the body.
				traceNumber = Pathway.getSPI().getNewTraceNumber(pcode).getBytes();
				bt = new byte[dup.remaining()];
				dup.get(bt);
			}
		}
		else
		{
			String receivedTraceNumber = (String)session.getAttribute("traceNumber"); //取服务端发送数据回来的trace_number
			// The attribute is set elsewhere. Without it, the 11-character "-ASyncCall-" is used,
			// and bt stays the whole payload.
			traceNumber = receivedTraceNumber==null ? "-ASyncCall-".getBytes(): receivedTraceNumber.getBytes();
		}

		// Downstream receives this new buffer, trace number first: 11 + 19 = 30 bytes in the
		// example above.
		IoBuffer newMessage = IoBuffer.allocate(traceNumber.length + bt.length);
		newMessage.put(traceNumber);
		newMessage.put(bt);
		newMessage.flip();
		// If setSource was never called, the client direction reads "null<-" followed by pcode.
		recvOrReplyLog(isTcpServer?pcode+"<-RECV":source+"<-"+pcode, new String(traceNumber), bt);
		nextFilter.messageReceived(session, newMessage);
	}


	private String source;

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * 记录接收或回复的报文, 方向以SMO开头的不记录
	 * @param direction  报文方向标识
	 * @param traceNo
	 * @param reply
	 */
	public void recvOrReplyLog(String direction,String traceNo,byte[] reply) throws Exception {

		// Directions starting with SMO (after trimming) are not logged.
		if (direction.trim().startsWith("SMO")) {

			return ;
		}

		String traceNumber = String.format(" %s ", traceNo);

		// Payloads starting with "Pathmon" are always dumped in hex. The bytes are decoded with
		// the platform default charset.
		if (dumpHexMode || new String(reply).startsWith("Pathmon")){
			log(messageReceivedLevel, "{}", direction + traceNumber + "["+ HexUtils.byteToHex(reply) );
		} else {
			log(messageReceivedLevel, "{}", direction + traceNumber + "["+ new String(reply));
		}
	}
	
	/**
	 * 发往SMON的log数据
	 * @param reply
	 */
	public void reportSMON(String typeLabel,String traceNumber,byte[] reply) throws Exception {
		// Same hex rule as recvOrReplyLog, but this is sent to the core logger through the
		// executor.
		if (dumpHexMode || new String(reply).startsWith("Pathmon")){
			logReportSMon(messageReceivedLevel, "{}", HexDump.dumpHexString(pcode + typeLabel + traceNumber, reply) );
		} else {
			logReportSMon(messageReceivedLevel, "{}", String.format("%s %s [%s", typeLabel, traceNumber, new String(reply) ));
		}
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session)
			throws Exception {
		// Session events go synchronously to the core logger, without session details.
		log(sessionCreatedLevel, "CREATED");
		nextFilter.sessionCreated(session);
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session)
			throws Exception {
		log(sessionOpenedLevel, "OPENED");
		nextFilter.sessionOpened(session);
	}

	@Override
	public void sessionIdle(NextFilter nextFilter, IoSession session,
			IdleStatus status) throws Exception {
		log(sessionIdleLevel, "IDLE");
		nextFilter.sessionIdle(session, status);
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session)
			throws Exception {
		log(sessionClosedLevel, "CLOSED");
		nextFilter.sessionClosed(session);
	}

	/**
	 * Sets the log level for <code>exceptionCaught</code> events.
	 */
	  public void setExceptionCaughtLogLevel( LogLevel level )
	  {
	    this.exceptionCaughtLevel = level;
	  }

	  /**
	   * Gets the log level for <code>exceptionCaught</code> events.
	   */
	  public LogLevel getExceptionCaughtLogLevel()
	  {
	    return exceptionCaughtLevel;
	  }

	  /**
	   * Sets the log level for <code>messageReceived</code> events.
	   */
	  public void setMessageReceivedLogLevel( LogLevel level )
	  {
	    this.messageReceivedLevel = level;
	  }

	  /**
	   * Gets the log level for <code>messageReceived</code> events.
	   */
	  public LogLevel getMessageReceivedLogLevel()
	  {
	    return messageReceivedLevel;
	  }

	  /**
	   * Sets the log level for <code>messageSent</code> events.
	   */
	  public void setMessageSentLogLevel( LogLevel level )
	  {
	    this.messageSentLevel = level;
	    // messageSent is not overridden here, so LoggingFilter's own level must be set too.
	    super.setMessageSentLogLevel( level );
	  }

	  /**
	   * Gets the log level for <code>messageSent</code> events.
	   */
	  public LogLevel getMessageSentLogLevel()
	  {
	    return messageSentLevel;
	  }

	  /**
	   * Sets the log level for <code>sessionCreated</code> events.
	   */
	  public void setSessionCreatedLogLevel( LogLevel level )
	  {
	    this.sessionCreatedLevel = level;
	  }

	  /**
	   * Gets the log level for <code>sessionCreated</code> events.
	   */
	  public LogLevel getSessionCreatedLogLevel()
	  {
	    return sessionCreatedLevel;
	  }

	  /**
	   * Sets the log level for <code>sessionOpened</code> events.
	   */
	  public void setSessionOpenedLogLevel( LogLevel level )
	  {
	    this.sessionOpenedLevel = level;
	  }

	  /**
	   * Gets the log level for <code>sessionOpened</code> events.
	   */
	  public LogLevel getSessionOpenedLogLevel()
	  {
	    return this.sessionOpenedLevel;
	  }

	  /**
	   * Sets the log level for <code>sessionIdle</code> events.
	   */
	  public void setSessionIdleLogLevel( LogLevel level )
	  {
	    this.sessionIdleLevel = level;
	  }

	  /**
	   * Gets the log level for <code>sessionIdle</code> events.
	   */
	  public LogLevel getSessionIdleLogLevel()
	  {
	    return this.sessionIdleLevel;
	  }

	  /**
	   * Sets the log level for <code>sessionClosed</code> events.
	   */
	  public void setSessionClosedLogLevel( LogLevel level )
	  {
	      this.sessionClosedLevel = level;
	  }

	  /**
	   * Gets the log level for <code>sessionClosed</code> events.
	   */
	  public LogLevel getSessionClosedLogLevel()
	  {
	    return this.sessionClosedLevel;
	  }

	/**
	 * 是否dump16进制. 默认是dump16进制.
	 * @return 是否dump16进制
	 */
	public boolean isDumpHexMode() {
		return this.dumpHexMode;
	}

	/**
	 * 设置dump16进制日志
	 * @param dumpHexMode    true为dump16进制; false则dump原始消息.
	 */
	public void setDumpHexMode(boolean dumpHexMode) {
		this.dumpHexMode = dumpHexMode;
	}
}
