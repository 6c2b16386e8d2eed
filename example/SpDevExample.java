/*
 * Drives the printer and the contactless card reader end to end, as an app would. It opens the SP
 * device and gives the printer a callback that drops each job result into a queue. It then prints
 * a page of two strings and a bitmap file, followed by a single string, and reads a card's serial
 * if one is detected. Finally it releases the device and echoes what the paper file captured.
 */
import android.content.Context;

import com.bw.spdev.PiccReader;
import com.bw.spdev.Printer;
import com.bw.spdev.SpDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric on the terminal stand-in:
 * mvn -Pexample clean test -Dtest=SpDevExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpDevExample
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Print and PrintString report through the callback rather than by return value, so each
		// job is followed by a bounded poll of this queue; a printed null means no result came
		// within ten seconds.
		BlockingQueue<Integer> results = new ArrayBlockingQueue<>(4);
		SpDev spdev = SpDev.getInstance();
		spdev.SpDevCreate();
		Printer printer = Printer.getInstance();
		printer.Init(result -> { results.add(result); return 0; }, context);

		// A 16x8 bitmap: only its header matters here.
		byte[] bmp = new byte[62];
		bmp[0] = 'B';
		bmp[1] = 'M';
		// In the BMP header, offset 18 holds the width and offset 22 the height, as little-endian
		// ints, so setting the low byte gives 16x8.
		bmp[18] = 16;
		bmp[22] = 8;
		File bmpFile = new File(context.getFilesDir(), "logo.bmp");
		Files.write(bmpFile.toPath(), bmp);

		printer.AddString("Thank you for shopping");
		printer.AddString("Total: 12.50");
		printer.AddBmpData(bmpFile.getPath());
		printer.Print();
		System.out.println("Print: " + results.poll(10, TimeUnit.SECONDS));
		printer.PrintString("Goodbye");
		System.out.println("PrintString: " + results.poll(10, TimeUnit.SECONDS));

		PiccReader picc = PiccReader.getInstance();
		picc.Open();
		// Detect returns 0 only when a card is present, so the serial is read only then.
		if (picc.Detect((byte)0) == 0)
		{
			byte[] sn = new byte[16];
			// The returned count bounds the hex loop, so only the serial bytes actually written
			// into the 16-byte buffer are shown.
			int len = picc.GetCardSNFunction(sn);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < len; i++)
				hex.append(String.format("%02X", sn[i]));
			System.out.println("Card serial: " + hex);
		}
		picc.Close();
		spdev.SpDevRelease();

		System.out.println("Paper:");
		System.out.print(new String(Files.readAllBytes(new File(System.getProperty("spdev.paper")).toPath()), "UTF-8"));
	}
}
