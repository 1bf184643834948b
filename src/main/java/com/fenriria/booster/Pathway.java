/*
 * Holds a lazily created singleton whose constructor runs booting, and reads the DEV and STD flags
 * once, at class load. initializePlugin requires PCD, then uses the SPI to start the connector
 * pool, build the PSO index and start the process. The first SPI call also boots the singleton.
 */
package com.fenriria.booster;

import com.fenriria.plugin.APIService;
import com.fenriria.plugin.SPIService;
import com.fenriria.sdk.exception.PathwayRunTimeException;

public class Pathway extends AbstractPathway {
	private static Pathway instance = null;

	public static final boolean devMode = System.getProperty("DEV") == null ? false : System.getProperty("DEV").equals("true");
	/**
	 * devMode forces this flag on. Otherwise STD must be exactly "true": DEV=true with STD=false
	 * gives true.
	 */
	public static final boolean stdoutlog = devMode ? true : System.getProperty("STD") == null ? false : System.getProperty("STD").equals("true");

	public static void initializePlugin() {
		if (System.getProperty("PCD") == null) {
			throw new IllegalArgumentException("jvm.args.missing(-DPCD=???) : process code");
		}
		
		Pathway.getSPI().startConnectorPool();
		Pathway.getSPI().indexBuildPSO();
		Pathway.getSPI().startProcess();
	}

	public static SPIService getSPI() {
		return Pathway.getInstance().getSPI_internal();
	}

	public static APIService getAPI() {
		return Pathway.getInstance().getAPI_internal();
	}

	/**
	 * If booting throws, the error is printed and thrown on as the cause of a
	 * PathwayRunTimeException; the instance stays null, so the next call tries to boot again.
	 */
	public static Pathway getInstance() {
		if (instance == null) {
			synchronized (Pathway.class) {
				// Checking again inside the lock stops two threads that both saw null from booting
				// twice.
				if (instance == null) {
					try {
						instance = new Pathway();
					} catch (Exception e) {
						System.out.println(e.getLocalizedMessage());
						e.printStackTrace();
						throw new PathwayRunTimeException(e.getLocalizedMessage(), e);
					}
				}
			}
		}
		return instance;
	}

	protected Pathway() throws Exception {
		booting();
	}

}
