/*
 * Tests the printer against a paper file: each setUp points the spdev.paper property at a fresh
 * temporary file and re-inits the printer with a callback that queues results. Print, PrintString
 * and PrintBmp report asynchronously through result(), which also waits for the port to close.
 * Other calls return their code directly. The printed text is read back from the paper file, and
 * tearDown asserts that no test leaves the SP port open.
 */
package com.bw.spdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Printer printer = Printer.getInstance();
	private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
	private String savedPaper;
	private File paper;

	@Before
	public void setUp() throws IOException
	{
		savedPaper = System.getProperty("spdev.paper");
		paper = tmp.newFile("paper.txt");
		// Every print job in a test writes to this per-test file.
		System.setProperty("spdev.paper", paper.getPath());
		SpDev.getInstance();
		printer.Init(result -> { results.add(result); return 0; }, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		System.setProperty("spdev.paper", savedPaper);
		// Print jobs and status queries open the port themselves, so it must be closed again once
		// each test ends.
		assertFalse(SpDev.isOpened);
	}

	/**
	 * Waits up to 10 seconds for a result, then polls up to 100 times at 50 ms, 5 seconds in all,
	 * until the port is closed, so the next step or tearDown sees it released.
	 */
	private int result() throws InterruptedException
	{
		Integer result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull(result);
		// PrintString hands on its result before it releases the port.
		for(int i = 0; i < 100 && SpDev.isOpened; i++)
		{
			Thread.sleep(50);
		}
		return result;
	}

	private String printed() throws IOException
	{
		return new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Only the low byte of the width and height is set, so sizes above 255 cannot be built here.
	 */
	private byte[] bmp(int w, int h)
	{
		byte[] b = new byte[62];
		b[0] = 'B';
		b[1] = 'M';
		b[18] = (byte)w;
		b[22] = (byte)h;
		return b;
	}

	private String bmpFile(int w, int h) throws IOException
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), bmp(w, h));
		return f.getPath();
	}

	@Test
	public void initClearsThePageAndHandsResultsToItsCallback() throws Exception
	{
		printer.AddString("stale");
		BlockingQueue<Integer> other = new LinkedBlockingQueue<>();
		// A second Init replaces the callback and drops the pending "stale" line, so Print reports
		// 0 to the new queue and the paper stays empty.
		printer.Init(result -> { other.add(result); return 0; }, RuntimeEnvironment.getApplication());
		printer.Print();
		assertEquals(Integer.valueOf(0), other.poll(10, TimeUnit.SECONDS));
		assertEquals("", printed());
	}

	@Test
	public void printerFactsAndStatus()
	{
		assertTrue(printer.GetPrinterType() > 0);
		byte[] name = new byte[64];
		int len = printer.GetPrinterName(name);
		// The byte-array form returns the name length, and its text matches the String form.
		assertEquals(new String(name, 0, len, StandardCharsets.UTF_8), printer.GetPrinterName());
		assertEquals(384, printer.GetPrinterPix_X());
		assertTrue(printer.GetPrinterPix_Y() > 0);
		assertTrue(printer.GetPrinterTemp() > 0);
		assertEquals(1, printer.GetPrinterPaperStatus());
		assertEquals(0, printer.PrinterCheck(0, 0));
	}

	@Test
	public void statusQueriesReleaseOnlyThePortTheyOpened()
	{
		SpDev spdev = SpDev.getInstance();
		assertEquals(0, spdev.SpDevCreate());
		assertEquals(384, printer.GetPrinterPix_X());
		assertTrue(SpDev.isOpened);
		spdev.SpDevRelease();
		assertEquals(384, printer.GetPrinterPix_X());
		assertFalse(SpDev.isOpened);
	}

	@Test
	public void printHeadSettings()
	{
		assertEquals(0, printer.SetPrinterPara((short)3));
		assertEquals(0, printer.SetHeatPoint(8));
		assertEquals(0, printer.SetStep(2));
	}

	@Test
	public void fonts()
	{
		// A font path that cannot be found is reported as -60014.
		assertEquals(-60014, printer.SetFontPath("missing-font.ttf"));
		assertEquals(0, printer.SetFontSize(32));
		assertEquals(32, printer.GetFontSize());
		// SetFont also sets the size, which replaces the 32 set before.
		assertEquals(0, printer.SetFont("DroidSans.ttf", 16));
		assertEquals(16, printer.GetFontSize());
	}

	@Test
	public void pageLayout()
	{
		assertEquals(0, printer.SetLineSpace(4));
		assertEquals(4, printer.GetLineSpace());
		assertEquals(0, printer.SetCharSpace(2));
		assertEquals(2, printer.GetCharSpace());
		assertEquals(0, printer.SetProperty(1));
		assertEquals(0, printer.SetCursor(10, 20));
		assertEquals(10, printer.GetCursorX());
		assertEquals(20, printer.GetCursorY());
		assertEquals(0, printer.AddString("line"));
		assertEquals(10, printer.GetLastCursor_X());
		assertEquals(20, printer.GetLastCursor_Y());
		assertEquals(0, printer.GetCursorX());
		// After a line, the last cursor keeps where it was drawn (10,20), and the cursor returns
		// to x 0 and moves down by font size plus line space, for example 20+24+4=48 with a size
		// of 24.
		assertEquals(20 + printer.GetFontSize() + 4, printer.GetCursorY());
	}

	@Test
	public void composeAndPrintAPage() throws Exception
	{
		String logo = bmpFile(8, 4);
		printer.AddString("gone");
		printer.ClearPrintData();
		assertEquals(0, printer.AddString("one"));
		assertEquals(0, printer.AddString("two", 0, 100));
		assertEquals(0, printer.AddBmpData(logo));
		assertEquals(0, printer.AddBmpData(logo, 5, 6));
		// The in-memory form takes the bytes and their length, 62 here.
		assertEquals(0, printer.AddBmpData(bmp(2, 2), 62, 0, 0));
		printer.Print();
		assertEquals(0, result());
		// The paper holds one line per item, text as written and bitmaps as their size, in the
		// order they were added.
		assertEquals("one\ntwo\n[bitmap 8x4]\n[bitmap 8x4]\n[bitmap 2x2]\n", printed());
	}

	@Test
	public void printAStringEndsItsLine() throws Exception
	{
		printer.PrintString("hello");
		assertEquals(0, result());
		printer.PrintString("done\n");
		assertEquals(0, result());
		assertEquals("hello\ndone\n", printed());
	}

	@Test
	public void printABitmap() throws Exception
	{
		printer.PrintBmp(bmpFile(8, 4), 3, 4);
		assertEquals(0, result());
		printer.PrintBmp(bmp(2, 2), 62, 1, 2);
		assertEquals(0, result());
		assertEquals("[bitmap 8x4 at 3,4]\n[bitmap 2x2 at 1,2]\n", printed());
		// Two byte prints at once: each prints its own bytes.
		printer.PrintBmp(bmp(3, 3), 62, 0, 0);
		printer.PrintBmp(bmp(5, 5), 62, 0, 0);
		assertEquals(0, result());
		assertEquals(0, result());
		assertTrue(printed().contains("[bitmap 3x3 at 0,0]\n"));
		assertTrue(printed().contains("[bitmap 5x5 at 0,0]\n"));
	}

	@Test
	public void outOfPaper() throws Exception
	{
		// A folder cannot be written as the paper file, so all three print paths report -40002.
		System.setProperty("spdev.paper", tmp.newFolder().getPath());
		printer.Print();
		assertEquals(-40002, result());
		printer.PrintString("x");
		assertEquals(-40002, result());
		printer.PrintBmp(bmpFile(8, 4), 0, 0);
		assertEquals(-40002, result());
	}

	@Test
	public void aPortThatCannotOpen() throws Exception
	{
		// Pointing the port property at a device that cannot open makes create fail with -1, and a
		// later print reports -40001 through the callback.
		ShadowSystemProperties.override("ro.config.postty", "/dev/ttyS9");
		assertEquals(-1, SpDev.getInstance().SpDevCreate());
		assertFalse(SpDev.isOpened);
		printer.PrintString("x");
		assertEquals(-40001, result());
	}

	@Test
	public void badBitmapsAndData() throws Exception
	{
		// An empty file gives -40005, a missing file -40004 and null data -40006; the Add forms
		// return their code directly, and no failed call prints anything.
		printer.PrintBmp(tmp.newFile().getPath(), 0, 0);
		assertEquals(-40005, result());
		printer.PrintBmp(tmp.getRoot() + "/missing.bmp", 0, 0);
		assertEquals(-40004, result());
		printer.PrintString(null);
		assertEquals(-40006, result());
		printer.PrintBmp(null, 0, 0, 0);
		assertEquals(-40006, result());
		assertEquals(-40006, printer.AddBmpData(null, 0, 0, 0));
		assertEquals(-60014, printer.AddBmpData(tmp.getRoot() + "/missing.bmp"));
		assertEquals(-60014, printer.AddBmpData(tmp.getRoot() + "/missing.bmp", 1, 1));
		assertEquals("", printed());
	}
}
