/*
 * MIDlet entry point: the constructor creates the game canvas, shows it and starts it on its own
 * thread, so the game runs from construction while startApp and pauseApp do nothing. destroyApp
 * clears the display and exits. loadResource reads a whole resource into a byte array, returning
 * null for a null name, a missing or empty resource, or any exception.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JTFAction extends MIDlet {

	public Display		display;
	public Thread		thread;
	
	public static JTFAction instance;
	
	public JTFAction() {
		instance = this;
		display = Display.getDisplay( this );
		GameScreen gs = new GameScreen();
		thread = new Thread( gs );
		
		display.setCurrent( gs );
		thread.start();
	}
	
	public final void startApp() {}
	public final void pauseApp() {}

	public final void destroyApp( boolean arg )
	{
		display.setCurrent( null );
		notifyDestroyed();
	}
	
	public static byte[] loadResource( final String s )
	{
		try
		{
		    if ( s == null ) return null;
		    InputStream is = Runtime.getRuntime().getClass().getResourceAsStream( s );
		    if ( is == null ) return null;
		    // the skipped byte count gives the resource size
		    int li = (int)is.skip( Integer.MAX_VALUE );
		    is.close();
		    if ( li < 1 ) return null;
		    is = Runtime.getRuntime().getClass().getResourceAsStream( s );
		    byte[] data = new byte[ li ];
		    int n = 0;
		    // read may return fewer bytes than requested, so the loop repeats until the buffer is
		    // full or the stream ends.
		    do
		    {
		        li = is.read( data, n, data.length - n );
		        n += li;
		    }
		    while ( li != -1 && n < data.length );
		    is.close();
		    return data;
		}
		catch ( Exception e )
		{
		    return null;
		}
	}
}
