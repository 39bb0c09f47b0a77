/*
 * Holds one named animation of a sprite sheet: its list of frame indices and optional per-frame
 * labels, both filled by SpriteSheet.readAnimations, plus the delay between frames and the repeat
 * mode AnimationPlayer applies.
 */
package unnamed;

/**
 * Animation definition.
 */
final class AnimationDef
{   
    public int[] frames = null;
    public String[] labels = null;
    
    private String name = null;
    private int delay = 100;
    private int repeatMode = 0;

    public AnimationDef(String animName) {
        
        name = animName;
        delay = 100;
        repeatMode = 0;        
    }

    public final void setDelay(final int delay) {
        this.delay = delay;
    }
    
    public final int getDelay() { 
        return delay; 
    }

    public final String getName() { 
        return name; 
    }

    public final void setRepeatMode(final int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public final int getRepeatMode() { 
        return repeatMode; 
    }
}
