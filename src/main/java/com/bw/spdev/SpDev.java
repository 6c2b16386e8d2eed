/*
 * Manages one shared serial port through native open and close calls. The port path comes from the
 * ro.config.postty system property, read by reflection, and /dev/ttyHS1 is used when that property
 * is empty. The static isOpened flag records whether SpDevCreate opened the port, and WorkThread
 * reads it to decide whether it must release the port afterwards. SpDevCreate must run before
 * SpDevRefresh, which closes and reopens the same port at another baud rate, and SpDevRelease
 * clears the flag and closes the port. getInstance has to be called first because it loads the
 * native libraries that the static native methods depend on.
 */
package com.bw.spdev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class SpDev {

	/**
	 * Package-visible so WorkThread can read it before a job; it is set only after a native open
	 * returns 0, and cleared by SpDevRelease or by a failed property lookup in SpDevCreate.
	 */
	static boolean isOpened  = false;
	private static SpDev    sp= null;
	/**
	 * Static, so the context set through the singleton is the one SpDevRefresh uses to broadcast
	 * the rate switch on the multiplexed port.
	 */
	private static Context mContext;
	private static native int  SpDevOpen(String dev,int baund);
	private static native int  SpDevClose();

	

	public static SpDev getInstance()
	{
		// Native libraries are loaded only on the first call, when the singleton is created;
		// calling any native method before that throws UnsatisfiedLinkError.
		if (null == sp ) {
			sp= new SpDev();
			System.loadLibrary("freetypefont");
			System.loadLibrary(Util.SoVersion);
		}
		return sp;
	}

	public  void SpDevSetAppContext(Context context) {
		mContext = context;
	}
	/***************************************************
	*    函数名  :SpDevCreate												
	*    功能说明: 创建虚拟设备，打开 ro.config.postty 指定的
	*              串口（未设置时为 /dev/ttyHS1），波特率 115200
	*                                                     
	*    参数 :                                   
	*                                                 
	*    返回值: 0 打开成功
	*    	     非0：打开失败，-1 表示发生异常
	***************************************************/
	@SuppressLint("NewApi") public int SpDevCreate() {
		// A port that is already open is not reopened, so repeated calls return 0 without touching
		// the device.
		if(isOpened)
		    return 0;
		String postty=null;
		try{
			// SystemProperties is hidden from the SDK, so get is looked up by reflection; any
			// reflection failure lands in the catch below, which returns -1 with the flag cleared.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get",String.class);
			postty = (String)(get.invoke(c,"ro.config.postty"));
			if(postty==null || postty.isEmpty()) 
			{
					
				int ret;
				ret = SpDevOpen("/dev/ttyHS1", 115200);
				if(ret == 0){
					isOpened = true;
				}
				
				return ret;
			}else{
				if(postty.length()==0) 
				{    int ret;
					ret = SpDevOpen("/dev/ttyHS1", 115200);
					if(ret == 0){
						isOpened = true;
					}
					return ret;
				}else{
				{	int ret;
					ret = SpDevOpen(postty, 115200);
					if(ret == 0){
						isOpened = true;
					}		
					return ret;
				}
			  }
			}
			
		}catch(Exception e)		
	    {                
	    	isOpened = false;
			return -1;	
	  	}	
	}
	
	/***************************************************
	*    函数名  : SpDevRefresh										
	*    功能说明: 关闭虚拟设备后以新的波特率重新打开，
	*              以匹配外设的波特率要求。串口为
	*              /dev/ttyMUX1 时先切换复用串口。
	*                                                     
	*    参数 :   调用此函数前要保证SpDevCreate的调用

	*             baund 波特率                             
	*                                                 
	*    返回值: 0 打开成功
	*    	     非0：打开失败，-1 表示发生异常
	***************************************************/	
	public int SpDevRefresh(int baund) {
		// The close result is ignored, and isOpened is left unchanged across the close and reopen.
		SpDevClose();

		String postty=null;
		try{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get",String.class);
			postty = (String)(get.invoke(c,"ro.config.postty"));
			if(postty==null || postty.isEmpty()) 
				return SpDevOpen("/dev/ttyHS1", baund);
			else{
				if(postty.length()==0) return SpDevOpen("/dev/ttyHS1", baund);
				else{
					// For /dev/ttyMUX1 the multiplexer is switched before reopening: when
					// ro.pos.keyboard.enable is "true" the new rate is broadcast as extra sp_rate,
					// which needs mContext already set; otherwise close and then open1 are written
					// to the mux through Tools.system.
					if(postty.compareTo("/dev/ttyMUX1")==0){
			            String isSptKeyUP = (String)get.invoke(c,"ro.pos.keyboard.enable");
			            if(isSptKeyUP.compareTo("true") == 0) {
			                String SP_SWITCH_RATE_ACTION = "android.intent.action.sp_switch_rate";
			                Intent switchRate = new Intent(SP_SWITCH_RATE_ACTION);
			                switchRate.putExtra("sp_rate", baund);
			                mContext.sendBroadcast(switchRate);
			            } else {
			                Tools.system("echo close > /sys/mux_ttysac/ttysac");
			                Tools.system("echo open1 > /sys/mux_ttysac/ttysac");
			            }
			            return SpDevOpen(postty, baund);
					}
					return SpDevOpen(postty, baund);
				}
			}
			
		}catch(Exception e)		
	    {                
			return -1;	
	  	}	
		
		
	}
	
	/***************************************************
	*    函数名  : SpDevRelease										
	*    功能说明: 释放虚拟设备
	*                                                     
	*    参数 :                                          
	*                                                 
	*    返回值: 关闭虚拟设备的结果
	***************************************************/
	public int SpDevRelease() {
		// The flag is cleared before closing, whatever the close returns.
		isOpened = false;
		return SpDevClose();
	}
}
