/*
 * Runs the game as a MIDlet. The first startApp sets up ServerTask and builds the shared static
 * Engine on the display; later calls only tell the Engine it is shown again, and pauseApp tells it
 * it is hidden.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main class
 */
public class IncaQ extends MIDlet {
	
	// the main game canvas for this players session
    protected static Engine game = null;
    
    protected void startApp() throws MIDletStateChangeException {
        
        if (game == null) {
        	
        	ServerTask.initialize(this);
        	
        	// open main canvas at start
            Display d = Display.getDisplay(this);
            game = new Engine(d, this);
            game.start();
            
        } else {
        	
        	game.showNotify();
        }
    }
    
    protected void pauseApp() {
    	
    	game.hideNotify();
    }
    
    public void destroyApp(boolean unconditional) {
        
        notifyDestroyed();
    }
    
    // helper to launch url, then quit
    final void launchUrl(String uri) {
    	
    	// Failures of platformRequest are ignored, and the MIDlet is destroyed either way.
    	try {
    		
    		platformRequest(uri);
    		
    	} catch (ConnectionNotFoundException e) {
    	
    	} catch (Exception e) {
    	
    	}
    	
    	try {
    		
			destroyApp(true);
			
		} catch (Exception e) { }
    }
}
