/*
 * Wraps a set of static native card-reader calls behind one shared instance. Each public method
 * passes its arguments unchanged to its native counterpart and returns that result, so status
 * codes, error handling and any needed call order come from the native side. The Java class keeps
 * no state beyond the singleton. Buffers such as the APDU response, error code, serial number,
 * card info and block data are arrays the caller allocates and hands in.
 */
package com.bw.spdev;

public class PiccReader
{
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares this
	 * object; because the natives are static, the instance itself holds no data.
	 */
	private static PiccReader picc = new PiccReader();

			
    
	 private static native int OpenPicc();
	 private static native int ClosePicc();
	 private static native int DetectPicc(byte detecttype);
	 private static native int RemovePicc(byte cardtype, byte logicchannel);
	 private static native int ApduTransmitPicc(byte[] pbCmd, int pbCmdLen, byte[] pbRsp, byte[] ErrCode);
	 private static native byte GetCardType();
	 private static native byte GetCardChanle();
	 private static native int GetCardSN(byte[] sn);
	 private static native int GetCardInfo(byte[] info);
	 
	 private static native int M1_WriteBlk(int blkno,int iLenWriteBuf ,final byte[] pWriteBuf);
	 public static PiccReader getInstance()
	 {
		 	return picc;
	 } 
	 
	 public int WriteBlk_M1(int blkno,int iLenWriteBuf ,final byte[] pWriteBuf)
	 {	
		 return M1_WriteBlk(blkno, iLenWriteBuf, pWriteBuf);
	 }
	 private static native int M1_ReadBlk(int blkno,byte[] ReadBuf);
	 public int ReadBlk_M1(int blkno,byte[] ReadBuf)
	 {	
		 return M1_ReadBlk(blkno,ReadBuf);
	 }
	 
	 private static native int M1_KeyAuth(int mode,int blkno,int lenKey,byte[] key,int lenSerial,byte[] serial);
	 public int KeyAuth_M1(int mode,int blkno,int lenKey,byte[] key,int lenSerial,byte[] serial)
	 {
		 return M1_KeyAuth( mode, blkno, lenKey, key, lenSerial, serial);
	 }
	 
	 private static native int M1_OperateBlk(int iAcrType,int iBlkNoSrc ,int iMoney,int iBlkNoDst);
	 public int OperateBlk_M1(int iAcrType,int iBlkNoSrc ,int iMoney,int iBlkNoDst)
	 {
		 return M1_OperateBlk(iAcrType, iBlkNoSrc, iMoney, iBlkNoDst);
	 }
	 public int Open()
	 {
		return OpenPicc(); 
	 }
	 public int Close()
	 {
		return ClosePicc(); 
	 }
	 public int Detect(byte detecttype)
	 {
		return DetectPicc(detecttype);
	 }
	 public int Remove(byte cardtype, byte logicchannel)
	 {
		return RemovePicc(cardtype, logicchannel);
	 }
	 /**
	  * pbCmdLen is passed beside pbCmd rather than taken from pbCmd.length, and neither it nor the
	  * sizes of pbRsp and ErrCode are checked on the Java side.
	  */
	 public int ApduTransmit(byte[] pbCmd, int pbCmdLen, byte[] pbRsp, byte[] ErrCode)
	 {
		return ApduTransmitPicc(pbCmd, pbCmdLen, pbRsp, ErrCode);
	 }
	 public byte GetCardTypeFunction()
	 {
		return GetCardType();		
	 }
	 public byte GetCardChanleFunction()
	 {
		return GetCardChanle();		
	 }
	 public int GetCardSNFunction(byte[] SN)
	 {
		return GetCardSN(SN);
	 }
	 public int GetCardInfoFunction(byte[] info)
	 {
		 return GetCardInfo(info);
	 }
	 
}
