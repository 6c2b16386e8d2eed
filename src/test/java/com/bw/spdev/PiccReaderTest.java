/*
 * Exercises the contactless card reader against a card in the field. Before each test the SP
 * device and the reader are opened, a card is detected and its 4-byte serial is read into sn;
 * after each test both are closed again. The tests cover card facts, an APDU exchange, Mifare
 * block write and read, and value arithmetic from one block into another.
 */
package com.bw.spdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PiccReaderTest
{
	private final PiccReader picc = PiccReader.getInstance();
	/**
	 * Six-byte key; KeyAuth_M1 is always given 6 as its length, and 4 as the length of the serial
	 * sn.
	 */
	private final byte[] key = { -1, -1, -1, -1, -1, -1 };
	private final byte[] sn = new byte[4];

	@Before
	public void cardInField()
	{
		assertEquals(0, SpDev.getInstance().SpDevCreate());
		assertEquals(0, picc.Open());
		assertEquals(0, picc.Detect((byte)0));
		assertEquals(4, picc.GetCardSNFunction(sn));
	}

	@After
	public void close()
	{
		assertEquals(0, picc.Close());
		SpDev.getInstance().SpDevRelease();
	}

	@Test
	public void cardFacts()
	{
		assertEquals('M', picc.GetCardTypeFunction());
		assertEquals(0, picc.GetCardChanleFunction());
		byte[] info = new byte[16];
		assertEquals(7, picc.GetCardInfoFunction(info));
		// The 7 info bytes begin with the same 4 serial bytes that the setup read.
		assertArrayEquals(sn, Arrays.copyOf(info, 4));
		assertEquals(0, picc.Remove((byte)'M', (byte)0));
	}

	@Test
	public void apduExchange()
	{
		byte[] cmd = { 0x00, (byte)0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
		byte[] rsp = new byte[64];
		byte[] err = new byte[1];
		// The response holds 4 bytes: the echoed 3F 00 followed by the status 90 00.
		assertEquals(4, picc.ApduTransmit(cmd, cmd.length, rsp, err));
		assertArrayEquals(new byte[] { 0x3F, 0x00, (byte)0x90, 0x00 }, Arrays.copyOf(rsp, 4));
	}

	@Test
	public void mifareBlocks()
	{
		assertEquals(0, picc.KeyAuth_M1(0x60, 4, 6, key, 4, sn));
		byte[] data = new byte[16];
		Arrays.fill(data, (byte)0x5A);
		assertEquals(0, picc.WriteBlk_M1(5, 16, data));
		byte[] read = new byte[16];
		assertEquals(16, picc.ReadBlk_M1(5, read));
		assertArrayEquals(data, read);
	}

	@Test
	public void mifareValueOperations()
	{
		assertEquals(0, picc.KeyAuth_M1(0x60, 8, 6, key, 4, sn));
		byte[] value = new byte[16];
		value[0] = 100;
		assertEquals(0, picc.WriteBlk_M1(8, 16, value));
		// Block 8 holds 100, and '+' by 50 writes 150 into block 9; only byte 0 is checked, and
		// 150 read as a byte compares as (byte)150.
		assertEquals(0, picc.OperateBlk_M1('+', 8, 50, 9));
		byte[] read = new byte[16];
		picc.ReadBlk_M1(9, read);
		assertEquals((byte)150, read[0]);
		// '-' by 30 takes block 9's 150 into block 10 as 120.
		assertEquals(0, picc.OperateBlk_M1('-', 9, 30, 10));
		picc.ReadBlk_M1(10, read);
		assertEquals(120, read[0]);
	}
}
