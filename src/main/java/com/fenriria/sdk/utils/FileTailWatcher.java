/*
 * Tails .log files in one directory and prints their lines. run starts a tailer for each .log file
 * already there, then registers for creation events and loops forever, starting a tailer for each
 * newly created .log entry and sleeping between polls. The watch service is opened in the
 * constructor but registered only in run. main first lists every file under the working
 * directory's log folder recursively, then watches the directory named by the first argument or
 * DEFAULT_WATCH_DIR.
 */
package com.fenriria.sdk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class FileTailWatcher {
	
	public static final String DEFAULT_WATCH_DIR = "log/MyWay/dump";
	/**
	 * Seconds; run multiplies it by 1000 before sleeping, so 5 means 5000 ms.
	 */
	public static final int DEFAULT_WATCH_INTERVAL = 5;
	
	private Path watchDir;
	private WatchService watchService;
	private int watchInterval;
	
	public FileTailWatcher(Path dir, int watchInterval) throws IOException {
		// A missing path also fails here, since isDirectory is false for it.
		if (!Files.isDirectory(dir)) {
			throw new IllegalArgumentException("Path '" + dir + "' is not a directory");
		}
		this.watchDir = dir;
		this.watchInterval = watchInterval;
		this.watchService = FileSystems.getDefault().newWatchService();
	}
	
	public static class MyTailerListener extends TailerListenerAdapter {
		@Override
		public void handle(String line) {
			System.out.println(line);
		}
	}
	
	public void run() throws InterruptedException, IOException {
		// process existing files in the directory
		try (DirectoryStream<Path> dirEntries = Files.newDirectoryStream(watchDir)) {
			for (Path file : dirEntries) {
				if (file.getFileName().toFile().getName().endsWith(".log"))
					createTailer(file);
			}
		}
		// register watcher for new files in the directory
		watchDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
		// Never exits normally; only an exception from take, sleep or tailer creation leaves it.
		for (;;) {
			// wait for watch event
			WatchKey watchKey = watchService.take();
			for (WatchEvent<?> event : watchKey.pollEvents()) {
				// The event context is a name relative to watchDir, so it is resolved before the
				// suffix test.
				if (watchDir.resolve((Path) event.context()).getFileName().toFile().getName().endsWith(".log"))
					createTailer(watchDir.resolve((Path) event.context()));
			}
			// Without reset the key is not signaled again and no later creations would be seen.
			watchKey.reset();
			// Creations during the sleep queue on the key and are handled on the next pass.
			Thread.sleep(1000 * watchInterval);
			System.out.println("=========");
		}
	}
	
	private Tailer createTailer(Path path) {
		// skip directories
		if (Files.isDirectory(path)) {
			// Guards against a subdirectory whose name ends in ".log".
			return null;
		}
		System.out.println("Creating tailer: " + path);
		return Tailer.create(path.toFile(), Charset.defaultCharset(), new MyTailerListener(), 1000L, true, true, 4096);
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		String watchDirName = (args.length > 0 ? args[0] : DEFAULT_WATCH_DIR);
		Collection<File> files =  FileUtils.listFiles(Paths.get("log").toFile(), new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);
		
		for (File f: files) {
			System.out.println (f.getPath() + "  " + f.getName());
		}
		
		// Reads the third argument; the second is never used, so with fewer than three the default
		// applies.
		int watchInterval = (args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_WATCH_INTERVAL);
		new FileTailWatcher(Paths.get(watchDirName), watchInterval).run();
		
	}
}
