/*
 * Writes 68000 instruction words big-endian into debug.code, points Disassembler.pc at one of
 * them, runs decode and compares the mnemonic, operands, length in bytes and computed operand
 * address with the expected text. The tables and the static Disassembler and debug fields are
 * shared by every test, so each call must set pc before decode and read the results before the
 * next decode overwrites them. Register values for operand addresses come from
 * debug.registerState, which some tests fill first with setLong.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Decodes 68000 words through the shipped tabdat, as the stop display and u do
public class DisassemblerTest
{
	@BeforeClass
	public static void loadTables()
	{
		// 18 longs plus a two-byte word, 74 bytes; decode reads operand registers from it at D1
		// offset 4, A6 56, A7 64 and PC 68. The 256 code bytes hold the longest word list here, 23
		// words or 46 bytes.
		debug.registerState=new byte[18*4+2];
		debug.code=new byte[256];
		// Runs once for the class, so every test decodes with the same loaded tables.
		Disassembler.loadTables();
	}

	// puts the words at code[0], decodes at code[at] and gives "mnemonic first,second/length"
	private static String decodeAt(int at, int... words)
	{
		// Only code[0..2*words.length-1] is rewritten; bytes past that keep whatever an earlier
		// call left there.
		for(int i=0;i<words.length;i++)
		{
			// High byte first, so 0x202e becomes code[0]=0x20 and code[1]=0x2e.
			debug.code[2*i]=(byte)(words[i]>>8);
			debug.code[2*i+1]=(byte)words[i];
		}
		Disassembler.pc=at;
		Disassembler.decode();
		String text=Disassembler.mnemonic;
		// dest is printed before source, as in "move.b (a0)+,-(a1)"; an instruction with one
		// operand shows whichever field is set, as in "jsr $6(a5)".
		if(Disassembler.dest!=null) text+=" "+Disassembler.dest+(Disassembler.source!=null?","+Disassembler.source:"");
		else if(Disassembler.source!=null) text+=" "+Disassembler.source;
		// pcAdvance is the opcode word plus its extension words in bytes: move.l $12345678,d3
		// takes three words, so 6.
		return text+"/"+Disassembler.pcAdvance;
	}

	private static String decode(int... words)
	{
		return decodeAt(0,words);
	}

	private static void setLong(int offset, int value)
	{
		// Stores big-endian by filling from the last byte and shifting 8 bits each step: 0x1000 at
		// 68 gives 00 00 10 00 in bytes 68-71.
		for(int i=3;i>=0;i--,value>>=8) debug.registerState[offset+i]=(byte)value;
	}

	@Test
	public void effectiveAddressModesAndSizes()
	{
		assertEquals("move.b (a0)+,-(a1)/2", decode(0x1318));
		assertEquals("move.l $4(a6),d0/4", decode(0x202e, 0x0004));
		assertEquals("move.w #$5,d1/4", decode(0x323c, 0x0005));
		assertEquals("move.w $1234,d4/4", decode(0x3838, 0x1234));
		assertEquals("move.l $12345678,d3/6", decode(0x2639, 0x1234, 0x5678));
		// Extension word 0x1802 names d1 as the index register, and its low byte gives the
		// displacement $2.
		assertEquals("move.w $2(a0,d1),d0/4", decode(0x3030, 0x1802));
		assertEquals("move.w $4(pc),d0/4", decode(0x303a, 0x0004));
		assertEquals("movea.w (a2),a3/2", decode(0x3652));
		// Immediate longs print without leading zeros: 0x0001 0x0000 shows as #$10000.
		assertEquals("cmp.l #$10000,d0/6", decode(0xb0bc, 0x0001, 0x0000));
		assertEquals("add.w d3,$4(a0)/4", decode(0xd768, 0x0004));
		assertEquals("addi.l #$12345678,(a0)/6", decode(0x0690, 0x1234, 0x5678));
		assertEquals("subi.b #$1,d0/4", decode(0x0400, 0x0001));
		assertEquals("btst #$3,d0/4", decode(0x0800, 0x0003));
		assertEquals("lea $8(a0),a1/4", decode(0x43e8, 0x0008));
		assertEquals("jsr $6(a5)/4", decode(0x4ead, 0x0006));
	}

	@Test
	public void quickConditionAndBranchForms()
	{
		assertEquals("addq.w #8,(a1)/2", decode(0x5051));
		assertEquals("lsl.w #3,d0/2", decode(0xe748));
		assertEquals("ror.w d6,d7/2", decode(0xec7f));
		// moveq prints its byte sign-extended and in decimal, so 0xff shows as #-1.
		assertEquals("moveq #-1,d7/2", decode(0x7eff));
		assertEquals("moveq #0,d0/2", decode(0x7000));
		assertEquals("beq #$6/2", decode(0x6706));
		// A zero low byte makes bsr take the next word as displacement: 0xfefa is -0x106, and the
		// length becomes 4.
		assertEquals("bsr #-$106/4", decode(0x6100, 0xfefa));
		assertEquals("dbf d0,#-$2/4", decode(0x51c8, 0xfffe));
		assertEquals("sne (a0)/2", decode(0x56d0));
	}

	@Test
	public void registerPairsAndLink()
	{
		assertEquals("abcd -(a0),-(a1)/2", decode(0xc308));
		assertEquals("addx.w d0,d1/2", decode(0xd340));
		assertEquals("cmpm.b (a0)+,(a1)+/2", decode(0xb308));
		assertEquals("exg d0,a1/2", decode(0xc189));
		assertEquals("link a6,#-$8/4", decode(0x4e56, 0xfff8));
		assertEquals("unlk a6/2", decode(0x4e5e));
	}

	@Test
	public void movemListsInBothMaskOrders()
	{
		// For -(An) the mask runs from d0 at bit 15: 0xe002 sets bits 15-13 (d0-d2) and bit 1
		// (a6).
		assertEquals("movem.l d0-d2/a6,-(a7)/4", decode(0x48e7, 0xe002));
		// For (An)+ the mask runs from d0 at bit 0: 0x4007 sets bits 0-2 (d0-d2) and bit 14 (a6).
		assertEquals("movem.l (a7)+,d0-d2/a6/4", decode(0x4cdf, 0x4007));
		// The mask word 0x0801 (d0 and a3) precedes the displacement word, giving a length of 6.
		assertEquals("movem.w $4(a0),d0/a3/6", decode(0x4ca8, 0x0801, 0x0004));
		// the -(An) mode is read at the movem, not at the start of the listing
		assertEquals("movem.w d3/d5-d7/a0/a1,-(a7)/4", decodeAt(2, 0x4e71, 0x48a7, 0x17c0));
	}

	@Test
	public void trapsAndSpecialRegisters()
	{
		// trap #15 followed by a word prints as SysTrap with the name at trapNames[0x173].
		assertEquals("SysTrap FrmGetActiveForm/4", decode(0x4e4f, 0xa173));
		assertEquals("trap #3/2", decode(0x4e43));
		assertEquals("move.w sr,d0/2", decode(0x40c0));
		assertEquals("move.w d0,ccr/2", decode(0x44c0));
		assertEquals("move.w #$2700,sr/4", decode(0x46fc, 0x2700));
		assertEquals("move.l usp,a1/2", decode(0x4e69));
		assertEquals("stop #$2700/4", decode(0x4e72, 0x2700));
	}

	@Test
	public void indexRegisterKindComesFromItsOwnExtensionWord()
	{
		// The destination's index word 0xa002 has bit 15 set, so its index is a2 even though the
		// source uses a plain displacement.
		assertEquals("move.w $4(a0),$2(a1,a2.w)/6", decode(0x33a8, 0x0004, 0xa002));
	}

	@Test
	public void operandAddressForTheFetch()
	{
		setLong(68, 0x1000);	// PC
		setLong(4, 0x4);	// D1
		setLong(56, 0x3000);	// A6
		setLong(64, 0x2000);	// A7
		decode(0x202e, 0x0004);	// move.l 4(a6),d0
		// 4(a6) with A6 = 0x3000 gives 0x3004.
		assertEquals(0x3004, Disassembler.displacement);
		assertTrue(Disassembler.hasDisplacement);
		decode(0x202f, 0x0004);	// move.l 4(a7),d0
		assertEquals(0x2004, Disassembler.displacement);
		decode(0x303a, 0x0004);	// move.w 4(pc),d0
		// PC-relative operands count from the extension word's address, PC+2: 0x1000+2+4 = 0x1006.
		assertEquals(0x1006, Disassembler.displacement);
		decode(0x303b, 0x1002);	// move.w 2(pc,d1.w),d0
		// 0x1000+2, plus D1 = 4, plus displacement 2, gives 0x1008.
		assertEquals(0x1008, Disassembler.displacement);
	}

	@Test
	public void decodeForgetsThePreviousInstruction()
	{
		setLong(56, 0x3000);
		decode(0x202e, 0x0004);	// move.l 4(a6),d0
		// The lone 0xa173 matches no entry, yet pcAdvance drops back to 2 and hasDisplacement to
		// false instead of keeping the move.l's 4 and true.
		decode(0xa173);	// matches no entry
		assertEquals(2, Disassembler.pcAdvance);
		assertFalse(Disassembler.hasDisplacement);
	}

	@Test
	public void trapNamesAreIndexedByTrapNumber()
	{
		// 989 names, indexed by trap number: 0x173 is index 371, and the last index is 988.
		assertEquals(989, Disassembler.trapNames.length);
		assertEquals("FrmGetActiveForm", Disassembler.trapNames[0x173]);
		assertEquals(371, java.util.Arrays.asList(Disassembler.trapNames).indexOf("FrmGetActiveForm"));
		assertEquals("CtlNewSliderControl", Disassembler.trapNames[988]);
	}

	@Test
	public void aStretchOfCodeDecodesInStep()
	{
		// link, movem, move.l abs, addi.l, trap #15, jsr, lea pc, dbf, movem, unlk, rts
		int[] words={0x4e56, 0xfff8, 0x48e7, 0x1f00, 0x2639, 0x1234, 0x5678, 0x0680, 0x0000, 0x0001,
			0x4e4f, 0xa173, 0x4eb9, 0x0000, 0x1200, 0x45fa, 0x0010, 0x51c8, 0xfffa, 0x4cdf, 0x00f8,
			0x4e5e, 0x4e75};
		// Byte offsets of the 11 instructions, from the lengths 4,4,6,6,4,6,4,4,4,2.
		int[] starts={0, 4, 8, 14, 20, 24, 30, 34, 38, 42, 44};
		// Loads all the words once; the loop then only moves pc, so each decode reads the same
		// bytes.
		decodeAt(0, words);
		for(int i=0;i<starts.length;i++)
		{
			Disassembler.pc=starts[i];
			Disassembler.decode();
			// Each length must equal the gap to the next start; the closing rts must be 2.
			assertEquals(i<starts.length-1?starts[i+1]-starts[i]:2, Disassembler.pcAdvance);
		}
		assertEquals("rts", Disassembler.mnemonic);
	}
}
