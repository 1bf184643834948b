package com.fenriria.smon;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pbo.AbstractPBO;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.plugin.ProcessType;
import com.fenriria.process.ProcessCommand;

/**
 * The smon service (services/smon/smon.jar): process reports, explorer commands and log
 * downloads that SMON, the IPM engine and the IPM process receive.
 */
public class SmonBusiness extends AbstractPBO {

	/**
	 * One for the engine, since it keeps the file opened by hskget for the following gets.
	 */
	private static LogFtpBusiness logFtpBusiness;

	private static synchronized LogFtpBusiness getLogFtpBusiness() {
		if (logFtpBusiness == null) {
			logFtpBusiness = new LogFtpBusiness();
		}
		return logFtpBusiness;
	}

	/**
	 * A process reports its start or stop (arg is its pid), or its shutdown hook sends the blank
	 * number (arg is the "Process Stopped" text). A process without a group reports a blank gcd.
	 */
	@PathwayMessageHandler(messageNo = { "INIT", "    " })
	public void processReport(PathwayMessage pwyMessage) {
		SmonMessage report = (SmonMessage) pwyMessage.getPMO();
		String gcd = report.gcd.trim().isEmpty() ? "n/a" : report.gcd.trim();
		String matchKey = gcd + ":" + report.pcd.trim();
		boolean stopNotice = report.header.msgNo.trim().isEmpty();
		CoreLog.info("SMON <- " + (stopNotice ? report.arg.trim() : matchKey + " " + report.command.trim() + " (pid " + report.arg.trim() + ")"));

		if (Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE) {
			Pathway.getSPI().processStateChangedIPM(stopNotice ? "stop" : report.command.trim(), matchKey, stopNotice ? "-1" : report.arg.trim());
		} else {
			Pathway.getSPI().processStateChanged(matchKey);
		}
	}

	/**
	 * Explorer commands: start or stop a process, or a group when pcd is "n/a".
	 */
	@PathwayMessageHandler(messageNo = { "S001", "S002", "S003", "S004", "S005" })
	public void explorerCommand(PathwayMessage pwyMessage) {
		SmonMessage command = (SmonMessage) pwyMessage.getPMO();
		try {
			if (Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE) {
				Pathway.getAPI().callNoWait("IPM", pwyMessage);
			} else if (Pathway.getSPI().getProcessType() == ProcessType.IPM_VM_PROCS) {
				ProcessCommand.serverViewCommandIPM(pwyMessage.getTraceNumber(), command);
			} else {
				ProcessCommand.serverViewCommand(pwyMessage.getTraceNumber(), command);
			}
		} catch (Exception e) {
			CoreLog.error(e, pwyMessage.getTraceNumber());
		}
	}

	/**
	 * Log download; every number LogFtpHeader accepts is registered, so that a client indexing
	 * this service can also decode the "ack" replies.
	 */
	@PathwayMessageHandler(messageNo = { "hskget", "hskput", "get", "put", "ack" })
	public void logFtp(PathwayMessage pwyMessage) throws Exception {
		LogFtp reply = getLogFtpBusiness().makeReplyMessage(pwyMessage);
		if (reply != null) {
			pwyMessage.setPMO(reply);
			Pathway.getAPI().pathReply(pwyMessage);
		}
	}
}
