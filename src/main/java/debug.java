/*
 * Runs a console debugger front end for a 68000-style target. It connects over TCP to port 2000 on
 * the loopback address and drives the target with fixed-layout packets. A LineReader thread hands
 * typed lines to main through the shared command and commandPending fields. Once connected, a
 * BlockReader thread is started, and main spins on replyReady to pick up packets in receiveBuffer.
 * Each command fills sendBuffer after a three-byte header, with byte 7 as payload length and byte
 * 10 as request code. The reply handlers print registers, memory dumps and disassembly through
 * Disassembler. All state sits in static fields shared by these threads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Keeps every buffer, table and flag in static fields, so the command loop, the printing helpers
 * and the other threads that use command, commandPending and replyReady all read and write the
 * same objects.
 */
public class debug{
    
    /**
     * Set true when a new line is waiting in command; main clears it before parsing. The n and out
     * commands set it themselves, together with command "go\n", so a run is chained after they
     * plant a temporary breakpoint. It is volatile so the poll loop sees a write made by another
     * thread without locking.
     */
    public volatile static boolean commandPending = false;
    /**
     * Marks a reply packet as present in receiveBuffer. Main only ever clears it: before sending a
     * request whose answer it busy-waits for, and after consuming a reply in the poll loop. Every
     * wait on isReplyReady therefore depends on another thread raising it.
     */
    public volatile static boolean replyReady = false;
    
    /**
     * Fixed-layout byte buffers allocated once the connection is up. Outgoing packets keep the
     * header in bytes 0 to 2, the payload length in byte 7 and the request code in byte 10, with
     * payload from byte 12; write size is always 12 plus the length. registerState packs D0 to A6
     * as big-endian longs at 0 to 59, A7 at 64, PC at 68 to 71 and the status register at 72 to
     * 73. breakpointTable holds five user slots of six bytes (four address bytes, then an enable
     * byte), followed by a temporary slot at 30 to 35.
     */
    public static byte[] receiveBuffer, 
        sendBuffer,
        registerState,
        breakpointTable, 
        trapBreakTable, 
        argBytes,
        spyData,
        code,
        routineAddresses, 
        routineName,
        searchBytes,
        searchAddressBytes;
    
    /**
     * When true, s and go append a flag byte and the twelve spyData bytes after the registers in
     * the register-update packet. The spy command sets it and nospy clears it.
     */
    public static boolean spyEnabled = false;
    
    /**
     * Sixteen condition suffixes in 68000 encoding order, from 0 (t) to 15 (le), so a four-bit
     * condition field can index this array directly.
     */
    public static String[] conditionCodes = {"t", "f", "hi", "ls", "cc", "cs",
        "ne", "eq", "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le"};
    
    /**
     * Data registers then address registers. The r command matches a typed name against the first
     * fifteen entries and uses the matched index times four as the byte offset into registerState;
     * for example d3 maps to 12 and a2 to 40.
     */
    public static String[] registerNames = {"d0", "d1", "d2", "d3", 
        "d4", "d5", "d6", "d7", 
        "a0", "a1", "a2", "a3", 
        "a4", "a5", "a6", "a7"};
    
    public static String[] regDigits = {"0", "1", "2", "3", "4", "5", "6", "7"};
    
    /**
     * Indexed by a three-bit register number, a0 at index 0.
     */
    public static String[] addrRegs = {"a0", "a1", "a2", "a3", 
        "a4", "a5", "a6", "a7"};
    
    /**
     * Indexed by a three-bit register number, d0 at index 0.
     */
    public static String[] dataRegs = {"d0", "d1", "d2", "d3", "d4", 
        "d5", "d6", "d7"};
    
    public static String[] specialRegs = {"sr", "ccr", "usp"};
    
    /**
     * Base mnemonic table. The s, b and db entries are bare prefixes, without a condition suffix
     * attached.
     */
    public static String[] opcodeNames = {"or", "ori", "and", "andi", "eor", 
        "eori", "not", "add", "adda", "addi", "addq", "addx", "sub", "suba", 
        "subi", "subq", "subx", "nop", "reset", "rte", "rts", "trapv", "rtr",
        "movem.w", "movem.l", "adda.w", "adda.l", "cmpa.w", "cmpa.l", 
        "ext.w", "ext.l", "movea.w", "movea.l", "move.b", "move.w", "move.l",
        "movep.w", "movep.l", "asl", "asr", "pea", "bra", "unlk", "link", 
        "tst", "trap", "tas", "swap", "suba.w", "suba.l", "stop",
        "s", "b", "bsr", "bchg", "btst", "bset", "bclr", "chk", 
        "clr", "cmp", "cmpi", "db", "divs", "divu", "exg", "jmp", "jsr", 
        "lea", "lsl", "lsr", "moveq", "muls", "mulu", "nbcd",
        "neg", "negx", "rol", "ror", "abcd", "cmpm", "sbcd"};
    
    /**
     * Printed in front of each register value by printRegisters. The entries at 0, 4, 8 and 12
     * lack the leading space because each starts a fresh output line after every fourth register.
     */
    public static String[] registerLabels = {
      "D0: ", " D1: ", " D2: ", " D3: ", "D4: ", " D5: ", " D6: ", " D7: ",
      "A0: ", " A1: ", " A2: ", " A3: ", "A4: ", " A5: ", " A6: ", " A7: "};
    
    /**
     * Both streams stay null until the connect loop succeeds, and each retry only creates the
     * pieces that are still null.
     */
    public static DataOutputStream output = null;
    public static DataInputStream input = null;
    /**
     * Wraps System.in and is opened before the LineReader thread is started.
     */
    public static DataInputStream console;
    
    /**
     * command holds the whole typed line and commandName its first token. commandName outlives the
     * send, so that when the reply arrives the poll loop can choose how to print it. It is cleared
     * once a dump or disassembly reply has been shown.
     */
    public static String command = "", commandName = "s";
    /**
     * dumpAddress and disasmAddress hold the next address for a bare db/dw/dl or u. operandSize is
     * the byte count of the memory operand fetched for a stepped instruction. exprValue is read
     * as the numeric result after LineReader.parseExpression.
     */
    public static int dumpAddress, disasmAddress, operandSize, exprValue;
    /**
     * radix is switched between 16 and 10 by the rad command. searchLength is the byte length of
     * the last f pattern, kept so a bare f can resend it.
     */
    public static int radix = 16, searchLength;
    /**
     * showOperandValues makes the next disassembled line append the fetched operand and is then
     * cleared. promptPending asks for a ">" at the end of a session pass. trapBreakSet makes exit
     * clear the trap breaks on the target. parseFailed is tested after every parseExpression call.
     */
    public static boolean showOperandValues = false, promptPending = false,
      trapBreakSet = false, parseFailed = false;
    /**
     * Copy of byte 22 of the last f request that carried an option token, reused when a bare f
     * continues the search.
     */
    public static byte searchFlags;
    /**
     * Platform line separator, read once at startup and used to build the help text.
     */
    public static String lineSeparator;
    
    /**
     * Runs in four phases. It retries the connection until it succeeds or the user exits, then
     * allocates buffers and starts the reader thread. It then loops over commands and replies
     * until e is typed. Finally it clears target trap breaks and single stepping before closing
     * the socket.
     */
    public static void main(String[] args){

        Socket socket = null;
        InetAddress inetAddress = null;
        // Set to 1 by either catch block so the pass does not break out; reset at the top of each
        // retry.
        int couldntConnect = 0;
        
        System.out.println("Debug Version 1.6");
        lineSeparator = System.getProperty("line.separator");
        console = new DataInputStream( System.in );
        // Started before connecting, so the user can already type e while the connect loop is
        // still retrying.
        new LineReader().start();
        
        // keep trying to connect until the user exits
        while (command.equals("e") == false || commandPending == false)
        {
            couldntConnect = 0;
            
            try{ 
                // loopback
                inetAddress = InetAddress.getByName(null); 
  
                // Only the missing pieces are created. If stream creation throws after the socket
                // was made, the next pass reuses that socket instead of opening another.
                if (socket == null) {
                    socket = new Socket(inetAddress, 2000);
                }
                
                if (output == null) {
                    output = new DataOutputStream(socket.getOutputStream());
                }
                
                if (input == null) {
                    input = new DataInputStream(socket.getInputStream());
                }
            } 
            catch(UnknownHostException ne) 
            {
                couldntConnect = 1;
            }
            catch (IOException e1) 
            {
                couldntConnect = 1;
            }
            
            // All three objects must exist before leaving the loop; a pass that threw leaves
            // couldntConnect at 1 and tries again.
            if ( couldntConnect == 0 && 
             socket != null 
             && output != null 
             && input != null) 
            {
                break;
            }
        }
        
        // Reached either connected or after the user chose to exit while still unconnected. Only
        // the connected case runs the session; both cases then fall through to the shutdown code
        // below.
        if (socket != null && output != null && input != null)
        {
            System.out.println("Connected..");
            
            // receiveBuffer must hold a 12-byte header plus the 256 bytes the u reply handler
            // copies into code (offsets 12 to 267). sendBuffer's 120 bytes are wiped
            // from offset 10 on every command.
            receiveBuffer = new byte[280];
            sendBuffer = new byte[120];
            // 18 longs plus two bytes: fifteen data and address registers, a long at 60 to 63, A7
            // at 64, PC at 68, then the two status register bytes at 72 and 73.
            registerState = new byte[18 * 4 + 2];
            // Five six-byte user slots plus the six-byte temporary slot at offset 30, which go, n
            // and out use for a run-to address.
            breakpointTable = new byte[6 * 5 + 6];
            argBytes = new byte[4];
            spyData = new byte[12];
            code = new byte[256];
            // Five two-byte entries, each a trap number stored big-endian; a pair of zero bytes
            // marks an entry as empty.
            trapBreakTable = new byte[5*2];
            // Start and end address longs of the current routine, both taken from the state
            // packet.
            routineAddresses = new byte[8];
            routineName = new byte[32];
            // Fifty bytes for a pattern; a hex search replaces this array with one of its own
            // length, and a text search with the token's own bytes.
            searchBytes = new byte[50];
            searchAddressBytes = new byte[4];

            // packet header
            sendBuffer[0] = (byte)0xBE;
            // Bytes 0 to 2 are written once and never cleared, because the per-command wipe starts
            // at offset 10.
            sendBuffer[1] = (byte)0xEF;
            sendBuffer[2] = (byte)0xED;
            
            //Start the BlockReader
            BlockReader br = new BlockReader();
            // Started only after every buffer has been allocated, since the static fields are null
            // until this point.
            br.start();
            
            // Tables are loaded before any Disassembler.decode call in the session below.
            Disassembler.loadTables();
            
            // Each pass runs the poll loop until no reply is waiting, then prints a prompt if one
            // was requested. An IOException from a write is reported and the session simply
            // carries on. Only the e command leaves this loop.
            session:
            while(true){
                try {

                    // One iteration handles at most one pending command and then at most one
                    // reply. The loop only runs again when a handler continues it, for example
                    // after sending an operand fetch or when another command was chained.
                    poll:
                    while (true)
                    {
                        if (commandPending)
                        {
                            // Cleared before parsing so that a handler such as n or out can queue
                            // a follow-up command by setting it again.
                            commandPending = false;

                            int index;
                            // Wipes the payload area from offset 10 so nothing from the previous
                            // command leaks into this packet. Byte 7 is reset to zero, meaning
                            // nothing to send; a handler that sets no length therefore only earns
                            // a prompt.
                            for (index = 10; index < 120; index++)
                            {
                                sendBuffer[index] = 0;
                            }
                            sendBuffer[7] = 0;
                            parseFailed = false;
                            
                            // An empty line skips parsing entirely and sends nothing.
                            if (command.length() > 0)
                            {
                                StringTokenizer st = new StringTokenizer (command);
                                // A line of only whitespace has no tokens and just re-prompts.
                                if (st.hasMoreTokens() == false)
                                {
                                    promptPending = true;
                                    continue;
                                }
                                commandName = st.nextToken();
                                
                                // let's print out some lines of help
                                if (commandName.equals("?") 
                                    || commandName.equals("--debug") 
                                    || commandName.equals("help"))
                                {
                                    // Printed locally with nothing sent to the target. The text
                                    // lists the command syntax the handlers below accept.
                                    System.out.println(
                                    "   Debug Help" 
                                        + lineSeparator + ""
                                        + lineSeparator + ""
                                        + " db    [<address>] [<numBytes>]\t"
                                            + "Dump bytes at <address> <numBytes> "
                                            + "(256 max)"
                                        + lineSeparator + ""
                                        + "\t\t\t\t  or continue from last addr"
                                            + ""
                                        + lineSeparator + ""
                                        + " dw    [<address>] [<numBytes>]\t"
                                            + "Dump words..."
                                        + lineSeparator + ""
                                        + " dl/dd [<address>] [<numBytes>]\t"
                                            + "Dump longs/double-words..."
                                        + lineSeparator + ""
                                        + lineSeparator + ""
                                    + " bp    [<address>]\t"
                                        + "Set and enable Breakpoint at "
                                        + "<address> or current PC"
                                            + lineSeparator + ""
                                        + "\t\t\t by default"
                                            + lineSeparator + ""
                                    + " be    [0-4]\t\t"
                                        + "Enable Breakpoint in last, "
                                        + "most recent, slot"
                                            + lineSeparator + ""
                                        + "\t\t\t  or slot [0-4]"
                                            + lineSeparator + ""
                                    + " bd    [0-4]\t\t"
                                        + "Disable Breakpoint in last slot, "
                                        + "or slot [0-4]"
                                            + lineSeparator
                                    + " bl\t\t\tList Breakpoints"
                                            + lineSeparator + ""
                                    + " bc    [0-4]\t\t"
                                        + "Clear Breakpoint in last slot, "
                                        + "or slot [0-4]"
                                            + lineSeparator
                                        + "\t\t\t  Compacts empty slot"
                                            + lineSeparator + ""
                                            + lineSeparator + ""

                                    + " tb    <SysTrapName>\t"
                                        + "Set Trap Break for <SysTrapName>"
                                            + lineSeparator
                                        + "\t\t\t  FrmGetActiveForm etc."
                                            + lineSeparator
                                    + " tl\t\t\tList Trap Breaks"
                                            + lineSeparator
                                    + " tc    [0-4]\t\t"
                                        + "Clear Trap Break in "
                                        + "last slot, or slot [0-4]"
                                            + lineSeparator
                                        + "\t\t\t  Compacts empty slot"
                                            + lineSeparator + ""
                                            + lineSeparator + ""

                                    + " wb <address> <value>\t"
                                        + "Write byte at <address> with <value>"
                                            + lineSeparator
                                    + " ww <address> <value>\t"
                                        + "Write word at <address> with <value>"
                                            + lineSeparator
                                    + " wl <address> <value>\t"
                                        + "Write long at <address> with <value>"
                                            + lineSeparator + ""
                                            + lineSeparator + ""

                                    + " reg\t\t\t"
                                        + "Re-display registers"
                                            + lineSeparator
                                    + " r <register> <value>\t"
                                        + "Set Register ( d0-d7 or a0-a6 )"
                                        + " to <value>"
                                            + lineSeparator
                                    + " u [<address>]\t\t"
                                        + "Unassemble instructions at <address> "
                                        + "or current PC"
                                            + lineSeparator
                                        + "\t\t\t by default"
                                            + lineSeparator
                                    + " f [ <[$]search string> <address> "
                                        + "[i] [<bytes to search>] ]\t"
                                            + "Find."
                                            + lineSeparator
                                        + "\t\t\t<[$]search string> (no quotes)"
                                        + " use '$' for hex,"
                                            + lineSeparator
                                        + "\t\t\t<address> start address"
                                            + lineSeparator
                                        + "\t\t\t" 
                                        + "i=case-insensitive search "
                                        + "(case-sensitive default),"
                                            + lineSeparator
                                        + "\t\t\t" 
                                        + "<bytes to search> (5120 default)"
                                            + lineSeparator
                                        + "\t\t\t"
                                        + "'f' without args continues search"
                                            + lineSeparator
                                            + lineSeparator
                                    
                                    + " s\t\t\t"
                                        + "( Single Step )  Execute next instruction"
                                            + lineSeparator
                                    + " n\t\t\t"
                                        + "Execute Next instruction stepping over bsr, jsr,"
                                            + lineSeparator
                                        + "\t\t\t and SysTraps"
                                        + lineSeparator
                                    + " go   [<address>]\t"
                                        + "Continue Execution. "
                                        + "Stop when <address> is reached"
                                            + lineSeparator
                                        + "\t\t\t or exception is encountered"
                                            + lineSeparator
                                        + lineSeparator
                                    + " out\t\t"
                                        + "Step Out of current routine"
                                            + lineSeparator
                                    + " rn\t\t"
                                        + "Get Routine Name (if any) and it's "
                                        + "starting and ending addresses"
                                            + lineSeparator
                                    + " e,  Ctrl-C\t"
                                        + "Exit"
                                            + lineSeparator
                                    + " rad  <value>\t"
                                        + "Set radix to "
                                        + "( 10 (dec) or 16 (hex)(default))"
                                            + lineSeparator
                                            + lineSeparator

                                    + " SR bits:  "
                                        + "S=Supervisor X=Extend N=Negative "
                                        + "Z=Zero V=Overflow C=Carry"
                                            + lineSeparator
                                            + lineSeparator

                                    + " <address>\tAddress: "
                                        + "decimal, hex (Preceded with '$'),"
                                            + lineSeparator
                                        + "\t\t"
                                        + "  register (d0-d7 a0-a7) or up to three"
                                        + " arg simple expression"
                                            + lineSeparator
                                        + "\t\t"
                                        + "  Examples: a2+d1+$2   a5+$2c"
                                            + lineSeparator
                                    + " <value>\t"
                                        + "Precede hex numbers with '$'"
                                            + lineSeparator
                                        + "\t\t"
                                        + "numbers exceeding four bytes will be "
                                        + "truncated without warning"
                                        + lineSeparator
                                    + " [] = Optional arguments" 
                                        + lineSeparator);
                                    // continue skips the final send, so no packet goes out for
                                    // help.
                                    promptPending = true;
                                    continue; 
                                }
                                //set breakpoint
                                if (commandName.equals("bp"))
                                {
                                    // Offset of the first empty slot: 0, 6, 12, 18 or 24, or 30
                                    // when all five slots are used.
                                    int freeSlot = findFreeBreakSlot();
                                    if (freeSlot == 30)
                                    {
                                        System.out.println("Breakpoints are full");
                                        promptPending = true;
                                        continue;
                                    }
                                    int i = freeSlot;
                                    // An address argument arrives as four big-endian bytes in
                                    // argBytes. Without one, the current PC at registerState 68 to
                                    // 71 is used. In both branches i ends at freeSlot + 4.
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        for (int argByteIndex = 0; 
                                            i < freeSlot+4; i++, argByteIndex++)
                                        {
                                            breakpointTable[i] = 
                                                argBytes[argByteIndex];
                                        }
                                    }
                                    else
                                    {
                                        // current PC
                                        int regIndex = 68;
                                        for (i=freeSlot; i < freeSlot+4; 
                                            i++, regIndex++)
                                        {
                                            breakpointTable[i] = 
                                                registerState[regIndex];
                                        }
                                    }
                                    // i now points at byte 4 of the slot, the enable byte. bp
                                    // stores 0x10 while be stores 1; the list treats any nonzero
                                    // value as enabled.
                                    breakpointTable[i] = 0x10; // enabled
                                    // The whole table is sent on every change. A length of 38
                                    // writes 50 bytes (payload offsets 12 to 49), but only the
                                    // first 30 table bytes are copied, so the temporary slot goes
                                    // out as zeros from the wipe.
                                    sendBuffer[10] = 12; //addbreak
                                    sendBuffer[7] = 38;
                                    int j;
                                    for (i=0, j=12; i<30; i++, j++)
                                    {
                                        sendBuffer[j] = breakpointTable[i];
                                    }
                                    promptPending = true;
                                }
                                // With an argument, the slot number 0 to 4 becomes an offset by
                                // times six, so slot 2 becomes 12. Without one, the last used slot
                                // is chosen: with two slots used, findFreeBreakSlot returns 12,
                                // and minus 6 gives 6, which is slot 1.
                                if (commandName.equals("be") 
                                    || commandName.equals("bd"))
                                {
                                    int currentBreakSlot;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        // Only the low byte of the parsed value is used. As a
                                        // signed byte, values 128 to 255 read as negative and are
                                        // rejected by the range check.
                                        byte targetSlot = argBytes[3];
                                        if (targetSlot < 0 || targetSlot > 4)
                                        {
                                            promptPending = true;
                                            continue;
                                        }
                                        currentBreakSlot = (targetSlot * 6);
                                    }
                                    else
                                    {
                                        currentBreakSlot = findFreeBreakSlot();
                                        // Zero means the first slot is empty, so no breakpoint
                                        // exists to enable or disable.
                                        if (currentBreakSlot == 0)
                                        {
                                            promptPending = true;
                                            continue;
                                        }
                                        currentBreakSlot -= 6;
                                    }
                                    
                                    if (commandName.equals("be"))
                                    {
                                        breakpointTable[currentBreakSlot + 4] = 1;
                                    }
                                    else 
                                    {
                                        breakpointTable[currentBreakSlot + 4] = 0;
                                    }
                                    sendBuffer[10] = 12; //addbreak
                                    sendBuffer[7] = 38;
                                    int i, j;
                                    for (i=0, j=12; i<30; i++, j++)
                                    {
                                        sendBuffer[j] = breakpointTable[i];
                                    }
                                    promptPending = true;
                                }
                                //list breakpoints
                                if (commandName.equals("bl"))
                                {
                                    // Walks the five user slots. A slot counts as set when any of
                                    // its four address bytes is nonzero; the enable byte is not
                                    // considered. Each set slot prints its index, the address
                                    // bytes in hex and an enabled marker.
                                    boolean isBreakSet = false;

                                    for (int breakSlot=0, i=0, breakSlotLength=6; 
                                        breakSlot < 30; 
                                            breakSlot+=breakSlotLength, i++)
                                    {
                                        boolean slotIsEmpty = true;
                                        for (int j=breakSlot; 
                                            j<breakSlot+breakSlotLength - 2; j++)
                                        {
                                            if (breakpointTable[j] != 0)
                                            {
                                                slotIsEmpty = false;
                                            }
                                        }
                                        
                                        if (slotIsEmpty == false)
                                        {
                                            isBreakSet = true;
                                            System.out.print(i + " ");
                                            for (int j=breakSlot; 
                                                j<breakSlot+breakSlotLength - 2; j++)
                                            {
                                                System.out.print(LineReader.toHex( 
                                                    breakpointTable[j]));
                                            }
                                            if (breakpointTable[breakSlot + 4] != 0)
                                            {
                                                System.out.println(" (enabled)");
                                            }
                                            else 
                                            {
                                                System.out.println();
                                            }
                                        }
                                    }
                                    if (isBreakSet == false)
                                    {
                                        System.out.println("no Breakpoints are set");
                                    }
                                    promptPending = true;
                                    continue;
                                }
                                //clear breakpoint
                                if (commandName.equals("bc"))
                                {
                                    // bc relies on used slots being packed from slot 0 upward,
                                    // which bp and the compaction here maintain.
                                    int targetSlot = 0;
                                    boolean slotSpecified = false;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        targetSlot = argBytes[3];
                                        slotSpecified = true;
                                        if (targetSlot < 0 || targetSlot > 4)
                                        {
                                            promptPending = true;
                                            continue;
                                        }
                                    }
                                    // Last used slot, found as the first empty offset minus six;
                                    // zero means no breakpoints exist.
                                    int currentBreakSlot = findFreeBreakSlot();
                                    if (currentBreakSlot == 0)
                                    {
                                        promptPending = true;
                                        continue;
                                    }
                                    currentBreakSlot = currentBreakSlot - 6;
                                    //check for a slot number argument
                                    if (slotSpecified && targetSlot < 4)
                                    {
                                        // Removing a slot below 4 shifts every later slot down by
                                        // six bytes, then the old last slot is zeroed. Example
                                        // with slots 0, 1 and 2 used and "bc 0": bytes 0 to 23
                                        // take bytes 6 to 29, and bytes 12 to 17 are then cleared,
                                        // leaving old slots 1 and 2 in slots 0 and 1. Without an
                                        // argument only the last used slot is cleared.
                                        int firstSlot = targetSlot * 6;
                                        int nextSlot = firstSlot + 6;
                                        
                                        for (int i=firstSlot; i<24; i++, nextSlot++)
                                        {
                                            breakpointTable[i]=breakpointTable[nextSlot];
                                        }
                                    }
                                    for (int i=currentBreakSlot; 
                                        i < currentBreakSlot + 6; i++)
                                    {
                                        breakpointTable[i] = 0;
                                    }
                                    sendBuffer[10] = 12; //addbreak
                                    sendBuffer[7] = 38;
                                    int i, j;
                                    for (i=0, j=12; i<30; i++, j++)
                                    {
                                        sendBuffer[j] = breakpointTable[i];
                                    }
                                    promptPending = true;
                                }
                                // Dump requests use code 1 with a payload length of 8: the start
                                // address in bytes 12 to 15 and a byte count in bytes 16 to 17.
                                // The default counts fill whole rows of the printer below: 64 is
                                // four rows of 16 bytes, 54 is three rows of nine words, and 60 is
                                // three rows of five longs.
                                if (commandName.equals("db") 
                                    || commandName.equals("dw") 
                                    || commandName.equals("dl") 
                                    || commandName.equals("dd"))
                                {
                                    if (commandName.equals("db"))
                                    {
                                        sendBuffer[17] = 64; // size in arg = 0x40
                                    }
                                    else if (commandName.equals("dw"))
                                    {
                                        sendBuffer[17] = 54; // size in arg = 0x36
                                    }
                                    else // dl || dd
                                    {
                                        sendBuffer[17] = 60; // size in arg = 0x3c
                                    }
                                    
                                    sendBuffer[10] = 1;
                                    sendBuffer[7] = 8;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        for (int outIndex = 12, inIndex = 0; 
                                            outIndex < 12+4; outIndex++, inIndex++)
                                        {
                                            sendBuffer[outIndex] = 
                                                argBytes[inIndex];
                                        }
                                        if (st.hasMoreTokens())
                                        {
                                            LineReader.parseExpression(st.nextToken());
                                            if (parseFailed)
                                            {
                                                continue;
                                            }
                                            // A count above 256 is capped at 0x0100; otherwise the
                                            // low 16 bits of the value are used. For example "db
                                            // $1000 32" sends 00 20.
                                            if (exprValue > 256)
                                            {
                                                sendBuffer[16] = 0x1;
                                                sendBuffer[17] = 0x0;
                                            }
                                            else
                                            {
                                                sendBuffer[16] = argBytes[2];
                                                sendBuffer[17] = argBytes[3];
                                            }
                                            
                                            //put the address back into argBytes
                                            for (int outIndex = 12, inIndex = 0; 
                                                outIndex < 12+4; 
                                                    outIndex++, inIndex++)
                                            {
                                                argBytes[inIndex] = sendBuffer[outIndex];
                                            }
                                        }
                                    }
                                    else if (dumpAddress != 0)
                                    {
                                        // continue from the last dump
                                        int temp = dumpAddress;
                                        // A bare dump continues at the row after the last one
                                        // printed. The saved address is split big-endian into
                                        // argBytes, so 0x00012340 becomes 00 01 23 40 and the
                                        // printer labels rows correctly.
                                        for (int j=3; j>=0; j--)
                                        {
                                            argBytes[j] = (byte)(temp & 0xFF);
                                            temp >>= 8;
                                        }
                                        for (int i=0, j=12; i<4; i++, j++)
                                        {
                                            sendBuffer[j] = argBytes[i];
                                        }
                                    }
                                    else //current PC
                                    {
                                        // Offset 15*4+8 is 68, the PC. It goes into argBytes too, so
                                        // the reply printer labels the rows from it.
                                        for (int i=0, j=12, k=(15 * 4) + 8;  i < 4; 
                                            i++, j++, k++)
                                        {
                                            sendBuffer[j] = argBytes[i] = registerState[k];
                                        }
                                    }
                                }
                                else
                                {
                                    // Any command other than a dump drops the saved address, so a
                                    // bare db only continues when no other command came in
                                    // between.
                                    dumpAddress = 0;
                                }
                                if (commandName.equals("e"))
                                {
                                    // Tested only after the dump and u branches have run their
                                    // else parts; nothing is sent for e.
                                    break session;
                                }
                                if (commandName.equals("u"))
                                {
                                    // Requests 100 bytes (bytes 16 and 17 are 0 and 100) with the
                                    // same code 1 packet as a dump, starting at the given address,
                                    // the saved continuation or the PC.
                                    sendBuffer[10] = 1;
                                    sendBuffer[7] = 8;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        for (int i=0, j=12; i < 4; i++, j++)
                                        {
                                            sendBuffer[j] = argBytes[i];
                                        }
                                        // An explicit address ends any continuation.
                                        disasmAddress = 0;
                                    }
                                    else if (disasmAddress != 0)
                                    {
                                        // continue from the last disassembly
                                        int temp = disasmAddress;
                                        for (int j=3; j>=0; j--)
                                        {
                                            argBytes[j] = (byte)(temp & 0xFF);
                                            temp >>= 8;
                                        }
                                        for (int i=0, j=12; i<4; i++, j++)
                                        {
                                            sendBuffer[j] = argBytes[i];
                                        }
                                    }
                                    else // current PC
                                    {
                                        for(int i=0, j=12, k=(15 * 4) + 8; 
                                            i<4; i++, j++, k++)
                                        {
                                            sendBuffer[j] = registerState[k];
                                        }
                                    }
                                    sendBuffer[16] = 0;
                                    sendBuffer[17] = 100;
                                    // When no continuation is pending, the start address is
                                    // rebuilt big-endian from bytes 12 to 15 so disassembleLines
                                    // labels lines from it. For example 00 01 00 00 becomes
                                    // 0x10000.
                                    if (disasmAddress == 0)
                                    {
                                        for (int i=0, j=12; i<4; i++, j++)
                                        {
                                            if (i != 0)
                                            {
                                                disasmAddress <<= 8;
                                            }
                                            disasmAddress |= sendBuffer[j] & 0xFF;
                                        }
                                    }
                                }
                                else
                                {
                                    // Any other command forgets where the last listing ended.
                                    disasmAddress = 0;
                                }
                                if (commandName.equals("n"))
                                {
                                    // Decodes the instruction at the PC from the bytes of the last
                                    // state packet. Subroutine calls and trap #15 are stepped over
                                    // by running to the address after them; every other
                                    // instruction is single-stepped.
                                    boolean skip = false;
                                    Disassembler.pc = 0;
                                    Disassembler.decode();
                                    Disassembler.dest = null;
                                    Disassembler.source = null;
                                    Disassembler.mnemonic = null;
                                    // Subroutine call forms are stepped over
                                    // with a temporary breakpoint after them
                                    int opcode = 
                                        code[0] << 8 
                                        | code[1] & 0xff;
                                    // PC rebuilt big-endian from registerState 68 to 71.
                                    int pc = 0;
                                    for (int i=0, j=68; i<4; i++, j++)
                                    {
                                        pc <<= 8;
                                        pc |= registerState[j] & 0xff;
                                    }
                                    // Masking with 0xffc0 drops the six-bit effective-address
                                    // field, so every jsr addressing mode matches 0x4e80.
                                    // pcAdvance is the instruction length from the decode above,
                                    // so pc becomes the return address; for a 6-byte jsr at 0x1000
                                    // it becomes 0x1006.
                                    if ((opcode & 0xffc0) == 0x4e80)
                                    {
                                        // jsr
                                        pc += Disassembler.pcAdvance;
                                        skip = true;
                                    }
                                    // The high byte 0x61 identifies bsr, and the low byte holds
                                    // its displacement. Adding the decoded length gives the
                                    // address just past the call.
                                    if ((opcode & 0xff00) == 0x6100)
                                    {
                                        // bsr
                                        pc += Disassembler.pcAdvance;
                                        skip = true;
                                    }
                                    // Exact match only. The two-byte opcode is followed by a
                                    // two-byte trap id, so the return point is pc + 4.
                                    if (opcode == 0x4e4f)
                                    {
                                        // trap #15
                                        // lets jump past systrap id
                                        skip = true;
                                        pc += 4;
                                    }
                                    if (skip)
                                    {
                                        // The return address is planted in the temporary slot:
                                        // bytes 30 to 33 big-endian, enable at 34. All 36 bytes
                                        // are sent, and "go" is then queued for the next poll
                                        // pass, which clears single stepping and lets the target
                                        // run to that slot.
                                        breakpointTable[34] = 0x10; //enabled
                                        int temp = pc;
                                        for (int i=33; i >= 30; i--)
                                        {
                                            breakpointTable[i] = (byte)(temp & 0xFF);
                                            temp >>= 8;
                                        }

                                        sendBuffer[10] = 12; //addbreak
                                        sendBuffer[7] = 38;
                                        int i, j;
                                        for (i=0, j=12; i<36; i++, j++)
                                        {
                                            sendBuffer[j] = breakpointTable[i];
                                        }
                                        // Sent and its reply awaited here, as go and out do,
                                        // before the run is queued.
                                        replyReady = false;
                                        sendRequest();
                                        while (!isReplyReady())
                                        {
                                        }

                                        command = "go\n";
                                        commandPending = true;
                                        continue;
                                    }
                                    else
                                    {
                                        // single step
                                        registerState[72] = (byte) (registerState[72] | 0x80);
                                        // The single-step bit is set in the high status byte, and
                                        // all 74 register bytes go out at payload offsets 12 to 85
                                        // in a 102-byte packet. Spy data is not appended on this
                                        // path.
                                        sendBuffer[10] = 7; // reg update
                                        sendBuffer[7] = 88 + 2;
                                        for (int i=0, j=12; i<74; i++, j++)
                                        {
                                            sendBuffer[j] = registerState[i];
                                        }
                                    }
                                }
                                if (commandName.equals("s") || commandName.equals("go"))
                                {
                                    // s sets bit 0x80 of status byte 72 and go clears it; either
                                    // way the full register block is sent below so the target
                                    // resumes with that setting.
                                    if (commandName.equals("s"))
                                    {
                                        //turn on single step
                                        registerState[72] = (byte) (registerState[72] | 0x80);
                                    }
                                    else // go
                                    {
                                        //turn off single step
                                        registerState[72] = (byte) (registerState[72] & 0x7F);
                                        if (st.hasMoreTokens())
                                        {
                                            LineReader.parseExpression(st.nextToken());
                                            if (parseFailed)
                                            {
                                                continue;
                                            }
                                            // go with an address plants it in the temporary slot.
                                            // That packet is sent and its reply awaited before the
                                            // register update, so the breakpoint reaches the
                                            // target before execution resumes.
                                            for (int i=30, j=0; i<34; i++, j++)
                                            {
                                                breakpointTable[i] = argBytes[j];
                                            }

                                            sendBuffer[10] = 12; //addbreak
                                            sendBuffer[7] = 38;
                                            breakpointTable[34] = 0x10; //enabled
                                            for (int i=0, j=12; i<36; i++, j++)
                                            {
                                                sendBuffer[j] = breakpointTable[i];
                                            }

                                            // Cleared before sending so that an older reply does
                                            // not end the wait at once.
                                            replyReady = false;
                                            sendRequest();

                                            // wait for the reply
                                            while (!isReplyReady())
                                            {
                                            }
                                        }
                                    }

                                    // A length of 90 writes 102 bytes: registers at payload
                                    // offsets 12 to 85, then room for the spy block.
                                    sendBuffer[10] = 7; // reg update
                                    sendBuffer[7] = 88 + 2;
                                    int j = 12;
                                    for (int i=0; i < 74; i++, j++)
                                    {
                                        sendBuffer[j] = registerState[i];
                                    }
                                    // With spy on, offset 86 carries the flag, 87 is skipped, and
                                    // the twelve spyData bytes land at 88 to 99. With spy off
                                    // these offsets stay zero from the wipe.
                                    if (spyEnabled)
                                    {
                                        sendBuffer[j] = 0x1;
                                        j += 2;
                                        for (int i=0; i < 12; i++, j++)
                                        {
                                            sendBuffer[j] = spyData[i];
                                        }
                                    }
                                }
                                // Prints up to ten name characters, stopping at the first zero
                                // byte and padding when a name was printed. It then prints the
                                // start and end addresses as hex, split by " - ". Nothing is sent
                                // because the data came with the last state packet.
                                if (commandName.equals("rn"))
                                {
                                    int i;
                                    for (i=0; i < 10; i++)
                                    {
                                        if (routineName[i] != 0)
                                        {
                                            System.out.print((char)routineName[i]);
                                        }
                                        else 
                                        {
                                            if (i != 0)
                                            {
                                                System.out.print("     ");
                                            }
                                            break;
                                        }
                                    }
                                    for (i=0; i < 8; i++)
                                    { 
                                        if (i == 4)
                                        {
                                            System.out.print(" - ");
                                        }
                                        System.out.print(LineReader.toHex(routineAddresses[i]));
                                    }
                                    System.out.println();
                                    promptPending = true;
                                    continue;
                                }
                                if (commandName.equals("tb"))
                                {
                                    // Marks that trap breaks may exist, so exit will send an empty
                                    // table to clear them on the target.
                                    trapBreakSet = true;
                                    // set breakpoint on named Systrap
                                    sendBuffer[10] = 17;
                                    sendBuffer[7] = 4+4+4;
                                    if (st.hasMoreTokens())
                                    {
                                        String trapName = st.nextToken();
                                        int trapNumber = 0;
                                        boolean found = false;
                                        // The trap number is the index of the typed name in
                                        // Disassembler.trapNames, found by exact, case-sensitive
                                        // comparison.
                                        for (trapNumber=0; 
                                            trapNumber < Disassembler.trapNames.length; 
                                                trapNumber++)
                                        {
                                            if (trapName.equals(Disassembler.trapNames[trapNumber]))
                                            {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found == false)
                                        {
                                            System.out.println("No match with SysTraps");
                                            promptPending = true;
                                            continue;
                                        }
                                        else
                                        {
                                            boolean slotFound = false;
                                            int i;
                                            // Entries sit at offsets 0, 2, 4, 6 and 8. The first
                                            // pair with both bytes zero is free; if none is, the
                                            // command stops with a message.
                                            for (i=0; i < 9; i += 2)
                                            {
                                                if ((trapBreakTable[i] == 0) &&
                                                    (trapBreakTable[i+1] == 0))
                                                {
                                                    slotFound = true;
                                                    break;
                                                }
                                            }
                                            if (slotFound == false)
                                            {
                                                System.out.println("Trap breaks are full");
                                                promptPending = true;
                                                continue;
                                            }
                                            else
                                            {
                                                // Stored big-endian, so index 300 (0x012C) puts 01
                                                // in the first byte and 2C in the second.
                                                trapBreakTable[i+1] = (byte) (trapNumber & 0xFF);
                                                trapBreakTable[i] = (byte) ((trapNumber >> 8) & 0xFF);
                                            }
                                            
                                            // The whole ten-byte table is sent; a length of 12
                                            // writes 24 bytes, payload offsets 12 to 23.
                                            for (int j=0, k=12; j<10; j++, k++)
                                            {
                                                sendBuffer[k] = trapBreakTable[j];
                                            }
                                        }
                                    }
                                    promptPending = true;
                                }
                                // Prints each nonempty entry as its slot index and the trap name
                                // found by looking its big-endian number up in
                                // Disassembler.trapNames. Nothing is sent.
                                if (commandName.equals("tl"))
                                {
                                    boolean atLeastOneSet = false;
                                    int i, j;
                                    for (i=0, j=0; i < 9; i += 2, j++)
                                    {
                                        if (trapBreakTable[i+1] != 0 || trapBreakTable[i] != 0)
                                        {
                                            int trapNumber = 
                                            ((trapBreakTable[i] & 0x00FF) << 8) | 
                                                (trapBreakTable[i+1] & 0xFF);
                                                
                                            System.out.print(j + " ");
                                            System.out.println(Disassembler.trapNames[trapNumber]);
                                            atLeastOneSet = true;
                                        }
                                    }

                                    if (atLeastOneSet == false)
                                    {
                                        System.out.println("no Trap Breaks are set");
                                    }
                                    promptPending = true;
                                    continue;
                                }
                                if (commandName.equals("tc"))
                                {
                                    int targetSlot = 0;
                                    boolean slotSpecified = false;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        targetSlot = argBytes[3];
                                        slotSpecified = true;
                                        if (targetSlot < 0 || targetSlot > 4)
                                        {
                                            promptPending = true;
                                            continue;
                                        }
                                    }
                                    int lastSlot = 0;
                                    int i=0;
                                    // Finds the first empty pair; the one before it is the last
                                    // used entry. With none used, lastSlot is -2 and the command
                                    // stops. With all five used, the loop ends with i at 10, so
                                    // lastSlot is 8.
                                    for (; i < 9; i += 2)
                                    {
                                        if (trapBreakTable[i] == 0 && trapBreakTable[i+1] == 0)
                                        {
                                            break;
                                        }
                                    }
                                    lastSlot = i - 2;
                                    if (lastSlot < 0)
                                    {
                                        promptPending = true;
                                        continue;
                                    }
                                    
                                    // check for a slot number argument
                                    if (slotSpecified && targetSlot < 4)
                                    {
                                        // Entries after the removed one shift down two bytes, then
                                        // the old last entry is zeroed. Example with entries 0 to
                                        // 3 used (lastSlot 6) and "tc 1": bytes 2 to 5 take bytes
                                        // 4 to 7, then bytes 6 and 7 are cleared.
                                        int firstSlot = targetSlot * 2;
                                        int nextSlot = firstSlot + 2;
                                        for (i=firstSlot; nextSlot < lastSlot + 2; i++, nextSlot++)
                                        {
                                            trapBreakTable[i] = trapBreakTable[nextSlot];
                                        }
                                    }
                                    
                                    trapBreakTable[lastSlot] = 0;
                                    trapBreakTable[lastSlot + 1] = 0;
                                    
                                    //send the new trapbreaktable down to target
                                    sendBuffer[10] = 17;
                                    sendBuffer[7] = 4 + 4 + 4;
                                    int j;
                                    for (i=0, j=12; i < 10; i++, j++)
                                    {
                                        sendBuffer[j] = trapBreakTable[i];
                                    }
                                    promptPending = true;
                                }
                                if (commandName.equals("f"))
                                {
                                    int startAddress = 0;
                                    // The range searched runs from the start address up to start
                                    // plus this count.
                                    int howLong = 0x1400; //default 5120 bytes
                                    if (st.hasMoreTokens())
                                    {
                                        String token = st.nextToken();
                                        // A "$" token is parsed as a number. Its digit count
                                        // decides how many low-order bytes of argBytes form the
                                        // pattern: "$1234" has four digits and gives two bytes,
                                        // while "$123" has three, rounded up to two bytes. Since
                                        // argBytes holds four bytes, a hex pattern is at most four
                                        // bytes long.
                                        if (token.charAt(0) == '$')
                                        {
                                            LineReader.parseExpression(token);
                                            if (parseFailed)
                                            {
                                                continue;
                                            }
                                            searchLength = token.length() - 1;
                                            boolean isOdd = ((searchLength % 2) != 0);
                                            searchLength /= 2;
                                            if (isOdd)
                                            {
                                                searchLength += 1;
                                            }
                                            searchBytes = new byte[searchLength];
                                            for (int i=0, j=4-searchLength; j < 4; 
                                                j++, i++)
                                            {
                                                searchBytes[i] = argBytes[j];
                                            }
                                        }
                                        else
                                        {
                                            // A text pattern is the token's own bytes;
                                            // searchLength is its character count.
                                            searchBytes = token.getBytes();
                                            searchLength = token.length();
                                        }
                                        int i, j;
                                        // The pattern goes in from offset 24, with its length in
                                        // byte 21. The payload length is 14 plus the pattern, so a
                                        // 4-byte pattern gives 18, and 30 bytes are written,
                                        // ending right after the pattern.
                                        for (i=0, j=24; i < searchLength; i++, j++)
                                        {
                                            sendBuffer[j] = searchBytes[i];
                                        }
                                        sendBuffer[21] = (byte) searchLength;
                                        sendBuffer[7] = (byte) (12 + 2 + searchLength);
                                        if (st.hasMoreTokens())
                                        {
                                            LineReader.parseExpression(st.nextToken());
                                            if (parseFailed)
                                            {
                                                continue;
                                            }
                                            // The start address goes into bytes 12 to 15 and is
                                            // also kept in searchAddressBytes; startAddress takes
                                            // the parsed value for computing the end address.
                                            for (i=0, j=12; i<4; i++, j++)
                                            {
                                                sendBuffer[j] = argBytes[i];
                                                searchAddressBytes[i] = argBytes[i];
                                            }
                                            startAddress = exprValue;
                                        }
                                        // The third token is either "i", which sets
                                        // case-insensitive byte 22, or a byte count. A token that
                                        // is not a number prints the exception and keeps the
                                        // 5120-byte default.
                                        if (st.hasMoreTokens())
                                        {
                                            String optional = st.nextToken();
                                            if (optional.equals("i"))
                                            {
                                                // case-insensitive
                                                sendBuffer[22] = 0x1;
                                            }
                                            else
                                            {
                                                try {
                                                    howLong = Integer.parseInt (optional);
                                                } catch (NumberFormatException err) {
                                                    System.out.println(err);
                                                }
                                            }
                                            // Recorded so that a later bare f resends the same
                                            // flag byte.
                                            searchFlags = sendBuffer[22];
                                        }
                                        // A fourth token, after "i", can still set the byte count.
                                        if (st.hasMoreTokens())
                                        {
                                            String numBytes = st.nextToken();
                                            try {
                                                howLong = Integer.parseInt (numBytes);
                                            } catch (NumberFormatException err) {
                                                System.out.println(err);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // continue the previous search
                                        int i, j;
                                        // A bare f resends the saved pattern and restarts one byte
                                        // after the address left in argBytes. After a hit, the
                                        // match branch below put the match address there. Example:
                                        // a match at 0x2000 restarts at 0x2001 and searches up to
                                        // 0x3401.
                                        for (i=0, j=24; i < searchLength; i++, j++)
                                        {
                                            sendBuffer[j] = searchBytes[i];
                                        }
                                        sendBuffer[21] = (byte) searchLength;
                                        sendBuffer[7] = (byte) (12 + 2 + searchLength);
                                        i=0;
                                        int temp = argBytes[i++]; // leftmost
                                        for (; i<4; i++)
                                        {
                                            temp <<= 8;
                                            temp = (temp | (argBytes[i] & 0xFF));
                                        }
                                        startAddress = ++temp; // +1 -- after last find
                                        
                                        for (int address=temp, b=3; b >= 0; b--)
                                        {
                                            argBytes[b] = (byte)(address & 0xFF);
                                            address = (address >> 8) & 0x00FFFFFF;
                                        }
                                        for (int k=0, l=12; k<4; k++, l++)
                                        {
                                            sendBuffer[l] = argBytes[k];
                                        }
                                        sendBuffer[22] = searchFlags;
                                    }
                                    
                                    // End address is start plus count; for example 0x1000 + 0x1400
                                    // gives 0x2400, which is sent big-endian in bytes 16 to 19.
                                    startAddress += howLong;
                                    
                                    // end address of the search
                                    for (int address=startAddress, b=3; b >= 0; b--)
                                    {
                                        argBytes[b] = (byte)(address & 0xFF);
                                        address = (address >> 8) & 0x00FFFFFF;
                                    }
                                    int i, j;
                                    for (i=0, j=16; i < 4; i++, j++)
                                    {
                                        sendBuffer[j] = argBytes[i];
                                    }
                                    // Unlike most commands, search is sent here and waited on
                                    // synchronously, because the reply decides whether a word dump
                                    // follows.
                                    sendBuffer[10] = 19; // search 
                                    replyReady = false;
                                    sendRequest();

                                    // wait for the reply
                                    while (!isReplyReady())
                                    {
                                    }
                                    // Sent once: only a hit below queues a packet, the word dump.
                                    sendBuffer[7] = 0;
                                    // A reply with 0x93 in byte 10 is read as the find result, and
                                    // a nonzero byte 16 as a hit. The match address from reply
                                    // bytes 12 to 15 becomes a 54-byte word dump request.
                                    // commandName becomes "dw" so the reply prints as words, and
                                    // argBytes holds the address for row labels and for a later
                                    // bare f.
                                    if (receiveBuffer[10] == (byte)0x93)
                                    {
                                        //find status
                                        if (receiveBuffer[16] != 0)
                                        {
                                            // dump words at the match
                                            sendBuffer[10] = 1;
                                            sendBuffer[7] = 8;
                                            sendBuffer[16] = 0;
                                            sendBuffer[17] = 54;
                                            commandName = "dw";
                                            for (int a = 0, b = 12; a < 4; a++, b++)
                                            {
                                                sendBuffer[b] = receiveBuffer[b];
                                                argBytes[a] = receiveBuffer[b];
                                            }
                                        }
                                        else
                                        {
                                            promptPending = true;
                                        }
                                    }
                                }
                                // out sends a code 1 request for 50 bytes at the address in A6
                                // (registerState 56 to 59), the offsets printRegisters shows as
                                // A6.
                                if (commandName.equals("out"))
                                {
                                    sendBuffer[10] = 1; 
                                    sendBuffer[7] = 8;
                                    sendBuffer[16] = 0;
                                    sendBuffer[17] = 50;
                                    int i, j;
                                    for (i=12, j=56; i < 16; i++, j++)
                                    {
                                        sendBuffer[i] = registerState[j];
                                    }
                                    sendBuffer[18] = 0;
                                    sendBuffer[19] = 0;

                                    // Cleared before each synchronous request so the wait only
                                    // ends on the new reply.
                                    replyReady = false;
                                    //send it
                                    sendRequest();
                                    
                                    // wait for the reply
                                    while (!isReplyReady())
                                    {
                                    }
                                    
                                    // copy out address
                                    for (i=16, j=30; i < 20; i++, j++)
                                    {
                                        // Reply bytes 16 to 19 are the long four bytes above A6.
                                        // In a link frame the saved A6 sits at A6 with the
                                        // caller's return address after it, so that long becomes
                                        // the temporary breakpoint address.
                                        breakpointTable[j] = receiveBuffer[i];
                                    }
                                    //enabled
                                    breakpointTable[34] = 0x10;
                                    // run to out address
                                    sendBuffer[10] = 12; //addbreak
                                    sendBuffer[7] = 38;
                                    for (i=0, j=12; i<36; i++, j++)
                                    {
                                        sendBuffer[j] = breakpointTable[i];
                                    }
                                    replyReady = false;
                                    //send it
                                    sendRequest();
                                    
                                    // wait for the reply
                                    while (!isReplyReady())
                                    {
                                    }
                                    
                                    // go is queued for the next pass. continue skips the final
                                    // send, which would otherwise write the already-sent
                                    // breakpoint packet a second time.
                                    command = "go\n";
                                    commandPending = true;
                                    continue;
                                }
                                // Only the low parsed byte matters: 10 selects decimal and
                                // anything else, hexadecimal. Nothing is sent.
                                if (commandName.equals("rad"))
                                {
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        
                                        if (argBytes[3] == 10)
                                        {
                                            radix = 10;
                                        }
                                        else
                                        {
                                            radix = 16;
                                        }
                                    }
                                    promptPending = true;
                                    continue;
                                }
                                // Redisplays the registers from the last state packet;
                                // printRegisters omits the flag line for this command.
                                if (commandName.equals("reg"))
                                {
                                    printRegisters();
                                    promptPending = true;
                                    continue;
                                }
                                // Turns spying on and optionally stores up to two longs in spyData
                                // bytes 0 to 3 and 4 to 7; bytes 8 to 11 are zeroed only when the
                                // second long is given. The data only reaches the target with the
                                // next s or go.
                                if (commandName.equals("spy"))
                                {
                                    spyEnabled = true;
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        for (int i=0; i < 4; i++)
                                        {
                                            spyData[i] = argBytes[i];
                                        }
                                    
                                        if (st.hasMoreTokens())
                                        {
                                            LineReader.parseExpression(st.nextToken());
                                            if (parseFailed)
                                            {
                                                continue;
                                            }
                                            for (int i=0, j=4; i < 4; i++, j++)
                                            {
                                                spyData[j] = argBytes[i];
                                            }
                                            for (int i=8; i < 12; i++)
                                            {
                                                spyData[i] = 0;
                                            }
                                        }
                                    }
                                    promptPending = true;
                                    continue;
                                }
                                if (commandName.equals("nospy"))
                                {
                                    spyEnabled = false;
                                    promptPending = true;
                                    continue;
                                }
                                // Memory write uses code 2, with the address in bytes 12 to 15,
                                // the size 1, 2 or 4 in byte 17, and the value from byte 18.
                                if (commandName.equals("wb")
                                    || commandName.equals("ww")
                                    || commandName.equals("wl"))
                                        
                                {
                                    sendBuffer[10] = 2;
                                    sendBuffer[7] = 62;
                                    int writeSize = 4;
                                    if (commandName.equals("wb"))
                                    {
                                        writeSize = 1;
                                        sendBuffer[17] = 1;
                                    }
                                    else if (commandName.equals("ww"))
                                    {
                                        writeSize = 2;
                                        sendBuffer[17] = 2;
                                    }
                                    else //wl
                                    {
                                        writeSize = 4;
                                        sendBuffer[17] = 4;
                                    }
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        for (int i=0, j=12; i<4; i++, j++)
                                        {
                                            sendBuffer[j] = argBytes[i];
                                        }
                                    }
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        // A long writes all four argBytes; the length of 12 covers
                                        // payload up to offset 23.
                                        if (writeSize == 4)
                                        {
                                            sendBuffer[7] = 12;
                                            for (int i=0, j=18; i<4; i++, j++)
                                            {
                                                sendBuffer[j] = argBytes[i];
                                            }
                                        }
                                        // Byte and word writes take only the low end of the parsed
                                        // value: argBytes[3] for a byte, argBytes[2] and [3] for a
                                        // word. "ww $1000 $1234" therefore puts 12 34 at 18 and
                                        // 19, and the length of 10 writes 22 bytes.
                                        if (writeSize == 2 || writeSize == 1)
                                        {
                                            sendBuffer[7] = 10;
                                            int start = writeSize;
                                            if (writeSize == 2)
                                            {
                                                start = 2;
                                            }
                                            else //byte
                                            {
                                                start = 3;
                                            }
                                            for (int i=start, j=18; i<4; i++, j++)
                                            {
                                                sendBuffer[j] = argBytes[i];
                                            }
                                        }
                                    }
                                    promptPending = true;
                                }
                                if (commandName.equals("r"))
                                {
                                    // Register write uses code 6 and always sends the full 74-byte
                                    // block; a length of 76 writes 88 bytes, payload offsets 12 to
                                    // 85.
                                    sendBuffer[10] = 6;
                                    sendBuffer[7] = 64 + 8 + 4;
                                    if (st.hasMoreTokens())
                                    {
                                        String targetRegister = st.nextToken();
                                        boolean found = false;
                                        // index is the same variable the buffer wipe used; this
                                        // loop leaves it at the matched register number.
                                        for (index=0; index < 15; index++)
                                        {
                                            if (targetRegister.equalsIgnoreCase(registerNames[index]))
                                            {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found == false)
                                        {
                                            System.out.println("Invalid register");
                                            promptPending = true;
                                            continue;
                                        }
                                    }
                                    
                                    if (st.hasMoreTokens())
                                    {
                                        LineReader.parseExpression(st.nextToken());
                                        if (parseFailed)
                                        {
                                            continue;
                                        }
                                        
                                        // a7 is stored at 64
                                        int j = index == 15 ? 64 : index*4;
                                        for (int k=0; k<4; j++, k++)
                                        {
                                            registerState[j] = argBytes[k];
                                        }
                                    }
                                    
                                    // The whole block is sent even when only one register changed,
                                    // so the target's copy matches registerState.
                                    for (int k=0, l=12; k<74; k++, l++)
                                    {
                                        sendBuffer[l] = registerState[k];
                                    }
                                    
                                    promptPending = true;
                                }
                                
                                // Every handler that set a nonzero length gets its packet written
                                // here as 12 + length bytes; handlers that only print or failed to
                                // parse leave it at zero and get a prompt.
                                if (sendBuffer[7] != 0)
                                {
                                    output.write(sendBuffer, 0, 12 + sendBuffer[7]);
                                    output.flush();
                                }
                                else
                                {
                                    promptPending = true;
                                }
                            }
                        }
                        
                        // No reply waiting: leave the poll loop, let the session loop print any
                        // prompt, then come back and check again.
                        if (!replyReady)
                        {
                            break;
                        }
                        // Cleared as the reply is taken, so the same packet is not handled twice.
                        replyReady = false;

                        // A reply with 0x81 in byte 10 answers a code 1 request. How it is shown
                        // depends on commandName: as a step display, a dump or a disassembly
                        // listing.
                        if (receiveBuffer[10] == (byte)0x81)
                        {
                            // The fetched operand value is now in the reply. Registers and the
                            // stepped instruction are printed with the value appended, then
                            // receiveBuffer is zeroed so stale bytes are not read as the next
                            // packet.
                            if (commandName.equals("s") || commandName.equals("n")
                                || commandName.equals("go"))
                            {
                                showOperandValues = true;
                                printRegisters();
                                disassembleLines(1);
                                Disassembler.hasDisplacement = false;
                                
                                for (int i=0; i < 280; i++)
                                {
                                    receiveBuffer[i] = 0;
                                }
                            }
                            if (commandName.equals("db") || commandName.equals("dw") 
                                    || commandName.equals("dl") || commandName.equals("dd"))
                            {
                                int colCount = 0;
                                byte[] addressBytes;
                                boolean hasAddress = false;
                                int groupSize = 0;
                                addressBytes = new byte[4];
                                // Bytes 6 and 7 form a big-endian length, and two less is taken as
                                // the number of data bytes from offset 12. A length of 66 leaves
                                // 64 bytes, four full db rows.
                                int bytesLeft = 
                                    (receiveBuffer[6] << 8 | receiveBuffer[7] & 0xFF);
                                bytesLeft -= 2;
                                int startByte = 12;
                                if (commandName.equals("db"))
                                {
                                    groupSize = 1;
                                }
                                if (commandName.equals("dw"))
                                {
                                    groupSize = 2;
                                }
                                if (commandName.equals("dl") || commandName.equals("dd"))
                                {
                                    groupSize = 4;
                                }
                                // Row labels start at the address left in argBytes. When argBytes
                                // is all zero, the request came from the PC, so the PC is used
                                // instead.
                                for (int k=0; k<4; k++)
                                {
                                    if (argBytes[k] != 0)
                                    {
                                        hasAddress = true;
                                        break;
                                    }
                                }
                                int base;
                                if (hasAddress)
                                {
                                    base = (argBytes[0] << 8 | argBytes[1] & 0xFF);
                                    base = (base << 8) | argBytes[2] & 0xFF;
                                    base = (base << 8) | argBytes[3] & 0xFF;
                                }
                                else
                                {
                                    base = (registerState[68] << 8 | registerState[69] & 0xFF);
                                    base = (base << 8) | registerState[70] & 0xFF;
                                    base = (base << 8) | registerState[71] & 0xFF;
                                }
                                
                                while (true)
                                {
                                    StringBuffer latin = new StringBuffer(24);

                                    // The current row address is split big-endian for printing.
                                    for (int rowAddress=base, b=3; b >= 0; b--)
                                    {
                                        addressBytes[b] = (byte)(rowAddress & 0xFF);
                                        rowAddress >>= 8;
                                    }

                                    // display hex address
                                    for (int i=0; i < 4; i++)
                                    {
                                        System.out.print(LineReader.toHex(addressBytes[i]));
                                    }
                                    System.out.print(":  ");

                                    while (true)
                                    {
                                        // Prints one group of groupSize bytes. Once data runs out,
                                        // blanks are printed instead so the character column still
                                        // lines up.
                                        for (int i=0; i < groupSize; i++)
                                        {
                                            if (bytesLeft > 0)
                                            {
                                                System.out.print
                                                  (LineReader.toHex(receiveBuffer[startByte]));
                                                // Only 0x20 to 0x7F print as characters. Bytes above
                                                // 0x7F are negative as Java bytes and become ".".
                                                if (receiveBuffer[startByte] >= 0x20
                                                    && receiveBuffer[startByte] <= 0x7F)
                                                {
                                                    latin.append((char)receiveBuffer[startByte]);
                                                }
                                                else 
                                                {
                                                    latin.append(".");
                                                }
                                            }
                                            else 
                                            {
                                                System.out.print("  "); // pad to end of row
                                            }
                                            startByte += 1;
                                            bytesLeft -= 1;
                                        }
                                        System.out.print(" ");
                                        colCount += 1;
                                        // Row widths match the default counts: db prints 16
                                        // one-byte columns, dw 9 words (18 bytes, hence base +=
                                        // 18) and dl 5 longs (20 bytes). While data remains, break
                                        // starts a new row with a fresh address; otherwise the
                                        // dump ends.
                                        if (groupSize == 1 && colCount > 15)
                                        {
                                            // end of row
                                            colCount = 0;
                                            // ASCII column
                                            System.out.println("   " + latin.toString());
                                            
                                            // next row address
                                            base += 16;
                                            if (bytesLeft > 0)
                                            {
                                                break;
                                            }
                                        }
                                        else if (groupSize == 2 && colCount > 8)
                                        {
                                            colCount = 0;
                                            System.out.println("   " + latin.toString());
                                            base += 18;
                                            if (bytesLeft > 0)
                                            {
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            // The row is not full yet; keep adding groups to it.
                                            if (groupSize != 4 || colCount <= 4)
                                            {
                                                continue;
                                            }
                                            colCount = 0;
                                            System.out.println("   " + latin.toString());
                                            
                                            base += 20;
                                            if (bytesLeft > 0)
                                            {
                                                break;
                                            }
                                        }
                                        //end of dump
                                        dumpAddress = base;
                                        commandName = "";
                                        command = "";
                                        promptPending = true;
                                        continue poll;
                                    }
                                }
                            }
                            // Copies 256 bytes from reply offset 12 into a fresh code array and
                            // lists ten instructions from there; disassembleLines decodes from
                            // offset 0 of this copy. code then gets back the bytes at the PC
                            // from the last state packet, which n decodes.
                            if (commandName.equals("u"))
                            {
                                byte[] atPc = code;
                                code = new byte[256];
                                int debugIndex = 12;
                                for (int i=0; i<256; i++)
                                {
                                    code[i] = receiveBuffer[debugIndex++];
                                }
                                disassembleLines(10);
                                code = atPc;
                                commandName = "";
                                continue;
                            }
                            // Any other 0x81 reply is dropped after clearing the command names.
                            output.flush();
                            commandName = "";
                            command = "";
                        }
                        // A packet must start with 0xBE to be handled.
                        if (receiveBuffer[0] != (byte)0xBE)
                        {
                            //not a packet header
                            output.flush();
                            continue;
                        }
                        // Only packets with 0x80 in byte 10 carry target state; anything else is
                        // ignored.
                        if (receiveBuffer[10] != (byte)0x80)
                        {
                            continue;
                        }
                        output.flush();

                        // State packet layout: registers at 16 to 89, the first 30 instruction
                        // bytes at the PC at 90 to 119, routine start and end at 156 to 163, and
                        // the routine name at 164 to 195.
                        for (int i=0, j=16; i < 74; i++, j++)
                        {
                            registerState[i] = receiveBuffer[j];
                        }
                        for (int i=0, j=90; i < 30; i++, j++)
                        {
                            code[i] = receiveBuffer[j];
                        }
                        for (int i=0, j=156; i < 8; i++, j++)
                        {
                            routineAddresses[i] = receiveBuffer[j];
                        }
                        for (int i=0, j=164; i < 32; i++, j++)
                        {
                            routineName[i] = receiveBuffer[j];
                        }

                        //and disassemble the bytes at pc
                        Disassembler.pc = 0;
                        // Decodes the instruction at the PC from offset 0 of the freshly copied
                        // bytes.
                        Disassembler.decode();
                        // An instruction with a memory operand gets that operand read before
                        // anything is shown. lea and pea are excluded because they only compute an
                        // address and read no memory.
                        if (Disassembler.hasDisplacement
                            && !(Disassembler.mnemonic.equals("lea")
                                || Disassembler.mnemonic.equals("pea")))
                        {
                            //send the displacement to read the operand
                            Disassembler.hasDisplacement = false;
                            sendBuffer[10] = 1;
                            sendBuffer[7] = 8;
                            // The operand address is packed big-endian into bytes 12 to 15 of a
                            // code 1 request.
                            int temp = Disassembler.displacement;
                            for (int i=15; i>11; i--)
                            {
                                sendBuffer[i] = (byte)(temp & 0x0FF);
                                temp >>= 8;
                            }
                            
                            // When the decoder reports no size, it is taken from the .b, .w or .l
                            // suffix. With no suffix it stays 0, and disassembleLines then shows
                            // four bytes.
                            if (Disassembler.size == 0)
                            {
                                if (Disassembler.mnemonic.endsWith(".b"))
                                {
                                    Disassembler.size = 1;
                                }
                                if (Disassembler.mnemonic.endsWith(".w"))
                                {
                                    Disassembler.size = 2;
                                }
                                if (Disassembler.mnemonic.endsWith(".l"))
                                {
                                    Disassembler.size = 4;
                                }
                            }
                            operandSize = Disassembler.size;
                            sendBuffer[16] = 0;
                            sendBuffer[17] = (byte)Disassembler.size;

                            // Sent without waiting. The display happens when the 0x81 reply
                            // arrives, and only if commandName is s, n or go (which out and
                            // n over a call run as).
                            sendRequest();

                            continue; 
                        }
                        // With no operand to fetch, the stop is shown at once, receiveBuffer is
                        // zeroed and the poll loop ends.
                        printRegisters();
                        disassembleLines(1);
                        Disassembler.hasDisplacement = false;
                        for (int i=0; i < 280; i++)
                        {
                            receiveBuffer[i] = 0;
                        }
                        break;
                    }
                }
                catch (IOException e1) 
                {
                    // The message is printed and the session loop goes on with the next pass.
                    System.out.println("I/O error in loop:" + e1);
                }
                
                if (promptPending) 
                {
                    System.out.print(">");
                    promptPending = false;
                }
            }
        }
        
        // Never connected: there is no target to restore, so only the reader threads are ended
        if (registerState == null)
        {
            System.exit(0);
        }
        
        // On exit, trap breaks are cleared by sending an all-zero table and waiting for the reply.
        if (trapBreakSet)
        {
            // clear the trap breaks on the target
            sendBuffer[10] = 17;
            sendBuffer[7] = 4 + 4 + 4;
            for (int i=12; i < 12+11; i++)
            {
                sendBuffer[i] = 0;
            }
            sendRequest();

            // wait for the reply
            while (!isReplyReady())
            {
            }
        }
        
        // turn off single step
        registerState[72] = (byte) (registerState[72] & 0x7F);
        // Single stepping is switched off and the registers are sent, so the target runs freely
        // after the debugger leaves.
        sendBuffer[10] = 7; // reg update
        sendBuffer[7] = 88 + 2;
        for (int i=0, j=12; i < 74; i++, j++)
        {
            sendBuffer[j] = registerState[i];
        }
        sendRequest();

        try {
            if(output != null)
            {
                output.flush();
            }
            if(socket != null)
            {
                socket.close();
            }
            // Ends the process, including the reader threads still running.
            System.exit(0);
        } 
        catch (IOException e1) 
        {
            System.out.println(e1);
        }
    }
    
    //offset of the first empty breakpoint slot, 30 if all are used
    public static int findFreeBreakSlot()
    {
        // Checks only the four address bytes of each six-byte slot. Returns the offset of the
        // first empty one (0, 6, 12, 18 or 24), or 30 when the loop runs past all five. Callers
        // subtract 6 to reach the last used slot, which relies on slots staying packed.
        int i = 0;
        for (i=0; i < 30; i += 6)
        {
            boolean slotIsFree = true;
            for (int j=i; j < i + 4; j++)
            {
                if (breakpointTable[j] != 0)
                {
                    slotIsFree = false;
                    break;
                }
            }
            if (slotIsFree)
            {
                return i;
            }
        }   
        return i;
    }
    
    /**
     * Synchronized read of the volatile flag; all the busy-wait loops poll it in an empty loop
     * body.
     */
    public synchronized static boolean isReplyReady()
    {
        if (replyReady)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Prints sixteen registers, four per line, and then, except for the reg command, the S, X, N,
     * Z, V and C flags.
     */
    public static void printRegisters()
    {
        String bit1 = "1";
        String bit0 = "0";
        int offset = 0;
        for (int i=0; i < 16; i++)
        {
            System.out.print(registerLabels[i]);
            // After A6 (offsets 56 to 59) the offset reaches 60 and jumps to 64, so A7 is printed
            // from 64 and the long at 60 is skipped.
            if (offset == 60)
            {
                offset = 64;
            }
            int j;
            for (j=offset; j < offset + 4; j++)
            {
                System.out.print(LineReader.toHex(registerState[j]));
            }
            offset = j;
            if (i == 3 || i == 7 || i == 11)
            {
                System.out.println();
            }
        }
        System.out.println();
        if (commandName.equals("reg") == false)
        {
            System.out.print("\t\t");

            // status register flags
            System.out.print("S=" + (((registerState[72] & 0x20) != 0) 
                    ? bit1 : bit0));
            System.out.print(" X=" + (((registerState[73] & 0x10) != 0) 
                    ? bit1 : bit0));
            System.out.print(" N=" + (((registerState[73] & 0x08) != 0) 
                    ? bit1 : bit0));
            System.out.print(" Z=" + (((registerState[73] & 0x04) != 0) 
                    ? bit1 : bit0));
            System.out.print(" V=" + (((registerState[73] & 0x02) != 0) 
                    ? bit1 : bit0));
            System.out.print(" C=" + (((registerState[73] & 0x01) != 0) 
                    ? bit1 : bit0));
            System.out.println();
        }
    }
    
    /**
     * Prints howMany decoded lines: address, raw bytes, mnemonic, operands and optionally the
     * fetched operand. It then prints a prompt itself. It assumes code starts at the
     * first address it prints.
     */
    public static void disassembleLines(int howMany)
    {
        int startAddress = 0, lineAddress;
        byte[] bytes = new byte[4];
        // Only a multi-line listing continues from disasmAddress; a single line always starts at
        // the PC.
        if (disasmAddress != 0 && howMany > 1)
        {
            startAddress = disasmAddress;
        }
        else
        {
            startAddress = 
                (registerState[68] << 8 | registerState[69] & 0xFF);
            startAddress = (startAddress << 8) 
                | (registerState[70] & 0xFF);
            startAddress = (startAddress << 8) 
                | (registerState[71] & 0xFF);
        }
        lineAddress = startAddress;
        // Decoding walks code from offset 0, advancing Disassembler.pc by each
        // instruction's length.
        Disassembler.pc = 0;

        for (int i=0; i < howMany; i++)
        {
            int temp = lineAddress;
            for (int j=3; j>=0; j--)
            {
                bytes[j] = (byte)(temp & 0xFF);
                temp >>= 8;
            }

            for (int k=0; k<4; k++)
            {
                System.out.print(LineReader.toHex(bytes[k]));
            }

            System.out.print(":  ");

            Disassembler.decode();

            // Hex column of fixed width: seven byte positions, or ten when the instruction is
            // longer than six bytes. A space follows every odd offset, grouping bytes into words.
            // A 4-byte instruction at offset 0 prints four bytes, then three blank positions.
            for (int m=Disassembler.pc; 
                m < (Disassembler.pcAdvance > 6 
                    ? Disassembler.pc+10 
                        : Disassembler.pc+7); m++)
            {
                if (m < Disassembler.pc + Disassembler.pcAdvance)
                {
                    System.out.print(LineReader.toHex(code[m]));
                }
                else 
                {
                    System.out.print("  "); //pad line
                }
                
                if ((m & 1) != 0)
                {
                    System.out.print(" ");
                }
            }
            System.out.print("  ");
            System.out.print(Disassembler.mnemonic);

            if (Disassembler.dest != null)
            {
                System.out.print("\t" + Disassembler.dest);
                
                if (Disassembler.source != null)
                {
                    System.out.print("," + Disassembler.source);
                }
            }
            else if (Disassembler.source != null)
            {
                System.out.print("\t" + Disassembler.source);
            }
            
            // Used only for the stepped line; the size chosen in the state handler decides how
            // many reply bytes from offset 12 are shown. The flag is cleared so later lines omit
            // it.
            if (showOperandValues)
            {
                System.out.print("\t");
                if (operandSize == 0x1)
                {
                    System.out.print("(" + LineReader.toHex(receiveBuffer[12]) + ")");
                }
                else if (operandSize == 0x2)
                {
                    System.out.print("(" + LineReader.toHex(receiveBuffer[12]));
                    System.out.print(LineReader.toHex(receiveBuffer[13]) + ")");
                }
                else
                {
                    System.out.print("(" + LineReader.toHex(receiveBuffer[12]));
                    System.out.print(LineReader.toHex(receiveBuffer[13]));
                    System.out.print(LineReader.toHex(receiveBuffer[14]));
                    System.out.print(LineReader.toHex(receiveBuffer[15]) + ")");
                }
                showOperandValues = false;
            }
            System.out.println();
            // The label address and the offset into code advance together by the
            // decoded length.
            startAddress += Disassembler.pcAdvance;
            lineAddress = startAddress;
            Disassembler.pc += Disassembler.pcAdvance;
        }
        // A listing saves where it stopped, so a bare u continues from there.
        if (howMany > 1)
        {
            disasmAddress = startAddress;
        }
        System.out.print(">");
    }
    
    /**
     * Writes the packet as 12 plus byte 7 bytes and prints any IOException instead of throwing it.
     * Callers that need the answer clear replyReady first and then wait on isReplyReady.
     */
    public static void sendRequest()
    {
        try{
        output.write(sendBuffer, 0, 12 + sendBuffer[7]);
        output.flush();
        } catch (IOException e1) {
            System.out.println(e1);
        }
    }
}
