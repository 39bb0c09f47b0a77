package unnamed;

import bkr.GameCanvas;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main class, a game running in a MIDlet
 */
public class BigKahunaReef extends MIDlet {
    // the main game canvas for this players session
    public GameCanvas game;
    
    // game catalog URL from the app properties
    public static String catalogUrl = "";
    public static String version = "";
    public static boolean hasCatalog = false;
    public static boolean cheatsEnabled = false;
    
    // game reads settings from the MIDlet properties
    public BigKahunaReef() {
    	
    	// Statics outlive instances within the VM, so the flags are reset before properties are
    	// read.
    	hasCatalog = false;
    	cheatsEnabled = false;
    	
		// getAppProperty returns null when absent; the catalog is enabled only when the property
		// exists.
		if(getAppProperty("UNITYGAMECATALOGURL") != null) {
			
			catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
			hasCatalog = true;
		}
		
		version = getAppProperty("MIDlet-Version");
		
		if(getAppProperty("Cheats") != null) { 
			// Only the exact string "true" enables cheats.
			cheatsEnabled = getAppProperty("Cheats").equals("true");
		}
	}

    
    public void startApp() {
        
        // startApp runs again on every resume, but the canvas is created only on the first call.
        if (game == null) {
        	
        	game = new GameCanvas(this);
        	
        	Display d = Display.getDisplay(this);
            d.setCurrent(game);
            
            game.start();
        }
        
        // Called on every start, including the first.
        game.showNotify();
    }

    public void pauseApp() {
    	
        if (game != null) {
            game.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
    	
        game = null;
        notifyDestroyed();
    }

    // helper to open the game catalog
    public final void openCatalog() {
    	
        try {
        	
            platformRequest(catalogUrl);
           
        } catch (ConnectionNotFoundException e) {
        	
        } catch (Exception e) {
        
        }   
    }
}
