package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This class plays animations.
 */
final class AnimationPlayer
{

    private SpriteSheet sheet = null;
    
    private int animIndex;		// Current animation
    private int frameIndex;		// Current frame in current animation
    private int tick;			// Current tick in animation (looping animations)
    private int resetIndex;		// Current reset animation
    private int queuedAnim;		// Queued animation to begin after current animation reaches end of frame list
    private int queuedLimit;	// Loop count for queued animation
    private int loopLimit;		// time to loop (-1 is infinite)

    private int posX;
    private int posY;

    /**
     * Time the next frame is due; -1 makes the next advance step at once.
     */
    int nextTick;
    
    public AnimationPlayer(SpriteSheet sheet) {
        
        this.sheet = sheet;
        
        // fire defaults
        animIndex = -1;
        frameIndex = -1;
        tick = 0;
        resetIndex = -1;
        queuedAnim = -1;
        queuedLimit = -1;
        loopLimit = -1;
        
        // and positioning to top corner
        posX = 0;
        posY = 0;

        nextTick = -1;
    }

    // advances the animation view by frame
    public final void advance(boolean real) {

        // not done or not rendering?
        if(animIndex < 0) return;
        
        // real picks Engine.getRealTime over Engine.now as the clock.
        int time = real?Engine.getRealTime():Engine.now();
        
        // At most one step per call even if several delays have passed. Timing restarts from now,
        // so late calls stretch the animation.
        if (time >= nextTick) {
            
            AnimationDef def = sheet.getAnimation(animIndex);
            nextTick = time + def.getDelay();

            int repeatMode = def.getRepeatMode();
            int maxFrameIndex = def.frames.length;

            // After setAnimation frameIndex is -1, so the first step shows frame 0 unless render
            // has already moved it to 0.
            frameIndex++;
            tick++;

            boolean isEndOfFrames = (frameIndex >= maxFrameIndex);
            // loopLimit counts steps, not loops: a limit of 10 ends on the tenth step whatever the
            // frame count.
            boolean isEndOfLoop = ((loopLimit != -1) && (tick >= loopLimit));

            if ((isEndOfFrames) || (isEndOfLoop)) {
                
                // The queued animation starts at frame 0 with tick 1, so that frame counts toward
                // its limit.
                if (queuedAnim != -1) {

                    animIndex = queuedAnim;
                    frameIndex = 0;
                    tick = 1;
                    
                    loopLimit = queuedLimit;
                    queuedAnim = -1;
                    queuedLimit = -1;
                    
                } else {

                    // Animation is done and there's no queued animation
                    // Handle based on repeat flag
                    if (repeatMode == 0 || isEndOfLoop) {
                        
                        // With resetIndex at -1 the player stops, and getDef and render then see
                        // no animation.
                        animIndex = resetIndex;
                        frameIndex = 0;
                        tick = 0;
                        
                        loopLimit = -1;
                        
                    } else {
                        
                        // Apply the repeat rule for this definition
                        switch (repeatMode) {
                            
                            // Mode 1 loops from the first frame; mode 2 keeps showing the last
                            // frame on every step.
                            case 1:
                                frameIndex = 0;
                                break;
                                
                            case 2:
                                frameIndex--;   // Do the last frame again, pausing the motion momentarily
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the animation definition for the animation currently being played.
     *
     * @return AnimationDef definition for current animation or null if no animation has been set
     */ 
    
    public final AnimationDef getDef() {
        
        if (animIndex < 0) {
            return null;
        }

        return sheet.getAnimation(animIndex);
    }

    public final void render(Graphics g) {
        
        if(animIndex < 0) {
            return;
        }

        // If frameIndex is currently -1, update to 0... happens after a new animation is set
        
        if (frameIndex < 0) {
            frameIndex = 0;
        }

        int childIndex = getFrameIndex();
        if (childIndex < 0) {
            return;
        }
       
        sheet.drawFrame(g, childIndex, posX, posY, false);
    }

    /**
     * Clamps -1 to 0. Call it only while an animation is set, since getDef returns null otherwise.
     */
    public final int getFrameIndex() {

        int index = (frameIndex < 0) ? 0 : frameIndex;
        return getDef().frames[index];
    }

    public final int frameAt(int index) {
        return getDef().frames[index];
    }

    public final boolean playByName(String animName) {
        
        return playNamed(animName, -1);
    }

    private boolean playNamed(String animName, int limit) {
        
        int newIndex = sheet.findAnimation(animName);
        return setAnimation(newIndex, limit);
    }

    /**
     * A negative index, as from a name findAnimation did not find, is rejected and nothing
     * changes. Selecting the current animation again keeps its progress and limit.
     */
    public final boolean setAnimation(int newIndex, int limit) {
        
        if (newIndex < 0) {
            return false;
        }
        
        if (newIndex != animIndex) {
            
            animIndex = newIndex;
            frameIndex = -1;
            tick = 0;
            loopLimit = limit;
            
            queuedAnim = -1;
            queuedLimit = -1;

            nextTick = -1;
        }

        return true;
    }

    /**
     * Restarts the current animation but keeps animIndex and loopLimit.
     */
    public final void reset() {
        
        frameIndex = -1;
        tick = 0;

        queuedAnim = -1;
        queuedLimit = -1;
        
        nextTick = -1;
    }
    
    /**
     * Frames left after the current one; right after setAnimation a 5-frame animation reports 5.
     */
    public final int remaining() {
        
        if (animIndex < 0) {
            return 0;
        }

        AnimationDef def = sheet.getAnimation(animIndex);
        return (def.frames.length - frameIndex - 1);
    }
    
    public final void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }
    
    public final int getX() {
        
        return posX;
    }

    public final int getY() {
      
        return posY;
    }
}
