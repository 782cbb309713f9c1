import java.io.IOException;

//This thread reads input line by line into debug.command
public final class LineReader extends Thread
{
	/**
	 * The loop never exits; at end of input readLine returns null, so commandPending is not set again
	 * and the thread keeps polling.
	 */
	public final void run()
	{
		while(true)
	    	{
		    try
		    {
			//get the next string; the end of input leaves command as it is
			String line=debug.console.readLine();
			// commandPending is only ever set to true here; clearing it is left to whoever consumes
			// command.
			if(line!=null)
			{
			    debug.command=line;
			    //signal that a line is ready
			    debug.commandPending=true;

			    //let other threads run
			    Thread.yield();
			}
		    }
		    catch(IOException ioe){;}
		}
	}

	//Evaluate a sum or difference of registers, decimal and $hex numbers
	//into debug.exprValue and debug.argBytes
	public static void parseExpression(String expr)
	{
		// sign is 0 until an operator is seen, then 1 for '+' and 2 for '-'.
		int sign=0;
		int regval=0;
		int count=0,i;
		int offset=4;
		boolean flag=false;
		int savepos=0;
		// Holds the operand values in the order they are read, at most one a character.
		int operands[]=new int[expr.length()];

		for(i=0;i<4;i++)
		{
		    debug.argBytes[i]=0;
		}

		for(i=0;i<expr.length();)
		{
		    // A register name is taken as the letter at i plus the character after it.
		    if(Character.isLetter(expr.charAt(i)))//Register
		    {
			flag=false;
			//register names are two characters long
			for(int k=0,j=i++;k<16;k++)
			{
			    // The two characters starting at j are compared; a letter at the end of expr
			    // matches no name.
			    if(expr.regionMatches(true,j,debug.registerNames[k],0,2))
			    {
				flag=true;

				// Each register takes 4 bytes in debug.registerState, so entry k starts at k*4, and
				// entry 15 starts at 64 instead.
				if(k==15) offset=64;
				else
				    offset=k*4;

				// The value is assembled big-endian, and the sign is kept from the first byte. For
				// example, bytes ff 00 00 01 give 0xff000001.
				operands[count]=debug.registerState[offset];
				operands[count]=(operands[count]<<8)|(debug.registerState[offset+1]&0xff);
				operands[count]=(operands[count]<<8)|(debug.registerState[offset+2]&0xff);
				operands[count]=(operands[count]<<8)|(debug.registerState[offset+3]&0xff);
				count++;
				i++;
				break;
			    }
			}
			if(flag==false)//Invalid Register
			{
			    System.out.println("Invalid register or hex number");
			    debug.parseFailed=true;
			    debug.promptPending=true;
			    return;
			}
		    }
		    else
		    {



			if(Character.isDigit(expr.charAt(i)))
			{
			    savepos=i;
			    // A decimal number must run to the end of the expression; any later non-digit
			    // aborts.
			    for(;i<expr.length();i++)
			    {
				if(!Character.isDigit(expr.charAt(i)))
				{
				    System.out.println("invalid character");
				    debug.parseFailed=true;
				    debug.promptPending=true;
				    return;
				}
			    }

			    // Values up to 4294967295 are taken as 32 bits; a larger number is refused.
			    try{operands[count]=Integer.parseUnsignedInt(expr.substring(savepos,i),10);} //decimal numbers
			    catch(NumberFormatException nfe)
			    {
				System.out.println("invalid number");
				debug.parseFailed=true;
				debug.promptPending=true;
				return;
			    }
			    count++;

			}
			else
			{
			    if(expr.charAt(i)=='$')
			    {

				savepos=++i;
				// A hex number must also run to the end of the expression.
				for(;i<expr.length();i++)
				{
				    if(!((expr.charAt(i)>='a'&&expr.charAt(i)<='f')||
				       (expr.charAt(i)>='A'&&expr.charAt(i)<='F')||
				       (Character.isDigit(expr.charAt(i)))))
				    {
					System.out.println("invalid hex character");
					debug.parseFailed=true;
					debug.promptPending=true;
					return;
				    }

				}
				// Values up to $ffffffff are taken as 32 bits; a bare "$" or a larger number is refused.
				try{operands[count]=Integer.parseUnsignedInt(expr.substring(savepos,i),16);}
				catch(NumberFormatException nfe)
				{
				    System.out.println("invalid hex number");
				    debug.parseFailed=true;
				    debug.promptPending=true;
				    return;
				}
				count++;
			    }
			    else
			    {
				if(expr.charAt(i)=='+')
				    sign=1;
				else if(expr.charAt(i)=='-')
				    sign=2;
				else
				{
				    System.out.println("invalid character");
				    debug.parseFailed=true;
				    debug.promptPending=true;
				    return;
				}
				// An operator yields no value, so the total step is skipped. The sign stays set
				// for every operand after it.
				i++;
				continue;

			    }
			}
		    }

		    //calculate total
		    if(sign!=0)
		    {
			// An unsigned first operand replaces exprValue. If the expression starts with an
			// operator, the old exprValue is added to instead.
			if(sign==1)
			    debug.exprValue+=operands[count-1];
			else
			    debug.exprValue-=operands[count-1];
		    }
		    else
			debug.exprValue=operands[count-1];
		}

		regval=debug.exprValue;

		// The result is stored big-endian. For example, 0x12345678 gives bytes 12 34 56 78.
		for(i=3;i>=0;i--)
		{
		    debug.argBytes[i]=(byte)(regval&0xff);
		    regval>>=8;
		}
	}

	public static String formatNumber(int val)
	{
		StringBuffer work=new StringBuffer();
		int test=val;
		
		//negative?
		if(test<0)
		{
			work.append("-");
			// Negating Integer.MIN_VALUE leaves it negative, so both bases print it unsigned.
			test=-test;
		}

		//print number in the current base
		if(debug.radix==16)
		{
			work.append("$").append(Integer.toHexString(test));
		}
		else
			work.append(Integer.toUnsignedString(test));

		return work.toString();
	}
	
	public static String toHex(byte z)
	{
		String s="";
		String chars="0123456789abcdef";
		int d;

		if(z==0) return "00";

		// The mask makes negative bytes positive. For example, -1 gives 255, which prints "ff".
		d=z&0xff;
		while(d!=0)
		{
			s=new StringBuffer()
				.append(chars.charAt(d&0xf))
				.append(s).toString();
			d>>>=4;
		}

		// Single digits are padded to two, so 5 prints "05".
		if(s.length()==1) return new StringBuffer("0").append(s).toString();

		return s;
	}
}
