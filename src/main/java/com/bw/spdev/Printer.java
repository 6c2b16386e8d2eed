/*
 * Drives a printer through static native calls behind one shared instance, which Init must set up
 * with a result callback and an app context before use. Status and setting queries open the device
 * through SpDev only when it was closed, and close it again afterwards. Layout calls for font,
 * spacing, cursor, strings and bitmaps go straight to native code. The public print methods check
 * paper status and their input on the calling thread and report early failures as negative codes
 * through callback.onPrinterPrint. Otherwise they put an op_Key job into a Bundle and start a
 * WorkThread to run it.
 */
package com.bw.spdev;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Printer 
{	
	private SysCmd syscmd;
	private SpDev  spdev;
	private SpDevOpRspCallBack callback;
	/**
	 * Built at class load; Init fills its fields, so every caller of getInstance shares one
	 * callback and one SpDev reference.
	 */
	private static Printer printer = new Printer();
	
	public static Printer getInstance()
	{
			return printer;
	}
	
	/**
	 * Must run before any method that touches spdev or callback, or those fields are still null.
	 * It also clears pending print data, and a second call replaces the callback for all users.
	 */
	public void Init(SpDevOpRspCallBack outerHandler,Context mContext)
	{
		syscmd = SysCmd.getInstance();
		spdev  = SpDev.getInstance();
		callback = outerHandler;
		ClearPrintData();
		spdev.SpDevSetAppContext(mContext);
	}

	private static native int GetPrinterTypeFun();
	public int GetPrinterType()
	{
		return GetPrinterTypeFun();
	}
	
	private static native int GetPrinterNameFun(byte[] name);
	public int GetPrinterName(byte[] name)
	{
		return GetPrinterNameFun(name);
	}
	/**
	 * Reads into a zeroed 512-byte buffer and decodes only the returned length as UTF-8; for
	 * example, a return of 6 decodes bytes 0 to 5. A return of 0 or -1, or a failed decoding,
	 * yields null.
	 */
	public String GetPrinterName()
	{
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		int lenth = 0;
		byte[] name = new byte[512];
		String sName = null;
		Arrays.fill(name, (byte)0);
		lenth = GetPrinterNameFun(name);
		// Closes the device only when this call opened it, so a session the caller already had
		// open stays open.
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		if (lenth == 0 || lenth == -1)
		{
			return null;
		}
		
		try
		{
			sName = new String(name,0,lenth,"utf8");
		} 
		catch (UnsupportedEncodingException e)
		{
		}
		
		return sName;
	}
	
	private static native int GetPrinterPix_XFun();
	/**
	 * Returns the native value, or -1 only if the native call itself returns it; the same
	 * open-if-closed, release-if-we-opened pattern is repeated by every getter and setter that
	 * reads SpDev.isOpened.
	 */
	public int GetPrinterPix_X()
	{	
		int result = -1;		
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = GetPrinterPix_XFun();
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int GetPrinterPix_YFun();
	public int GetPrinterPix_Y()
	{
		int result = -1;
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = GetPrinterPix_YFun();
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int GetPrinterTempFun();
	public int GetPrinterTemp()
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = GetPrinterTempFun();
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int GetPrinterPaperStatusFun();
	/**
	 * A result of 0 is what Print, PrintString and both PrintBmp overloads treat as grounds to
	 * refuse the job with -40002.
	 */
	public int GetPrinterPaperStatus()
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = GetPrinterPaperStatusFun();
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int PrinterCheckFun(int speed,int autocutmode);
	public int PrinterCheck(int speed,int autocutmode)
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = PrinterCheckFun(speed,autocutmode);
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int SetPrinterParaFun(short gray);
	public int SetPrinterPara(short gray)
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = SetPrinterParaFun(gray);
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
		
	}
	private static native int SetFontPathFun(String fontpath);
	public int SetFontPath(String fontpath)
	{
		// Only the existence check uses the full path; native code gets the bare name, so "a.ttf"
		// is checked as "/system/fonts/a.ttf" but passed on as "a.ttf".
		String sPath = "/system/fonts/" + fontpath;
		File file = new File(sPath);
		if(!file.exists())
		{
			return -60014;
		} 
		else {
			return SetFontPathFun(fontpath);
		}
	}
	private static native int SetFontFun(int fontsize);
	/**
	 * Unlike the query methods above, this and the following layout setters and getters call
	 * native code without opening the device through SpDev.
	 */
	public int SetFontSize(int fontsize)
	{
		return SetFontFun(fontsize);
	}
	
	private static native int SetFontFun(String fontpath,int fontsize);
	public int SetFont(String fontpath,int fontsize)
	{
		return SetFontFun(fontpath,fontsize);
	}
	private static native int SetLineSpaceFun(int lineSpace);
	public int SetLineSpace(int lineSpace)
	{
		return SetLineSpaceFun(lineSpace);
	}
	private static native int SetPropertyFun(int property);
	public int SetProperty(int Property)
	{
		return SetPropertyFun(Property);
	}
	private static native  int SetCharSpaceFun(int space);
	public int SetCharSpace(int space)
	{
		return SetCharSpaceFun(space);
	}
	private static native  void ClearPrintDataFun();
	public void ClearPrintData()
	{
		ClearPrintDataFun();
	}
	private static native  int GetCursorXFun();
	public int GetCursorX()
	{
		return GetCursorXFun();
	}	
	private static native  int GetCursorYFun();
	public int GetCursorY()
	{
		return GetCursorYFun();
	}
	private static native int AddStringFun(String data,int xpos,int ypos);
	public int AddString(String data,int xpos,int ypos)
	{
		return AddStringFun(data,xpos,ypos);
	}
	private static native int AddStringFun(String data);
	public int AddString(String data)
	{
		return AddStringFun(data);
	}
	private static native int AddBmp(String bmpPath,int x,int y);
	/**
	 * A missing file returns -60014 directly, without going through the callback.
	 */
	public int AddBmpData(String bmpPath,int x,int y)
	{
		File file = new File(bmpPath);
		if(!file.exists())
		{
			return -60014;
		} 
		else {
			return AddBmp(bmpPath,x,y);
		}
	}
	/**
	 * A null array returns -40006 directly, but a write failure returns whatever
	 * callback.onPrinterPrint gives back for -40006.
	 */
	public int AddBmpData(byte[] bmpContent,int size,int x,int y)
	{
		if(null == bmpContent)
		{
			return -40006;
		} 
		// the bitmap bytes are written to a file so the native side can load them
		String sFilePath = Environment.getExternalStorageDirectory() + "/BwPrintBmp.bmp";
		try 
		{
			// Only the first size bytes are written, and each call replaces the previous image.
			Util.writeSDFile(sFilePath, bmpContent, size);
		} 
		catch (IOException e) 
		{
			return callback.onPrinterPrint(-40006);
		}
		return AddBmp(sFilePath,x,y);
	}
	private static native int AddBmp(String bmpPath);
	public int AddBmpData(String bmpPath)
	{
		int result;
		File file = new File(bmpPath);
		if(!file.exists())
		{
			result = -60014;
		} 
		else 
		{
			result = AddBmp(bmpPath);
		}
		return result;
		
	}
	private static native int PrintFun();
	/**
	 * Package-private, so only code in this package can run the native print step synchronously;
	 * the public Print queues a job instead.
	 */
	static int DoPrint()
	{
		return PrintFun();
	}
	
	/**
	 * Returns nothing. The paper check opens and closes the device on the caller's thread before
	 * the job is queued, and failures found here reach the caller only through the callback.
	 */
	public void Print()
	{
		int printerstatus = GetPrinterPaperStatus();
		if (0 == printerstatus)
		{
			callback.onPrinterPrint(-40002);
		} 
		else 
		{			
			Message msg = new Message();
			Bundle bd= new Bundle();
			// The job kind travels under op_Key: 5 for Print, 2 for PrintString with "data", 3 for
			// bitmaps with "bmppath", "x", "y" and, for a file written from bytes, "bmptemp".
			bd.putInt("op_Key", 5);
			msg.setData(bd);
			WorkThread work = new WorkThread(callback, msg);
			work.start();
		}		
	}

	private static native int PrintStringFun(String data);
	static int DoPrintString(String data)
	{
		return PrintStringFun(data);
	}
	
	public void PrintString(String data)
	{
		// Paper status is checked before the null test, so a null string with no paper reports
		// -40002, not -40006.
		int printerstatus = GetPrinterPaperStatus();
		if (0 == printerstatus)
		{
			callback.onPrinterPrint(-40002);
		} 
		else 
		{
			// Only the reference is checked; an empty string is still queued as a job.
			if (null == data) 
			{
				callback.onPrinterPrint(-40006);
			} 
			else 
			{
				Message msg = new Message();
				Bundle bd= new Bundle();
				bd.putInt("op_Key", 2);
				bd.putString("data", data);
				msg.setData(bd);
				WorkThread work = new WorkThread(callback, msg);
				work.start();
			}
		}		
	}
	
	private void Sleep(int time)
	{
		try 
		{
			Thread.sleep(time);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}       
	}
	private static native int PrintDataFun(String Data);
	static int DoPrintData(String Data)
	{
		return PrintDataFun(Data);
	}
	private static native int PrintBmpFun(String bmppath,int x,int y);
	static int DoPrintBmp(String bmppath,int x,int y)
	{
		return PrintBmpFun(bmppath,x,y);
	}
	
	/**
	 * A missing file is reported as -40004 through the callback, whereas AddBmpData returns -60014
	 * for the same case.
	 */
	public void PrintBmp(String bmppath,int x,int y)
	{
		int printerstatus = GetPrinterPaperStatus();
		if (0 == printerstatus)
		{
			callback.onPrinterPrint(-40002);
		} 
		else 
		{
			File file = new File(bmppath);
			if(!file.exists())
			{		
				callback.onPrinterPrint(-40004);
			}
			else 
			{
				Message msg = new Message();
				Bundle bd= new Bundle();
				bd.putInt("op_Key", 3);
				bd.putString("bmppath", bmppath);
				bd.putInt("x", x);
				bd.putInt("y", y);
				msg.setData(bd);
				WorkThread work = new WorkThread(callback, msg);
				work.start();
			}			
		}
	}

	public void PrintBmp(byte[] bmpContent,int size,int x,int y)
	{
		// Stays null until createTempFile succeeds; it is used only after both the file creation
		// and the write have succeeded.
		String sFilePath = null;
		int printerstatus = GetPrinterPaperStatus();
		if (0 == printerstatus)
		{
			callback.onPrinterPrint(-40002);
		} 
		else 
		{
			if(null == bmpContent)			
			{
				callback.onPrinterPrint(-40006);
			} 
			else 
			{
				try 
				{
					// A file of its own, so a later call can't replace it before this thread prints it.
					sFilePath = File.createTempFile("BwPrintBmp", ".bmp", Environment.getExternalStorageDirectory()).getPath();
					Util.writeSDFile(sFilePath, bmpContent, size);
				} 
				catch (IOException e) 
				{
					// The return keeps a failed write from queuing a job that has no file behind
					// it.
					callback.onPrinterPrint(-40006);
					return ;
				}

				Message msg = new Message();
				Bundle bd= new Bundle();
				bd.putInt("op_Key", 3);
				bd.putString("bmppath", sFilePath);
				bd.putBoolean("bmptemp", true);
				bd.putInt("x", x);
				bd.putInt("y", y);
				msg.setData(bd);
				WorkThread work = new WorkThread(callback, msg);
				work.start();
			}			
		}
	}
	private static native int GetLineSpaceFun();
	public int GetLineSpace()
	{
		return GetLineSpaceFun();
	}
	
	private static native int GetCharSpaceFun();
	public int GetCharSpace()
	{
		return GetCharSpaceFun();
	}
	
	private static native int GetFontFun();
	public int GetFontSize()
	{
		return GetFontFun();
	}
	
	private static native int GetLastPosX();
	public int GetLastCursor_X()
	{
		return GetLastPosX();
	}
	private static native int GetLastPosY();
	public int GetLastCursor_Y()
	{
		return GetLastPosY();
	}
	private static native int SetCursorFun(int xpos,int ypos);
	public int SetCursor(int xpos,int ypos)
	{
		return SetCursorFun(xpos,ypos);
	}
	private static native int SetHeatPointFun(int heatpoint);
	/**
	 * Uses the same open-if-closed pattern as the queries above; SetStep below does the same.
	 */
	public int SetHeatPoint(int heatpoint)
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = SetHeatPointFun(heatpoint);
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
	private static native int SetStepFun(int step);
	public int SetStep(int step)
	{
		int result = -1;	
		boolean isOpened = SpDev.isOpened;
		spdev.SpDevCreate();
		result = SetStepFun(step);
		if (!isOpened)
		{
			spdev.SpDevRelease();
		}
		return result;
	}
}
