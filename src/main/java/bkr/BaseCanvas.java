package bkr;

import javax.microedition.lcdui.Canvas;

/**
 * Adds nothing to Canvas, so concrete subclasses must still implement paint.
 */
public abstract class BaseCanvas extends Canvas {

	// base canvas for our game.

}
