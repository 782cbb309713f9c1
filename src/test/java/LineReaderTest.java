/*
 * Checks LineReader through debug's static fields: a reader thread that sets commandPending and
 * command for a typed line, parseExpression, which leaves its result in exprValue and in the four
 * big-endian bytes of argBytes or sets parseFailed and promptPending, and the text that
 * formatNumber and toHex produce. Because these fields are shared statics, setUp resets them
 * before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

// LineReader's hand-over of typed lines, and the rules of its expression parser and number printers,
// on the buffers that debug.main allocates
public class LineReaderTest
{
	@Before
	public void setUp()
	{
		debug.argBytes=new byte[4];
		debug.registerState=new byte[18*4+2];
		debug.parseFailed=false;
		debug.promptPending=false;
		debug.radix=16;
		// d1 = $00001000, a6 (offset 56) = $00002000, a7 (offset 64) = $00003000
		debug.registerState[6]=0x10;
		// Sets the third byte of each long, so A6 = 0x00002000 and A7 = 0x00003000.
		debug.registerState[58]=0x20;
		debug.registerState[66]=0x30;
	}

	private int parse(String expr)
	{
		LineReader.parseExpression(expr);
		assertFalse(expr, debug.parseFailed);
		return debug.exprValue;
	}

	@Test
	public void theEndOfInputKeepsTheLineBeforeIt() throws Exception
	{
		debug.command="";
		debug.commandPending=false;
		debug.console=new DataInputStream(new InputStream()
		{
			byte[] typed="e\n".getBytes();
			int at;

			// the line, the end of input, then nothing more
			public synchronized int read()
			{
				// The stream gives the line, a single -1, and then blocks on wait forever.
				if(at<typed.length) return typed[at++];
				if(at++==typed.length) return -1;
				try { wait(); } catch(InterruptedException e) {}
				return -1;
			}
		});
		LineReader reader=new LineReader();
		// The reader stays blocked in read after the test, so it must not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		Thread.sleep(300);
		assertTrue(debug.commandPending);
		assertEquals("e", debug.command);
	}

	@Test
	public void parsesRegistersAndNumbers()
	{
		assertEquals(0x1000, parse("d1"));
		assertEquals(0x3000, parse("A7"));
		assertEquals(0x12345678, parse("$12345678"));
		assertEquals(0x12, debug.argBytes[0]);
		assertEquals(0x78, debug.argBytes[3]);
		assertEquals(300, parse("300"));
		assertEquals(0xcafebabe, parse("$cafebabe"));
		// 4294967294 is 2^32-2, which wraps to -2 in an int; 2^32 itself fails below.
		assertEquals(-2, parse("4294967294"));
	}

	@Test
	public void sumsAndDifferencesOfUpToThreeTerms()
	{
		assertEquals(0x2004, parse("a6+$4"));
		assertEquals(0x0ffe, parse("d1-2"));
		assertEquals(0x3000+0x1000-0x10, parse("a7+d1-$10"));
		// 0x3000+0x1000-0x10 = 0x3ff0, stored as 00 00 3f f0.
		assertEquals(0, debug.argBytes[0]);
		assertEquals(0x3f, debug.argBytes[2]);
		assertEquals((byte)0xf0, debug.argBytes[3]);
	}

	private void assertFails(String expr)
	{
		debug.parseFailed=false;
		debug.promptPending=false;
		LineReader.parseExpression(expr);
		assertTrue(expr, debug.parseFailed);
		assertTrue(expr, debug.promptPending);
	}

	@Test
	public void errorsSetTheFailedFlagAndAskForThePrompt()
	{
		assertFails("q3");
		assertFails("$12g4");
		assertFails("d1*2");
		assertFails("12x");
		assertFails("a6+d");
		assertFails("$");
		assertFails("4294967296");
	}

	@Test
	public void formatsNumbersInTheCurrentRadix()
	{
		assertEquals("$ff", LineReader.formatNumber(255));
		// The minus sign comes before the $ marker.
		assertEquals("-$10", LineReader.formatNumber(-16));
		debug.radix=10;
		assertEquals("255", LineReader.formatNumber(255));
		assertEquals("-16", LineReader.formatNumber(-16));
	}

	@Test
	public void printsBytesAsTwoHexDigits()
	{
		assertEquals("00", LineReader.toHex((byte)0));
		assertEquals("05", LineReader.toHex((byte)5));
		assertEquals("ff", LineReader.toHex((byte)-1));
	}
}
