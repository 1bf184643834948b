/*
 * Acts as an explorer client and downloads logs from SMON. For each argument it connects an
 * FtpClient to the engine port, hand-shakes to get the size, then calls get until it returns null,
 * writing the blocks to a local file. It prints one line per name, and the caller reads that
 * output.
 */
package com.fenriria.smon;

import com.fenriria.booster.Pathway;
import com.fenriria.core.connector.FtpClient;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * An explorer-like client program (-DPCD=EXP): downloads each named log that SMON finds into
 * download-<name>, and prints "<name> <size> <largest block>".
 */
public class FtpDownload {
	public static void main(String[] args) throws Exception {
		// Both properties are set before initializePlugin, so the plugin starts in client mode
		// with code EXP.
		System.setProperty("PCD", "EXP");
		System.setProperty("STD", "true");
		Pathway.initializePlugin();
		// Downloads go to the engine port given in pathway.xml, on the local host.
		String port = String.valueOf(Pathway.getSPI().getPathwayXMLConfig().enginePort);
		for (String name : args) {
			FtpClient ftp = new FtpClient("127.0.0.1", port, FtpClient.ClientType.DOWN, "", name);
			ftp.connect();
			long size = ftp.handShaking(4096);
			int largest = 0;
			// A negative size skips the download, but the name and size are still printed, with 0
			// as the largest block.
			if (size >= 0) {
				try (OutputStream out = new FileOutputStream("download-" + name)) {
					// get returns null once the transfer is done; each block is written in order.
					for (byte[] block = ftp.get(); block != null; block = ftp.get()) {
						largest = Math.max(largest, block.length);
						out.write(block);
					}
				}
			}
			ftp.disConnect();
			System.out.println(name + " " + size + " " + largest);
		}
		// exit ends the JVM even if threads started by the plugin are still running.
		System.exit(0);
	}
}
