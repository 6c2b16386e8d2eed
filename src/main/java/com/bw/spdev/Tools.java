/*
 * Sends a command string to a helper listening on the reserved local socket rootd and returns the
 * helper's integer reply. SpDev uses it to switch the serial multiplexer through sysfs.
 */
package com.bw.spdev;

import android.annotation.SuppressLint;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;

class Tools {
	 private static final String SOCKET_NAME_ROOTD = "rootd" ;
	 private static final String TAG = "Tools" ;

	 /**
	  * Sends the command to the reserved "rootd" socket and returns the
	  * 4-byte big-endian result, or -1 on failure.
	  */
	 @SuppressLint("NewApi")
	public static int system(String command) {
		 if( command==null || command.length()== 0  ) {
			 return -1 ;
		 }
		 
		 int ret = -1 ;
		 LocalSocket localSocket = null ;
		 try
		 {
			 localSocket = new LocalSocket() ;
			 LocalSocketAddress socketAddress = new LocalSocketAddress(
					 SOCKET_NAME_ROOTD,
					 LocalSocketAddress.Namespace.RESERVED) ;
			 localSocket.connect( socketAddress ) ;
			 // The command is written in the platform default charset with no terminator, and a
			 // single read of up to 4 bytes follows.
			 localSocket.getOutputStream().write( command.getBytes() ) ;
			 byte buffer[] = new byte[4] ;
			 int countRead = localSocket.getInputStream().read(buffer,0,4) ;
			 
			 if( countRead== 4 ) {
				 // For example, bytes 00 00 01 02 give 258; a short read or any IOException leaves
				 // ret at -1.
				 ret = ( ( buffer[0]&0xff )<< 24 )|((buffer[1]&0xff)<< 16 )|((buffer[2]&0xff)<< 8 )|((buffer[3]&0xff)<< 0 );
			 }
		 }
		 catch ( IOException ex ) {
			 
		 }
		 // Closing happens after the try, so it also runs when connect or the I/O failed; close
		 // errors are ignored.
		 try {
			 if( localSocket!= null ) {
				 localSocket.close() ;
			 }
		 } catch (IOException ex ) {
			 
		 }
		 
		Log.d( TAG,"system call ret=" + ret );
		return ret ;
	 }

}
