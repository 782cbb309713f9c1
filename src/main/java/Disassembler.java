import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class knows how to decode 68k instructions.
 * It is not full featured.
 */
public final class Disassembler
{
    //This array holds the contents of the opcode table file
    public static OpcodeEntry[] opcodeMap;
	
    public static DataInputStream table=null;
    public static String line=null,mnemonic=null,dest=null,source=null,operand=null;
    public static int where,operandIndex,pc;
    public static StringBuffer operandText;
    public static int tail,size;
    public static StringBuffer regs;
    public static String trapNames[];
    public static int pcAdvance;
    public static boolean hasDisplacement=false;
    public static int displacement;

	
    //Decode an instruction
    public static void decode()
    {

	// The body runs exactly once.
	for(int once=0;once<1;once++)
	{
	    dest=source=mnemonic=null;
	    operandText=new StringBuffer();
	    regs=new StringBuffer();
	    tail=0;
	    size=0;
	    hasDisplacement=false;
	    //an opcode that matches no entry counts as one word
	    pcAdvance=2;
			
	    //load value into int
	    int machword;
	    // The opcode word is the big-endian pair at pc.
	    machword=(debug.code[pc]<<8)|(debug.code[pc+1]&0xff);
			
	    boolean found=false;
			
	    //find a match for the instruction
	    for(where=0;where<opcodeMap.length;where++)
	    {
		// The first entry whose masked word equals its value wins, so the table order decides
		// between overlapping patterns.
		if((machword&((opcodeMap[where].data[0]<<8)|(opcodeMap[where].data[1]&0xff)))==((opcodeMap[where].data[2]<<8)|(opcodeMap[where].data[3]&0xff)))
		{
		    found=true;
		    break;
		}
	    }
			
	    //only continue if we have a match
	    if(found)
	    {
		int oldpc=pc;
		//mnemonic comes from the data byte
		mnemonic=debug.opcodeNames[opcodeMap[where].data[4]];
		// Bytes 0-3 hold the mask and value, byte 4 the mnemonic index, and any later bytes are
		// operand descriptors. The low nibble of each descriptor picks its decoder.
		if((opcodeMap[where].data.length)>5)
		{

				 
		    //decode the list of operands that follows the mnemonic byte
		    for(operandIndex=5;operandIndex<opcodeMap[where].data.length;operandIndex++)
		    {

			operand=null;
			operandText=new StringBuffer();

			switch((opcodeMap[where].data[operandIndex])&0xf)
			{

			case 1:
			    decodeEA();
			    break;
			case 2:
			    decodeOpSize();
			    break;
			case 3:
			    decodeAddr();
			    break;
			case 4:
			    decodeQuick();
			    break;
			case 5:
			    decodeCond();
			    break;
			case 6:
			    decodeImmediate();
			    break;
			case 7:
			    decodeMovem();
			    break;
			case 8:
			    decodeSizedImmediate();
			    break;
			case 9:
			    decodeTrap();
			    break;
			case 10:
			    decodeXX();
			    break;
			case 11:
			    decodeSR();
			    break;

			}
		    }
		}

		int newpc=pc;

		// tail is an absolute offset just past the extension words read so far. 0 means none were
		// read, so the instruction is 2 bytes. pcAdvance is the instruction length.
		if(tail==0)
		    newpc+=2;
		else
		    newpc=tail;
		pcAdvance=newpc-oldpc;
	    }
	}
    }

    public static void decodeEA()
    {
	int destnum=-1;
	int dd=0;
	boolean isPC=false;
	//operand descriptor byte
	byte descriptor=opcodeMap[where].data[operandIndex];
			
	int mode,regnum;
   		
			
	// Bit 0x20 of the descriptor chooses which 3+3-bit field holds the mode and register.
	if((descriptor&0x20)==0)//EA taken from bits 6-11
	{
			    
	    dd=(debug.code[pc]<<8)|(debug.code[pc+1]&0xff);
	    mode=(dd>>6)&0x07;
	    regnum=(dd>>9)&0x07;
			    
	}
	else//EA taken from the low six bits
	{

	    regnum=debug.code[pc+1]&0x07;
	    mode=((debug.code[pc+1])>>3)&0x07;
	}
			
	// Bit 0x10 marks a destination operand. The address accumulators restart from zero for it.
	if((descriptor&0x10)!=0)
	{
	    dd=0;
	    displacement=0;
	}
			
	//Dn Dm DRm or DRn
	if(mode==0x0)
	{
	    operandText.append("d").append(debug.regDigits[regnum]);
	    operand=operandText.toString();	    
	}
			
	//An Am ARm Arn
	if(mode==0x1)
	{
	    operandText.append("a").append(debug.regDigits[regnum]);
	    operand=operandText.toString();	    	    
	}
			
	//(An)
	if(mode==0x2)
	{	    	    
	    operandText.append("(a").append(debug.regDigits[regnum]).append(")");
	    operand=operandText.toString();	    
	    destnum=regnum;
			    
	}
			
	//(An)+
	if(mode==0x3)
	{	    
	    operandText.append("(a").append(debug.regDigits[regnum]).append(")+");
	    operand=operandText.toString();	    
	    destnum=regnum;
			    
	}
			    
	//-(An)
	if(mode==0x4)
	{	    
	    operandText.append("-(a").append(debug.regDigits[regnum]).append(")");
	    operand=operandText.toString();	    
	    destnum=regnum;
			    
	}
			
	//d16(An)
	if(mode==0x5 || (mode==0x7&&regnum==0x2))
	{
	    // Extension words start at pc+2. tail is shared between operands, so a later operand reads
	    // the words after an earlier one's.
	    if(tail==0)
		tail=pc+2;
			    
	    dd=(debug.code[tail]<<8)|(debug.code[tail+1]&0xff);
	    tail+=2;	    
	    operandText.append(LineReader.formatNumber(dd));
	    if(mode==0x5)
	    {
		operandText.append("(a").append(debug.regDigits[regnum]).append(")");
		operand=operandText.toString();		
		destnum=regnum;
				    
	    }
	    else
	    {
		operandText.append("(pc)");
		operand=operandText.toString();		
    		isPC=true;

	    }
	}
			 
	//d8(An,Xi)
	//d8(PC,Xi)
	boolean isData=false,isWord=false;
	int indexnum=-1;
	if(mode==0x6 || (mode==0x7&&regnum==0x3))
	{
	    if(tail==0)
		tail=pc+2;
			
	    //Xn num
	    int xreg=debug.code[tail];
			    
	    if((xreg&0x08)==0)//word
		isWord=true;
			    
	    xreg=(xreg>>4)&0x07;
			    
	    // The displacement byte is sign-extended, so 0xfe shows as -2.
	    dd=debug.code[tail+1];
	    operandText.append(LineReader.formatNumber(dd));

	    // Bit 7 of the extension word at tail selects an address register index instead of a data
	    // index.
	    if(((debug.code[tail])&0x80)!=0)
	    {
		if(mode==0x6)
		{
		    operandText.append("(a").append(debug.regDigits[regnum]).append(",a").append(debug.regDigits[xreg]);
		    destnum=regnum;
		}
		else
		{
		    operandText.append("(pc,a").append(debug.regDigits[xreg]);
		    isPC=true;
		}
		indexnum=xreg;
		if(isWord)
		    operandText.append(".w");

		operandText.append(")");
		operand=operandText.toString();				
	    }
	    else
	    {
		if(mode==0x6)
		{
		    operandText.append("(a").append(debug.regDigits[regnum]).append(",d").append(debug.regDigits[xreg]);
		    destnum=regnum;
		    isData=true;
		}
		else
		{
		    operandText.append("(pc,d").append(debug.regDigits[xreg]);
		    isPC=true;
		    isData=true;
		}
		indexnum=xreg;
				    
		if(isWord)
		    operandText.append(".w");
		operandText.append(")");
		operand=operandText.toString();				
	    }
			    
	    tail+=2;//add 2 for the start of the next instruction
	}
	if(mode==0x7)//mode=111b
	{
	    int available=0;
	    int value;
	    //#(data)
	    if(regnum==0x4)
	    {
		// Without bit 0x10, this form shows a special register name chosen by bit 0x20 of status
		// byte 72.
		if((descriptor&0x10)==0)//used as source
		{
			    
		    //choose by the supervisor bit of SR
			
		    if((debug.registerState[72]&0x20)!=0)
			operand=(debug.specialRegs[0]);//Supervisor Mode
		    else
			operand=(debug.specialRegs[1]);//User Mode
		}
		else
		{
		    //if it's an immediate operand
		    //calculate the immediate amount
		    if(tail==0)
			available=pc+2;
		    else
			available=tail;
		    // size is set by decodeOpSize, so a size descriptor must come before this one in the
		    // entry.
		    if(size==4)//2 words, 4 bytes
		    {
			value=((debug.code[available+0])<<8)|(debug.code[available+1]&0xff);
			value<<=8;

			value|=(debug.code[available+2]&0xff);
			value<<=8;

			value|=(debug.code[available+3]&0xff);
			tail=available+4;
		    }
		    else
		    {

			value=((debug.code[available+0])<<8)|(debug.code[available+1]&0xff);
			tail=available+2;
		    }
		    operandText.append("#").append(LineReader.formatNumber(value));

		    
		    operand=operandText.toString();
		}
		    
	    }
			
	    //(xxx).W
	    if(regnum==0x0)
	    {
		if(tail==0)
		    available=pc+2;
		else
		    available=tail;
		    
		value=((debug.code[available+0])<<8)|(debug.code[available+1]&0xff);
		tail=available+2;
		operandText.append(LineReader.formatNumber(value));
		    
		//this is a hack!
		dd=value;
		operand=operandText.toString();
			

	    }
			
	    //(xxx).L
	    if(regnum==0x1)
	    {
		if(tail==0)
		    available=pc+2;
		else
		    available=tail;
		    
		value=((debug.code[available+0])<<8)|(debug.code[available+1]&0xff);
		value<<=8;

		value|=(debug.code[available+2]&0xff);
		value<<=8;

		value|=(debug.code[available+3]&0xff);
		    
		tail=available+4;
		operandText.append(LineReader.formatNumber(value));
		//this is a hack!
		dd=value;
		operand=operandText.toString();			    
	    }
	}
			
	if((descriptor&0x10)==0)
	{
	    source=operand;
	}
	else
	{
	    dest=operand;
	    //compute the effective address of the destination
	    //PC-relative addresses count from the extension word, which ends at tail
	    if(isPC)
		displacement=((((debug.registerState[68]<<8)|(debug.registerState[69]&0xff))<<8|(debug.registerState[70]&0xff))<<8|(debug.registerState[71]&0xff))+tail-2-pc;
	    if(indexnum>=0)
	    {
		int indexOffset=indexnum*4;
		//data index
		if(!isData)	indexOffset+=32;
		//A7 is kept at 64, after the long at 60
		if(indexOffset==60) indexOffset=64;

		int indexValue=debug.registerState[indexOffset];
		indexOffset++;
		for(int k=indexOffset;k<indexOffset+3;k++)
		    indexValue=(indexValue<<8)|(debug.registerState[k]&0xff);
		//a word index adds its sign-extended low word
		if(isWord) indexValue=(short)indexValue;
		displacement+=indexValue;
	    }
	    if(destnum!=-1)
	    {
		int baseOffset=destnum*4;
		baseOffset+=32;
		if(baseOffset==60) baseOffset=64;
		int baseValue=debug.registerState[baseOffset];
		baseOffset++;
		for(int k=baseOffset;k<baseOffset+3;k++)
		    baseValue=(baseValue<<8)|(debug.registerState[k]&0xff);
		displacement+=baseValue;
	    }
	    displacement+=dd;
	    // hasDisplacement is set only here, and cleared by decode.
	    if(displacement!=0)
		hasDisplacement=true;
	}

    }
    
    
    public static void decodeOpSize()
    {
	int lowByte=debug.code[pc+1];
	// Bits 6-7 give the size. A value of 3 adds no suffix and leaves size unchanged.
	int sizeField=(lowByte>>6)&0x3;
	if(sizeField==0)
	{
	    mnemonic=mnemonic+".b";
	    size=1;
	}
	if(sizeField==1)
	{
	    mnemonic=mnemonic+".w";
	    size=2;
	}
	if(sizeField==2)
	{
		mnemonic=mnemonic+".l";
		size=4;
	}
    }

    public static void decodeCond()
    {
	int cond=(debug.code[pc])&0xf;
	mnemonic=mnemonic+debug.conditionCodes[cond];
    }

    public static void decodeQuick()
    {
	int quick=(debug.code[pc]>>1)&0x7;
	// A field of 0 encodes 8.
	if(quick==0) quick=8;
	dest=operandText.append("#").append(String.valueOf(quick)).toString();
    } 
    
    //Xn,Xm,#<data>
    public static void decodeImmediate()
    {


	int data=debug.code[pc+1];
	int value;

	// A zero low byte or descriptor bit 0x10 means the value is in the 16-bit word at pc+2.
	if((data==0)||((opcodeMap[where].data[operandIndex]&0x10)!=0))
	{
	    value=((debug.code[pc+2]<<8)|(debug.code[pc+3]&0xff));
	    tail=pc+4;
	}
	else
	    value=data;


	if(dest==null)
	    dest=operandText.append("#").append(LineReader.formatNumber(value)).toString();
	else
	    source=operandText.append("#").append(LineReader.formatNumber(value)).toString();
	    
    }

    //TRAP
    public static void decodeTrap()
    {
	int trapnum=(debug.code[pc+1])&0xf;

	if(trapnum==15)
	{

	    mnemonic="SysTrap";			
	    // 32*1024+8*1024 is 0xa000, so a word of 0xa005 selects trap entry 5.
	    int offset=((debug.code[pc+2]<<8)|(debug.code[pc+3]&0xff))-(32*1024+8*1024);
	    dest=operandText.append(trapNames[offset&0xffff]).toString();

	    tail=pc+4;
			
	}
	else
	    dest=operandText.append("#").append(String.valueOf(trapnum)).toString();
	    

    }
    //(An)+ / -(An)
    //array list contains order like so:
    //0,1,2,3,4,5,6,7/8,9,10,11,12,13,14,15
    //uses tail!
    public static void decodeMovem()
    {

	boolean flag=false;
		
	int order=((debug.code[pc+2]<<8)|(debug.code[pc+3]&0xff));

	byte mode=(byte)((debug.code[pc+1]>>3)&0x07);

	byte highByte=debug.code[pc];

	//the -(An) form keeps the mask in reverse bit order
	if(mode==0x4&&highByte==0x48)
	{
	    // This reverses the 16-bit mask. For example, 0x8000 becomes 0x0001.
	    int reversed=0,bit=1;
	    for(int i=0;i<16;i++)
	    {
		if((order&0x8000)!=0)
		    reversed|=bit;
		bit<<=1;
		order<<=1;
	    }
	    order=reversed;
	}

	int reg=0;
	while(reg<16)
	{
	    if((order&0x1)!=0)
	    {
			
		if(flag)//0/3/4...
		    regs.append("/").append(debug.registerNames[reg]);
		else//0
		{
		    regs.append(debug.registerNames[reg]);
		    flag=true;
		}

		// A run of adjacent set bits prints as first-last, and a pair prints as first/second. A
		// run stops at bit 8, so the two register groups are never joined.
		int counter=0;int termination=0;
		//count the run of registers that follows
		for(;;)
		{
		    reg++;
		    order>>=1;
		    if((order&0x1)==0)
			break;
		    if(reg==15)
		    {
			termination=reg;
			break;
		    }
		    if(reg==8)
			break;
		    counter++;
		    termination=reg;
		}
			    
		//Handle 2 registers
		if(counter>=2)//2/3
		    regs.append("-").append(debug.registerNames[termination]);
		if(counter==1)//0/3/4...
		    regs.append("/").append(debug.registerNames[termination]);
	    }
	    else
	    {
		order>>=1;
		reg++;
	    }
			
	    if(order==0||reg==15)
		break;
	}
		
	int descriptor=opcodeMap[where].data[operandIndex];
	if((descriptor&0x10)!=0)//mode addr
	    dest=regs.toString();
	else
	    source=regs.toString();
		
		
	//adjust tail
	tail=pc+4;
    }
    
    //Xn,(Xn) | -(Xn)
    public static void decodeAddr()
    {

	boolean isData=true;
	byte descriptor=opcodeMap[where].data[operandIndex];

	if((descriptor&0x20)!=0)
	    isData=false;
	 
	int index=0;
	   		
	if((descriptor&0x40)==0)
	    index=(debug.code[pc])>>1;
	else
	    index=debug.code[pc+1];
	 
	index=(index&0x7);
				
	//Check for post inc
	if((descriptor&0x80)!=0)
	{
	    // The mask clears bits 1-3, so the comparison ignores the register field.
	    if((debug.code[pc]&(~0xe))==(byte)0xb1)
	    {
		if((descriptor&0x10)!=0)
		    dest=operandText.append("(a").append(debug.regDigits[index]).append(")+").toString();
		else
		    source=operandText.append("(a").append(debug.regDigits[index]).append(")+").toString();

	    }
	    else
	    {

		if((descriptor&0x10)!=0)
		    dest=operandText.append("-(a").append(debug.regDigits[index]).append(")").toString();
		else
		    source=operandText.append("-(a").append(debug.regDigits[index]).append(")").toString();
	    }
	}
	else
	{
	    if((descriptor&0x10)!=0)
		dest=isData?debug.dataRegs[index]:debug.addrRegs[index];
	    else
		source=isData?debug.dataRegs[index]:debug.addrRegs[index];
	}
    }
	 
    public static void decodeSR()
    {
	int descriptor=opcodeMap[where].data[operandIndex];

	int cnt=0;
	if((descriptor&0x40)!=0) cnt=0;
	if((descriptor&0x20)!=0) cnt=1;
	if((descriptor&0x10)!=0) cnt=2;
	if((descriptor&0x80)!=0)
	    dest=debug.specialRegs[cnt];
	else
	    source=debug.specialRegs[cnt];

    }
    
    public static void decodeXX()
    {
	int value;
	if(tail!=0)
	    value=((debug.code[tail]<<8)|(debug.code[tail+1]&0xff));
	else
	{
	    tail=pc+2;
	    value=((debug.code[pc+2]<<8)|(debug.code[pc+3]&0xff));
	}

	dest=operandText.append("#").append(LineReader.formatNumber(value)).toString();
	tail+=2;
    }


    
    //#XXX
    public static void decodeSizedImmediate()
    {
	int temp;
	if(tail==0)
	    temp=pc+2;
	else
	    temp=tail;

	//Quick
	int descriptor=opcodeMap[where].data[operandIndex];

	if((descriptor&0x10)!=0)
	{
	    tail=temp;
	    dest=operandText.append("#").append(debug.code[pc+1]).toString();
	    return;
	}

	int value=0;
	if(size==4)//2 words, 4 bytes
	{
	    value=((debug.code[temp+0])<<8)|(debug.code[temp+1]&0xff);
	    value<<=8;

	    value|=(debug.code[temp+2]&0xff);
	    value<<=8;

	    value|=(debug.code[temp+3]&0xff);
			
	    tail=temp+4;
	}
	else
	{
	    value=((debug.code[temp+0])<<8)|(debug.code[temp+1]&0xff);
	    tail=temp+2;
	}

	dest=operandText.append("#").append(LineReader.formatNumber(value)).toString();
		
    }
    
    //This populates the opcode and trap tables with the
    //disassembly info from a file
    public static void loadTables()
    {
	// Both table sizes are fixed. If the file has fewer lines, the remaining opcode entries stay
	// null.
	opcodeMap=new OpcodeEntry[113];
	trapNames=new String[989];

	//load up the machine instruction table...
	try
	{
	    table=new DataInputStream
		(
		    new BufferedInputStream
			(new FileInputStream("tabdat"))
		);
	}
	catch(FileNotFoundException fnfe){System.out.println(fnfe);}


	for(int entry=0;entry<opcodeMap.length;entry++)
	{


	    try{line=table.readLine();}
	    catch(IOException ioe){System.out.println(ioe);}

	    if(line==null) break;
			
	    opcodeMap[entry]=new OpcodeEntry();
	    StringTokenizer tok=new StringTokenizer(line," \0");

	    int len=tok.countTokens();

	    opcodeMap[entry].data=new byte[len];

	    for(int k=0;k<len;k++)
	    {	   
		int value=Integer.parseInt(tok.nextToken(),16);

		// Values with bit 7 set become negative. For example, "ff" gives -1, the same byte the
		// cast would give.
		if((value&128)!=0)
		    value=-(~value+1);

		opcodeMap[entry].data[k]=(byte)value;

	    }
	}



	//Load up the system traps

	byte c=0;
	int counter=0;
		
	for(int h=0;h<trapNames.length;h++)
	{
	    byte d[]=new byte[40];
	    counter=0;
	    for(;;)
	    {
		try{c=table.readByte();}
		catch(EOFException eofe){System.out.println(eofe);}
		catch(IOException ioe){System.out.println(ioe);}
			    
		// Each trap byte is stored 22 above its value. After subtracting, 10 ends a name and 13 is
		// skipped.
		c-=22;
		//decode table info
		if(c==13)
		{
		    // A skipped 13 still advances counter and leaves a zero byte. The name is cut at the
		    // first zero byte, so it ends there.
		    counter++;
		    continue;
		}

				
		if(c==10)
		{
		    //count size
		    int z;
		    // Names are at most 40 bytes long.
		    for(z=0;z<40;z++)
			if(d[z]==0x0) break;
		    byte name[]=new byte[z];
		    for(int y=0;y<z;y++)
			name[y]=d[y];
		    trapNames[h]=new String(name);
		    break;
		}
		d[counter]=c;
		counter++;
	    }

	}
	try{table.close();}catch(IOException ioe){;}
    }	    
}
