/*
 * Tracks a file transfer: its size, a transfer unit defaulting to 1 MiB, and a running byte count
 * that isDone compares with the size. getProcessStatus formats both counts with decimal prefixes.
 */
package com.fenriria.core.connector;

public class TransFile 
{
	String fullFileName;
	long size;
	long transUnit = 1024 * 1024;
	long transBytes = 0;
	
	public String getFullFileName()
	{
		return fullFileName;
	}
	public void setFullFileName(String fullFileName)
	{
		this.fullFileName = fullFileName;
	}
	public long getFileSize()
	{
		return size;
	}
	public void setFileSize(long size)
	{
		this.size = size;
	}
	public long getTransUnit()
	{
		return transUnit;
	}
	public void setTransUnit(long transUnit)
	{
		this.transUnit = transUnit;
	}
	public long getTransBytes()
	{
		return transBytes;
	}
	public void addTransBytes(long transBytes)
	{
		this.transBytes = getTransBytes() + transBytes;
	}
	public boolean isDone()
	{
		// True only when the running count equals the size exactly.
		return getTransBytes() == getFileSize();
	}
	
	public String getProcessStatus()
	{
		return getPrettyFileSize(getTransBytes(), true) + " / " + getPrettyFileSize(getFileSize(), true);
	}
	
	/**
	 * With si, 1500000 gives exp 2, prefix M and "1.50 MBytes". Without si, 1536 gives "1.50
	 * KiBytes". Any size below the unit, negatives included, prints as plain Bytes.
	 */
	public String getPrettyFileSize(long size, boolean si) 
	{
	    int unit = si ? 1000 : 1024;
		if (size < unit)
			return size + " Bytes";
	    int exp = (int) (Math.log(size) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.2f %sBytes", size / Math.pow(unit, exp), pre);
	}
}
