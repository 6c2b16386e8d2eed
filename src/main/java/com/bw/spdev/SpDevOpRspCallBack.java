/*
 * Callback through which asynchronous print jobs deliver their result code.
 */
package com.bw.spdev;

/**
 * Handed to Printer.Init by the app; the print jobs report their result through it.
 */
public interface SpDevOpRspCallBack
{
	int onPrinterPrint(int result);
}
