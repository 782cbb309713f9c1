import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.Test;

// BlockReader hands main one whole reply at a time in debug.receiveBuffer, as debug.main starts it
public class BlockReaderTest
{
	static void awaitReply() throws InterruptedException
	{
		for(int i=0;i<500&&!debug.replyReady;i++) Thread.sleep(10);
		assertTrue(debug.replyReady);
	}

	@Test
	public void handsOnWholePacketsOneAtATimeAndReportsTheEnd() throws Exception
	{
		// an empty 0x8c reply, then a 0x81 reply with the four bytes 11 22 33 44
		byte[] replies={(byte)0xbe,(byte)0xef,(byte)0xed,0,0,0,0,2,0,0,(byte)0x8c,0,
			(byte)0xbe,(byte)0xef,(byte)0xed,0,0,0,0,6,0,0,(byte)0x81,0,0x11,0x22,0x33,0x44};
		// the replies come in pieces of five bytes at most
		debug.input=new DataInputStream(new ByteArrayInputStream(replies)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 5));
			}
		});
		debug.receiveBuffer=new byte[280];
		debug.replyReady=false;
		debug.commandName="s";
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		PrintStream console=System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			BlockReader reader=new BlockReader();
			reader.start();
			awaitReply();
			Thread.sleep(100);
			assertEquals((byte)0x8c, debug.receiveBuffer[10]);
			debug.replyReady=false;
			awaitReply();
			assertEquals((byte)0x81, debug.receiveBuffer[10]);
			assertEquals(0x44, debug.receiveBuffer[15]);
			debug.replyReady=false;
			reader.join(5000);
			assertFalse(reader.isAlive());
			assertFalse(debug.replyReady);
			assertTrue(out.toString().contains("I/O error reading the target"));
		}
		finally
		{
			System.setOut(console);
		}
	}
}
