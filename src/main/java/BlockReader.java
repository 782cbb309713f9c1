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
			// replyReady is set after any read that does not throw, even a partial one or the end
			// of the stream.
			debug.input.read(debug.receiveBuffer);
			//signal that a block is ready
			debug.replyReady=true;

			//let other threads run
			Thread.yield();
		    }
		    //Ignore errors...
		    catch(IOException ioe){;}
		}
	}
}
