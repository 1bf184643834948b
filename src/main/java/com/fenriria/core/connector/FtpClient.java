/*
 * Transfers a file with an smon-style peer by sending LogFtp commands through syncCall.
 * handShaking announces the file name and block size and returns the file size, then get fetches
 * data. Any failure disconnects and rethrows, so an instance cannot be reused after an error.
 * connect must be called before either command.
 */
package com.fenriria.core.connector;

import com.fenriria.config.AnchorBean;
import com.fenriria.config.ConnectorBean;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.smon.LogFtp;

public class FtpClient extends Connector {
    public static enum ClientType { UP, DOWN, };

    ClientType clientType;
    private String currentDir;
    private String filename;

    /**
     * Uses the bean-based constructor, so no configuration lookup happens and name and target are
     * "smon".
     */
    public FtpClient(String ip, String port, ClientType clientType, String dir, String filename) {
        super(new ConnectorBean("smon", ip, port, "laterSetting")
                , new AnchorBean("smonFtpClientAnchor", "-1", "PlainLog", "ALL", "서비스가 ALL인 경우 Type은 무시된다"));
        this.clientType = clientType;
        currentDir = dir;
        this.filename = filename;
    }

    public long handShaking(int bytesOfBlock) throws Exception {
        LogFtp handShaking = new LogFtp();
        handShaking.header.command = (clientType == ClientType.DOWN) ? "hskget" : "hskput";
        handShaking.header.filename = getFilename();
        handShaking.header.bytesOfBlock = bytesOfBlock;
        try {
            // Waits up to 5 minutes (300000 ms); status "000" yields the peer's file size, any
            // other status -1.
            PathwayMessage ret = (PathwayMessage) syncCall(new PathwayMessage(handShaking), 5 * 60 * 1000);
            long fileSize = ((LogFtp) ret.getPMO()).header.status.equals("000")
                    ? ((LogFtp) ret.getPMO()).header.fileSize : -1;
            return fileSize;
        } catch (Exception e) {
            disConnect();
            throw e;
        }
    }

    public byte[] get() throws Exception {
        LogFtp getCommand = new LogFtp();
        getCommand.header.command = "get";
        try {
            PathwayMessage ret = (PathwayMessage) syncCall(new PathwayMessage(getCommand), 5 * 60 * 1000);
            // Returns null when the reply reports zero transferred bytes.
            return ((LogFtp) ret.getPMO()).transBytes == 0 ? null : ((LogFtp) ret.getPMO()).transByteArray;
        } catch (Exception e) {
            disConnect();
            throw e;
        }
    }

    public String pwd() {
        return currentDir;
    }

    public void setCurrentDir(String dir) {
        currentDir = dir;
    }

    public String getCurrentDir() {
        return pwd();
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
