/*
 * A stand-in for the debugger nub of a Palm OS device or emulator, so that the debug program can be
 * run here: it holds 1 MiB of memory and the 68000 registers, answers the debugger's packets on
 * 127.0.0.1:2000 and executes no code. A continue only moves the PC to a breakpoint. It takes one
 * client at a time and keeps listening after a client closes, with the memory and registers kept.
 *
 *     java stubs/Target.java [image [address]]
 *
 * image is a file of raw 68000 bytes loaded at address ($1000 by default, $hex or decimal); the PC
 * starts there. Each request handled is printed as one line on standard output.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Target
{
	static byte[] memory = new byte[1 << 20];
	// d0-d7 and a0-a6 at 0-59, the long at 60, A7 at 64, PC at 68, SR at 72-73
	static byte[] registers = new byte[74];
	// five user slots and the temporary slot at 30: four address bytes, an enable byte, a pad
	static byte[] breakpoints = new byte[36];
	static byte[] trapBreaks = new byte[10];

	public static void main(String[] args) throws IOException
	{
		int address = args.length > 1 ? parseNumber(args[1]) : 0x1000;
		if (args.length > 0)
		{
			byte[] image = Files.readAllBytes(Paths.get(args[0]));
			System.arraycopy(image, 0, memory, address, image.length);
		}
		putLong(registers, 68, address);
		putLong(registers, 56, 0x7ff0);	// A6
		putLong(registers, 64, 0x7fe8);	// A7
		registers[72] = 0x20;	// supervisor
		ServerSocket server = new ServerSocket(2000, 1, InetAddress.getLoopbackAddress());
		System.out.println("target listening on 127.0.0.1:2000, PC " + hex(address));
		while (true)
		{
			try (Socket client = server.accept())
			{
				client.setTcpNoDelay(true);
				serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
			}
			catch (IOException e)
			{
				System.out.println("client closed");
			}
		}
	}

	static int parseNumber(String s)
	{
		return s.startsWith("$") ? Integer.parseInt(s.substring(1), 16) : Integer.decode(s);
	}

	static void serve(DataInputStream in, OutputStream out) throws IOException
	{
		System.out.println("client connected");
		sendState(out);
		byte[] header = new byte[12];
		while (true)
		{
			in.readFully(header);
			int length = (header[6] & 0xff) << 8 | header[7] & 0xff;
			byte[] packet = new byte[12 + length];
			System.arraycopy(header, 0, packet, 0, 12);
			in.readFully(packet, 12, length);
			handle(packet[10], packet, out);
		}
	}

	static void handle(int code, byte[] p, OutputStream out) throws IOException
	{
		switch (code)
		{
		case 1:
		{
			int address = getLong(p, 12), count = (p[16] & 0xff) << 8 | p[17] & 0xff;
			System.out.println("read " + hex(address) + " " + count);
			byte[] data = new byte[count];
			for (int i = 0; i < count; i++) data[i] = peek(address + i);
			reply(out, 0x81, data);
			break;
		}
		case 2:
		{
			int address = getLong(p, 12), size = p[17];
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < size; i++)
			{
				poke(address + i, p[18 + i]);
				value.append(String.format("%02x", p[18 + i]));
			}
			System.out.println("write " + hex(address) + " size " + size + " " + value);
			reply(out, 0x82, new byte[0]);
			break;
		}
		case 6:
			System.arraycopy(p, 12, registers, 0, 74);
			System.out.println("registers " + registerText());
			reply(out, 0x86, new byte[0]);
			break;
		case 7:
		{
			System.arraycopy(p, 12, registers, 0, 74);
			boolean step = (registers[72] & 0x80) != 0;
			StringBuilder spy = new StringBuilder();
			for (int i = 88; i < 100 && i < p.length; i++) spy.append(String.format("%02x", p[i]));
			System.out.println("continue step " + (step ? 1 : 0) + " spy " + (p.length > 86 ? p[86] : 0)
				+ " " + spy + " " + registerText());
			if (breakpoints[34] != 0)
			{
				System.arraycopy(breakpoints, 30, registers, 68, 4);
				breakpoints[34] = 0;
			}
			else if (!step)
			{
				for (int slot = 0; slot < 30; slot += 6)
				{
					if (breakpoints[slot + 4] != 0 && getLong(breakpoints, slot) != 0)
					{
						System.arraycopy(breakpoints, slot, registers, 68, 4);
						break;
					}
				}
			}
			sendState(out);
			break;
		}
		case 12:
		{
			System.arraycopy(p, 12, breakpoints, 0, 36);
			StringBuilder text = new StringBuilder("breakpoints");
			for (int slot = 0; slot < 36; slot += 6)
				text.append(" ").append(hex(getLong(breakpoints, slot))).append(breakpoints[slot + 4] != 0 ? "+" : "-");
			System.out.println(text);
			reply(out, 0x8c, new byte[0]);
			break;
		}
		case 17:
		{
			System.arraycopy(p, 12, trapBreaks, 0, 10);
			StringBuilder text = new StringBuilder("trap breaks");
			for (int i = 0; i < 10; i += 2) text.append(String.format(" %02x%02x", trapBreaks[i], trapBreaks[i + 1]));
			System.out.println(text);
			reply(out, 0x91, new byte[0]);
			break;
		}
		case 19:
		{
			int start = getLong(p, 12), end = getLong(p, 16), length = p[21] & 0xff;
			boolean anyCase = p[22] == 1;
			int found = -1;
			for (int a = start; found < 0 && a + length <= end; a++)
			{
				int i = 0;
				while (i < length && same(peek(a + i), p[24 + i], anyCase)) i++;
				if (i == length) found = a;
			}
			System.out.println("find " + new String(p, 24, length, "ISO-8859-1") + " " + hex(start) + "-" + hex(end)
				+ (anyCase ? " any case" : "") + (found < 0 ? " not found" : " at " + hex(found)));
			byte[] data = new byte[5];
			putLong(data, 0, Math.max(found, 0));
			data[4] = (byte) (found < 0 ? 0 : 1);
			reply(out, 0x93, data);
			break;
		}
		default:
			System.out.println("unknown request " + code);
		}
	}

	static boolean same(byte a, byte b, boolean anyCase)
	{
		return a == b || anyCase && Character.toLowerCase((char) (a & 0xff)) == Character.toLowerCase((char) (b & 0xff));
	}

	// The stop packet: registers at 16, 30 bytes at the PC at 90, the routine at 156-195
	static void sendState(OutputStream out) throws IOException
	{
		byte[] p = new byte[196];
		System.arraycopy(registers, 0, p, 16, 74);
		int pc = getLong(registers, 68);
		for (int i = 0; i < 30; i++) p[90 + i] = peek(pc + i);
		int start = pc & ~1;
		while (start >= 0 && word(start) != 0x4e56) start -= 2;
		int end = pc & ~1;
		while (end < memory.length && word(end) != 0x4e75) end += 2;
		if (start >= 0 && end < memory.length)
		{
			end += 2;
			putLong(p, 156, start);
			putLong(p, 160, end);
			int length = (peek(end) & 0xff) - 0x80;
			for (int i = 0; i < length && i < 32; i++) p[164 + i] = peek(end + 1 + i);
		}
		System.out.println("stop at " + hex(pc));
		send(out, 0x80, p);
	}

	static void reply(OutputStream out, int code, byte[] data) throws IOException
	{
		byte[] p = new byte[12 + data.length];
		System.arraycopy(data, 0, p, 12, data.length);
		send(out, code, p);
	}

	// header BE EF ED, body length (2 + data) in bytes 6-7, code in byte 10; one write a packet
	static void send(OutputStream out, int code, byte[] p) throws IOException
	{
		p[0] = (byte) 0xbe;
		p[1] = (byte) 0xef;
		p[2] = (byte) 0xed;
		p[6] = (byte) ((p.length - 10) >> 8);
		p[7] = (byte) (p.length - 10);
		p[10] = (byte) code;
		out.write(p);
		out.flush();
	}

	static byte peek(int address)
	{
		return address >= 0 && address < memory.length ? memory[address] : 0;
	}

	static void poke(int address, byte value)
	{
		if (address >= 0 && address < memory.length) memory[address] = value;
	}

	static int word(int address)
	{
		return (peek(address) & 0xff) << 8 | peek(address + 1) & 0xff;
	}

	static int getLong(byte[] b, int at)
	{
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
	}

	static void putLong(byte[] b, int at, int value)
	{
		for (int i = 3; i >= 0; i--, value >>= 8) b[at + i] = (byte) value;
	}

	static String hex(int value)
	{
		return String.format("%08x", value);
	}

	static String registerText()
	{
		return "pc " + hex(getLong(registers, 68)) + " d0 " + hex(getLong(registers, 0)) + " a6 "
			+ hex(getLong(registers, 56)) + " a7 " + hex(getLong(registers, 64))
			+ String.format(" sr %02x%02x", registers[72], registers[73]);
	}
}
