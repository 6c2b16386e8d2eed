/*
 * Wraps native commands behind one eagerly created singleton: self check, parameter setting,
 * unlock, security and sensor checks, serial rate change, error lookup, wait times, time, version,
 * LEDs and beeper. Most methods pass their arguments straight to a static native method and return
 * its code unchanged. Only unlock, error string, version and the two wait setters add logic in
 * Java. This class loads no native library itself, so its natives resolve only once a loader such
 * as SpDev.getInstance has run.
 */
package com.bw.spdev;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public class SysCmd {
    private static SysCmd cmd = new  SysCmd();
    
    /**
     * Each LED constant is a distinct single bit, 0x80 down to 0x10, passed as the led argument of
     * the LED methods.
     */
    public static final int LED_RED = 0x80;
    public static final int LED_YELLOW = 0x40;
    public static final int LED_GREEN = 0x20;
    public static final int LED_BLUE = 0x10;
    private static native  int SysSelfCheck(byte CheckByte);
    private static native  int SysSetPara(byte[] paraTlv,int paralen);
    
    private static native  int SysUnLock();
    private static native  int SysActSecurityFun(byte[] pBuf);
    private static native  int SysSensorCheckFun(byte[] pBuf);
    private static native  int SysActSecurityFunEXT(String path,byte[] pBuf);
    private static native  int SysSensorCheckFunEXT(byte[] pBuf);
    private static native  int SetSpBaund(int baund);
    private static native  int GetCurrentDev();
    
    public static SysCmd getInstance(){
    	return cmd;
    }
    
    
    
    public  int SysGetCurrentDev(){
    	return GetCurrentDev();
    }
    
    /**
     * WorkThread calls this before SpDev.SpDevRefresh, so the device end changes rate before the
     * local port is reopened at the same rate.
     */
    public  int SysSetSpBaund(int iBaund){
    	return SetSpBaund(iBaund);
    }
    
    public  int SysSelfCheckFunction(byte  CheckByte)
    {
    	return SysSelfCheck(CheckByte);
    }
    
    public int SysSetParaFunction(byte[] paraTlv,int paralen)
    {
    	return SysSetPara(paraTlv,paralen);
    }
    
    /**
     * Skips the native unlock and reports 0 when the port property is /dev/ttyMUX1; any other
     * value, including an empty one, calls SysUnLock, and a reflection failure returns -1.
     */
    public int SysUnLockFunction()
    {   
    	String postty=null;
	try{
		Class<?> c = Class.forName("android.os.SystemProperties");
		Method get = c.getMethod("get",String.class);
		postty = (String)(get.invoke(c,"ro.config.postty"));
		if(postty==null || postty.isEmpty()) 
		{
			return SysUnLock();
		}	    			
		else{
			if(postty.length()==0) 
				{  
				return SysUnLock();
				}
			else{
				if(postty.compareTo("/dev/ttyMUX1")==0){

					return 0;
				}else{

					return SysUnLock();
				}
				}	
		     }
	}catch(Exception e)		
          {                
		return -1;	
        }
    	
    }
    
      public int SysActSecurity(byte[] pBuf)
     {   
    	 return SysActSecurityFun(pBuf);
     }
      public int SysSensorCheck(byte[] pBuf)
      {   
     	 return SysSensorCheckFun(pBuf);
      }
      
      public int SysActSecurityEXT(String path,byte[] pBuf)
     {   
    	 return SysActSecurityFunEXT(path,pBuf);
     }
	 
	  public int SysSensorCheckEXT(byte[] pBuf)
      {   
     	 return SysSensorCheckFunEXT(pBuf);
      }
	  
      
      private static native  int    toGetLastErrNo();
      /**
       * Method:    GetLastErrNo
       * 功能：获取错误码
       */
      public int GetLastErrNo()
      {   
     	 return toGetLastErrNo();
      }
      private static native  int    toGetLastErrString(int the_errno,byte[] errstr);
      
      /**
       * Method:    GetLastErrString
       * 功能：获取错误字符串
       */
      public String GetLastErrString(int the_errno)
      {
     	 // The native fills this 1024-byte buffer and returns the message length; a non-zero
     	 // length is decoded as that many UTF-8 bytes, and 0 yields null.
     	 byte pBuf[] = new byte[1024];
         int ret = toGetLastErrString(the_errno, pBuf);
         if(ret!=0) {
  			String message = null;
  			try {
  				message = new String(pBuf, 0, ret, "utf-8");
  				
  			} catch (UnsupportedEncodingException e) {
  				// message stays null here, so the caller gets null just as for a zero length.
  				e.printStackTrace();
  			}
  			return message;      	    	
     	    }
     	 return null;
      }
      
      
      
      private static native  int    toSetCmdSendMaxWt(int maxwt);
      /**
       * Method:    SetCmdSendMaxWT
       * 功能：设置命令包数据发送的最大等待时间，maxwt 为负数时返回 -1。
       */
      public int SetCmdSendMaxWT(int maxwt)
      {   
    	 
    	 // Negative waits are rejected in Java before reaching native code, while 0 is passed
    	 // through; WorkThread raises this to 10000 while printing and sets it back to 1000
    	 // afterwards.
    	 if(maxwt<0) return -1;
     	 return toSetCmdSendMaxWt(maxwt);
      }
      
      private static native  int    toSetRspRecvMaxWt(int maxwt);
      /**
       * Method:    SetRspRecvMaxWT
       * 功能：设置响应包数据接收的最大等待时间，maxwt 为负数时返回 -1。
       */
      public int SetRspRecvMaxWT(int maxwt)
      {  
    	  // Applies the same negative check as SetCmdSendMaxWT, here to the response wait.
    	  if(maxwt<0) return -1;
     	 return toSetRspRecvMaxWt(maxwt);
      }
      
      private static native  void   toInterruptCmd();
      /**
       * Method:    InterruptCmd
       * 功能：中断命令。
       */
      public void InterruptCmd()
      {  
     	 toInterruptCmd();
      }
      
      private static native int GetSpVersion(byte[] info);
      /**
       * Method:    SysGetSpVersion
       * 功能：获取SP版本信息，失败时返回 null。
       */
      public String SysGetSpVersion() {
    	  // Only -1 counts as failure; the whole 300-byte buffer is decoded, not just ret bytes,
    	  // and ISO-8859-1 maps each byte to one char, so a decoded version is 300 chars long,
    	  // including any trailing zero bytes.
    	  byte[] info = new byte[300];
        int ret = GetSpVersion(info);
        if (ret == -1) {
          return null;
        }
        String version = null;
        try {
          version = new String(info, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          // Returns a fixed placeholder instead of null if decoding fails.
          return "App Version 1.0.0";
        }
        return version;
      }
      
    /**
     * In this raw variant the caller supplies the buffer and receives the native return code
     * unchanged.
     */
    public int SysGetSpVersion(byte[] info) {
        return GetSpVersion(info);
     }
    
    private static native int SpTimer_GetSpTime(byte[] time);
    
    private static native int SpTimer_SetSpTime(byte[] time);
    
    public int SysSetSpTime(byte[] time){
    	return SpTimer_SetSpTime(time);
    }
    
    public int SysGetSpTime(byte[] time){
    	return SpTimer_GetSpTime(time);
    }
    
    
    private static native int LedFlash(int led, int onT, int offT);
    public int SysLedFlash(int Led, int onT, int offT) {
       return LedFlash(Led, onT, offT);
    }

    private static native int LedOnFun(int led);
    public int SysLedOn(int led) {
       return LedOnFun(led);
    }

    private static native int LenOffFun(int led);
    public int SysLedOff(int led) {
       return LenOffFun(led);
    }

    private static native int BeepOffFun();
    public int SysBeepOff() {
       return BeepOffFun();
    }

    private static native int BeepOnFun(int freq, int time_ms);
    public int SysBeepOn(int freq, int time_ms) {
       return BeepOnFun(freq, time_ms);
    }

      
}
