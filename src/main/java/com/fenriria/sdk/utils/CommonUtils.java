package com.fenriria.sdk.utils;

import java.io.IOException;

public  class CommonUtils { 
	/**
	 *  java application vs javaw.exe application.
	 */
	public static boolean isJavaw() {
		/** If there is a console System.in.available() */ 
		/** Error: javaw.exe */ 
		/** No error: java.exe */ 
		try {
			System.in.available();
		} catch (IOException ie) {
			return true;
		}
		return false;
	}
	
	
	/**
	* 	- sname : service name
	* 	- logdir : log home directory name
	* 	- xn : hello option, n option and x option
	*/
	public static void processArgsParsing ( String[] args) 
	{
		int i = 0;
		boolean vflag = true;
		String sname = null;
		String logdir = "./log";
		
		// Only leading arguments that start with '-' are read; the first other argument ends
		// parsing.
		while (i < args.length && args[i].startsWith("-")) {
			String arg = args[i++];
			if (arg.equals("-sname")) {
				if (i < args.length)
					sname = args[i++];
				else
					System.err.println("-sname requires a service name");
					// Indentation aside, only the assignment is inside the if/else. The println
					// and continue run whether or not a name followed.
					if (vflag )
					System.out.println("sname = " + sname);
					continue;
			}

			if (arg.equals("-logdir")) {
				if (i < args.length)
					logdir = args[i++];
				if (vflag )
					System.out.println("logdir = " + logdir);
					// This continue runs even when -logdir has no value.
					continue;
			}
				
			// Any other dash argument is read as one-letter flags, so "-xn" gives both. Unknown
			// letters are only reported and never end the run.
			for (int j = 1; j < arg.length(); j++) {
				char flag = arg.charAt(j);
				switch (flag) {
					case 'n':
					if (vflag)
						System.out.println("Option n");
					break;
					case 'x':
					if (vflag)
						System.out.println("Option x");
					break;
					default:
					System.err.println("Pathway: illegal option "+ flag);
					break;
				} // switch
			} // for char in String
		} // for args 

		// A missing -sname ends the whole JVM with status -1.
		if (sname == null) {
			System.err.println("Usage: java Pathway [-verbose] [-xn] [-sname serviceName] [-logdir directory] ");
			System.exit(-1);
		}
	}
	
	/**
	* 	- sname : service name
	* 	- logdir : log home directory name
	* 	- xn : hello option, n option and x option
	*/
	public static void engineArgsParsing ( String[] args) 
	{
		// Same parsing as processArgsParsing. sname and logdir stay local, so neither method hands
		// them back.
		int i = 0;
		boolean vflag = true;
		String sname = null;
		String logdir = "./log";
		
		while (i < args.length && args[i].startsWith("-")) {
			String arg = args[i++];
			if (arg.equals("-sname")) {
				if (i < args.length)
					sname = args[i++];
				else
					System.err.println("-sname requires a service name");
					if (vflag )
					System.out.println("sname = " + sname);
					continue;
			}

			if (arg.equals("-logdir")) {
				if (i < args.length)
					logdir = args[i++];
				if (vflag )
					System.out.println("logdir = " + logdir);
					continue;
			}
				
			for (int j = 1; j < arg.length(); j++) {
				char flag = arg.charAt(j);
				switch (flag) {
					case 'n':
					if (vflag)
						System.out.println("Option n");
					break;
					case 'x':
					if (vflag)
						System.out.println("Option x");
					break;
					default:
					System.err.println("Pathway: illegal option "+ flag);
					break;
				} // switch
			} // for char in String
		} // for args 

		if (sname == null) {
			System.err.println("Usage: java Pathway [-verbose] [-xn] [-sname serviceName] [-logdir directory] ");
			System.exit(-1);
		}
	}
	/**
	 * get main class name
	 */
	public static String getMainClassName () {
		// The last frame is the entry of the current thread, so this is the main class only when
		// called on the main thread.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement main = stack[stack.length - 1];
        return main.getClassName();
	}
}
