/*
 * Tests the SP system commands with the port open: every test opens it first and releases it
 * afterwards. The tests cover self-check and parameters, unlock, security activation and sensors,
 * baud rate, error reporting, wait times, version, clock, LEDs and the beeper. Several tests
 * preset an output byte before a call to prove that the call writes it.
 */
package com.bw.spdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;


@RunWith(RobolectricTestRunner.class)
public class SysCmdTest
{
	private final SysCmd cmd = SysCmd.getInstance();
	private SpDev spdev;

	@Before
	public void open()
	{
		spdev = SpDev.getInstance();
		assertEquals(0, spdev.SpDevCreate());
	}

	@After
	public void release()
	{
		spdev.SpDevRelease();
	}

	@Test
	public void selfCheckAndParameters()
	{
		assertEquals(0, cmd.SysSelfCheckFunction((byte)0xFF));
		byte[] tlv = { 0x01, 0x02, 0x11, 0x22, 0x02, 0x01, 0x05 };
		// The seven TLV bytes are passed with their full length.
		assertEquals(0, cmd.SysSetParaFunction(tlv, tlv.length));
	}

	@Test
	public void unlock()
	{
		assertEquals(0, cmd.SysUnLockFunction());
	}

	@Test
	public void unlockOnMuxSkipsTheDriver()
	{
		// The port is released before the MUX override, so unlock succeeds without an open port.
		spdev.SpDevRelease();
		ShadowSystemProperties.override("ro.config.postty", "/dev/ttyMUX1");
		assertEquals(0, cmd.SysUnLockFunction());
	}

	@Test
	public void securityActivationAndSensors()
	{
		byte[] status = new byte[8];
		assertEquals(1, cmd.SysActSecurity(status));
		assertEquals(1, status[0]);
		// Resetting status[0] shows that the EXT form writes the 1 itself.
		status[0] = 0;
		assertEquals(1, cmd.SysActSecurityEXT("/data/sp/key", status));
		assertEquals(1, status[0]);
		assertEquals(1, cmd.SysSensorCheck(status));
		assertEquals(0, status[0]);
		// Presetting 1 shows that the EXT sensor check writes 0 itself.
		status[0] = 1;
		assertEquals(1, cmd.SysSensorCheckEXT(status));
		assertEquals(0, status[0]);
	}

	@Test
	public void baudRateAndCurrentDevice()
	{
		assertEquals(0, cmd.SysSetSpBaund(115200));
		assertEquals(0, cmd.SysGetCurrentDev());
	}

	@Test
	public void lastErrorAndItsMessage()
	{
		// An unsupported rate returns -1 and leaves a non-zero error number, which has a message;
		// an unknown number such as 12345 has none.
		assertEquals(-1, cmd.SysSetSpBaund(1234));
		int no = cmd.GetLastErrNo();
		assertNotEquals(0, no);
		assertNotNull(cmd.GetLastErrString(no));
		assertNull(cmd.GetLastErrString(12345));
	}

	@Test
	public void waitTimesAndInterrupt()
	{
		// Zero is accepted as a wait time and negatives are rejected with -1.
		assertEquals(0, cmd.SetCmdSendMaxWT(1000));
		assertEquals(0, cmd.SetCmdSendMaxWT(0));
		assertEquals(-1, cmd.SetCmdSendMaxWT(-1));
		assertEquals(0, cmd.SetRspRecvMaxWT(0));
		assertEquals(-1, cmd.SetRspRecvMaxWT(-5));
		cmd.InterruptCmd();
	}

	@Test
	public void spVersion()
	{
		byte[] info = new byte[64];
		int len = cmd.SysGetSpVersion(info);
		assertTrue(len > 0);
		String version = cmd.SysGetSpVersion();
		// The String form is always 300 characters and starts with the text that the byte form
		// returns.
		assertEquals(300, version.length());
		assertTrue(version.startsWith(new String(info, 0, len)));
	}

	@Test
	public void spClock()
	{
		byte[] time = { 0x26, 0x12, 0x15, 0x16, 0x30, 0x05 };
		assertEquals(0, cmd.SysSetSpTime(time));
		byte[] got = new byte[6];
		// Six clock bytes set are read back unchanged, and the call returns the count 6.
		assertEquals(6, cmd.SysGetSpTime(got));
		assertArrayEquals(time, got);
	}

	@Test
	public void leds()
	{
		// The LED constants combine with | into one mask, so several LEDs switch in one call.
		assertEquals(0, cmd.SysLedOn(SysCmd.LED_RED | SysCmd.LED_GREEN));
		assertEquals(0, cmd.SysLedOff(SysCmd.LED_RED));
		assertEquals(0, cmd.SysLedFlash(SysCmd.LED_BLUE | SysCmd.LED_YELLOW, 200, 200));
	}

	@Test
	public void beeper()
	{
		assertEquals(0, cmd.SysBeepOn(2700, 100));
		assertEquals(0, cmd.SysBeepOff());
	}
}
