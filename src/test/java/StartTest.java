/*
 * Starts debug with no target listening, types e while it retries the connection, and expects it
 * to exit with status 0 having printed only its banner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// The program started with no target up, as a new user would
public class StartTest
{
	@Test
	public void exitEndsTheProgramWhileItRetriesTheConnection() throws Exception
	{
		StringBuffer out=new StringBuffer();
		Process program=SessionTest.start(out, SessionTest.JAVA, "-cp", "target/classes", "debug");
		try
		{
			SessionTest.await(out, 0, "Debug Version 1.6");
			// Gives the program time after its banner to begin retrying before e is typed.
			Thread.sleep(500);
			OutputStream in=program.getOutputStream();
			in.write("e\n".getBytes());
			in.flush();
			assertTrue(out.toString(), program.waitFor(10, TimeUnit.SECONDS));
			assertEquals(out.toString(), 0, program.exitValue());
			assertEquals("Debug Version 1.6", out.toString().trim());
		}
		finally
		{
			program.destroy();
		}
	}
}
