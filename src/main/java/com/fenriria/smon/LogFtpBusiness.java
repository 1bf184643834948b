package com.fenriria.smon;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.filter.SessionEventListsner;
import com.fenriria.sdk.utils.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.mina.core.session.IoSession;

/**
 * filename, bytesOfBlock, input and remaining are set by hskget and read by later get calls, and
 * each hskget replaces them. The file is closed when the next hskget comes or get reaches its end.
 */
public class LogFtpBusiness extends SessionEventListsner {
	private String filename;
	private int bytesOfBlock;
	private InputStream input = null;
	private long remaining;

	public LogFtpBusiness() {
		Pathway.getSPI().addSessionListener(this);
	}

	/**
	 * PathwayMessage 를 처리한다. <br/>
	 * 
	 * @param pwyMessage
	 *            데이터 PathwayMessage 수신 메시지 객체
	 * @return 응답 메시지, 알 수 없는 명령이면 null
	 */
	public LogFtp makeReplyMessage(PathwayMessage pwyMessage) {
		LogFtp ftp = (LogFtp) pwyMessage.getPMO();
		String command = ftp.header.command.trim();
		if (command.equals("hskget")) {
			return hskget(pwyMessage);
		} else if (command.equals("get")) {
			return get(pwyMessage);
		} else
			return null;
	}

	private LogFtp hskget(PathwayMessage pwyMessage) {
		LogFtp recvftpMsg = (LogFtp) pwyMessage.getPMO();
		filename = recvftpMsg.header.filename;
		bytesOfBlock = recvftpMsg.header.bytesOfBlock;
		String logHomeFolder = System.getProperty("log.dir");
		// The prefix picks the folder: "dump..." uses dump, "core..." uses core, and anything else
		// uses sys.
		String subFolder = (filename.startsWith("dump")) ? "dump" : (filename
				.startsWith("core")) ? "core" : "sys";

		// 로그 폴더를 벗어나는 파일명은 허용하지 않는다
		String requestedName = filename.trim();
		// A rejected name is never opened, and the reply gets status 001 with size 0.
		boolean safeName = !requestedName.contains("..")
				&& !requestedName.contains("/") && !requestedName.contains("\\");

		File logFile = new File(logHomeFolder + Constants.FILE_SEPARATOR
				+ subFolder + Constants.FILE_SEPARATOR + filename.trim());
		// A missing ".1" file falls back to the folder's own log. For example, "x.1" under sys
		// becomes sys/sys.log.
		if ((filename.trim()).endsWith(".1") && !logFile.exists()) {
			logFile = new File(logHomeFolder + Constants.FILE_SEPARATOR
					+ subFolder + Constants.FILE_SEPARATOR + subFolder
					+ ".log");
		}

		// The previous download's file is closed before the next one is opened.
		IOUtils.closeQuietly(input);
		if (safeName) {
			try {
				input = new BufferedInputStream(new FileInputStream(logFile));
				System.out.println(" Init Offset : " + input.available());
			} catch (FileNotFoundException e) {
				input = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			input = null;
		}
		// The request object is reused as the reply.
		recvftpMsg.header.command = "ack";
		recvftpMsg.header.fileSize = (safeName && logFile.exists()) ? logFile.length() : 0;
		recvftpMsg.header.status = (safeName && logFile.exists()) ? "000" : "001";
		remaining = recvftpMsg.header.fileSize;
		return recvftpMsg;
	}

	private LogFtp get(PathwayMessage pwyMessage) {
		LogFtp recvftpMsg = (LogFtp) pwyMessage.getPMO();
		recvftpMsg.header.command = "ack";
		recvftpMsg.transBytes = 0;
		// No file was opened by hskget: the download is over at once.
		if (input == null) {
			recvftpMsg.header.status = "002";
			return recvftpMsg;
		}

		try {
			System.out.println(" Bef Offset : " + input.available());
			// Each block is capped at what remains of the size hskget announced. With bytesOfBlock
			// 4096 and 1000 bytes left, 1000 are sent.
			recvftpMsg.transBytes = (int) Math.min(remaining, (input.available() >= bytesOfBlock) ? bytesOfBlock
					: input.available());
			recvftpMsg.transByteArray = new byte[recvftpMsg.transBytes];
			int readbytes = input.read(recvftpMsg.transByteArray);
			remaining -= Math.max(readbytes, 0);
			// A read of 0 or -1 bytes marks the end with "002".
			recvftpMsg.header.status = (readbytes > 0) ? "000" : "002";
		} catch (IOException e) {
			e.printStackTrace();
			recvftpMsg.header.status = "002";
		}
		if (recvftpMsg.header.status.equals("002")) {
			IOUtils.closeQuietly(input);
			input = null;
		}
		return recvftpMsg;
	}

	/**
	 * 채널 소켓이 psi 에 연결이 되면 override 메소드 호출되는 메소드
	 * 
	 * @param session
	 *            Mina 프레임웍이 소켓을 처리하는 핸들러 객체 - 이를 이용해서 메시지를 전송한다.
	 * @throws Exception
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}

	/**
	 * 채널 소켓의 psi 연결이 끊어지면 override 메소드 호출되는 메소드
	 * 
	 * @param session
	 *            Mina 프레임웍이 소켓을 처리하는 핸들러 객체 - 이를 이용해서 메시지를 전송한다.
	 * @throws Exception
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
	}

}
