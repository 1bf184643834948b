package com.fenriria.sdk.utils;

import com.fenriria.sdk.exception.ErrorCode;
import com.fenriria.sdk.exception.PathwayConfigException;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class DirUtils {
	public DirUtils(){
		
	}
	/**
	 * False for null or a missing path, else File.delete's result. A non-empty directory is not
	 * removed.
	 */
	public static boolean deleteFile(String path) {
		if (path == null)
			return false;
		File f = new File(path);
		boolean rt = false; 
		if (f.exists()) {
			rt = f.delete();
			f = null;
		}
		return rt;
	}
	public static boolean existFile(String path) {
		File f = new File(path);
		boolean ret = false;
		if (f.exists()) {
			ret = true;
		}
		return ret;
	}
	/**
	 * A backslash wins over a slash when both appear. "a/b/c" gives "a/b", and a bare name gives
	 * null.
	 */
	public static String getParentPath(String str) {
		if(str.indexOf("\\")>=0) {
			return str.substring(0, str.lastIndexOf("\\"));
		} else if(str.indexOf("/")>=0) {
			return str.substring(0, str.lastIndexOf("/"));
		} else {
			return null;
		}
	}
	/**
	 * Walks upward. An empty directory is deleted and then its parent is tried. A non-empty
	 * directory stops the walk with true. The top empty directory whose path has no separator is
	 * kept, and true is returned. A missing path skips to its parent, or gives true when it has
	 * none, and a plain file gives false.
	 */
	public static boolean deleteEmptyFolder(String path) {
		File f = new File(path);
		String pPath = null;
		if (f.exists() && f.isDirectory()) {
			if (f.list().length == 0) { 
				pPath = getParentPath(path);
				if (pPath == null || "".equals(pPath)) {
					return true;
				} else {
					f.delete();
					f = null;
					return deleteEmptyFolder(pPath);
				}				
			}	 else {
				return true;
			}			
		} else if (!f.exists()){	
			pPath = getParentPath(path);
			if (pPath == null || "".equals(pPath)) {
				return true;
			}
			return deleteEmptyFolder(pPath);
		} else {
			return false;
		}
	} 
	
	/**
	 * SERVICES_ROOT already ends with a separator, so the result has two in a row before sname.
	 */
	public static String getServiceDir (String sname) throws PathwayConfigException {
		return Constants.SERVICES_ROOT +  Constants.FILE_SEPARATOR + sname + Constants.FILE_SEPARATOR;
	}
	
	/**
	 * True only when the directory was created now. Null or an existing path gives false, and a
	 * failed mkdirs throws.
	 */
	public static boolean createDir(String sDir) throws PathwayConfigException {
		boolean ret = false;
		if (sDir != null) {
			File dir = new File(sDir);
			if (!dir.exists())   {
				if (dir.mkdirs()) {
					ret = true;
				} else {
					throw new PathwayConfigException(ErrorCode.getErrorMessage("E0011") + "- " + sDir);
				}
			}
		}
		return ret;
	}
	
	/**
	 * 주어진 폴더에서 모든 폴더를 반환한다. 
	 */
	public static File[] listDirectories(String folder) {
		// listFiles returns null when folder is not a directory or cannot be read.
		return new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
	}
	
	/**
	 * 주어진 폴더 아래 *jar 로 끝나는 파일 목록을 반환한다. 
	 */
	public static File[] listDirectoryJarFiles(String folder) {
		return new File(folder).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
	}
	
	
	public static void main (String[] args) throws PathwayConfigException {
		System.out.println(createDir(Constants.SERVICES_ROOT + Constants.FILE_SEPARATOR + "bb"));
	}
	
}
