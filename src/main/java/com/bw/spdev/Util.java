/*
 * Two small helpers: one writes the first size bytes of a buffer to a file, replacing its
 * contents, and one sleeps for a number of milliseconds.
 */
package com.bw.spdev;

import java.io.FileOutputStream;
import java.io.IOException;

class Util
{
	/** The terminal's SP driver library, as System.loadLibrary names it. */
	static final String SoVersion = "spdev";

	static void writeSDFile(String path, byte[] content, int size) throws IOException
	{
		FileOutputStream out = new FileOutputStream(path);
		try
		{
			out.write(content, 0, size);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * An interrupt ends the sleep early and is only printed, so callers cannot rely on the full
	 * delay.
	 */
	static void sleep_ms(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
