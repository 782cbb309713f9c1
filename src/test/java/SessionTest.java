/*
 * Runs stubs/Target.java and the compiled debug program as two processes from the project root,
 * with a daemon thread copying each one's merged output into a StringBuffer. Before each test,
 * IMAGE is written big-endian to a temporary file that the target loads at $1000; the test waits
 * for the target's "listening", then for the program's "Connected.." and prompt. type() records
 * how far both outputs have grown, sends one line and waits for a new prompt, so targetSaw reads
 * only the requests the target logged for that line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Starts the stand-in target and the program from the project root, as a user does, and types one
// command at a time, waiting for each one's output before the next.
public class SessionTest
{
	// loaded at $1000, where the PC starts
	static final int[] IMAGE={
		0x2038, 0x1028,		// 1000 move.l $1028,d0
		0x4e56, 0xfff8,		// 1004 link a6,#-8
		0x4eb9, 0x0000, 0x1200,	// 1008 jsr $1200
		0x7205,			// 100e moveq #5,d1
		0x6100, 0x01ee,		// 1010 bsr.w $1200
		0x4e71,			// 1014 nop
		0x4e4f, 0xa173,		// 1016 trap #15, FrmGetActiveForm
		0x4e5e,			// 101a unlk a6
		0x4e75,			// 101c rts
		0x844d, 0x6169, 0x6e00,	// 101e the routine's name, "Main"
		0x4e71, 0x4e71,
		0xcafe, 0xbabe};	// 1028

	/**
	 * The java launcher of the JVM running the tests, which runs Target.java from source when
	 * given the .java file.
	 */
	static final String JAVA=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";

	Process target, program;
	/**
	 * StringBuffer is synchronized, so the collector threads can append while the test thread
	 * reads.
	 */
	StringBuffer targetOut=new StringBuffer(), programOut=new StringBuffer();
	int programMark, targetMark;

	static void collect(InputStream in, StringBuffer into)
	{
		Thread t=new Thread(() -> {
			try
			{
				// Reads byte by byte until end of stream; an IOException, as when the process is
				// destroyed, just ends the thread.
				for(int c;(c=in.read())>=0;) into.append((char)c);
			}
			catch(IOException e) {}
		});
		t.setDaemon(true);
		t.start();
	}

	static Process start(StringBuffer into, String... command) throws IOException
	{
		// Merges standard error into the same stream, so error text shows up in the collected
		// output.
		Process p=new ProcessBuilder(command).redirectErrorStream(true).start();
		collect(p.getInputStream(), into);
		return p;
	}

	static void await(StringBuffer out, int from, String text)
	{
		// Gives up after 20 seconds; searching from `from` keeps earlier output from matching.
		long end=System.currentTimeMillis()+20000;
		while(out.indexOf(text, from)<0)
		{
			if(System.currentTimeMillis()>end) fail("no \""+text+"\" in:\n"+out.substring(from));
			try { Thread.sleep(20); } catch(InterruptedException e) {}
		}
	}

	@Before
	public void startTargetAndProgram() throws IOException
	{
		File image=File.createTempFile("image", ".bin");
		image.deleteOnExit();
		byte[] bytes=new byte[IMAGE.length*2];
		for(int i=0;i<IMAGE.length;i++)
		{
			bytes[2*i]=(byte)(IMAGE[i]>>8);
			bytes[2*i+1]=(byte)IMAGE[i];
		}
		Files.write(image.toPath(), bytes);
		// The relative paths mean the tests must run from the project root, with target/classes
		// already compiled.
		target=start(targetOut, JAVA, "stubs/Target.java", image.getPath());
		await(targetOut, 0, "listening");
		program=start(programOut, JAVA, "-cp", "target/classes", "debug");
		await(programOut, 0, "Connected..");
		await(programOut, 0, ">");
	}

	@After
	public void stop()
	{
		// A new pair of processes is started for every test.
		program.destroy();
		target.destroy();
	}

	// Types a line and gives the program's output up to its prompt
	String type(String line) throws IOException
	{
		// Taken before writing, so everything after the marks belongs to this line.
		programMark=programOut.length();
		targetMark=targetOut.length();
		OutputStream in=program.getOutputStream();
		in.write((line+"\n").getBytes());
		in.flush();
		long end=System.currentTimeMillis()+20000;
		// Waits for output that grew past the mark and ends in ">"; without the length check, the
		// previous prompt would match at once.
		while(!programOut.toString().trim().endsWith(">") || programOut.length()<=programMark)
		{
			if(System.currentTimeMillis()>end) fail("no prompt after "+line+":\n"+programOut.substring(programMark));
			try { Thread.sleep(20); } catch(InterruptedException e) {}
		}
		// the replies that print nothing
		try { Thread.sleep(100); } catch(InterruptedException e) {}
		return programOut.substring(programMark);
	}

	// What the target printed for the last typed line
	String targetSaw(String text)
	{
		await(targetOut, targetMark, text);
		return targetOut.substring(targetMark);
	}

	static void assertStarts(String prefix, String out)
	{
		// Dropping \r makes expected text with \n match CRLF output.
		assertTrue(out, out.replace("\r", "").startsWith(prefix));
	}

	@Test
	public void connectShowsRegistersFlagsAndTheInstructionWithItsOperand()
	{
		String out=programOut.toString();
		assertStarts("Debug Version 1.6", out);
		assertTrue(out, out.contains("A4: 00000000 A5: 00000000 A6: 00007ff0 A7: 00007fe8"));
		assertTrue(out, out.contains("S=1 X=0 N=0 Z=0 V=0 C=0"));
		// The (cafebabe) at the end is the long at $1028 that this move.l reads.
		await(programOut, 0, "00001000:  2038 1028          move.l\t$1028,d0\t(cafebabe)");
	}

	@Test
	public void helpListsTheCommands() throws IOException
	{
		String help=type("help");
		assertTrue(help, help.contains("Debug Help"));
		assertTrue(help, help.contains(" rad  <value>"));
		assertEquals(help, type("?"));
	}

	@Test
	public void dumpsWithAddressCountContinuationAndPc() throws IOException
	{
		// The first dump covers $40 bytes, so db alone continues at $1040.
		assertStarts("00001000:  20 38 10 28 4e 56 ff f8 4e b9 00 00 12 00 72 05     8.(NV..N.....r.", type("db $1000"));
		assertStarts("00001040:  00", type("db"));
		assertStarts("00001026:  4e71 cafe babe ", type("dw $1026 6"));
		// Numbers without $ are decimal, so 300 bytes reach $10f0; the target logs the first read
		// as 256 bytes at $1000.
		assertTrue(type("dl $1000 300").contains("000010f0:  "));
		assertTrue(targetSaw("read 00001000 256").contains("read 00001000 256"));
		type("rad 16");
		assertStarts("00001000:  20 38 10 28", type("db"));
	}

	@Test
	public void writesAreSeenAgainInADump() throws IOException
	{
		type("wb $2000 $12");
		type("ww $2002 $3456");
		type("wl $2004 $789abcde");
		assertTrue(targetSaw("write").contains("write 00002004 size 4 789abcde"));
		// The byte at $2001 is never written and stays 00, so the first long is 12003456.
		assertStarts("00002000:  12003456 789abcde ", type("dd $2000 8"));
	}

	@Test
	public void breakpointsSetListEnableDisableAndClear() throws IOException
	{
		type("bp $1008");
		type("bp");
		// a6+$4 is $7ff4 and d0-2 is $fffffffe, since d0 starts at zero.
		type("bp a6+$4");
		type("bp d0-2");
		type("bp $1010");
		assertEquals("Breakpoints are full", type("bp $1014").trim().replace(">", "").trim());
		type("bd");
		type("bd 0");
		// Five user slots, then the sixth slot at offset 30, which stays zero; after bd and bd 0,
		// slots 0 and 4 are sent disabled.
		assertTrue(targetSaw("breakpoints").contains("breakpoints 00001008- 00001000+ 00007ff4+ fffffffe+ 00001010- 00000000-"));
		type("be 0");
		type("bc 1");
		// bc 1 removes $1000 and the later entries move up one number.
		assertStarts("0 00001008 (enabled)\n1 00007ff4 (enabled)\n2 fffffffe (enabled)\n3 00001010\n>", type("bl"));
		type("bc");
		assertFalse(type("bl").contains("00001010"));
	}

	@Test
	public void trapBreaksSetListAndClear() throws IOException
	{
		assertTrue(type("tb NoSuchTrap").contains("No match with SysTraps"));
		for(String name: new String[] {"FrmGetActiveForm", "SysReset", "EvtGetEvent", "WinDrawChars", "CtlNewSliderControl"})
			type("tb "+name);
		// Trap numbers go out as four hex digits in the order they were set, five slots in all.
		assertTrue(targetSaw("trap breaks").contains("trap breaks 0173 008c 011d 0220 03dc"));
		assertTrue(type("tb FrmDrawForm").contains("Trap breaks are full"));
		type("tc 1");
		type("tc");
		// tc 1 removes SysReset and tc alone then removes the last entry, CtlNewSliderControl.
		assertStarts("0 FrmGetActiveForm\n1 EvtGetEvent\n2 WinDrawChars\n>", type("tl"));
	}

	@Test
	public void registersAreSetAndShown() throws IOException
	{
		type("r d3 $1234");
		assertTrue(targetSaw("registers").contains("registers"));
		assertTrue(type("reg").contains("D3: 00001234"));
		assertTrue(type("r q1 5").contains("Invalid register"));
	}

	@Test
	public void unassemblesContinuesAndRestartsAtAnAddress() throws IOException
	{
		assertStarts("00001004:  4e56 fff8          link\ta6,#-$8\n"
			+"00001008:  4eb9 0000 1200     jsr\t$1200\n"
			+"0000100e:  7205               moveq\t#5,d1\n"
			+"00001010:  6100 01ee          bsr\t#$1ee\n"
			+"00001014:  4e71               nop\n"
			+"00001016:  4e4f a173          SysTrap\tFrmGetActiveForm\n"
			+"0000101a:  4e5e               unlk\ta6\n"
			+"0000101c:  4e75               rts\n", type("u $1004"));
		assertStarts("00001022:  6e00 4e71 ", type("u"));
		assertStarts("00001004:  4e56 fff8 ", type("u $1004"));
		type("rad 10");
		// In radix 10 the link displacement prints as #-8, not #-$8.
		assertStarts("00001004:  4e56 fff8          link\ta6,#-8\n", type("u $1004"));
	}

	@Test
	public void findsHexAndTextPatternsAndContinues() throws IOException
	{
		assertStarts("0000101c:  4e75 844d ", type("f $4e75 $1000"));
		// With i, "main" matches "Main" at $101f.
		assertStarts("0000101f:  4d61 696e ", type("f main $1000 i"));
		assertTrue(targetSaw("find").contains("any case"));
		assertEquals(">", type("f").trim());
		// Measured from $1000, 64 bytes reach $1028 and 16 do not.
		assertStarts("00001028:  cafe babe ", type("f $cafe $1000 64"));
		assertEquals(">", type("f $cafe $1000 16").trim());
		assertTrue(type("f ab $1000").trim().endsWith(">"));
		assertStarts("0000101a:  4e5e 4e75 ", type("f $4e5e4e75 $1000"));
	}

	@Test
	public void routineNameAndBounds() throws IOException
	{
		type("go $1008");
		// The target finds the routine from the link before the PC to just past the rts, and the
		// name follows at $101e.
		assertStarts("Main     00001004 - 0000101e", type("rn"));
	}

	@Test
	public void expressionsAndMistakesGiveThePromptBack() throws IOException
	{
		assertStarts("00007ff4:  ", type("db a6+$4 4"));
		assertStarts("fffffffe:  ", type("db d0-2 4"));
		assertEquals("invalid hex character\n>", type("db $xyz").replace("\r", ""));
	}

	@Test
	public void stepShowsTheOperandItReads() throws IOException
	{
		assertTrue(type("s").contains("00001000:  2038 1028          move.l\t$1028,d0\t(cafebabe)"));
		assertTrue(targetSaw("continue").contains("continue step 1"));
	}

	@Test
	public void nextStepsOverACallAndStepsAnythingElse() throws IOException
	{
		type("go $1008");
		type("u $1000");
		// n on the jsr sends a temporary breakpoint at $100e in the sixth slot and runs; on moveq
		// it single-steps.
		assertTrue(type("n").contains("0000100e:  7205               moveq\t#5,d1"));
		assertTrue(targetSaw("continue").contains("breakpoints 00000000- 00000000- 00000000- 00000000- 00000000- 0000100e+"));
		assertTrue(type("n").contains("0000100e:  7205 "));
		assertTrue(targetSaw("continue").contains("continue step 1"));
	}

	@Test
	public void goToAnInstructionThatReadsMemoryShowsTheStop() throws IOException
	{
		type("go $1008");
		assertTrue(type("go $1000").contains("00001000:  2038 1028          move.l\t$1028,d0\t(cafebabe)"));
	}

	@Test
	public void outRunsToTheFrameReturnAddress() throws IOException
	{
		type("wl a6+$4 $1014");
		// The saved return address $1014 sits at A6+4; the target logs a read of 50 bytes at A6 =
		// $7ff0.
		assertTrue(type("out").contains("00001014:  4e71               nop"));
		assertTrue(targetSaw("continue").contains("read 00007ff0 50"));
	}

	@Test
	public void spyDataTravelsWithTheRunUntilNospy() throws IOException
	{
		type("spy $11223344 $55667788");
		type("s");
		// The continue packet carries the spy flag 1, the two longs and a zero long.
		assertTrue(targetSaw("continue").contains("spy 1 112233445566778800000000"));
		type("nospy");
		type("go");
		assertTrue(targetSaw("continue").contains("continue step 0 spy 0 000000000000000000000000"));
	}

	@Test
	public void exitClearsTrapBreaksAndLetsTheTargetRun() throws Exception
	{
		type("tb SysReset");
		OutputStream in=program.getOutputStream();
		in.write("e\n".getBytes());
		in.flush();
		assertTrue(program.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		String saw=targetSaw("continue");
		// The cleared trap breaks must reach the target before the final continue.
		assertTrue(saw, saw.indexOf("trap breaks 0000 0000 0000 0000 0000")<saw.indexOf("continue step 0"));
	}
}
