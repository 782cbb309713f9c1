import java.io.IOException;

//This thread reads blocks of input into debug.blockData
public final class BlockReader extends Thread
{
	public final void run()
	{
		while(true)
		{
		    try
		    {
			// blockReady is set after any read that does not throw, even a partial one or the end
			// of the stream.
			debug.blockInput.read(debug.blockData);
			//signal that a block is ready
			debug.blockReady=true;

			//let other threads run
			Thread.yield();
		    }
		    //Ignore errors...
		    catch(IOException ioe){;}
		}
	}
}
