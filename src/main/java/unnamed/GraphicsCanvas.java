/*
 * Helpers for a Nokia full-screen canvas: one sets the graphics clip rectangle, and the other
 * draws an image anchored at its top-left corner through the Nokia DirectGraphics extension,
 * mirrored left-to-right when flipHorizontal is true.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GraphicsCanvas extends FullCanvas
{
	static void setClipRect(final Graphics g, final int x,
	 final int y, final int width, final int height)
	{
		g.setClip(x, y, width, height);
	}

	public static void drawImageDirect(final Graphics g, final Image img,
	 final int xOffset, final int yOffset, final boolean flipHorizontal)
	{
		int manipulation = 0;
		if (flipHorizontal) {
			manipulation = DirectGraphics.FLIP_HORIZONTAL;
		}

		DirectUtils.getDirectGraphics(g).drawImage(img,
		 xOffset, yOffset,
		 Graphics.TOP | Graphics.LEFT,
		 manipulation);
	}
}
