//This class is just a record to hold disassembly info

public class OpcodeEntry
{
	//mask, value, mnemonic index, then operand descriptors
	public byte data[];
}
