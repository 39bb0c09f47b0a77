/*
 * Loads frame geometry, up to three source images and a list of named animations for a sprite
 * sheet, then draws single frames by clipping. Each frame has an offset, a clip size, an image
 * index and a pivot. drawFrame turns the offset into a screen origin, clips to the frame's size
 * there, and draws the image so the pivot point lands on that origin. load, loadAll or loadSimple
 * must run before drawing, and readAnimations must succeed before animations are looked up.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances of this class load sprite sheets and get animation definitions.
 */
public final class SpriteSheet {

    private int width = 0;
    private int height = 0;

    private Image image0 = null;
    private Image image1 = null;
    private Image image2 = null;

    private int frameCount = 0;
    public short[] offsetX = null;
    public short[] offsetY = null;
    public short[] clipWidth = null;
    public short[] clipHeight = null;
    private short[] imageIndices = null;
    public short[] pivotX = null;
    public short[] pivotY = null;

    private boolean doFlip = true;
    private boolean doClip = true;
    
    private AnimationDef[] animations;
    
    /**
     * Ids other than 0, 1 and 2 are ignored.
     */
    public final void setImage(int id, Image image) {

        if(id == 0) { 
            image0 = image;
            return;
        }
        
        if(id == 1) { 
            image1 = image;
            return;
        }
        
        if(id == 2) { 
            image2 = image;
            return;
        }
    }

    /**
     * Index 0 picks image0, 1 picks image1, and any other value picks image2.
     */
    private Image imageFor(int frame) {
        
        short imageIndex = imageIndices[frame];
        if(imageIndex == 0) {
            return image0;
        }
        else if(imageIndex == 1) {
            return image1;
        }
        return image2;
    }

    public final int getClipWidth(int i) { return clipWidth[i]; }
    public final int getClipHeight(int i) { return clipHeight[i]; }

  
    public final void setFlip(boolean allow) {
        doFlip = allow;
    }

    public final void setClip(boolean allow) {
        doClip = allow;
    }

    /**
     * Expects an int frame count, the sheet width and height, then seven ints per frame cut to
     * short: offset x and y, clip width and height, image index, and pivot x and y. Errors are
     * swallowed, leaving the arrays partly filled and the stream open.
     */
    public final void load(DataInputStream data) {

        try {

            frameCount = data.readInt();
            
            width = data.readInt();
            height = data.readInt();

            offsetX = new short[frameCount];
            offsetY = new short[frameCount];

            clipWidth = new short[frameCount];
            clipHeight = new short[frameCount];

            imageIndices = new short[frameCount];

            pivotX = new short[frameCount];
            pivotY = new short[frameCount];

            for(int i=0;i<frameCount;i++) {

                offsetX[i] = (short)data.readInt();
                offsetY[i] = (short)data.readInt();

                clipWidth[i] = (short)data.readInt();
                clipHeight[i] = (short)data.readInt();

                imageIndices[i] = (short)data.readInt();

                pivotX[i] = (short)data.readInt();
                pivotY[i] = (short)data.readInt();
            }
            data.close();
            
        } catch (Throwable t) {

        }
    }
    
    /**
     * Subtracts from every frame's offset; for example, offsetX 10 with dx 4 becomes 6. load must
     * have run so the arrays exist.
     */
    public final void shiftOffsets(final int dx, final int dy) {

        for (int i = 0; i < offsetX.length; i++) {
            
            offsetX[i] = (short)(offsetX[i] - dx);
            offsetY[i] = (short)(offsetY[i] - dy);
        }
    }

    public final int originX(int x, int frame, boolean xAxisMirror) {

        if (doFlip) {
            
            if (xAxisMirror) {
                
                // Example: x 100, offsetX 5 and clipWidth 20 give 75 when mirrored and 105 when
                // not. With flipping off, neither case applies the offset.
                return x - offsetX[frame] - clipWidth[frame];
                
            } else {
                
                return x + offsetX[frame];
            }
        }
        
        return x;
    }

    public final int originY(int y, int frame) {

        return y + offsetY[frame];
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, boolean xAxisMirror) {
        
        if(frame < 0) { 
            return;
        }

        short pivotx = pivotX[frame];
        short pivoty = pivotY[frame];

        short width = clipWidth[frame];
        short height = clipHeight[frame];

        int xorigin = originX(x, frame, xAxisMirror);
        int yorigin = originY(y, frame);

        Image img = imageFor(frame);

        GraphicsCanvas.setClipRect(g, xorigin, yorigin, width, height);

        if(xAxisMirror) {

            // This x equals xorigin minus (image width - pivotx - width), which is the frame's
            // left edge counted back from the image's right side.
            GraphicsCanvas.drawImageDirect(g, img, xorigin + pivotx - img.getWidth() + width, yorigin - pivoty, true);
           
        } else {

            // Example: pivot (40, 0) and origin (100, 50) draw the image at (60, 50), so a clip 20
            // wide shows image columns 40 to 59.
            g.drawImage(img, xorigin - pivotx, yorigin - pivoty, Graphics.TOP|Graphics.LEFT);
        }

        // restore the full screen clip
        if(doClip) {
            // Skipped when doClip is off, which leaves the clip on this frame's rectangle after
            // the call.
            GraphicsCanvas.setClipRect(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
        }
    }
    
    public final int getFrameCount() { return frameCount; }
    public final int getSheetWidth() { return width; }
    public final int getSheetHeight() { return height; }

    public final int getAnimationCount() { return animations.length; }

    /**
     * img0 must be given, while img1 and img2 may be null. The result reflects only the animation
     * read, because load swallows its own errors.
     */
    public final boolean loadAll(String animation, String img0, String img1, String img2, String data) {
        
        load(Engine.openStream(data));
        
        setImage(0, Engine.loadImage(img0));
        
        if(img1 != null) { 
            setImage(1, Engine.loadImage(img1));
        }
        
        if(img2 != null) { 
            setImage(2, Engine.loadImage(img2));
        }

        return readAnimations(animation);
    }

    public final boolean loadSimple(String animation, String image, String data) {
        
        load(Engine.openStream(data));
        setImage(0, Engine.loadImage(image));
        
        return readAnimations(animation);
    }

    /**
     * Reads an unsigned byte count, then for each animation a UTF name, a short delay, a short
     * repeat mode, an unsigned byte frame count and that many unsigned byte frame indices. Then
     * come an unsigned byte label count and that many pairs of an unsigned byte frame index and a
     * UTF label. Any error returns false with animations partly filled.
     */
    private boolean readAnimations(String animation) {
        
        try {
        	
            DataInputStream dos = Engine.openStream(animation);
            
            int animCount = dos.readByte();
            // readByte is signed, so adding 256 restores the 0 to 255 value; for example, -56
            // becomes 200.
            if (animCount < 0) {
                animCount += 256;
            }
            animations = new AnimationDef[animCount];

            for (int a = 0; a < animCount; a++) {

                String name = dos.readUTF();
                AnimationDef def = new AnimationDef(name);
                
                def.setDelay(dos.readShort());
                def.setRepeatMode(dos.readShort());

                int frameCount = dos.readByte();
                if (frameCount < 0) {
                    frameCount += 256;
                }
                def.frames = new int[frameCount];

                for (int f = 0; f < frameCount; f++) {
                    
                    int idx = dos.readByte();
                    if (idx < 0) {
                       idx += 256;
                    }
                    
                    def.frames[f] = idx;
                }

                int labelCount = dos.readByte();
                if (labelCount < 0) {
                    labelCount += 256;
                }
                if (labelCount > 0) {
                    // Labels are indexed by frame, so every label index must be below frameCount;
                    // labels stays null when an animation has none.
                    def.labels = new String[frameCount];
                    for (int l = 0; l < labelCount; l++) {
                        int index = dos.readByte();
                        if (index < 0) {
                            index += 256;
                        }
                        String label = dos.readUTF();
                        def.labels[index] = label;
                    }
                }

                animations[a] = def;
            }

            dos.close();
            return true;
       
        } catch(Throwable t) {
            
        }
        
        return false;
    }

    public final AnimationDef getAnimation(int index) {
        return animations[index];
    }

    /**
     * Searches in order and returns the first matching name, or -1, which setAnimation treats as
     * failure.
     */
    public final int findAnimation(String animName) {

        int animCount = getAnimationCount();

        for (int index = 0; index < animCount; index++) {
           
            if (animations[index].getName().equals(animName)) {
                return index;
            }
        }

        return -1;
    }
}
