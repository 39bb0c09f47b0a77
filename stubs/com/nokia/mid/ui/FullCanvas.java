/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * Only what this suite calls, built on MIDP 2.0: a canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
