import java.io.IOException;

//This thread reads blocks of input into debug.receiveBuffer
public final class BlockReader extends Thread
{
	public final void run()
	{
		while(true)
		{
		    try
		    {
			//wait until the last block has been taken
			while(debug.replyReady) Thread.yield();
			// A block is one whole packet: 10 bytes, then as many more as the big-endian length
			// in bytes 6 and 7 gives.
			debug.input.readFully(debug.receiveBuffer,0,10);
			debug.input.readFully(debug.receiveBuffer,10,(debug.receiveBuffer[6]&0xff)<<8|debug.receiveBuffer[7]&0xff);
			//signal that a block is ready
			debug.replyReady=true;

			//let other threads run
			Thread.yield();
		    }
		    //the end of the stream or an error ends the reading, and is reported unless e closed the socket
		    catch(IOException ioe)
		    {
			if(!debug.commandName.equals("e")) System.out.println("I/O error reading the target:"+ioe);
			return;
		    }
		}
	}
}
