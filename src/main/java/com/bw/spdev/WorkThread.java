/*
 * Runs one print job off the calling thread and reports its outcome through onPrinterPrint on the
 * given callback. run picks the job from the op_Key value in the message bundle: 2 prints a
 * string, 3 prints a bitmap file at x, y, and 5 calls Printer.DoPrint. Each job opens the port if
 * needed, raises the command wait to 10000, and switches the device and then the local port to
 * 230400 baud. It then prints, switches both ends back to 115200 and sets the wait back to 1000.
 * The SpDev.isOpened value read at the start decides whether the job releases the port, so a port
 * the caller opened stays open.
 */
package com.bw.spdev;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.File;

class WorkThread extends Thread {
    SpDev spdev;
    SysCmd syscmd;  
    SpDevOpRspCallBack callback;
    Message mMyMsg;
    Context context;
    public WorkThread(SpDevOpRspCallBack mCallback,Message msg) {
    	spdev = SpDev.getInstance(); 
        syscmd = SysCmd.getInstance();
        callback = mCallback;
        mMyMsg = msg;
    }
    @Override
    public void run(){
    	Bundle bd = mMyMsg.getData();
    	// Any other op_Key, including a missing key read as 0, does nothing and sends no callback.
    	switch(bd.getInt("op_Key")){
         case 2:
         {
          	String data        = bd.getString("data");
          	PrintString(data);
         	 break;
         }

         case 3:
         {
        	 String path        = bd.getString("bmppath");
         	 int x              = bd.getInt("x");
         	 int y              = bd.getInt("y");
             PrintBmp(path,x,y);	 
             // A file that Printer.PrintBmp wrote from bytes is deleted once printed.
             if(bd.getBoolean("bmptemp")) new File(path).delete();
          	 break;}

         case 5:
         {
        	 Print();
         	 break;
         }
    	
         default:
        	 break;
    	}
    		
    }
	

    void PrintString(String data) {
    	int ret;
    	// Read before SpDevCreate, so it tells whether the port was already open before this job
    	// started.
    	boolean isOpened = SpDev.isOpened;
    	spdev.SpDevCreate();
    	syscmd.SetCmdSendMaxWT(10000);
    	ret = syscmd.SysSetSpBaund(230400);
    	// A failed rate switch releases a port that this thread opened, reports -40001 and returns
    	// before the rate restore.
    	if(ret!=0){
    		 syscmd.SetCmdSendMaxWT(1000);
    		if(!isOpened) spdev.SpDevRelease();
    		callback.onPrinterPrint(-40001);
    		return;
    	}
    	// The device changes rate first, then the local port is reopened at 230400, and a pause
    	// follows before any data is sent.
    	spdev.SpDevRefresh(230400); 
    	Util.sleep_ms(100);
    	
    	// Ensures a trailing newline: "abc" becomes "abc\n" and an empty string becomes "\n".
    	if(data.length() == 0 || data.charAt(data.length()-1) != '\n'){
    		data += "\n";
    	}
    	ret = Printer.DoPrintString(data);
    	int err;
    	// Native error -601 maps to -40002, -602 to -40003 and anything else to -40005; success
    	// passes 0 through.
    	if(ret != 0){
    		err = syscmd.GetLastErrNo();
    		if(err == -601){
    			ret = -40002;
    		}else if(err == -602){
    			ret = -40003;
    		}else{
    			ret = -40005;
    		}
    	}
    	
    	// Restores 115200 in the same order as the switch up: device side first, a pause, then the
    	// local port.
    	syscmd.SysSetSpBaund(115200);
    	
    	Util.sleep_ms(20);
    	
    	spdev.SpDevRefresh(115200);
    	
    	syscmd.SetCmdSendMaxWT(1000);
    	
    	Util.sleep_ms(100);
    	
    	// Here the callback fires before the port is released, whereas PrintBmp and Print release
    	// the port first.
    	callback.onPrinterPrint(ret);
    	if(!isOpened) spdev.SpDevRelease();
    	return;
    	
    }
    
    void PrintBmp(String bmpPath,int x,int y) {
    	// result stays 0 on success and is what the callback receives, while ret is reused for
    	// intermediate codes.
    	int ret=0,err=0,result=0;

    	boolean isOpened = SpDev.isOpened;
    	spdev.SpDevCreate();	
    	syscmd.SetCmdSendMaxWT(10000);
    	ret = syscmd.SysSetSpBaund(230400);
    	if(ret!=0) {
    		syscmd.SetCmdSendMaxWT(1000);
    		if(!isOpened) spdev.SpDevRelease();
    		callback.onPrinterPrint(-40001);
    		return;
    	}
    	
    	Util.sleep_ms(20);
			
    	spdev.SpDevRefresh(230400); 

    	Util.sleep_ms(200);	
    	
    	ret = Printer.DoPrintBmp(bmpPath,x,y);
    	
    	// a failed print with no error number set is reported as -40005
    	if(ret!=0) {
    		err = syscmd.GetLastErrNo();
    		result = -40005;
    		if(err!=0) {
    	
    			ret = syscmd.GetLastErrNo();
    			if(ret == -601){
    				result = -40002;
    			}else if(ret == -602){
    				result = -40003;
    			}else{
    				result = -40005;
    			}
    			
    			
    		}
    	}
    	
    	syscmd.SysSetSpBaund(115200);
    	
    	Util.sleep_ms(20);
    	
    	spdev.SpDevRefresh(115200); 
    	syscmd.SetCmdSendMaxWT(1000);
    	
    	Util.sleep_ms(100);
		
    	if(!isOpened)
    	spdev.SpDevRelease();
    	
    	callback.onPrinterPrint(result);
    	return;
    }
    
    /**
     * Follows the same sequence as PrintString with no data argument, pausing 15 ms after
     * restoring the device rate.
     */
    void Print() {
    	int ret=0,err=0;
    	boolean isOpened = SpDev.isOpened;
    	spdev.SpDevCreate();	
    	 syscmd.SetCmdSendMaxWT(10000);
    	 ret = syscmd.SysSetSpBaund(230400);
    	if(ret!=0) {
    		syscmd.SetCmdSendMaxWT(1000);
    		if(!isOpened) spdev.SpDevRelease();
    		callback.onPrinterPrint(-40001);
    		return;
    	}
    	spdev.SpDevRefresh(230400);
    	
    	Util.sleep_ms(100);
    	
    	ret = Printer.DoPrint();
    	if(ret!=0) {
    		err = syscmd.GetLastErrNo();
    		if(err == -601){
    			ret = -40002;
    		}else if(err == -602){
    			ret = -40003;
    		}else{
    			ret = -40005;
    		}
    	}
    	syscmd.SysSetSpBaund(115200);
    	Util.sleep_ms(15);
    	spdev.SpDevRefresh(115200);
    	syscmd.SetCmdSendMaxWT(1000);
    	Util.sleep_ms(100);
		if(!isOpened)
		spdev.SpDevRelease();
		callback.onPrinterPrint(ret);
    	return;
    }

	
}
